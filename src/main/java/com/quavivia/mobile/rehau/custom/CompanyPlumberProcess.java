/*
 * Fetches the company's member plumbers from a web service and stores each one through
 * Application.productDatasource. startProcess reads the user's mobile number from shared
 * preferences, queues one Volley GET request and returns at once. The response or error listener
 * later sets the static complete flag, which isComplete and isProcessComplete both read. The flag
 * and the request queue are static, so every instance shares them and a caller can poll any
 * instance.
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
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyPlumberProcess {
    private String LOG = "CompanyPlumberProcess";

    /**
     * Static, so every instance shares it; startProcess clears it, and the success and error paths
     * both set it again.
     */
    private static boolean complete = false;

    private static boolean isRunning = false, run = false;
    private static Activity activity;
    private static RequestQueue queue = null; // one queue for every request of this class

    private static List<CompanyPlumber> plumberList = new ArrayList<>(), plumberListNew = new ArrayList<>();

    public boolean isComplete(){
        return complete;
    }

    public void startProcess(Activity thisActivity){
        // Clearing complete here means a poll made after this call, before the reply arrives, sees
        // false rather than a previous run's true.
        isRunning = true; complete = false;
        activity = thisActivity;

        SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        // With no stored number, the empty default leaves companyURL as the bare
        // Constants.getCompanyMembers prefix.
        String mobile = settings.getString(Constants.userMobileNumber, "");

        String companyURL = Constants.getCompanyMembers + mobile;
        sLog.w(LOG, "companyURL="+companyURL);
        JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(Request.Method.GET, companyURL, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                sLog.w(LOG,"memberData response "+response.toString());
                // A missing items array skips the loop, but the run still ends complete with
                // nothing stored.
                JSONArray items = CoreMethods.getJSONarray(response, "items");
                if(items!=null){
                    for(int i=0; i<items.length(); i++){
                        JSONObject memberObject = CoreMethods.getJSONobjectFromArray(items, i);
                        sLog.w(LOG, "array item "+i+", member ID="+CoreMethods.getJSONint(memberObject, "memberId"));
                        // Each array element becomes one new CompanyPlumber, and it is stored at
                        // once rather than collected first.
                        CompanyPlumber companyPlumber = new CompanyPlumber();
                        companyPlumber.setPlumberID(CoreMethods.getJSONint(memberObject, "memberId"));
                        companyPlumber.setFirstName(CoreMethods.getJSONstring(memberObject, "firstName"));
                        companyPlumber.setLastName(CoreMethods.getJSONstring(memberObject, "lastName"));
                        companyPlumber.setMobile(CoreMethods.getJSONstring(memberObject, "mobile"));
                        companyPlumber.setRelationship(CoreMethods.getJSONstring(memberObject, "associationStatus"));
                        companyPlumber.setType(CoreMethods.getJSONstring(memberObject, "associationType"));
                        companyPlumber.setStatus(CoreMethods.getJSONstring(memberObject, "memberStatusShortValue"));

                        Application.productDatasource.addCompanyPlumber(companyPlumber);
                    }
                }

                // Set only after every member is stored, so a poller that sees true can read the
                // stored members.
                complete = true; isRunning = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure, including a timeout after the retry, also ends the run as complete,
                // so isComplete alone cannot tell an error from a finished fetch.
                displayError();
            }
        });

        // The timeout is 30 seconds with one retry. With multiplier 1, Volley adds 30000 × 1 to
        // the timeout, so the retry waits up to 60 seconds.
        getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1f));

        // Created from the first activity passed in, then reused by later runs even if a different
        // activity is given.
        if (queue == null) queue = Volley.newRequestQueue(activity);
        queue.add(getPointJsonRequest);

    }

    public static boolean isProcessComplete(){
        return complete;
    }

    private void displayError(){
        complete = true; isRunning = false;
    }
}
