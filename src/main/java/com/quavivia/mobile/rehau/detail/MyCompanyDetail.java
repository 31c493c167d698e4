/*
 * Shows one of the user's companies, passed in as a CompanyParcel under "company", and lets the
 * user end or restore their membership link to it. onCreateView fills the screen and picks the
 * button style from the company status. A button tap checks connectivity and asks for confirmation
 * in displayCheckMessage. Confirming runs getMemberStatus, which fetches the company and finds the
 * relationship linking it to the logged-in user; changeAssociation then sends a PUT that sets that
 * relationship to pending or disassociated. The fields relationshipId and companyStatus carry data
 * from the GET to the PUT, and a progress dialog stays up until displaySuccessMessage or
 * displayError dismisses it.
 */
package com.quavivia.mobile.rehau.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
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
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.datatypes.CompanyParcel;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCompanyDetail extends Fragment {
	private String 		LOG = "companyDetail";
	private Company 	company;
	private View			v;
	/**
	 * Id of the relationship record between this company and the logged-in member, found by
	 * getMemberStatus. Zero means no match was found, and then no PUT is sent.
	 */
	private int				relationshipId;
	/**
	 * Status code read from the fetched company's values and sent back unchanged in the PUT body
	 * alongside the company name.
	 */
	private int				companyStatus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this call, onCreateOptionsMenu is never invoked for this fragment and the action
	    // bar title is not set up.
	    setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);

		MainLayout.setupActionBar(menu, inflater, R.string.title_activity_my_companies, false, false, false, false, false);
		
		return; 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The caller must put a CompanyParcel under "company" in the arguments; every field shown
		// on this screen comes from it.
		CompanyParcel companyParcel = ((CompanyParcel)getArguments().getParcelable("company")); 
		company = companyParcel.getCompany();
		
		v = inflater.inflate(R.layout.fragment_company_detail, container, false);
				
		// Shown when the principal's first name is empty, which is taken to mean no principal is
		// on record.
		String principlename = getString(R.string.myCompanyPrincipalUnavailable);
		
		// check for prinicpal names
		if (!company.getPrincipalFirstName().equalsIgnoreCase("")){
			// Builds HTML that Html.fromHtml renders further down: the name in bold, followed by
			// the formatted mobile number in parentheses.
			principlename = "<b>"+company.getPrincipalFirstName() +
			" " + company.getPrincipalLastName() +"</b> ("+CoreMethods.formatAusMobile(company.getPrincipalMobile())+")";
		}
				
		// set the company name
		TextView companyName = (TextView) v.findViewById(R.id.company_detail_company_name);
		companyName.setText(company.getCompanyName());
		
		// set the principle name
		final TextView principleName = (TextView) v.findViewById(R.id.company_detail_principle_name);
		
		final TextView companyTitle = (TextView) v.findViewById(R.id.company_detail_title);
		
		final Button detailButton = (Button) v.findViewById(R.id.company_detail_button);
		
		// When the user is the principal, the screen shows the user's own stored name and mobile,
		// and the button is hidden so they cannot change their link to their own company. Any
		// missing preference falls back to an empty string.
		if (company.getMemberType().equalsIgnoreCase(Constants.dataJSONMemberCompanyPrincipal)){
			// this company is a principal
			// look up member name and phone
			SharedPreferences sharedPrefs = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
			String userFirst = sharedPrefs.getString(Constants.userFirstName, "");
	        String userLast = sharedPrefs.getString(Constants.userLastName, "");
	        String userMobile = sharedPrefs.getString(Constants.userMobileNumber, "");
	        String userName = "<b>" + userFirst + " " + userLast + "</b><br />("
					+ CoreMethods.formatAusMobile(userMobile) + ")"; 
	        
			// hide button
			detailButton.setVisibility(View.GONE);
			
			principleName.setText(Html.fromHtml(userName));
			companyTitle.setText(getString(R.string.companyDetailMemberTitle));
		}
		else {
			companyTitle.setText(getString(R.string.companyDetailTitle));
			principleName.setText(Html.fromHtml(principlename));
		}
			
	
		// update the button to reflect the current status
		if (company.getStatus().replace(" ", "").replace("-", "").equalsIgnoreCase(Constants.relationshipDisassociated) ||
				company.getStatus().equalsIgnoreCase(Constants.relationshipRejected)){
			// de-active companies
			detailButton.setText(getString(R.string.companyDetailActivateButton));
			// Inactive companies (disassociated or rejected) get a red activate button and an
			// invisible title. Active or pending companies keep the layout's button text on a grey
			// background.
			detailButton.setBackgroundColor(getResources().getColor(R.color.rehauRed));
			// INVISIBLE rather than GONE keeps the title's space, so the rest of the layout does
			// not move.
			companyTitle.setVisibility(View.INVISIBLE);
		}
		else {
			// active/pending companies
			detailButton.setBackgroundColor(getResources().getColor(R.color.darkGrey));
			companyTitle.setVisibility(View.VISIBLE);

		}
		
		// An offline tap shows the offline dialog and never reaches the confirmation or the
		// network calls.
		detailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check of the device is online
				if (CoreMethods.isDeviceOnline(MainLayout.activity))
					displayCheckMessage();
				else
					CoreMethods.showOfflineDialog(MainLayout.activity);

			}
		});

		MainLayout.setAllTypeface(v);
		
		return v;
	}
	
	/**
	 * Step one of the change: fetches the company record and looks for the member relationship
	 * that belongs to the logged-in user. The progress dialog started here stays up through the
	 * following PUT and is closed by displaySuccessMessage or displayError.
	 */
	private void getMemberStatus(){
		
		String companyURL = Constants.getCompanyDetail + company.getCompanyID();

		MainLayout.screenDialog.start();
		
		JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(Method.GET,companyURL, (JSONObject)null , new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				
				SharedPreferences sharedPrefs = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
				// Defaults to 0 when no user id is stored.
				Integer memberID = sharedPrefs.getInt(Constants.userID, 0);
				
				sLog.w(LOG,"get company response" + response.toString());
				
				JSONObject jsonValues = CoreMethods.getJSONobject(response, Constants.regKeyValues);
				// Reset before the search so that an id left over from an earlier attempt cannot
				// trigger a PUT for the wrong relationship.
				relationshipId = 0;
				companyStatus = CoreMethods.getJSONint(jsonValues, "status");
				
				if (jsonValues != null) {
					JSONArray relationships = CoreMethods.getJSONarray(response, "relationships");
									
					// search through relationships for type member + logged in memberID
					JSONObject jsonRelationship;
					// Example: relationships [{name:"company"}, {name:"member",
					// entityInstanceId:42, id:7}] with stored user id 42 sets relationshipId to 7.
					// A member entry for a different user is skipped, and the first match ends the
					// loop.
					for (int i = 0; i < relationships.length(); i++) {

						// For each element, check if this is the member we're after
						jsonRelationship = CoreMethods.getJSONobjectFromArray(relationships, i);

						if (CoreMethods.getJSONstring(jsonRelationship, "name").equalsIgnoreCase("member")) {

							// We've found the member relationship, but we also need to check if it's the correct memberID
							if (CoreMethods.getJSONint(jsonRelationship, "entityInstanceId") == memberID) {
								// This the correct relationship, so get this relationship id, and stop looking through the table
								relationshipId = CoreMethods.getJSONint(jsonRelationship, "id");
								break;
							}
						}
					}
				}
				
				// A missing match or a zero id means there is nothing to update, so the user sees
				// the generic error instead.
				if (relationshipId > 0)
					changeAssociation();
				else
					displayError();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				displayError();
			}
		});
		
		// 30 s timeout with one retry. Volley grows the timeout by timeout × 1.0 on the retry, so
		// the second attempt waits 60 s, about 90 s in the worst case.
		getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

		// Volley.newRequestQueue creates and starts a new queue for each request; the queue is not
		// shared.
		RequestQueue queue = Volley.newRequestQueue(MainLayout.activity);
		queue.add(getPointJsonRequest);		
	
	}
	
	/**
	 * Step two: PUTs the company record back with a single member relationship whose status is
	 * flipped. It relies on relationshipId and companyStatus set by getMemberStatus, so it runs
	 * only after that lookup has found a relationship.
	 */
	private void changeAssociation(){
		
		SharedPreferences sharedPrefs = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		Integer memberID = sharedPrefs.getInt(Constants.userID, 0);
		
		String companyURL = Constants.getCompanyDetail + company.getCompanyID();
		
		sLog.w(LOG, "company= "+company.getStatus());
		
		// setup company/member object
		JSONArray jRelationships = new JSONArray();
		JSONObject jRelationshipObject = new JSONObject();
		JSONObject jValues = new JSONObject();
		JSONObject jMemberObject = new JSONObject();
		
		// A failed put is only logged; the request is still sent with whatever parts were built.
		try {
			jMemberObject.put(Constants.dataJSONUserID, company.getCompanyID());
			jMemberObject.put(Constants.dataJSONDefinition, "company");
			jValues.put("status", companyStatus);
			jValues.put("name", company.getCompanyName());
			jMemberObject.put(Constants.dataJSONValues, jValues);
			
			jRelationshipObject.put(Constants.dataJSONUserID, relationshipId);
			jRelationshipObject.put(Constants.userInstanceID, memberID);
			jRelationshipObject.put(Constants.regKeyType, Constants.regKeyPlumber);
			jRelationshipObject.put(Constants.regKeyName, "member");
						
			// An inactive (disassociated or rejected) company asks for "pending", meaning
			// reactivation. Any other status asks for "disassociated".
			if (company.getStatus().replace(" ", "").replace("-", "").equalsIgnoreCase(Constants.userMemberCompanyAssociationStatusInactiveValue) ||
					company.getStatus().equalsIgnoreCase(Constants.relationshipRejected))
				jRelationshipObject.put(Constants.regKeyCompanyStatus, "pending");
			else
				jRelationshipObject.put(Constants.regKeyCompanyStatus, "disassociated");

			jRelationships.put(jRelationshipObject);
			jMemberObject.put(Constants.regKeyRelationships, jRelationships);	
	
		} catch (Exception e) {
			sLog.w(LOG,"Error building json object = " + e);
		}
		
		sLog.w(LOG,"companyURL=" + companyURL);
		sLog.w(LOG,"memberObject=" + jMemberObject.toString());
		
		JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(Method.PUT, companyURL, jMemberObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				sLog.w(LOG, "update status response" + response.toString());
				
				String updateStatus = "";
				try {
	
					// A missing status key throws, and the catch routes it to displayError.
					updateStatus = response.getString(Constants.dataJSONMemberCompanyStatus);
					
					if (updateStatus.equalsIgnoreCase(Constants.dataJSONMemberCompanyOk)){
						
						// was successful - update local DB
						if (company.getStatus().replace(" ", "").replace("-", "").equalsIgnoreCase(Constants.userMemberCompanyAssociationStatusInactiveValue) ||
								company.getStatus().equalsIgnoreCase(Constants.relationshipRejected))
							Application.productDatasource.updateCompanyStatus(company.getCompanyID(),"pending");
						else
							Application.productDatasource.updateCompanyStatus(company.getCompanyID(),"dis-associated");
						
						displaySuccessMessage();
					}
					else
						displayError();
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
		
		getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

		RequestQueue queue = Volley.newRequestQueue(MainLayout.activity);
		queue.add(getPointJsonRequest);		

	}
	
	/**
	 * Reports success and leaves the screen. This file only changes the local DB and never updates
	 * company's own status, so the check below still sees the status from before the request, and
	 * an inactive company gets the reactivation message.
	 */
	private void displaySuccessMessage(){
		try {
			MainLayout.screenDialog.dismiss();
		} catch (Exception e) {
			// failed to dismiss - not a big deal
		}
		
		String confirmMessage = "";
		
		if (company.getStatus().replace(" ", "").replace("-", "").equalsIgnoreCase(Constants.userMemberCompanyAssociationStatusInactiveValue) ||
				company.getStatus().equalsIgnoreCase(Constants.relationshipRejected))
			confirmMessage = getString(R.string.myCompanyStatusActivateUpdate);
		else
			confirmMessage = getString(R.string.myCompanyStatusUpdate);
		
		// show a toast to say that the status was updated
		CoreMethods.displayCustomToast(MainLayout.activity, confirmMessage);
		
		// Pops this fragment at once, so the user returns to the previous screen.
		getFragmentManager().popBackStackImmediate();
	}

	/**
	 * Asks for confirmation before any network call. The wording and the positive button depend on
	 * whether the company is currently inactive.
	 */
	private void displayCheckMessage() {
		String buttonText;
		String displayMessage;
		
		// Stripping spaces and hyphens makes "dis-associated" and "dis associated" reduce to
		// "disassociated" before the case-insensitive comparison. The rejected check compares the
		// raw status.
		if (company.getStatus().replace(" ", "").replace("-", "").equalsIgnoreCase(Constants.relationshipDisassociated) ||
				company.getStatus().equalsIgnoreCase(Constants.relationshipRejected)){
			// de-active companies
			buttonText = getString(R.string.reactivate_button);
			displayMessage = getString(R.string.myCompanyStatusCheckActive);
		}
		else {
			// active/pending companies
			buttonText = getString(R.string.deactivate_button);
			displayMessage = getString(R.string.myCompanyStatusCheck);
		}
		
		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(MainLayout.activity,AlertDialog.THEME_HOLO_LIGHT);

		if (alertDialogBuilder != null) {
			alertDialogBuilder.setMessage(displayMessage);

			alertDialogBuilder.setNegativeButton(getString(R.string.cancel_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			alertDialogBuilder.setPositiveButton(buttonText,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Closes this dialog before getMemberStatus opens the progress dialog
							// and starts the GET.
							dialog.cancel();
							
							getMemberStatus();
						}
					});

			alertDialogBuilder.create();

			AlertDialog aDialog = alertDialogBuilder.show();

			CoreMethods.setAlertTitleColor(aDialog, MainLayout.activity);
		}
	}
	
	
	/**
	 * Shared failure path for both requests and for a missing relationship. It closes the progress
	 * dialog if it is showing and shows one generic error alert; the local DB is not touched.
	 */
	private void displayError(){
		try {
			MainLayout.screenDialog.dismiss();
		} catch (Exception e) {
			// failed to dismiss - not a big deal
		}
		
		CoreMethods.showAlert(MainLayout.activity, null, MainLayout.activity.getResources().getString(R.string.companyDetailUnknownError), MainLayout.activity.getResources().getString(R.string.ok_button));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The screen name is set on the tracker before the app-view hit is sent, so the hit is
		// recorded under this screen.
		MainLayout.easyTracker.set(Constants.screenNameKey, Constants.companyDetailScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}


}
