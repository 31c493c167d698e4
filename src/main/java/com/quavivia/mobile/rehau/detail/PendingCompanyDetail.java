/*
 * Shows a pending company invitation, passed in as an InviteParcel under "invite", and lets the
 * invited user accept or reject it. Only invites whose target association type is "plumber" get
 * accept and reject buttons; other invites show the company and contact they were sent to, with no
 * actions. Either choice stores the wanted link status in newAssociation and calls
 * getMemberStatus, which reads the member's current status and then calls changeAssociation to PUT
 * the member record with the new company relationship. On success the local company status is
 * updated, the invite is deleted and the pending list is refreshed before the screen closes.
 */
package com.quavivia.mobile.rehau.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.quavivia.mobile.rehau.datatypes.Invite;
import com.quavivia.mobile.rehau.datatypes.InviteParcel;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.quavivia.mobile.rehau.tabbar.PendingCompaniesFragment;
import com.google.analytics.tracking.android.MapBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingCompanyDetail extends Fragment {

	private View v;
	private String LOG = "PendingCompanyDetail";
	private Invite invite;
	/**
	 * getMemberStatus reads memberStatus from the server and changeAssociation sends it back. The
	 * button handlers set newAssociation before that request chain starts.
	 */
	private String memberStatus, newAssociation;
	private Integer companyID;
	/**
	 * The activity is captured in onCreate for the dialog callbacks, which run later.
	 */
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context =  getActivity();
				
		// Asks the activity to rebuild its options menu for this screen.
		MainLayout.activity.invalidateOptionsMenu();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		InviteParcel inviteParcel = ((InviteParcel) getArguments().getParcelable("invite"));
		invite = inviteParcel.getInvite();
		String principleContactName;
		
		// The company that the relationship in changeAssociation's PUT will point to.
		companyID = invite.getInviteFromCompanyId();
		
		v = inflater.inflate(R.layout.company_fragment, container, false);
		
		// get layout view
		ImageView			questionMark			= (ImageView) v.findViewById(R.id.questionMark);
		TextView	topText					= (TextView)v.findViewById(R.id.pendingCompanyTopText);
		TextView	companyName			= (TextView)v.findViewById(R.id.companyName);
		TextView	companyPrincipal	= (TextView)v.findViewById(R.id.companyPrincipalName);
		Button 		acceptButton 			= (Button)v.findViewById(R.id.acceptButton);
		Button		rejectButton 			= (Button)v.findViewById(R.id.rejectButton);
	
		sLog.w(LOG, "invite.getInviteToAssociationType()=" + invite.getInviteToAssociationType());
		
		// hide buttons on a rejected invite and change top text
		if (invite.getInviteToAssociationType().equalsIgnoreCase("plumber")){
			companyName.setText(invite.getInviteFromCompanyName());
			principleContactName = invite.getInviteFromFirstName() + " " + invite.getInviteFromLastName();
			
			topText.setText(R.string.pendingCompaniesTopTextPend);
			questionMark.setVisibility(View.VISIBLE);
			
			
			// add button listeners
			// accept button
			acceptButton.setVisibility(View.VISIBLE);
			acceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Accept starts the request chain at once; reject, below, asks for
					// confirmation first.
					newAssociation = Constants.userMemberCompanyAssociationStatusActiveValue;
					getMemberStatus();
				}
			});
			
			// reject button
			rejectButton.setVisibility(View.VISIBLE);
			rejectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Connectivity is checked before the confirmation and again when Yes is
					// pressed, because the connection can drop while the dialog is open.
					if (!CoreMethods.isDeviceOnline(getActivity()))
						CoreMethods.showOfflineDialog(getActivity());
					else {
						AlertDialogBuilder alertDialogBuilder  = CoreMethods.showAlert(context, getString(R.string.pendingCompaniesRejectConfirmationTitle), getString(R.string.pendingCompaniesRejectConfirmationMessage), getString(R.string.ok_button), false);
						
						// A null builder means no dialog was made, and then the tap does nothing.
						if (alertDialogBuilder != null) {
							alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// first check for connection
										if (CoreMethods.isDeviceOnline(context)){
											newAssociation = Constants.userMemberCompanyAssociationStatusRejectValue;
											getMemberStatus();
										}
										else
											CoreMethods.showOfflineDialog(context);
									}
								});

							alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
						
							AlertDialog dialog = alertDialogBuilder.show();
							CoreMethods.setAlertTitleColor(dialog, context);
						}
					}
				}
			});
		}
		// company members that has been invited
		else{
			// Invites that do not target a plumber show the receiving company and its contact with
			// no actions.
			companyName.setText(invite.getInviteToCompanyName());
			principleContactName = (invite.getInviteToFirstName() + " " + invite.getInviteToLastName());
			
			topText.setText(R.string.pendingCompaniesTopText);
			questionMark.setVisibility(View.GONE);
			acceptButton.setVisibility(View.GONE);
			rejectButton.setVisibility(View.GONE);
		}

		companyPrincipal.setText(principleContactName);
		
		return v;
	}
	
	/**
	 * Step one: fetches the logged-in member's record (id 0 if none is stored) to get its current
	 * status, which changeAssociation must send back. A missing values object or status key throws
	 * and ends in displayError, so no PUT is sent.
	 */
	private void getMemberStatus(){
	SharedPreferences sharedPrefs = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
	Integer memberID = sharedPrefs.getInt(Constants.userID, 0);
		
	String memberURL = Constants.getMemberDetail + memberID;

	// The progress dialog stays up through both requests until displaySuccessMessage or
	// displayError dismisses it.
	MainLayout.screenDialog.start();
		
	JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(Method.GET,memberURL, (JSONObject)null , new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			
			sLog.w(LOG,"get member response" + response.toString());
			
			try {
				JSONObject jValues = response.getJSONObject(Constants.regKeyValues);
				memberStatus = jValues.getString(Constants.regKeyMemberStatus);
				changeAssociation();
			}
			catch (Exception e){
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
	
	// Same retry policy as the PUT: a 30 s first attempt, then one retry at 60 s.
	getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

	RequestQueue queue = Volley.newRequestQueue(getActivity());
	queue.add(getPointJsonRequest);		

}

/**
 * Step two: PUTs the member record with its unchanged status and one relationship to companyID
 * carrying newAssociation. Both memberStatus and newAssociation must be set before this runs.
 */
private void changeAssociation(){
	
	SharedPreferences sharedPrefs = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
	Integer memberID = sharedPrefs.getInt(Constants.userID, 0);
	
	String memberURL = Constants.getMemberDetail + memberID;
	
	// setup member object
	JSONArray jRelationships = new JSONArray();
	JSONObject jRelationshipObject = new JSONObject();
	JSONObject jValues = new JSONObject();
	JSONObject jMemberObject = new JSONObject();
	
	try {
		jMemberObject.put("intent", "IgnoreExtensions");
		jMemberObject.put(Constants.dataJSONUserID, memberID);
		jMemberObject.put(Constants.dataJSONDefinition, Constants.dataJSONMemberDefintion);
		// Sends back the status just read by getMemberStatus, unchanged.
		jValues.put(Constants.dataJSONMemberStatus, memberStatus);
		
		jMemberObject.put(Constants.dataJSONValues, jValues);
		
		jRelationshipObject.put(Constants.userInstanceID, companyID);
		jRelationshipObject.put(Constants.regKeyType, Constants.regKeyPlumber);
		jRelationshipObject.put(Constants.regKeyName, Constants.regKeyCompany);
		jRelationshipObject.put(Constants.regKeyCompanyStatus, newAssociation);
		
		jRelationships.put(jRelationshipObject);
		jMemberObject.put(Constants.regKeyRelationships, jRelationships);	

	} catch (Exception e) {
		// A failed put is only logged; the request still goes out with the parts built so far.
		sLog.w(LOG,"Error building json object = " + e);
	}
	
	sLog.w(LOG,"memberURL= " + memberURL);
	
	JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(Method.PUT, memberURL, jMemberObject, new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			sLog.w(LOG, "update status response" + response.toString());
			
			String updateStatus = "";
			try {

				updateStatus = response.getString(Constants.dataJSONMemberCompanyStatus);
				
				// Only a status value matching the OK constant counts as success. Any other value,
				// or a missing key, ends in displayError.
				if (updateStatus.equalsIgnoreCase(Constants.dataJSONMemberCompanyOk)){
					
					// was successful - update local DB
					Application.productDatasource.updateCompanyStatus(companyID,newAssociation);
					
					Application.productDatasource.deleteInvite(invite.getId());
					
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

	RequestQueue queue = Volley.newRequestQueue(getActivity());
	queue.add(getPointJsonRequest);		

}

/**
 * Shared failure path: closes the progress dialog if it is showing and shows one generic error.
 * Local data is left as it was.
 */
private void displayError(){
	try {
		MainLayout.screenDialog.dismiss();
	} catch (Exception e) {
		// failed to dismiss - not a big deal
	}
	
	CoreMethods.showAlert(getActivity(), null, MainLayout.activity.getResources().getString(R.string.companyDetailUnknownError), MainLayout.activity.getResources().getString(R.string.ok_button));
}

/**
 * newAssociation holds whichever constant the pressed button assigned, so the accept toast shows
 * only after accept. The pending list is refreshed before this fragment is popped.
 */
private void displaySuccessMessage(){
	try {
		MainLayout.screenDialog.dismiss();
	} catch (Exception e) {
		// failed to dismiss - not a big deal
	}
	
	// show a toast to say that the status was updated
	
	if (newAssociation == Constants.userMemberCompanyAssociationStatusActiveValue)
		CoreMethods.displayCustomToast(getActivity(), getString(R.string.pendingCompaniesAcceptToast));
	else
		CoreMethods.displayCustomToast(getActivity(), getString(R.string.pendingCompaniesRejectToast));
	
	PendingCompaniesFragment.updateUI();
	
	getFragmentManager().popBackStackImmediate();
}

@Override
public void onStart() {
	super.onStart();
	// Sets the screen name before sending the app-view hit, so the hit is recorded under the
	// pending company detail screen.
	MainLayout.easyTracker.set(Constants.screenNameKey, Constants.pendingCompanyDetailScreen);
	MainLayout.easyTracker.send(MapBuilder.createAppView().build());
}

}
