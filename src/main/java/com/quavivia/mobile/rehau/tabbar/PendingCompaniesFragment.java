/*
 * Lists pending company invitations that involve the signed-in user, read from the local
 * datasource and matched against a user id held in shared preferences. Most fields and updateUI
 * are static, so updateUI works on the list view and message from the most recent onCreateView.
 * When online, an InviteProcess runs on a worker thread under MainLayout.screenDialog.
 * updateHandler polls once a second until the process completes, then re-renders and dismisses the
 * dialog. onResume also re-renders from storage, and tapping a row opens PendingCompanyDetail on
 * the back stack.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.InviteProcess;
import com.quavivia.mobile.rehau.datatypes.Invite;
import com.quavivia.mobile.rehau.datatypes.InviteParcel;
import com.quavivia.mobile.rehau.detail.PendingCompanyDetail;
import com.quavivia.mobile.rehau.lists.PendingCompaniesList;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PendingCompaniesFragment extends Fragment {

	/**
	 * The static fields are shared across instances; the static updateUI depends on them.
	 */
	private static String LOG = "PendingCompaniesFragment";
	private static Context context;
	private View rootView;
	private static ListView pendingList;
	private static List<Invite> inviteList;
	private static PendingCompaniesList adapterPending;
	private static TextView pendingEmptyMessage;
	private static Integer userId;
	private InviteProcess inviteProcess;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // A retained fragment survives activity re-creation, so onCreate does not run again then,
	    // but the view is still re-created.
	    setRetainInstance(true);
		sLog.w(LOG, "onCreate");
		context = this.getActivity();
		SharedPreferences settings = MainLayout.activity.getSharedPreferences(
				Constants.USER_PREFS, Context.MODE_PRIVATE);
		// If no user id is stored this is 0, and an invite then matches only if its member id is
		// also 0.
		userId = settings.getInt(Constants.userID, 0);
		MainLayout.activity.invalidateOptionsMenu();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainLayout.manageTabs(0);
		rootView = inflater.inflate(R.layout.fragment_pending_companies,
				container, false);
		pendingEmptyMessage = (TextView) rootView
				.findViewById(R.id.pendingEmptyMessage);
		pendingList = (ListView) rootView.findViewById(R.id.pendingList);
		
		// Initial render from storage; it also builds inviteList, which the row listener reads.
		updateUI();

		pendingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				sLog.w(LOG, "onItemClick " + position);
				// Positions at or beyond the end of the list are ignored.
				if (position < inviteList.size()) {
					Invite invite = inviteList.get(position);
					// fragments
					FragmentManager fragmentManager = MainLayout
							.actSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					PendingCompanyDetail pendingCompanyDetail = new PendingCompanyDetail();
					// send invite to detail screen
					Bundle args = new Bundle();
					InviteParcel inviteParcel = new InviteParcel();
					inviteParcel.setInvite(invite);
			        // The invite travels to the detail screen as an InviteParcel under the key
			        // "invite".
			        args.putParcelable("invite", inviteParcel);
					pendingCompanyDetail.setArguments(args);
					fragmentTransaction.replace(R.id.container,
							pendingCompanyDetail);
					fragmentTransaction.addToBackStack("company");
					fragmentTransaction.commit();
				}
			}
		});

		// connect to server to update
		if (CoreMethods.isDeviceOnline(context)) {
			inviteProcess = null;
			// Unlike the company flow, there is no preProcess step; the context goes to the
			// constructor.
			inviteProcess = new InviteProcess(context);
			Thread t = new Thread(processRunnable);
			MainLayout.screenDialog.start(); // display dialog box during
			t.start();
		} else  { // not connected update with what is on file
			updateUI();
		}

		// The typeface is applied to the whole root view, not just the empty message.
		MainLayout.setAllTypeface(rootView);
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		sLog.w(LOG, "onCreateOptionsMenu ");

		MainLayout.setupActionBar(menu, inflater,
				R.string.pendingCompaniesTitle);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// onResume follows onCreateView, so on first display updateUI runs twice; returning to
		// this screen re-reads storage.
		updateUI();
	}
	
	/**
	 * This uses the same one-second Timer poll as the company screen, but here dismiss is not
	 * wrapped in try, so any exception from it propagates.
	 */
	Handler updateHandler = new Handler() {

		public void handleMessage(Message msg) {
			
			if (!inviteProcess.isComplete()) {
				// check again in one second
				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						MainLayout.activity.runOnUiThread(new Runnable() {

							public void run() {
								Thread t = new Thread(refreshRunnable);
								t.start();
							}
						});
					}
				}, 1000);
			} else {
				updateUI();
				MainLayout.screenDialog.dismiss(); // close down
													// processing
													// dialog box
			}
		}
	};
	
	Runnable processRunnable = new Runnable() {

		public void run() {
			// run the invite process, then check whether it has finished
			inviteProcess.startProcess();
			updateHandler.sendEmptyMessage(0);
		}
	};

	Runnable refreshRunnable = new Runnable() {

		public void run() {
				updateHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Keeps an invite when the user is the recipient (to-association type "plumber" and to-member
	 * id equal to userId) or the sender (the same test on the from fields). Invites whose toString
	 * matches one already kept are skipped, so two records that print the same collapse into one.
	 * The duplicate check is a linear scan of the kept list.
	 */
	public static void updateUI() {
		sLog.w(LOG, "updateUI()");

		boolean addInvite;

		inviteList = new ArrayList<Invite>();
		List<Invite> allInvites = Application.productDatasource.getInvites("InviteFromCompanyName");

		inviteList = new ArrayList<Invite>();
		for (int i = 0; i < allInvites.size(); i++) {
			Invite invite = allInvites.get(i);
			addInvite = false;
			sLog.w(LOG, "invite " + i + " " + invite.toString());
			// is the user the one that is getting invited
			if (invite.getInviteToAssociationType().equalsIgnoreCase("plumber") 
					&& invite.getInviteToMemberId().intValue() == userId.intValue()) {
				addInvite = true;
			} else 
				// is the user the one who sent out invite
				if (invite.getInviteFromAssociationType().equalsIgnoreCase("plumber") 
					&& invite.getInviteFromMemberId().intValue() == userId.intValue()) {
					addInvite = true;
			}

			if (addInvite) {
				// check for duplicates
				for (int j=0; j<inviteList.size(); j++) { 
					Invite checkInvite = inviteList.get(j);
					if (checkInvite.toString().equals(invite.toString())) {
						addInvite = false;
						break;
					}
				}
			}

			if (addInvite)
				inviteList.add(invite);
		}

		// The adapter is rebuilt on each call from the filtered list.
		adapterPending = new PendingCompaniesList(MainLayout.context,
				R.layout.pending_companies_list, inviteList);
		pendingList.setAdapter(adapterPending);
		// Shows the list when at least one invite matched; otherwise hides it and shows the empty
		// message.
		if(inviteList.size() > 0) {
			pendingList.setVisibility(View.VISIBLE);
			pendingEmptyMessage.setVisibility(View.GONE);
			CoreMethods.setAllTypeface(context, pendingEmptyMessage);
		} else { 
			pendingList.setVisibility(View.GONE);
			pendingEmptyMessage.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The screen name is set before the app-view hit is sent, so analytics attribute the hit
		// to this screen.
		MainLayout.easyTracker.set(Constants.screenNameKey, Constants.pendingCompanyScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}
}
