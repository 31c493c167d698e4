/*
 * A Volley request that sends a preset string, usually JSON text, as its body and hands the reply
 * body to the listener as a string. The body text is fixed at construction; getBody encodes it as
 * UTF-8 on each call, and parseNetworkResponse decodes the reply with the charset named in its
 * headers and builds the cache entry from the same headers.
 */
package com.android.volley.toolbox;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * A request for retrieving a String response body at a given URL.
 */
public class JsonToStringRequest extends Request<String> {
    private static final String PROTOCOL_CHARSET = "utf-8";
    
    private Response.Listener<String> listener;
    
    private final String mRequestBody;

    /**
     * Creates a new GET request.
     *
     * @param url URL to fetch the string at
     * @param jsonRequest JSON data sent as the request body
     * @param reponseListener Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    public JsonToStringRequest(String url, JSONObject jsonRequest, Response.Listener<String> reponseListener, Response.ErrorListener errorListener) {
        // This form always uses GET despite carrying a body; jsonRequest must not be null here or
        // in the next constructor, since toString is called on it.
        super(Method.GET, url, errorListener);
        listener = reponseListener;
        mRequestBody = jsonRequest.toString();
    }
    
    public JsonToStringRequest(int method, String url, JSONObject jsonRequest, Response.Listener<String> reponseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        listener = reponseListener;
        mRequestBody = jsonRequest.toString();
    }
    
    public JsonToStringRequest(int method, String url, String jsonRequest, Response.Listener<String> reponseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        listener = reponseListener;
        // The only constructor that accepts a null body; getBody then returns null and no body is
        // sent.
        mRequestBody = jsonRequest;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
    	Log.w("password?", "response ="+response.data.toString());
        String parsed;
        // Falls back to the platform default charset when the one named in the headers is not
        // supported.
        try { parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers)); } 
        catch (UnsupportedEncodingException e) { parsed = new String(response.data); }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * listener is called without a null check, so every constructor caller must supply one.
     */
    @Override
    protected void deliverResponse(String response) { listener.onResponse(response); }
    
	@Override
	public byte[] getBody() {
		byte[] data = null;
		try {
			if (mRequestBody != null) {
				Log.w("password?", "JSONtoString log="+mRequestBody.getBytes(PROTOCOL_CHARSET).length);
				data = mRequestBody.getBytes(PROTOCOL_CHARSET);
			} 
		} catch (UnsupportedEncodingException uee) {
			  VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET);
		}
		return data;
	}
}
