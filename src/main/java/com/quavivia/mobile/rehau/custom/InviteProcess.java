/*
 * Fetches the signed-in member's invites with two chained GET requests and stores them through
 * Application.productDatasource. startProcess reads the member ID from the user preferences and
 * requests the first list. inviteResponse clears all stored invites, adds the new ones, then calls
 * startFromProcess, whose inviteFromResponse adds the second list without clearing. isComplete and
 * suppressError are static, so every instance shares them. isComplete goes false at each start and
 * true when the chain ends or fails, and callers poll isComplete() before reading stored invites.
 */
package com.quavivia.mobile.rehau.custom;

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
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.Invite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteProcess {
    private String LOG = "InviteProcess";
    /**
     * Static, so all instances share it; both the success and error paths set it true, so true
     * means finished, not succeeded.
     */
    private static boolean isComplete=false;
    private static Invite currentInvite;
    private Context context;
    /**
     * One-run flag: startProcess(boolean) sets it, and whichever path ends the chain resets it to
     * false.
     */
    private static boolean suppressError = false;
    public InviteProcess(Context con){
        context = con;
    }

    public boolean isComplete(){
        return isComplete;
    }
    /**
     * Passing true hides the failure alert for this run only; the chain still runs as usual.
     */
    public void startProcess(boolean error){
        suppressError=error;
        startProcess();
    }
    public void startProcess(){
        isComplete=false;
        SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        // A missing userID gives 0, so the request goes to Constants.getInvitesURL followed by
        // "0".
        Integer memberID = settings.getInt(Constants.userID, 0);
        String invitationURL =  Constants.getInvitesURL + memberID;
        sLog.w(LOG,"invitationURL="+invitationURL);
        JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(
                Request.Method.GET, invitationURL, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        sLog.w(LOG, "invite response " + response.toString());
                        try {
                            try {
                                // getJSONArray throws JSONException when the key is missing or not
                                // an array, which ends the chain through displayError.
                                JSONArray relationshipsArray = response.getJSONArray(Constants.dataJSONUserItems);
                                inviteResponse(relationshipsArray);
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
        // 30000 ms timeout, one retry, backoff multiplier 1.0, so a dead connection takes about
        // two timeouts before the error listener runs.
        getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.add(getPointJsonRequest);

    }

    private void inviteResponse(JSONArray responseArray){
        // Clearing first makes this first list replace all stored invites; entries from the second
        // request are then added on top of it.
        Application.productDatasource.deleteAllInvites();
        try {
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject thisRel = responseArray.getJSONObject(i);
                sLog.w(LOG, "relationship " + thisRel.toString());
                Invite invite = new Invite();
                // The Invite returned by buildInvite replaces the empty one. It is used only for
                // the checkInvite duplicate test, and the raw JSON object is what gets stored.
                invite = invite.buildInvite(thisRel);
                if(!Application.productDatasource.checkInvite(invite)) {
                    Application.productDatasource.addInvite(thisRel);
                }
            }
            // The second request starts only after the first list is stored; an exception in the
            // loop skips it and ends the chain through displayError.
            startFromProcess();
        }catch(Exception e){
            displayError();
        }
    }

    public void startFromProcess(){
        isComplete=false;
        SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        Integer memberID = settings.getInt(Constants.userID, 0);
        String invitationURL =  Constants.getInvitesFromURL + memberID;
        sLog.w(LOG,"invitationURL="+invitationURL);
        JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(
                Request.Method.GET, invitationURL, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        sLog.w(LOG, "invite response " + response.toString());
                        try {
                            try {
                                JSONArray relationshipsArray = response.getJSONArray(Constants.dataJSONUserItems);
                                inviteFromResponse(relationshipsArray);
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
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.add(getPointJsonRequest);

    }

    /**
     * Adds the second list to what inviteResponse stored, with the same duplicate test and no
     * clearing; this is the normal end of the chain.
     */
    private void inviteFromResponse(JSONArray responseArray){
        try {
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject thisRel = responseArray.getJSONObject(i);
                sLog.w(LOG, "relationship " + thisRel.toString());
                Invite invite = new Invite();
                invite = invite.buildInvite(thisRel);
                if(!Application.productDatasource.checkInvite(invite)) {
                    Application.productDatasource.addInvite(thisRel);
                }
            }
            isComplete=true;
            suppressError = false;
        }catch(Exception e){
            displayError();
        }
    }


    /**
     * Marks the run finished so pollers stop waiting, shows the alert unless this run was
     * suppressed, then clears the suppression.
     */
    private void displayError(){
        isComplete=true;
        if(!suppressError)
        CoreMethods.showAlert(context, null, context.getResources().getString(R.string.pendingCompaniesError), context.getResources().getString(R.string.ok_button));
        suppressError = false;
    }


}
