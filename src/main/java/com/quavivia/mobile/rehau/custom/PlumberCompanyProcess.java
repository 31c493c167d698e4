/*
 * Requests the detail of the company whose ID is stored in the user preferences and passes its
 * "relationships" array to plumberDataResponse, which walks each entry. Parse and network failures
 * both go to displayError. The static complete flag is shared by all instances and read by both
 * isComplete() and the static isProcessComplete().
 */
package com.quavivia.mobile.rehau.custom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.Plumber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlumberCompanyProcess {
    public PlumberCompanyProcess(){

    }
    private static boolean complete=false;
    private String LOG = "CompanyPlumber";
    private Activity activity;
    private static boolean run=false;

    public boolean isComplete(){
        return complete;
    }
    /**
     * Keeps the activity, which is used for both the preferences lookup and the request queue.
     */
    public void startProcess(Activity context){
        this.activity=context;
        SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        // Read as an int under Constants.userCompanyName; a missing entry gives 0, so the URL ends
        // in "0".
        Integer companyID = settings.getInt(Constants.userCompanyName, 0);
        String companyURL = Constants.getCompanyDetail+companyID;
        JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(
                Request.Method.GET, companyURL, (JSONObject)null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        sLog.w(LOG, "memberData response " + response.toString());
                        try {
                            try {
                                // Uses the literal key "relationships", not
                                // Constants.dataJSONUserItems; a missing key throws JSONException
                                // and goes to displayError.
                                JSONArray relationshipsArray = response.getJSONArray("relationships");
                                plumberDataResponse(relationshipsArray);
                            } catch(JSONException e){
                                displayError();
                                e.printStackTrace();
                            }
                        }catch(Exception e){
                            displayError();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                displayError();
            }
        });
        // 30000 ms timeout with one retry and multiplier 1.0.
        getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueue queue = Volley.newRequestQueue(activity);
        queue.add(getPointJsonRequest);

    }

    private void plumberDataResponse(JSONArray responseArray){
        try {
            List<Plumber> plumberList = new ArrayList<Plumber>();
            for (int i = 0; i < responseArray.length(); i++) {
                // getJSONObject throws for a non-object entry, which the catch below routes to
                // displayError.
                JSONObject thisRel = responseArray.getJSONObject(i);
                Plumber plumber = new Plumber();
            }
            int size = plumberList.size();
        }catch(Exception e){
            displayError();
        }
    }


    /**
     * Static so that callers can check the shared flag without an instance; it returns the same
     * value as isComplete().
     */
    public static boolean isProcessComplete(){
        return complete;
    }

    private void displayError(){
        //TODO display an error here
    }
}
