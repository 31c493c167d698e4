package com.quavivia.mobile.rehau.custom;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Checks whether an email address is already registered. The address counts as valid only when the
 * lookup returns an empty array.
 */
public class EmailCheckerProcess {

	private String LOG = "EmailCheckerProcess"; 
	private Activity activity;
	private ImageView emailImage;
	/**
	 * A value of true means no lookup is in progress. This field and isValid are static, so all
	 * instances share them.
	 */
	private static boolean webServicesComplete=true;
	private static boolean isValid=false;
	private RequestQueue queue =null;
	
	/*
	 * This method is used to initialise the service
	 */
	
	public EmailCheckerProcess(Activity act){  
		sLog.w(LOG, "init");
		this.activity = act;
		
		isValid=false;	
		webServicesComplete=true;
		
		queue = Volley.newRequestQueue(activity);
	}

	/*
	 * This is used to report if all webservices are completed
	 */
	public boolean isComplete() {
		return webServicesComplete;
	}

	/*
	 * This is used to report if the email address is valid
	 */
	public boolean isValid() {		
		return isValid;
	}
	/*
	 * This method is used to lookup an email address
	 */
	
	public void lookupEmail (String email, ImageView emailAddressImage) {
		
		if (!webServicesComplete){
			//stop any existing requests
			queue.cancelAll(this);
		}
		
		sLog.w(LOG, "emailStarted");
		
		webServicesComplete=false;
		isValid=false;		
		
		//load image details
		this.emailImage=emailAddressImage;
		
		String emailAddress=email;
						
		//encode email address
		try	{
			// If encoding fails, the raw address is sent as it is.
			emailAddress=URLEncoder.encode(email,"UTF-8");
		}	catch (Exception e) {}
		
		//build the lookup string
		String lookupURL = Constants.getValidateEmailURL;
		String parameters = Constants.emailParameters + emailAddress + Constants.emailResultsPerPage;
		sLog.w(LOG, "lookup URL=" + lookupURL + parameters);
		
		emailImage.setVisibility(View.VISIBLE);
		emailImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.grey_spinner));
		Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.spinner_progress );
		emailImage.startAnimation(rotation);
		
		// prepare the Request
		JsonArrayRequest jsObjRequest = new JsonArrayRequest(lookupURL + parameters,
			new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					sLog.w(LOG, "onResponse");
					
					emailImage.clearAnimation();
					
					try {
						//parse the response
						lookupEmailSuccess(response);		 					  
					} catch (Exception e) {
						e.printStackTrace();
					 }
   				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					
					// On failure the lookup counts as finished and invalid, so a caller polling
					// isComplete stops and does not accept the address.
					webServicesComplete=true;
					isValid=false;	
					
					emailImage.clearAnimation();
					
					sLog.w(LOG, "onErrorResponse:" + error.toString());	
					CoreMethods.showAlert(activity, null, activity.getResources().getString(R.string.emailLookupError), activity.getResources().getString(R.string.ok_button));
				}
	 		}); 
	 	
		// 30000 ms timeout, one retry, backoff 1.0. The longest wait is about 60 s.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy( 30000, 1,1.0f));		
		// add it to the RequestQueue
		jsObjRequest.setTag(this);
		queue.add(jsObjRequest);
		
		sLog.w(LOG, "queue=" + queue.getSequenceNumber());
	}

	private void lookupEmailSuccess(JSONArray response)  {
		
		// No matching records means the address is free to use.
		if (response.length() ==0){
			isValid=true;    //this email does not exist in the environment
		} else {
			isValid=false;	 //this email exists in the environment
		}
		
		webServicesComplete=true;
				
	}
}
