package com.galvarex.cottonon.handy;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class HTTPRequests {
    /**
     * This stays null until initialise is called.
     */
    public static RequestQueue QUEUE;

    /**
     * A 60-second, one-retry policy of its own for each request, as a policy counts the retries
     * and grows the timeout of the request that it is set on.
     */
    public static RetryPolicy newRetryPolicy() {
        return new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(60),
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
    }
    
    public static void initialise(Context context) {
        QUEUE = Volley.newRequestQueue(context, new HurlStack() {
        	@Override
        	protected HttpURLConnection createConnection(URL url) throws IOException {
        		// Because proxy is always null, a direct connection is always opened.
        		Proxy proxy = null;
        		HttpURLConnection connection = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
        		return connection;
        	}
		});
    }
}
