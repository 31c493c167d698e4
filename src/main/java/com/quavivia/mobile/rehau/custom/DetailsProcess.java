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
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the member's details in a fixed chain (member record, then email, then mobile, then
 * company if one applies) and saves them all to the user prefs at the end. All state is static, so
 * every instance shares it.
 */
public class DetailsProcess {

	private String LOG = "DetailsProcess"; 
	private Activity activity;
	private static String memberCard;
	private static String mobileNumber;
	private static String mobileUrl;
	private static String emailAddress;
	private static String emailUrl;
	private static String memberStatus;
	private static String memberStatusShort;
	private static int emailId;
	private static int mobileId;
	private static String plumbingLicense;
	private static String rainMemberNumber;
	private static String electricityLicense;
	/**
	 * This becomes true when a run ends, whether by saveDetails or by displayError, so it means
	 * finished, not succeeded.
	 */
	private static boolean processComplete=false;
	private static boolean suppressError=false;  //this is used to control if errors are to be displayed or not
	/**
	 * A value of -1 means there is no principal company. Only a Company relationship of type
	 * principal with status active or pending overwrites it.
	 */
	private static Integer companyId=-1;
	private static String companyName="";
	private static String ABN="";
	
	public boolean isProcessComplete() {
		return processComplete;
	}
	
	public void startProcess(Activity activity, boolean suppressError){
		DetailsProcess.suppressError=suppressError;
		this.activity=activity;
		processComplete=false;
		
		getDetails();		
	}
	
	/**
	 * suppressError is reset to false when each run ends, so this overload shows errors unless
	 * another run is still in progress.
	 */
	public void startProcess(Activity activity){
		this.activity=activity;
		processComplete=false;
		
		getDetails();
	}
		
	/*
	 * get the member details from rehau			
	 */
		
	private void getDetails(){
		// each run starts with no principal company, so an earlier run's company is not saved again
		companyId=-1;
		companyName="";
		ABN="";
		//get the member details from the shared preferences
		SharedPreferences settings = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);	
		
		//build get request url
		String memberDetailUrl=Constants.getMemberDetail + settings.getInt(Constants.userID,  0);
		
		sLog.w(LOG, "memberDetailUrl=" + memberDetailUrl);
						
		// prepare the Request
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, memberDetailUrl, "",
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						sLog.w(LOG, "response= " + response.toString());
						
						// Each relationship has a name and a links array. Email, Mobile and
						// Company are the only names used.
						JSONArray linksArray = CoreMethods.getJSONarray(response, "relationships");
						
						
						for (int i=0; i<linksArray.length(); i++){
							//get an object from the array
							JSONObject relationShipType=CoreMethods.getJSONobjectFromArray(linksArray, i);
							
							
							String name=CoreMethods.getJSONstring(relationShipType, "name");
							
							JSONArray urlArray=CoreMethods.getJSONarray(relationShipType, "links");
							
							if (name.equalsIgnoreCase("Email")){
								// The address lookup uri is read from the second element of links
								// (index 1).
								emailUrl = CoreMethods.getJSONstring(CoreMethods.getJSONobjectFromArray(urlArray, 1), "uri");
								
							} else {
								if (name.equalsIgnoreCase("Mobile")){
									mobileUrl = CoreMethods.getJSONstring(CoreMethods.getJSONobjectFromArray(urlArray, 1), "uri");
									
								} else {
									if (name.equalsIgnoreCase("Company")){
										String type=CoreMethods.getJSONstring(relationShipType, "type");
										if (type.equalsIgnoreCase("principal")){
											String status=CoreMethods.getJSONstring(relationShipType, "status");
	  										if (status.equalsIgnoreCase("active") ||  status.equalsIgnoreCase("pending")){
												companyId=CoreMethods.getJSONint( relationShipType, "entityInstanceId");
											}
										}//if
									}//if
								}//if
							}//if
						}//for 
						
						// Every member field below is read from this values object.
						JSONObject values=CoreMethods.getJSONobject(response, Constants.regKeyValues);
						
						//get member status
						memberStatus = CoreMethods.getJSONstring(values,  "memberStatusValue");
						memberStatusShort=CoreMethods.getJSONstring(values, "memberStatusShortCode");
						
						sLog.w(LOG, "memberStatus=" + memberStatus + ", memberStatusShort=" + memberStatusShort);
										
						//get member card
						memberCard = CoreMethods.getJSONstring(values,  Constants.dataJSONMemberCard);
						
						//get user license details
						plumbingLicense = CoreMethods.getJSONstring(values,  Constants.dataJSONPlumbingLicenseNumber);
						
						rainMemberNumber = CoreMethods.getJSONstring(values,  Constants.dataJSONRainMemberNumber);
						
						electricityLicense = CoreMethods.getJSONstring(values,  Constants.dataJSONElectricityLicenceNumber);
						
						sLog.w(LOG, "plumbing=" + plumbingLicense + ", gas=" + rainMemberNumber + ", electric=" + electricityLicense);
						
						//get email address
						getEmailAddress(emailUrl);
					 					  
					 } catch (Exception e) {
						 // Any parse failure ends the run through displayError, which still marks
						 // the process complete.
						 e.printStackTrace();
						 displayError();
					 }
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					displayError();
				}
	 		}) {
				@Override
				public Map<String, String> getParams() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json");
					return headers;
				}
		};
	 
		// add it to the RequestQueue
		RequestQueue queue = Volley.newRequestQueue(activity);
		// This gives a 30000 ms timeout with one retry and a backoff multiplier of 1.0. The retry
		// also waits 30 s, so it can take about 60 s before the error listener runs.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		queue.add(jsObjRequest);		
	}
		
	/*	
	 * This method is used to return the email address of the member
	 */
		
	public void getEmailAddress(String url)	{
		sLog.w(LOG, "getEmailAddress " + url);
		
		// The relationship uri is relative to the web service base URL.
		String getEmailUrl = Constants.webServiceURL + url;	
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, getEmailUrl, "",
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					parseEmailJsonObject(response); 
					// The mobile lookup runs after any email response. The email parse handles its
					// own errors, so a bad email body does not stop the chain.
					getMobileNumber(mobileUrl);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					displayError();
				}
			}) {
					@Override
					public Map<String, String> getParams() throws AuthFailureError {
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("Content-Type", "application/json");
						return headers;
					}
			};
		 
			// add it to the RequestQueue
			RequestQueue queue = Volley.newRequestQueue(activity);
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
			queue.add(jsObjRequest);	
	}	
	
	/*	
	 * This method is used to return the mobile number of the member
	 */
			
	public void getMobileNumber(String url)	{
		sLog.w(LOG, "getMobile " + url);
			
		String getMobileUrl = Constants.webServiceURL + url;	
			
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, getMobileUrl, "",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					parseMobileJsonObject(response); 
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						displayError();
					}
				}) {
						@Override
						public Map<String, String> getParams() throws AuthFailureError {
							HashMap<String, String> headers = new HashMap<String, String>();
							headers.put("Content-Type", "application/json");
							return headers;
						}
			};
			 
			// add it to the RequestQueue
			RequestQueue queue = Volley.newRequestQueue(activity);
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
			queue.add(jsObjRequest);	
		}
			
	/*
	 * This method is used to return the company details
	 */
	
	public void getCompanyDetails()	{
		String getCompanyUrl = Constants.getCompanyDetail + companyId;	
				
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, getCompanyUrl, "",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					parseCompanyJsonObject(response); 
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						displayError();
					}
				}) {
						@Override
						public Map<String, String> getParams() throws AuthFailureError {
							HashMap<String, String> headers = new HashMap<String, String>();
							headers.put("Content-Type", "application/json");
							return headers;
						}
			};
				 
			// add it to the RequestQueue
			RequestQueue queue = Volley.newRequestQueue(activity);
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
			queue.add(jsObjRequest);	
		}
		
	/*
	 * This method is used to parse the email details
	 */
	
	public void parseEmailJsonObject(JSONObject jsonObject) {
		
		try {
			
			//extract values object
			JSONObject values = jsonObject.getJSONArray("items").getJSONObject(0).getJSONObject("values");
			
			//extract email address
			emailAddress = values.getString("value");
			
			//extract email Id
			emailId= values.getInt("id");
			
			// getString gives the text "null" for a JSON null. That text is stored as an empty
			// string.
			if (emailAddress==null || emailAddress.equalsIgnoreCase("null")){
				emailAddress="";
			}
				
        } catch (Exception e) {
        	// A missing or malformed email still lets the chain go on, with an empty address.
        	emailAddress="";
        }	
	}
	
	/*
	 * This method is used to parse the mobile number
	 */
	public void parseMobileJsonObject(JSONObject jsonObject) {
		
		sLog.w(LOG, "parseMobileJsonObject");
		
		try {
			//extract values object
			JSONObject values = jsonObject.getJSONArray("items").getJSONObject(0).getJSONObject("values");
			
			//extract mobile number
			mobileNumber = values.getString("value");
			
			//extract Id
			mobileId= values.getInt("id");
			
			if (mobileNumber==null || mobileNumber.equalsIgnoreCase("null")){
				mobileNumber="";
			}
				
        } catch (Exception e) {
        	mobileNumber="";
        }	
		
		//if a company id exists then get the company details
		if (companyId > 0){
			//get company details
			getCompanyDetails(); 
		}  else {
			//save all data
			saveDetails();  
		}
	}
	
	/*
	 * This method is used to parse the company details
	 */
	public void parseCompanyJsonObject(JSONObject jsonObject) {
		
		try {
			//extract values object
			JSONObject values = jsonObject.getJSONObject("values");
			
			//extract abn number
			ABN = values.getString("australianBusinessNumber");
			
			//extract name
			companyName= values.getString("name");
					
        } catch (Exception e) {	}	
				
		//save all data
		saveDetails();  
	}
	
	/*
	 * This method is used to save all the details to prefs
	 */
	private void saveDetails() {
	
		sLog.w(LOG, "saveDetails");
		
		//get sharedPreferences
		SharedPreferences userObj = activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = userObj.edit();	
				
		editor.putString(Constants.userMemberCard, memberCard);
		editor.putString(Constants.userEmail, emailAddress);
		editor.putString(Constants.userMobileNumber, mobileNumber);
		editor.putString(Constants.userMemberStatus, memberStatus);
		editor.putString(Constants.userMemberStatusShort, memberStatusShort);
		
		//save user license details
		editor.putString(Constants.userPlumbingLicenseNumber, plumbingLicense);
		editor.putString(Constants.userElectricityLicenceNumber, electricityLicense);
		editor.putString(Constants.userRainMemberNumber, rainMemberNumber);
		
		//save company details
		editor.putString(Constants.userCompanyName, companyName);
		editor.putString(Constants.companyABNNumber, ABN);
		editor.putInt(Constants.userCompanyID, companyId);
		
		//save user type
		if (companyId <=0){
			//plumber
			editor.putString(Constants.userType, "plumber");
		} else {
			//principal
			editor.putString(Constants.userType, "principal");
		}
				
		//save email Id
		editor.putInt(Constants.userEmailId, emailId);
		editor.putInt(Constants.userMobileNumberId, mobileId);
		// commit writes synchronously, so when processComplete turns true the values can already
		// be read from prefs.
		editor.commit();
	
		processComplete=true;
		DetailsProcess.suppressError=false;
	}
	/*
	 * This method is used to display an error message
	 */
	private void displayError(){
		// The error path also marks the process complete, so anything waiting on isProcessComplete
		// stops waiting.
		processComplete=true;		
		
		//display an error alert
		if (!suppressError) {
			CoreMethods.showAlert(activity, null, activity.getResources().getString(R.string.personalDetailUnknownError), activity.getResources().getString(R.string.ok_button));		
		}
		
		DetailsProcess.suppressError=false;
	}
}
