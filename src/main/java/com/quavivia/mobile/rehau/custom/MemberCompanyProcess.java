/*
 * Downloads the companies linked to the user's mobile number and inserts or updates each one in
 * Application.productDatasource, keyed by company ID. All state is held in static flags shared by
 * every instance. processComplete is false while a request is in flight, and hasRun becomes true
 * once a run succeeds or fails. startProcess sends a request only when neither is blocking, so
 * preProcess must be called before a fresh fetch is possible. The activity passed in is kept for
 * the failure alert.
 */
package com.quavivia.mobile.rehau.custom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberCompanyProcess {
    private String LOG = "CompanyProcess";
    /**
     * Starts true so that the first startProcess is allowed to send a request.
     */
    private static boolean processComplete=true;
    private static boolean hasRun = false;
    private Activity activity;
    private static boolean suppressError=false;

    /**
     * Resets the guard; without it, every startProcess after the first finished run, including a
     * failed one, does nothing.
     */
    public void preProcess(){
        hasRun = false;
        processComplete = true;
        suppressError = false;
    }
    public boolean isProcessComplete() {
        return processComplete;
    }

    public void startProcess(Activity activity, boolean error) {
        // The flag is stored even when the guard below skips the request. It then stays set until
        // a later run ends or preProcess clears it.
        suppressError = error;
        if(processComplete &&!hasRun){
            getMemberData(activity);
        }
    }

    public void startProcess(Activity activity){
        if(processComplete &&!hasRun){
            getMemberData(activity);
        }
    }

    private void getMemberData(Activity activity) {
        this.activity = activity;
        sLog.w(LOG, "Start of MemberCompany Process");
        SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        // A missing number gives an empty string, so the URL is Constants.getMemberCompanies
        // alone.
        String mobileNumber = settings.getString(Constants.userMobileNumber, "");
        String getMemberURL = Constants.getMemberCompanies + mobileNumber;
        sLog.w(LOG, "getMemberURL=" + getMemberURL);
        // Set before queuing so a second startProcess made while this request is in flight is
        // skipped.
        processComplete = false;
        JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(
                Request.Method.GET, getMemberURL, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        sLog.w(LOG, "memberData response " + response.toString());
                        try {
                            try {
                                JSONArray relationshipsArray = response.getJSONArray(Constants.dataJSONUserItems);
                                memberDataResponse(relationshipsArray);
                            } catch (JSONException e) {
                                displayError();
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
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
        getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueue queue = Volley.newRequestQueue(activity);
        queue.add(getPointJsonRequest);
    }

    private void memberDataResponse(JSONArray responseArray){
        try {
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject thisRel = responseArray.getJSONObject(i);
                sLog.w(LOG, "relationship " + thisRel.toString());
                // getInt throws when the ID is missing, which stops the loop. Companies already
                // written stay stored, and displayError ends the run.
                Integer companyID = thisRel.getInt(Constants.dataJSONCompanyID);
                Cursor showCompany = Application.productDatasource.getSavedCompanies(companyID);
                // Upsert: a company with no saved row is added, otherwise its row is updated from
                // the same JSON object.
                if (showCompany.getCount() == 0) {
                    Application.productDatasource.addCompany(thisRel);
                } else {
                    Application.productDatasource.updateCompany(thisRel);
                }
                showCompany.close();
            }
            processComplete = true;
            hasRun = true;
            suppressError = false;
        }catch(Exception e){
            displayError();
        }
    }

    /**
     * Sets hasRun too, so a failed run also blocks further startProcess calls until preProcess is
     * called.
     */
    private void displayError(){
        processComplete=true;
        hasRun = true;
        if(!suppressError)
        CoreMethods.showAlert(activity, null, activity.getResources().getString(R.string.companyDetailUnknownError), activity.getResources().getString(R.string.ok_button));
        suppressError = false;
    }

}
