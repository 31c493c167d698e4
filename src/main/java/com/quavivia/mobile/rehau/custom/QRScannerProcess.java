/*
 * Checks a scanned QR code against the server and registers a purchase for it, sharing progress
 * through static flags that callers poll. validateQRCode issues a GET, and on a readable reply
 * stores the code and its used state in the SCAN_QRCODE prefs. getPurchaseRegistrationPrize later
 * reads that stored code and posts a purchase registration tied to the company and the current
 * position. parsePurchaseRegistrationResponse then shows any warning-level error and clears the
 * stored code. Each of the two steps sets isRunning when it starts and sets isComplete true with
 * isRunning false when it ends; one static queue serves every instance.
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.Position;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Purpose is to perform a check if
//1.) QRCode entered is valid
//2.) Check if QRCode is already applied then redeemed
//3.) Store results in the Shared preference file

public class QRScannerProcess {

	private String LOG 	= "QRScanner";
	private Activity activity;
	/**
	 * Created lazily on the first request, using the Activity of whichever instance makes it.
	 */
	private static RequestQueue queue = null;	// one queue for every request of this class

	/**
	 * Static, so every instance sees the same progress; resetProcess sets all four back to false
	 * before a new scan.
	 */
	private static boolean isComplete 	= false;
	private static boolean isQRValid  	= false;
	private static boolean isRunning	= false;
	private static boolean isUsed		= false;

	public QRScannerProcess(Activity activity){
		this.activity = activity;

	}
	
	public void resetProcess(){
		isComplete 	= false;
		isQRValid  	= false;
		isRunning	= false;
		isUsed		= false;
	}
	
	public boolean isComplete(){
		return isComplete;
	}
	public boolean isQRValid() {
		return isQRValid;
	}
	
	public boolean isRunning(){
		return isRunning;
	}
	
	public boolean isUsed(){
		return isUsed;
	}
	
	public void validateQRCode(String qrcode){
		sLog.w(LOG,"validateQRCode");
		isRunning	= true;
		isComplete 	= false;
		isQRValid  	= false;
		// isUsed starts true, so after a failed or unreadable reply the code still reads as used;
		// only a valid reply sets the real value.
		isUsed		= true;
		
		String qrCodeUrl = Constants.getValidateQRCodeURL + Constants.qrValidateParameters + qrcode ;
		if (queue == null) queue = Volley
				.newRequestQueue(activity);
		sLog.w(LOG,"qrCodeUrl=" + qrCodeUrl);

		JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, qrCodeUrl, "",
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						try {
							sLog.w(LOG, "got response " + response.toString());
							// Only the first array element is read; an empty array throws here and
							// is reported as an invalid code.
							JSONObject responseJson = response.getJSONObject(0);
							JSONObject values 		= responseJson.getJSONObject("values");
							int used 				= values.getInt("used");
							sLog.w(LOG, "used= " + used);
							SharedPreferences sharedPreferences = activity.getSharedPreferences(
									Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
							SharedPreferences.Editor qrCodePref = sharedPreferences.edit();
							qrCodePref.putString(Constants.SCAN_QRCODE_KEY, qrcode);
							// A used value of 1 means the code is already redeemed; any other
							// number is stored as not used.
							qrCodePref.putBoolean(Constants.SCAN_QRCODE_USED_KEY, used == 1 ? true : false);
							qrCodePref.commit();
							
							isComplete 	= true;
							isRunning	= false;
							isQRValid	= true;
							isUsed		= used == 1 ? true : false;
						} catch (Exception e) {
							// Neither the prefs nor isUsed are touched here, so isUsed stays true
							// from the start of validateQRCode.
							isComplete 	= true;
							isRunning	= false;
							isQRValid	= false;

						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						isComplete 	= true;
						isRunning	= false;
						isQRValid	= false;
					}
				});
		jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
		queue.add(jsonArrayRequest);
	}
	
	/**
	 * isUsed starts false and becomes true when no code is saved or the server returns a
	 * treat-as-warning error.
	 */
	public void getPurchaseRegistrationPrize(Integer companyId){

		isRunning	= true;
		isComplete 	= false;
		isUsed		= false;
		
		SharedPreferences scanQRCode = activity.getSharedPreferences(
				Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
		
		SharedPreferences settings = activity.getSharedPreferences(
				Constants.USER_PREFS, Context.MODE_PRIVATE);
		// With no saved user the ID 0 is put into the URL.
		final Integer userId = settings.getInt(Constants.userID, 0);
		String url = Constants.getPurchaseURL + userId
				+ Constants.getPurchaseRegistration;

		final Position currentPosition = CoreMethods.checkLocation();
		sLog.w(LOG, "scanQRCode= " + scanQRCode.toString());
		if (scanQRCode != null) {
			final String qrCode = scanQRCode.getString(
					Constants.SCAN_QRCODE_KEY, "");
			if (qrCode.length() > 0) {
				// Create the necessary jason objects
				JSONObject requestBody 	= new JSONObject();
				JSONObject qrCodeObj 	= new JSONObject();
				JSONArray relationShipArray = new JSONArray();
				JSONObject relationship = new JSONObject();
				// Create validate form defines
				try {
					qrCodeObj.put(Constants.dataJSONQRCode, qrCode);
					qrCodeObj.put(Constants.dataJSONStartDate,
							CoreMethods.todayInUTC());
					// Concatenating with "" sends latitude and longitude as strings rather than
					// JSON numbers.
					qrCodeObj.put(Constants.dataJSONQRLatitude, "" + currentPosition.getLatitude());
					qrCodeObj.put(Constants.dataJSONQRLongitude, "" + currentPosition.getLongitude());

					requestBody.put(Constants.dataJSONDefinition,
							Constants.regKeyPurchaseRegistration);
					requestBody.put(Constants.regKeyValues, qrCodeObj);

					relationship.put(Constants.regKeyInstanceID, companyId);
					relationship.put(Constants.regKeyName, Constants.regKeyCompany);
					relationShipArray.put(relationship);

					requestBody.put(Constants.regKeyRelationships, relationShipArray);
				} catch (JSONException e) {
					// The exception is only printed, so the request still goes out with whatever
					// fields were added before it.
					e.printStackTrace();
				}
				if (queue == null) queue = Volley
						.newRequestQueue(activity);
				sLog.w(LOG, "requestBody= " + requestBody.toString());
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
						url, requestBody, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								sLog.w(LOG,"response=" + response);
								parsePurchaseRegistrationResponse(response);
															
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								sLog.w(LOG, "onErrorResponse=" + error);
								displayError();
							}
						}) {

					@Override
					public Map<String, String> getParams()
							throws AuthFailureError {
						HashMap<String, String> headers = new HashMap<String, String>();

						return headers;
					}
				}; 
				jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
				queue.add(jsonObjectRequest);	
			}else {
				// no QR code found
				isComplete 	= true;
				isRunning	= false;
				isUsed		= true;
			}
		}else {
			// No spharePref for scanned qr code found
			isComplete 	= true;
			isRunning	= false;
			isUsed		= true;
		}
	}

	/**
	 * Any reply without a treat-as-warning error counts as success; errors other than that are not
	 * shown.
	 */
	private void parsePurchaseRegistrationResponse(final JSONObject response){
		try {
			String errorMessage 	= "";
			boolean hasWarnings 	= false;
			JSONObject validationError 	= CoreMethods.getJSONobject (response, "ValidationError");
			if (validationError != null){
				hasWarnings				= CoreMethods.getJSONboolean (validationError, "HasWarnings");
			}

			if (hasWarnings){
				// Check all the valid error objects for a treat as warning
				JSONArray errorsArray 		= CoreMethods.getJSONarray (validationError, "Errors"); 
				// Scans from last to first and stops at the first treat-as-warning error found, so
				// only that one message is shown.
				for (int i = errorsArray.length() - 1; i >= 0 ; i--) {
					JSONObject error = errorsArray.getJSONObject(i);
					boolean treatAsWarning = CoreMethods.getJSONboolean(error, "treatAsWarning");
					if (treatAsWarning){
						errorMessage 		= CoreMethods.getJSONstring(error, "message");
						// Clearing the stored code means a later getPurchaseRegistrationPrize
						// finds no code and ends without posting again.
						clearQRCodeFromShare();
						isUsed 				= true;
						CoreMethods.showAlert(activity, "", errorMessage, activity.getString(R.string.ok_button));
						break;								
					}
				}
			}
			isComplete 	= true;
			isRunning	= false;
		} catch (JSONException e) {
			e.printStackTrace();
			displayError();
		}
	}
	
	/**
	 * Blanks the code and marks it used in the SCAN_QRCODE prefs, the same keys validateQRCode
	 * writes.
	 */
	private void clearQRCodeFromShare(){
		SharedPreferences scanQRCode = activity.getSharedPreferences(
				Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
		SharedPreferences.Editor scanQRCodeEdit = scanQRCode.edit();
		scanQRCodeEdit.putString(Constants.SCAN_QRCODE_KEY, "");
		scanQRCodeEdit.putBoolean(Constants.SCAN_QRCODE_USED_KEY, true);
		scanQRCodeEdit.commit();
	}
	
	/**
	 * Always shows the online error alert, with no suppression flag, and leaves isUsed as it was.
	 */
	private void displayError() {
		isComplete 	= true;
		isRunning	= false;
		CoreMethods.showAlert(activity, null, Integer.valueOf(R.string.onlineErrorMessage), Integer.valueOf(R.string.ok_button));
	}
}
