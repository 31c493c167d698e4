/*
 * Shows the invites in which the signed-in user is the principal on either side, and opens a
 * detail screen when one is tapped. When the device is online, onCreateView starts a busy dialog
 * and runs the invite process on a worker thread. The handler then keeps checking for completion
 * and calls updateUI once the process is done. When offline, updateUI reads the invites already
 * stored, right away. Every onResume after the first calls updateUI again, so it re-reads the
 * store.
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
import com.quavivia.mobile.rehau.detail.PendingPlumberFragment;
import com.quavivia.mobile.rehau.lists.PendingPlumbersList;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PendingPlumbersFragment extends Fragment{
	
	/**
	 * Static, so every instance of this fragment shares it, and it holds whichever activity the
	 * latest onCreate saw.
	 */
	private static Context context;
	private String LOG = "PendingPlumbersFragment";
	private ListView pendingList;
	private List<Invite> inviteList;
	private PendingPlumbersList adapterPending;
	private View rootView;
	private TextView pendingEmptyMessage;
	private InviteProcess inviteProcess;
	/**
	 * Stays true until the first onResume, which must not reload because onCreateView has already
	 * started a load.
	 */
	private boolean firstRun;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sLog.w(LOG, "onCreate");
		
		context = getActivity();
		firstRun = true;
		// The process receives the activity captured on the line above, so it has to be created
		// after that assignment.
		inviteProcess = new InviteProcess(context);
		
		MainLayout.activity.invalidateOptionsMenu();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		MainLayout.manageTabs(0);
		
		sLog.w(LOG, "onCreateView");
		
		rootView = inflater.inflate(
				R.layout.fragment_pending_plumbers, container, false);
		
		inviteList = new ArrayList<Invite>();
		pendingEmptyMessage = (TextView) rootView.findViewById(R.id.pendingEmptyMessage);
		pendingList = (ListView) rootView.findViewById(R.id.pendingList);
		
		
		// Online, the busy dialog stays up until the handler sees the process finish and dismisses
		// it. Offline, whatever the store already holds is shown, followed by the offline dialog.
		if (CoreMethods.isDeviceOnline(context)){
			MainLayout.screenDialog.start();
			Thread t = new Thread(processRunnable);
			t.start();
		}
		else{
			updateUI();
			CoreMethods.showOfflineDialog(context);
		}
		
		MainLayout.setAllTypeface(pendingEmptyMessage);
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		sLog.w(LOG, "onCreateOptionsMenu ");
		MainLayout.setupActionBar(menu, inflater, 
				R.string.pendingPlumbersTitle);
		
	}
	
	// Polls every second until the invite process has finished, then refreshes the list
	Handler handler = new Handler(){  
		// Handler() binds to the Looper of the thread that constructs this fragment, so updateUI
		// and the dialog calls run there rather than on the worker thread that sent the message.
		public void handleMessage(Message msg) {
			sLog.w(LOG, "handleMessage");
			if (inviteProcess.isComplete() != true){
				// Each pass schedules a one-shot task on a new Timer. The task only posts to the
				// UI thread, which starts a thread that sends the next message, so the loop
				// repeats until isComplete() returns true.
				Timer pollTimer = new Timer() ;
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						MainLayout.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Thread t = new Thread(refreshRunnable);
								t.start();	
							}
						});   
					}
				}, 1000);
			}
			else{
				sLog.w(LOG, "handleMessage finished, running updateUI");
				MainLayout.screenDialog.dismiss();
				updateUI();
			}
		}
	};
	
	Runnable processRunnable = new Runnable() {
		@Override
		public void run() {
			inviteProcess.startProcess();
			// The first message is sent only after startProcess returns on this worker thread, so
			// the first check may already find the process complete.
			handler.sendEmptyMessage(0);
		}
	};
	
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}
	};
	
	@Override
	public void onResume(){
		sLog.w(LOG, "onResume");
		super.onResume();
			if (!firstRun){
					updateUI();
			}
		firstRun = false;
	}
	
	public void updateUI(){
		// A missing user id reads as 0, so only invites whose matching member id is 0 would pass
		// the filter below.
		SharedPreferences settings = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		Integer userId = settings.getInt(Constants.userID, 0);
		
		sLog.w(LOG, "updateUI");
		// The list keeps the order that getInvites returns, and the loop below preserves it.
		List<Invite> getPlumbers = Application.productDatasource.getInvites("InviteFromLastName, InviteFromFirstName");
		sLog.w(LOG, "getPlumbers.size()="+getPlumbers.size());
		sLog.w(LOG, "userId="+userId);
		inviteList = new ArrayList<Invite>();
		for (int i=0; i<getPlumbers.size(); i++){
			Invite plumber = getPlumbers.get(i);
			sLog.w(LOG,"plumber #"+i+" "+plumber.toString());
			sLog.w(LOG,"plumber.getInviteFromAssociationType()="+plumber.getInviteFromAssociationType()+", plumber.getInviteToMemberId()="+plumber.getInviteToMemberId());
			sLog.w(LOG,"plumber.getInviteFromAssociationType().equalsIgnoreCase(\"plumber\")="+plumber.getInviteFromAssociationType().equalsIgnoreCase("plumber"));
			sLog.w(LOG,"plumber.getInviteToMemberId() == userId="+(plumber.getInviteToMemberId().intValue()==userId.intValue()));
				boolean addPlumber = false;
				// An invite is kept when the user is the principal on the receiving side or on the
				// sending side. intValue() compares the numbers, because == on two Integer objects
				// compares references. Example with userId 42: to principal/42 is kept, from
				// principal/42 is kept, to plumber/42 is dropped.
				if (plumber.getInviteToAssociationType().equalsIgnoreCase("principal") &&  plumber.getInviteToMemberId().intValue() == userId.intValue()){
					addPlumber = true;
				}
				else if (plumber.getInviteFromAssociationType().equalsIgnoreCase("principal") &&  plumber.getInviteFromMemberId().intValue() == userId.intValue()){
					addPlumber = true;
				}
				// Skip invites already in the list
				if (addPlumber){
					// Duplicates are detected by equal toString() text, and the first copy wins.
					// Each invite is scanned against the whole kept list, so the filter is
					// quadratic in the number of rows.
					for (int j=0; j<inviteList.size(); j++){
						Invite checkInvite = inviteList.get(j);
						if (checkInvite.toString().equals(plumber.toString())){
							addPlumber = false;
						}
					}
				}
				if (addPlumber){
					inviteList.add(plumber);
				}
		}
		// An empty result leaves any earlier adapter attached but hides the list behind the empty
		// message.
		if (inviteList.size() > 0){
			adapterPending = new PendingPlumbersList(MainLayout.context, R.layout.pending_plumbers_list, inviteList);
			pendingList.setAdapter(adapterPending);
			pendingList.setVisibility(View.VISIBLE);
			pendingEmptyMessage.setVisibility(View.GONE);
			// The listener reads the inviteList field when a tap happens, and this method has just
			// pointed that field at the same list the adapter shows.
			pendingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					sLog.w("MainFragment", "onItemClick "+position);
	
					if (position < inviteList.size()){
						Invite plumber = inviteList.get(position);
						if (plumber != null){
							// Taps on invites whose sender status is exactly "pending activation"
							// do nothing; this check is case-sensitive, unlike the association
							// checks above.
							if (!(plumber.getInviteFromAssociationStatus().equals("pending activation"))){
								FragmentManager fragmentManager = MainLayout.actSupportFragmentManager();
								FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
								PendingPlumberFragment pendingPlumberFragment = new PendingPlumberFragment();
								
								Bundle args = new Bundle();
								InviteParcel plumberParcel = new InviteParcel();
								plumberParcel.setInvite(plumber);
								// The detail fragment receives the invite wrapped in an
								// InviteParcel under the key "invite". Using replace together with
								// addToBackStack lets Back return to this list.
								args.putParcelable("invite", plumberParcel);
								pendingPlumberFragment.setArguments(args);

								fragmentTransaction.replace(R.id.container, pendingPlumberFragment);
								fragmentTransaction.addToBackStack("plumber");
								fragmentTransaction.commit();
	
							}
						}   
					}
				}
			});
		}
		else{
			pendingEmptyMessage.setVisibility(View.VISIBLE);
			pendingList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		// Reports a screen view each time the fragment starts, not only when it is first created.
		MainLayout.easyTracker.set(Constants.screenNameKey, Constants.pendingPlumberScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}
}
