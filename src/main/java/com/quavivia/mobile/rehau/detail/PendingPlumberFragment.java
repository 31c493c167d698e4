/*
 * Shows one pending company–plumber invite and, when a plumber sent it, lets the user accept or
 * reject the link to their company. onCreateView reads the company id from shared preferences and
 * the Invite from the "invite" argument. Accepting, or confirming a rejection, sets status and
 * calls changeStatus, which GETs the inviting member's record to find the matching company
 * relationship id. updateStatus then PUTs the new member and relationship status, and the success
 * or error path hides the shared MainLayout spinner. Several fields are static, so they are shared
 * by every instance of this fragment.
 */
package com.quavivia.mobile.rehau.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumber;
import com.quavivia.mobile.rehau.datatypes.Invite;
import com.quavivia.mobile.rehau.datatypes.InviteParcel;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingPlumberFragment extends Fragment {

	private String LOG = "PendingPlumberFragment";
	/**
	 * Static, like the other static fields here, so a second instance overwrites the values the
	 * first one's pending callbacks read.
	 */
	private static Invite plumber;
	private static Integer memberStatus;
	private static String companyName;
	
	private static Integer companyID;
	/**
	 * 1 means accept and 0 means reject; set by the button handlers and read by updateStatus.
	 */
	private int status = 0;
	/**
	 * Id of the member's relationship to this company, filled in by changeStatus; 0 means no match
	 * was found.
	 */
	private int relationshipId = 0;
	private static String plumberStatus;
	private static CompanyPlumber companyPlumber;
	private View v;
	private Context context;
	private static ScreenDialog screenDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		// Asks the host activity to rebuild its menu, so onCreateOptionsMenu below sets up this
		// screen's action bar.
		MainLayout.activity.invalidateOptionsMenu();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// get the companyID
		SharedPreferences theSharedPreferences = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		// Falls back to 0 when no company id is stored; the value is compared against each
		// relationship's entityInstanceId later.
		companyID = theSharedPreferences.getInt(Constants.userCompanyID, 0);
		
		// The fragment must be created with an InviteParcel under the "invite" key; if it is
		// absent, the calls below throw a NullPointerException.
		InviteParcel plumberParcel = (InviteParcel) getArguments()
				.getParcelable("invite");
		plumber = plumberParcel.getInvite();
		sLog.w(LOG, "plumber=" + plumber.toString());

		v = inflater.inflate(R.layout.pending_plumber_fragment, container, false);

		TextView plumberName = (TextView) v.findViewById(R.id.plumberName);
		TextView plumberMobile = (TextView) v.findViewById(R.id.plumberMobile);
		ImageView questionMark = (ImageView) v.findViewById(R.id.questionMark);
		TextView plumberText = (TextView) v.findViewById(R.id.warningMessage);
		
		final Button acceptButton = (Button) v.findViewById(R.id.acceptButton);
		final Button rejectButton = (Button) v.findViewById(R.id.rejectButton);
		
		// display plumber info
		if (plumber.getInviteFromAssociationType().equalsIgnoreCase("plumber")) {
			plumberName.setText(plumber.getInviteFromFirstName() + " " + plumber.getInviteFromLastName());
			plumberText.setText(R.string.pendingPlumberTopText);
			plumberMobile.setText("(" + CoreMethods.formatAusMobile(plumber.getInviteFromMobile())  + ")");
			
			acceptButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// accept button tapped so update.
					status = 1;
					// Accepting needs no confirmation; changeStatus does its own connectivity
					// check.
					changeStatus();
				}
			});
			acceptButton.setVisibility(View.VISIBLE);
			
			rejectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// decline button tapped
					if (!CoreMethods.isDeviceOnline(getActivity())) {
						CoreMethods.showOfflineDialog(getActivity());

					} else {
					        
						AlertDialogBuilder alertDialogBuilder = CoreMethods.showAlert(context, getString(R.string.pendingPlumberRejectConfirmationTitle),
								   getString(R.string.pendingPlumberRejectConfirmationMessage), getString(R.string.ok_button), false);
					
						// When showAlert returns null, no confirmation appears and the status is
						// left unchanged.
						if (alertDialogBuilder != null) { 
						alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes_button),
							    new DialogInterface.OnClickListener() {
							        
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							        	// user says yes
							        	if (CoreMethods.isDeviceOnline(context)) {
							        		status = 0;
							        		changeStatus();
							        	} else {
							        		// offline
							        		CoreMethods.showOfflineDialog(context);
							        	}
							        }
							    });
						alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no_button),
							    new DialogInterface.OnClickListener() {
							        
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							        	// if this button is clicked, just close
							            // the dialog box and do nothing
							            dialog.dismiss();
							        }
							    });
							AlertDialog dialog = alertDialogBuilder.show();
						    // Title colour is applied to the dialog returned by show.
						    CoreMethods.setAlertTitleColor(dialog, context);
						}
					}
					
				}
			});
			rejectButton.setVisibility(View.VISIBLE);
			questionMark.setVisibility(View.VISIBLE);
		} else {
			// the invite did not come from the plumber
			plumberName
					.setText(plumber.getInviteToFirstName() + " " + plumber.getInviteToLastName());
			plumberText.setText(R.string.pendingPlumberTopTextPending);
			plumberMobile.setText("(" + CoreMethods.formatAusMobile(plumber.getInviteToMobile())  + ")");
			// remove the buttons
			acceptButton.setVisibility(View.GONE);
			rejectButton.setVisibility(View.GONE);
			questionMark.setVisibility(View.GONE);
		}
		// Applies the app typeface to every view in the inflated layout.
		MainLayout.setAllTypeface(v);
		
		return v;
	}
	
	/**
	 * Sets up the action bar with the pending plumbers title.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  {
		sLog.w(LOG, "onCreateOptionsMenu ");
		
		//Set up action bar
		MainLayout.setupActionBar(menu, inflater, R.string.pendingPlumbersTitle);
	}
	
	/*
	 * change status
	 */
	private void changeStatus() {
		// check for connectivity
		if (!CoreMethods.isDeviceOnline(getActivity())) {
			CoreMethods.showOfflineDialog(getActivity());
		} else {
			// show spinner
			MainLayout.screenDialog.start();
		
			// make the call to get the member status and relationshipID
		
			String memberURL = Constants.getMemberDetail + plumber.getInviteFromMemberId() ;
			sLog.w(LOG, "companyURL GET status=" + memberURL);
			
			// Passing a null body and no method makes Volley send this as a GET.
			JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(memberURL, (JSONObject) null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// output the response
							sLog.w(LOG, "response=" + response.toString());
							sLog.w(LOG, "companyID=" + String.valueOf(companyID));
		
							// parse the response and get the member status and relationship ID
							memberStatus = CoreMethods.getJSONint(CoreMethods.getJSONobject(response, "values"), "memberStatus");
							plumber.getInviteFromMemberId();
							
							// Reset so an id from an earlier lookup cannot be reused if this
							// member has no matching relationship.
							relationshipId = 0;
							JSONArray relationships = CoreMethods.getJSONarray(response, "relationships");
							// If several relationships match, the last one wins.
							for (int i = 0; i < relationships.length(); i++) {
								JSONObject relationshipJSONObject = CoreMethods.getJSONobjectFromArray(relationships, i);
								sLog.w(LOG, "relationship=" + relationshipJSONObject.toString());
								if (CoreMethods.getJSONstring(relationshipJSONObject, "name").equalsIgnoreCase("company")) {
									if (CoreMethods.getJSONint(relationshipJSONObject, "entityInstanceId") == companyID.intValue()) {
										relationshipId =  CoreMethods.getJSONint(relationshipJSONObject, "id");
									}
								}
							}
							
							// Example: relationships [{name:"Company", entityInstanceId:42, id:7}]
							// with companyID 42 gives relationshipId 7, so the update is sent;
							// with companyID 5 it stays 0 and the alert is shown.
							if (relationshipId > 0) {
								updateStatus();
							} else {
								MainLayout.screenDialog.dismiss();
								CoreMethods.showAlert(context, null, "can't find the company ID", "OK");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							displayError();
						}
					});

			// Adding request to request queue
			getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(
					30000, 1, 1));
			// Each call creates a new request queue. The retry policy set above allows a 30-second
			// timeout and one retry, and its backoff multiplier of 1 keeps the retry at 30 seconds
			// too.
			RequestQueue queue = Volley.newRequestQueue(getActivity());
			queue.add(getPointJsonRequest);
		}		
	}
	
	
	/*
	 * update the plumber status
	 * 
	 */
	private void updateStatus() {
	
		String memberURL = Constants.getMemberDetail + plumber.getInviteFromMemberId() ;
		
		JSONObject responseJSON = new JSONObject();
		Integer memberID = plumber.getInviteFromMemberId();
		
		// Rejecting sends back the memberStatus read from the server; accepting sends the fixed
		// value 3297.
		if (status == 0) {
			plumberStatus = "rejected";
		} else {
			plumberStatus = "active";
			memberStatus = 3297;
		}

		    
	    JSONObject valuesObject = new JSONObject();
	    
	    JSONArray relationshipObjectArray = new JSONArray();
	    JSONObject relationshipObject = new JSONObject();
	    
	    JSONObject jsonObjectOuter = new JSONObject();
	    JSONObject memberOject = new JSONObject();
		try {
			// Body sent: {intent, user id, definition "member", values:{memberStatus},
			// relationships:[{id, instance id = companyID, name "Company", type "Plumber", company
			// status}]}.
			memberOject.put("intent", "IgnoreExtensions");
	        memberOject.put(Constants.dataJSONUserID, memberID);
			memberOject.put(Constants.dataJSONDefinition, "member");

		    // values
		    valuesObject.put(Constants.dataJSONMemberStatus, memberStatus);
		    memberOject.put(Constants.dataJSONValues, valuesObject);
	
		    // relationships
		    relationshipObject.put(Constants.regKeyId, relationshipId);
		    relationshipObject.put(Constants.userInstanceID, companyID);
		    relationshipObject.put("name", "Company");
		    relationshipObject.put("type", "Plumber");
	
			relationshipObject.put(Constants.regKeyCompanyStatus, plumberStatus);
		    
		    relationshipObjectArray.put(relationshipObject);
	
		    memberOject.put(Constants.regKeyRelationships, relationshipObjectArray);
		} catch (Exception e) {
			// A failure while building is only logged; the request is still sent with whatever was
			// put before the failure.
			sLog.w(LOG, "Error building json object = " + e);
		}

		sLog.w(LOG, "memberURL= " + memberURL);
	
		sLog.w(LOG, "memberURL1");
		sLog.w(LOG, "memberObject= " + memberOject);

		// Same URL as the lookup, but sent as a PUT carrying the built member object.
		JsonObjectRequest getPointJsonRequest = new JsonObjectRequest(Request.Method.PUT, memberURL, memberOject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// output the response
						sLog.w(LOG, "update status response" + response.toString());
						try {
							// Success only when the reply's "status" equals "ok" in any case; a
							// reply without "status" throws and is handled as an error.
							if (response.getString("status").equalsIgnoreCase("ok")) {
								displaySuccessMessage();
							} else {
								displayError();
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

		// Adding request to request queue
		getPointJsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
		RequestQueue queue = Volley.newRequestQueue(getActivity());
		queue.add(getPointJsonRequest);
	}

	/*
	 * plumber status updated, show success message and return to previous screen.
	 * 
	 */
	private void displaySuccessMessage() {
		//dismiss spinner
		try {
			// Any exception from dismissing the spinner is ignored, so the message and navigation
			// still happen.
			MainLayout.screenDialog.dismiss();
		} catch (Exception e) {
			
		}
		String toastMessage = "";
		// plumberStatus was set by updateStatus before the PUT, so it matches the change just
		// saved.
		if (plumberStatus.equalsIgnoreCase("rejected")) {
			toastMessage = getString(R.string.pendingPlumberStatusDecline);
		} else {
			toastMessage = getString(R.string.pendingPlumberStatusActivate);
		}
		
		CoreMethods.displayCustomToast(getActivity(), toastMessage);
		// Returns to the previous screen at once, so a decided invite is no longer shown.
		getFragmentManager().popBackStackImmediate();
	}
	
	/*
	 * display an error message
	 * 
	 */
	private void displayError() {
		
		//dismiss spinner
		try {
			MainLayout.screenDialog.dismiss();
		} catch (Exception e) {
			
		}
		
		// One general error message is used for network failures, bad replies and a non-"ok"
		// status.
		CoreMethods.showAlert( getActivity(), null,
				MainLayout.activity.getResources().getString(R.string.scanningPlumbersErrorMessage),
				MainLayout.activity.getResources().getString(R.string.ok_button ));

	}
	@Override
	public void onStart() {
		super.onStart();

		// Records this screen name with analytics and sends an app view hit each time the fragment
		// starts.
		MainLayout.easyTracker.set(Constants.screenNameKey, Constants.pendingPlumberDetailScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());

	}
	

}
