/*
 * A Volley request whose result is the raw response body as bytes, with optional form parameters
 * taken from a map. Errors are logged first and then passed to the caller's error listener, if
 * there is one. Successful bytes reach the listener through deliverResponse.
 */
package com.galvarex.cottonon.handy;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galvarex.cottonon.App;

import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ByteArrayRequestOperation extends Request<byte[]> {
    private Response.Listener<byte[]> _listener;
    private Map<String, String> _postDic;
    
    public ByteArrayRequestOperation(int method, String url, Map<String, String> postDic, Response.Listener<byte[]> listener, final Response.ErrorListener errorListener) {
        super(method, url, new Response.ErrorListener() {
        	@Override
			public void onErrorResponse(VolleyError error) {
				// Picks the localized message, then the plain message, then toString, and uses
				// fixed text only when the error itself is null.
				Log.e(App.LOG_TAG, error != null ? error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage() != null ? error.getMessage() : error.toString() : "Unknown Volley error");
				if (errorListener != null) {
					errorListener.onErrorResponse(error);
				}
			}
        });

        // Each of these requests gets its own 60-second, one-retry policy.
        setRetryPolicy(HTTPRequests.newRetryPolicy());

        _postDic = postDic;
        _listener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A null map falls back to Volley's default parameters.
        return _postDic != null ? _postDic : super.getParams();
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body is passed on unchanged, with a cache entry built from the response headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // With no listener, the downloaded bytes are dropped.
        if (_listener != null) {
            _listener.onResponse(response);
        }
    }
}
