/*
 * Sends the login request; the JSON reply or error goes to the caller's listeners.
 */
package com.quavivia.mobile.rehau.apicalls;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.coredata.Constants;

import org.json.JSONObject;

public class GetCalls {
	
	public static void LoginCall(Context context, String emailAddress, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		RequestQueue requestQueue = Volley.newRequestQueue(context);
		String url = Constants.webServiceURL() + "Authentication";
		// Uri.encode escapes & and =, so a value like a&b=c is sent as a%26b%3Dc and cannot split
		// the query.
		String param = "?emailAddress=" + Uri.encode(emailAddress) + "&password=" + Uri.encode(password);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url+param, (JSONObject) null, listener, errorListener);
		// A 30000 ms timeout with one retry gives at most two attempts; with the default
		// multiplier of 1 the retry may wait up to 60000 ms.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(jsObjRequest);
	}

}
