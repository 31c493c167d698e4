/*
 * Shows one plumber's name, formatted mobile and the user's company, and lets the user deactivate
 * or reactivate that plumber's link to the company. onCreateView reads the plumber from the
 * arguments and picks which button to show from the plumber's relationship. Either button opens a
 * confirm dialog whose positive choice calls getMemberStatus. That GET fills memberStatus and
 * relationshipId, then calls disablePlumber, whose PUT sends the new status and on success updates
 * the local datasource, shows a toast and leaves the screen. The two requests pass data only
 * through static fields, so disablePlumber depends on getMemberStatus having run first.
 */
package com.quavivia.mobile.rehau.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumber;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumberParcel;
import com.quavivia.mobile.rehau.datatypes.Plumber;
import com.quavivia.mobile.rehau.datatypes.PlumberParcel;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlumberFragment extends Fragment {
	
	private String LOG = "PlumberFragment";
	
	private View v;
	/**
	 * Static, so this and the static fields below are shared by every instance of the fragment and
	 * outlive it; onCreateView overwrites plumber each time a view is built.
	 */
	private static Plumber plumber;
	private static CompanyPlumber companyPlumber;
	private static ScreenDialog screenDialog;
	/**
	 * Company id of the signed-in user, read from USER_PREFS in onCreate; it is compared with each
	 * relationship's entityInstanceId and sent back in the PUT body.
	 */
	private static Integer companyID;
	/**
	 * Id of the member's company relationship found in getMemberStatus; it stays 0 when no
	 * relationship matches.
	 */
	private static int relationshipId = 0;
	/**
	 * Member status read from the GET response and sent back unchanged in the PUT body.
	 */
	private static String memberStatus;
	/**
	 * Target relationship status chosen in disablePlumber; later used to update the local
	 * datasource and to pick the toast text.
	 */
	private static String plumberStatus;
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Kept for the click handlers, which use it for the offline dialog and for asset access.
		context = getActivity();
		
		MainLayout.activity.invalidateOptionsMenu();
		
		SharedPreferences preferences = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		// Read once per creation; the value is 0 when the preference was never stored.
		companyID = preferences.getInt(Constants.userCompanyID, 0);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

		// get shared object fragment values
		CompanyPlumberParcel companyPlumberParcel  = getArguments().getParcelable("companyplumber");
		
		// A company-plumber parcel takes priority, and its fields are copied into a fresh Plumber
		// so the rest of the class works with a single type; otherwise the plumber comes from the
		// "plumber" argument.
		if (companyPlumberParcel != null) {
			companyPlumber = companyPlumberParcel.getPlumber();
			
			plumber = new Plumber();
			
			plumber.setId(companyPlumber.getPlumberID());
			plumber.setFirstName(companyPlumber.getFirstName());
			plumber.setLastName(companyPlumber.getLastName());
			plumber.setMobile(companyPlumber.getMobile());
			plumber.setStatus(companyPlumber.getStatus());
			plumber.setRelationship(companyPlumber.getRelationship());
		} else {
			PlumberParcel plumberParcel = getArguments().getParcelable("plumber");
			plumber = plumberParcel.getPlumber();
		}		
		
		
		// create the override view
		v = inflater.inflate(R.layout.plumber_fragment, container, false);
		 
	 	SharedPreferences settings = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
	 	String companyName = settings.getString(Constants.userCompanyName, "");
	 					
		
		// name
		TextView tv = (TextView) v.findViewById(R.id.plumberName);
		tv.setText(plumber.getFirstName() + " " + plumber.getLastName()); 
		
		// mobile
		tv = (TextView) v.findViewById(R.id.plumberMobile);
		String displayMobile = CoreMethods.formatAusMobile(plumber.getMobile());
		tv.setText("(" + displayMobile + ")");

		// company name
		tv = (TextView) v.findViewById(R.id.companyName);		
		tv.setText(companyName);
		
		tv = (TextView) v.findViewById(R.id.activePlumberFor);
		final Button deactivateButton = (Button) v.findViewById(R.id.deactivateButton);
		final Button reactivateButton = (Button) v.findViewById(R.id.reactivateButton);
		
		// The userID preference defaults to 0 when absent.
		int userId = settings.getInt(Constants.userID, 0);
		
		// The signed-in user viewing their own record gets no buttons, only the principal text;
		// this check runs before the relationship is read.
		if (plumber.getId() == userId) {
			deactivateButton.setVisibility(View.GONE);
			reactivateButton.setVisibility(View.GONE);
			tv.setText(R.string.scanningPlumbersIsPrincipal);
		} else {
			// Relationships match case-insensitively: active shows deactivate, disassociated or
			// rejected show reactivate, and any other value hides both buttons and leaves the
			// label with its layout text.
			if (plumber.getRelationship().equalsIgnoreCase(Constants.relationshipActive)) {
				deactivateButton.setVisibility(View.VISIBLE);
				reactivateButton.setVisibility(View.GONE);
				tv.setText(R.string.scanningPlumbersIsActivePlumber);
			} else if (plumber.getRelationship().equalsIgnoreCase(Constants.relationshipDisassociated)) {
				deactivateButton.setVisibility(View.GONE);
				reactivateButton.setVisibility(View.VISIBLE);
				tv.setText(R.string.scanningPlumbersIsInactivePlumber);
			} else if (plumber.getRelationship().equalsIgnoreCase(Constants.relationshipRejected)) {
				deactivateButton.setVisibility(View.GONE);
				reactivateButton.setVisibility(View.VISIBLE);
				tv.setText(R.string.scanningPlumbersIsRejectedPlumber);
			}else {
				deactivateButton.setVisibility(View.GONE);
				reactivateButton.setVisibility(View.GONE);
			}
		}
		
		// Both handlers first require a network connection; when offline, only the offline dialog
		// appears and no request is made.
		deactivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check for network connection
					if (!CoreMethods.isDeviceOnline(getActivity())) {
						CoreMethods.showOfflineDialog(context);
					}
					else {
						
						try {
							Typeface.createFromAsset(PlumberFragment.this.context.getAssets(), Constants.Application_Font_Name);										
						}
						catch (Exception e) {			
							sLog.w(LOG, "can't get asset, error:" + e.toString());
						}
					    
						// The dialog's positive button starts the request chain, while cancel only
						// dismisses it.
						AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
						if (builder != null) {
							builder.setMessage(getString(R.string.scanningPlumbersDeactivateThisPlumber));
							builder.setPositiveButton(getString(R.string.scanningPlumbersDeactivateDialog), new DialogInterface.OnClickListener() {
						           @Override
						           public void onClick(DialogInterface dialog, int which) {	   						           
						        	   // getMemberStatus only queues the request, so the dialog is
						        	   // dismissed before any response arrives.
						        	   getMemberStatus();									                                	   
						               dialog.dismiss();
						           }
						       });
							builder.setNegativeButton(getString(R.string.scanningPlumbersDeactivateCancel), new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int which) {	   						           
					        	   dialog.dismiss();
					           }
					       });
														      
							AlertDialog alertDialog = builder.create();
						    alertDialog.show();	   
						}
					
					}
				}
			});
		
		// Same flow as deactivate with the reactivate texts; the direction of the change is not
		// passed along but decided again in disablePlumber from the plumber's relationship.
		reactivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check for network connection
					if (!CoreMethods.isDeviceOnline(getActivity())) {
						CoreMethods.showOfflineDialog(context);
					}
					else {
						
						try {
							Typeface.createFromAsset(PlumberFragment.this.context.getAssets(), Constants.Application_Font_Name);										
						}
						catch (Exception e) {			
							sLog.w(LOG, "can't get asset, error:" + e.toString());
						}
					    
						AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
						if (builder != null) {
							builder.setMessage(getString(R.string.scanningPlumbersReactivateThisPlumber));
							builder.setPositiveButton(getString(R.string.scanningPlumbersReactivateDialog), new DialogInterface.OnClickListener() {
						           @Override
						           public void onClick(DialogInterface dialog, int which) {	   						           
						        	   getMemberStatus();									                                	   
						               dialog.dismiss();
						           }
						       });
							builder.setNegativeButton(getString(R.string.scanningPlumbersDeactivateCancel), new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int which) {	   						           
					        	   dialog.dismiss();
					           }
					       });
														      
							AlertDialog alertDialog = builder.create();
						    alertDialog.show();	   
						}
						
					}
				}
			});
			
		MainLayout.setAllTypeface(v);


		return v;
	}
	
	/**
	 * Fetches the member record with a GET to getMemberDetail plus the plumber id, starting the
	 * shared screen dialog first; displaySuccessMessage or displayError dismisses it at the end of
	 * the chain.
	 */
	private void getMemberStatus() {
		// formulate url
		Integer memberId = plumber.getId();
		String memberURL = Constants.getMemberDetail + memberId;
		
		// show screen dialog
		MainLayout.screenDialog.start();
				
		// fetch member details and company relationship
		JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(
				 Request.Method.GET,
				 memberURL, 
				 (JSONObject) null,
				 new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {							
							// A missing values object or member status throws, which goes to
							// displayError and stops the chain before any PUT is sent.
							JSONObject values = response.getJSONObject(Constants.regKeyValues);												 
							memberStatus = values.getString(Constants.regKeyMemberStatus);
							
							// Reset because the field is static and could still hold the id found
							// for an earlier plumber.
							relationshipId = 0;
							
							JSONArray relationships = CoreMethods.getJSONarray(response, "relationships");
							// Only relationships named company, in any case, whose
							// entityInstanceId equals companyID count, and if several match the
							// last one wins. Example: entries {company, entityInstanceId 7, id 31}
							// and {company, entityInstanceId 9, id 40} with companyID 9 give
							// relationshipId 40.
							for (int i=0; i<relationships.length(); i++) {
								JSONObject jsonObject = CoreMethods.getJSONobjectFromArray(relationships, i);

								String relationshipName = CoreMethods.getJSONstring(jsonObject, "name");
								
								if (relationshipName.equalsIgnoreCase("company")) {
									int entityId = CoreMethods.getJSONint(jsonObject, "entityInstanceId");				
									// companyID is an Integer and is unboxed for this comparison.
									if (entityId == companyID) {
										relationshipId = CoreMethods.getJSONint(jsonObject, "id");
									}
								}
								
							}
							
							// The PUT is sent only after this response is parsed, so it carries
							// the fresh memberStatus and relationshipId.
							disablePlumber();
						    
						 } catch (Exception ex) {
							 
							 // display error message
							 displayError();				
							 
							 ex.printStackTrace();

						 }
					}				
			 }, 
			 new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// display error message
					displayError();				
				}
			});
		// 30000 ms timeout with Volley's default retry count and backoff multiplier.
		getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) );
		// Add the request to the RequestQueue.
		RequestQueue queue = Volley.newRequestQueue(getActivity());
		queue.add(getPointJsonRequest);
	
				
	}
	
	
	/**
	 * Sends a PUT to the same member URL with memberStatus unchanged and a single company
	 * relationship carrying the new status.
	 */
	private void disablePlumber() {
		// formulate url
		Integer memberId = plumber.getId();
		String memberURL = Constants.getMemberDetail + memberId;
		
		// The literal "active" is compared case-insensitively: an active plumber becomes
		// disassociated, and any other relationship, such as disassociated or rejected, becomes
		// invited.
		if (plumber.getRelationship().equalsIgnoreCase("active")) {
			plumberStatus = Constants.relationshipDisassociated;
		} else {
			plumberStatus = Constants.relationshipInvited;
		}
		
		// build json object
		JSONObject values = new JSONObject();
		JSONArray relationshipsArray = new JSONArray();
		JSONObject relationshipObject = new JSONObject();
		
		JSONObject memberObject = new JSONObject();
		// If building fails, only a warning is logged and the request still goes out with the
		// fields added so far.
		try {
			memberObject.put(Constants.dataJSONUserID, memberId);
			memberObject.put(Constants.dataJSONDefinition, Constants.dataJSONMemberDefintion);
			
			// set key values
			values.put(Constants.dataJSONMemberStatus, memberStatus);
			
			memberObject.put(Constants.dataJSONValues, values);		
			
			// build relationship array
			relationshipObject.put(Constants.regKeyId, relationshipId);
			relationshipObject.put(Constants.userInstanceID, companyID);
			relationshipObject.put(Constants.regKeyType, Constants.regKeyPlumber);
			relationshipObject.put(Constants.regKeyName, Constants.regKeyCompany);
			relationshipObject.put(Constants.regKeyCompanyStatus, plumberStatus);
			relationshipsArray.put(relationshipObject);
			
			memberObject.put(Constants.regKeyRelationships, relationshipsArray);
			
		} catch (Exception ex) {
			sLog.w(LOG, "Error building json object = " + ex);		 
		}
		
 
		// update the company relationship status
		JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(
				 Request.Method.PUT,
				 memberURL, 
				 memberObject,
				 new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {							
							
							// A missing status key throws and is handled as an error; the OK value
							// is matched case-insensitively, and only then is the local datasource
							// updated.
							String success = response.getString(Constants.dataJSONMemberCompanyStatus);
							
							// parse response
							if (success.equalsIgnoreCase(Constants.dataJSONMemberCompanyOk)) {
								
								// update the plumber's status
								Application.productDatasource.updateCompanyPlumberStatus(plumber.getId(), plumberStatus);
																								
								// display completed message
								displaySuccessMessage();
								
								
							} else {
								
								// display error message
								displayError();
							}
							
						    
						 } catch (Exception ex) {
							 
							 // display error message
							 displayError();				
							 
							 ex.printStackTrace();

						 }
					}				
			 }, 
			 new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// display error message
					displayError();				
				}
			});
		// Same 30000 ms timeout and default retries as the GET.
		getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) );
		// Add the request to the RequestQueue.
		RequestQueue queue = Volley.newRequestQueue(MainLayout.activity);
		queue.add(getPointJsonRequest);

	}
	
	/**
	 * Ends the chain on success: it closes the progress dialog, shows a toast and leaves the
	 * screen.
	 */
	private void displaySuccessMessage() {

		// hide progress dialog		
		try {
			// Any failure while dismissing is ignored so the toast is still shown.
			MainLayout.screenDialog.dismiss();
		}
		catch (Exception ex) {
			// do nothing
		}

		
		// show success message
		String displayMessage = "";
		
		// Spaces and hyphens are removed before comparing with the inactive constant, so "a - b"
		// becomes "ab"; a match shows the deactivated text, and anything else the reactivated
		// text.
		String pStatus = plumberStatus.replace(" ", "");
		pStatus = pStatus.replace("-", "");
		if (pStatus.equals(Constants.userMemberCompanyAssociationStatusInactiveValue)) {
			displayMessage = MainLayout.activity.getString(R.string.scanningPlumbersStatusDeactivate);
		} else {
			displayMessage = MainLayout.activity.getString(R.string.scanningPlumbersStatusReactivate);
		}
		
		
		CoreMethods.displayCustomToast(MainLayout.activity, displayMessage);

		//navigate back to previous fragment, unless the member has already left this screen
		if (isAdded()) {
			// Pops synchronously; the check matters because the response arrives asynchronously,
			// after the fragment may have been detached.
			getFragmentManager().popBackStackImmediate();
		}
				
	}
	
	/**
	 * Ends the chain on any failure from either request: it closes the progress dialog and shows
	 * the error alert with an OK button.
	 */
	private void displayError() {
		// hide progress dialog		
		try {
			MainLayout.screenDialog.dismiss();
		}
		catch (Exception ex) {
			// do nothing
		}
		
		// Built from MainLayout.activity rather than this fragment's own context.
		CoreMethods.showAlert(MainLayout.activity, null, MainLayout.activity.getResources().getString(R.string.scanningPlumbersErrorMessage), MainLayout.activity.getResources().getString(R.string.ok_button));
	}
	

}
