/*
 * Sends a Volley request with form parameters and hands the response body to a listener as a
 * JSONObject. parseNetworkResponse only wraps the raw bytes with cache headers, and
 * deliverResponse then parses them into JSON. Errors are logged before they reach the caller's
 * error listener.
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

import org.json.JSONObject;

/**
 * Volley request that posts form parameters and delivers the response body as a JSONObject.
 */
public class JSONObjectRequestOperation extends Request<byte[]>
{
	private Map<String, String> _postDic;
	private Response.Listener<JSONObject> _listener;

	public JSONObjectRequestOperation(int method, String url, Map<String, String> postDic, Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener)
	{
		// The wrapper logs the error's most specific available text before forwarding it, so a
		// null caller listener still leaves a log entry.
		super(method, url, new Response.ErrorListener()
		{
			public void onErrorResponse(VolleyError error)
			{
				Log.e(App.LOG_TAG, error != null ? (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : (error.getMessage() != null ? error.getMessage() : error.toString())) : "Unknown Volley error");
				if (errorListener != null) { errorListener.onErrorResponse(error); }
			}
		});
		this.setRetryPolicy(HTTPRequests.newRetryPolicy());
		_postDic = postDic;
		_listener = listener;
	}
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError
	{
		// Volley form-encodes these into the body for POST or PUT requests; a null map falls back
		// to the base parameters.
		return _postDic != null ? _postDic : super.getParams();
	}


	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
	{
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response)
	{
		if (_listener != null)
		{
			JSONObject json = null;
			
			try {
				json = new JSONObject(new String(response));
			} catch (Exception ex) {
				Log.e(App.LOG_TAG, ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
			}
			
			// A body that is not a JSON object is logged, and the listener still runs, receiving
			// null.
			_listener.onResponse(json);
		}
	}

}
