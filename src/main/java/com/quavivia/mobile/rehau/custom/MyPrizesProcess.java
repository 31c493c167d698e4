/*
 * Downloads the user's prizes by mobile number, maps each JSON entry field by field to a Prize,
 * and stores it with Application.productDatasource.addPrize. startProcess fetches prizes only,
 * while getPrizes also starts a GetAllImagesProcess after storing. processComplete, getImages,
 * suppressError and the request queue are static, so every instance shares them. processComplete
 * is false from the start of a fetch until the response or error is handled, and callers poll
 * isProcessComplete(). No stored prizes are removed here before the new ones are added.
 */
package com.quavivia.mobile.rehau.custom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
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
import com.quavivia.mobile.rehau.datatypes.Prize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPrizesProcess {
    private String LOG = "MyPrizesProcess";
    private static boolean processComplete=false;
    public Activity activity;
    private static boolean getImages=false;
    private static boolean suppressError = false;
    /**
     * Created lazily from the activity of the first fetch and reused by every later fetch from any
     * instance.
     */
    private static RequestQueue queue = null; // one queue for every request of this class
    public MyPrizesProcess(Activity activity){
        this.activity = activity;
    }

    public boolean isProcessComplete(){
        return processComplete;
    }
    /**
     * Passing true hides the failure alert for this fetch only.
     */
    public void startProcess(boolean error){
        suppressError = error;
        startProcess();
    }
    public void startProcess(){
        processComplete=false;
        getMyPrizesData();
        // Cleared after the request is queued; prizesWebSuccess reads the flag when the response
        // is handled, and its value then decides whether images are fetched.
        getImages = false;
    }
    public void getPrizes(){
        processComplete=false;
        // Set before the request so that the success handler sees true and starts the image
        // download.
        getImages = true;
        getMyPrizesData();
    }

    private void getMyPrizesData(){
        SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        // A missing number gives an empty string, so the URL is Constants.getPrizes alone.
        String mobileNumber = settings.getString(Constants.userMobileNumber,"");
        if (queue == null) queue = Volley.newRequestQueue(activity);
        // Clears the queue's cache so an earlier response for the same URL is not reused.
        queue.getCache().clear();
        String prizeURL = Constants.getPrizes+mobileNumber;
        sLog.w(LOG, "prizeURL :"+prizeURL);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, prizeURL, (JSONObject)null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                sLog.w(LOG,response.toString());
                try{
                    prizesWebSuccess(response);
                }catch(Exception e){
                    // prizesWebSuccess catches errors inside its own body, so this alert covers
                    // only what escapes that catch.
                    displayError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sLog.w(LOG,"onErrorResponse" + error.toString());
                // A network failure only marks completion: no alert is shown and suppressError
                // keeps its value.
                processComplete = true;
            }
        }
        ) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cache-Control","no-cache");
                return headers;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        queue.add(jsObjRequest);
    }

    private void prizesWebSuccess(JSONObject response){
        sLog.w(LOG,"webSuccess");
        try{

            JSONArray responsePrizes=CoreMethods.getJSONarray(response,Constants.dataJSONUserItems);
            int numResponses = responsePrizes.length();
            for(int i=0;i<numResponses;i++){
                Prize prize = new Prize();
                // The cast throws for an entry that is not a JSON object. The catch below then
                // stops the loop, and prizes already added stay stored.
                JSONObject thisPrize = (JSONObject) responsePrizes.get(i);
                sLog.w(LOG, "thisPrize= "+thisPrize);
                if(thisPrize!=null){
                    prize.setId(CoreMethods.getJSONint(thisPrize, Constants.dataJSONPrizesId));
                    prize.setCompanyId(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesCompanyID));
                    prize.setCompanyName(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesCompanyName));
                    prize.setClaimInstructions(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesClaimInstructions));
                    prize.setLatitude(CoreMethods.getJSONdouble(thisPrize, Constants.dataJSONPrizesLatitude));
                    prize.setLongitude(CoreMethods.getJSONdouble(thisPrize, Constants.dataJSONPrizesLongitude));
                    prize.setPartnerLinkURL(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesPartnerLinkURL));
                    prize.setRedemptionCode(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesRedemptionCode));
                    prize.setTermsAndConditions(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesTermsAndConditions));
                    prize.setImageUrl(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesImageUrl));
                    prize.setMobileImageUrl(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesMobileImageUrl));
                    prize.setItemDefinitionType(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesItemDefinitionType));
                    prize.setMemberId(CoreMethods.getJSONint(thisPrize, Constants.dataJSONPrizesMemberId));
                    prize.setMobileNumber(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesMobileValue));
                    prize.setPrizeDescription(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesPrizeDescription));
                    prize.setPrizeExpiryDate(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesPrizeExpiryDate));
                    prize.setPrizeName(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesPrizeName));
                    prize.setPurchaseRegistrationDate(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesPurchaseRegistrationDate));
                    prize.setPurchaseRegistrationDescription(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesPurchaseDescription));
                    prize.setPurchaseRegistrationId(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesPurchaseRegistrationId));
                    prize.setPurchaseRegistrationStatus(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesPurchaseRegistrationStatus));
                    prize.setQrcode(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesQrCode));
                    prize.setScratchCardExpiryDate(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesScratchCardExpiryDate));
                    prize.setScratchCardId(CoreMethods.getJSONint(thisPrize, Constants.dataJSONPrizesScratchCardId));
                    prize.setScratchCardStatus(CoreMethods.getJSONint(thisPrize, Constants.dataJSONPrizesScratchCardStatus));
                    prize.setShippingChannel(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesShippingChannel));
                    prize.setRedeemByDate(CoreMethods.getJSONstring(thisPrize, Constants.dataJSONPrizesRedeemByDate));
                    prize.setOrderId(CoreMethods.getJSONint(thisPrize, Constants.dataJSONPrizesOrderId));
                    // Each prize is stored as soon as it is read, with no duplicate test in this
                    // method.
                    Application.productDatasource.addPrize(prize);
                }
            }
            // True only for fetches started by getPrizes.
            if(getImages){
                GetAllImagesProcess getAllImagesProcess = new GetAllImagesProcess(activity);
                // The image download starts only when the new process's isComplete() reports true.
                if(getAllImagesProcess.isComplete()){
                    getAllImagesProcess.startProcess();
                }
            }
        } catch(Exception e){
            sLog.w(LOG,"ERROR :"+e.getMessage());
        }

        // Runs after the catch, so a full parse and a partial parse both end the run and clear
        // suppression.
        processComplete = true;
        suppressError = false;
    }

    /**
     * Marks the fetch finished, alerts unless suppressed, then clears the suppression for the next
     * fetch.
     */
    private void displayError(){
        processComplete = true;
        if(!suppressError)
        CoreMethods.showAlert(activity, null, activity.getResources().getString(R.string.prizeUnknownError), activity.getResources().getString(R.string.ok_button));
        suppressError = false;
    }
}
