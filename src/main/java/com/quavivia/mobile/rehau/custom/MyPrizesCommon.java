/*
 * Sends a PUT that sets a scratch card's status and records whether the server replied with status
 * OK. statusUpdate builds a body with the card id, a definition constant, and a values object
 * holding the id, the status and culture code "en". The listeners then set isValidResponse and the
 * static isComplete flag. Callers poll isComplete() and afterwards read isValid().
 * resetStatusUpdate clears the flags before a new update.
 */
package com.quavivia.mobile.rehau.custom;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPrizesCommon {
    private Activity activity;
    private String LOG = "MyPrizesCommon";
    /**
     * Held per instance, while isComplete is static and shared, so completion can be seen from any
     * instance but validity only from the one that sent the update.
     */
    private Boolean isValidResponse;
    private static boolean isComplete = false;
    private static boolean isRunning = false;

    public MyPrizesCommon(Activity activity){
        this.activity = activity;
    }

    /**
     * Call before each statusUpdate so a poller does not see the previous update's completion.
     */
    public void resetStatusUpdate(){
        isComplete = false;
        isRunning = false;
        isValidResponse = false;
    }

    public boolean isValid(){
        return isValidResponse;
    }

    public boolean isComplete(){
        return isComplete;
    }

    public void statusUpdate(int id, int status){
        isRunning = true;
        JSONObject param = new JSONObject();
        JSONObject valuesParam = new JSONObject();
        // If a put throws, the partly filled body is still logged and sent.
        try {
            param.put(Constants.regKeyId, id);
            param.put(Constants.dataJSONDefinition, Constants.regKeyScratchCardValue);
            valuesParam.put(Constants.regKeyId, id);
            valuesParam.put(Constants.dataJSONStatus, status);
            valuesParam.put(Constants.dataJSONStatusCultureCode, "en");
            param.put(Constants.regKeyValues, valuesParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sLog.w(LOG, "object= " + param);
        RequestQueue queue = Volley.newRequestQueue(activity);
        // The id appears in both the URL and the body; for example, id 42 gives
        // Constants.getScratchcardURL + "42" and 42 under Constants.regKeyId in both objects.
        String prizeURL = Constants.getScratchcardURL + id;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.PUT, prizeURL, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                sLog.w(LOG, "Response= " + response);
                // Starts false, so a reply without a "status" key, or with any value other than
                // "OK" in any letter case (e.g. "ok" passes), counts as invalid.
                isValidResponse = false;
                if (response != null) {
                    try {
                        String resp = response.getString("status");
                        if(resp.equalsIgnoreCase("OK")) {
                            isValidResponse = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The error listener below also sets isComplete, with isValid false.
                isComplete = true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sLog.w(LOG, "onErrorResponse" + error.toString());
                isValidResponse = false;
                // The error path also marks completion, so callers must check isValid() to tell
                // failure from success.
                isComplete = true;
            }
        }
        ) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // 30000 ms timeout with one retry and multiplier 1.0.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        queue.add(jsObjRequest);
    }

    private void displaySuccess(){
        isRunning = false;
        isComplete = true;
    }
}
