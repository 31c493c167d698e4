/*
 * Lists the company's plumbers split into an active list and an inactive list, with two buttons
 * that switch which list is visible. When the device is online, onCreateView starts a busy dialog
 * and runs the plumber process on a worker thread. The handler keeps checking for completion and,
 * once the process is done, dismisses the dialog and calls getCompanyPlumbers. When offline,
 * getCompanyPlumbers reads the store straight away. getCompanyPlumbers builds both adapters and
 * their click listeners, and switchLayouts reads those adapters, so that load has to run before a
 * button is pressed.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.CompanyPlumberProcess;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumber;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumberParcel;
import com.quavivia.mobile.rehau.detail.PlumberFragment;
import com.quavivia.mobile.rehau.lists.CompanyPlumberCustomList;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlumbersScanningFragment extends Fragment{


	private String LOG = "PlumberScanningForMe";
	private List<CompanyPlumber> plumberList;
	private View rootView;
	/**
	 * Static, so each load replaces the adapters held for every instance of this class.
	 */
	private static CompanyPlumberCustomList adapterActive, adapterInactive;
	private Context context;
	
	private CompanyPlumberProcess plumberProcess;
	private Button activeButton,inactiveButton;
	private ListView activePlumbers,inactivePlumbers;
	private List<CompanyPlumber> activePlumberList;
	private List<CompanyPlumber> inactivePlumberList;
	private TextView emptyMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		context = getActivity();
		plumberProcess = new CompanyPlumberProcess();
		plumberList = new ArrayList<CompanyPlumber>();
		activePlumberList = new ArrayList<CompanyPlumber>();
		inactivePlumberList = new ArrayList<CompanyPlumber>();
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		
		MainLayout.setupActionBar(menu, inflater, 
				R.string.myPlumbersTitle,false,false,false,false,false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		MainLayout.manageTabs(0);

		// Because the parent is null, no parent layout params are applied to the root view. The
		// fragment manager attaches the returned view to the container itself.
		rootView = MainLayout.activity.getLayoutInflater().inflate(R.layout.fragment_plumbers_scanning, null, false);
		
		activeButton = (Button) rootView.findViewById(R.id.activePlumbers);
		inactiveButton = (Button) rootView.findViewById(R.id.inactivePlumbers);
		emptyMessage = (TextView) rootView.findViewById(R.id.plumberEmptyMessage);

		activePlumbers = (ListView) rootView.findViewById(R.id.plumbersListActive);
		inactivePlumbers = (ListView) rootView.findViewById(R.id.plumberListInactive);
		
		// The value 0 selects the active tab and 1 the inactive tab. switchLayouts treats any
		// value other than 1 as the active tab.
		activeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				switchLayouts(0);
			}
		});
		
		inactiveButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				switchLayouts(1);
			}
		});


		// Offline there is no dialog and no polling, and the lists come from what the store
		// already holds.
		if (CoreMethods.isDeviceOnline(context)){
			MainLayout.screenDialog.start();
			Thread t = new Thread(processRunnable);
			t.start();
		}
		else{
			getCompanyPlumbers();
		}

		
		return rootView;
	}
	
	// Polls every second until the plumber process has finished, then loads the lists
	Handler handler = new Handler(){  
		// Completion is read through the CompanyPlumberProcess class rather than the
		// plumberProcess instance. Each unfinished check arms a one-shot timer whose task hops to
		// the UI thread, and that starts a thread whose only job is to send the next message.
		public void handleMessage(Message msg) {
			sLog.w(LOG, "handleMessage");
			if (CompanyPlumberProcess.isProcessComplete() != true){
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
				// The dialog is dismissed before the lists are built. getCompanyPlumbers runs on
				// the thread whose Looper this Handler was bound to when the fragment was
				// constructed.
				MainLayout.screenDialog.dismiss();
				getCompanyPlumbers();
			}
		}
	};
	
	Runnable processRunnable = new Runnable() {
		@Override
		public void run() {
			// the main screen, not getActivity(): a view that a back-stack pop re-creates on its way
			// to another screen is detached by the time this thread runs
			plumberProcess.startProcess(MainLayout.activity);
			// This is sent only after startProcess returns, so the first check may find the
			// process already complete and skip the timer.
			handler.sendEmptyMessage(0);
		}
	};
	
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * Chooses the visible list, the empty-message text, and the button drawables and text colours
	 * for one tab. The defaults describe the active tab, and case 1 swaps every value. Example:
	 * which is 1 and the inactive list has three entries, so the active list is hidden, the
	 * inactive list and its button take the red drawable with white text, and the message stays
	 * hidden.
	 */
	private void switchLayouts(int which) {
        ListView onList = activePlumbers;
        ListView offList = inactivePlumbers;
        int message=R.string.myPlumbersActiveEmpty;
        int leftButton=R.drawable.round_corners_red_left;
        int rightButton=R.drawable.round_corners_white_right;
        int leftText=R.color.white_opaque;
        int rightText=R.color.rehauRed;

        switch (which) {
        case 1 : //inactive Tab
        	offList = activePlumbers;
        	onList = inactivePlumbers;
        	message = R.string.myPlumbersInactiveEmpty;
        	leftButton = R.drawable.round_corners_white_left;
        	rightButton = R.drawable.round_corners_red_right;
        	leftText = R.color.rehauRed;
        	rightText = R.color.white_opaque;
        	break;
        default: //Active tab
        	break;
        }
        // The other list is always hidden first. The message text is set even when it stays
        // hidden, so it is ready for the empty case.
        offList.setVisibility(View.GONE);
        emptyMessage.setText(message);
        
        
        int entryCount = 0;
        if (onList != null){
        	// The count comes from the adapter that getCompanyPlumbers set on this list.
        	entryCount = onList.getAdapter().getCount();
        }

        if (entryCount > 0){
        	emptyMessage.setVisibility(View.GONE);		
        	onList.setVisibility(View.VISIBLE);
        }
        else{
            emptyMessage.setVisibility(View.VISIBLE);
    		// The typeface is applied only on the path where the message becomes visible.
    		CoreMethods.setAllTypeface(context, emptyMessage);
        	onList.setVisibility(View.GONE);
        }

        // Update the UI background and text colors
        activeButton.setTextColor(getResources().getColor(leftText));
        inactiveButton.setTextColor(getResources().getColor(rightText));

		CoreMethods.setBackground(activeButton, leftButton);
        CoreMethods.setBackground(inactiveButton, rightButton);
    }

	
	/**
	 * Rebuilds both lists from the store and wires them to their views. The first pass puts the
	 * signed-in user's own rows at the front of the active list, and the second pass sorts
	 * everyone else by relationship. Example with userId 7 and rows A(3, active), B(7), C(5,
	 * rejected), D(9, invited), E(2, other): active becomes [B, A], inactive becomes [C, E], and D
	 * is left out.
	 */
	private void getCompanyPlumbers() {
		plumberList = new ArrayList<CompanyPlumber>();
		
		plumberList = Application.productDatasource.getCompanyPlumbers();
		sLog.w(LOG, "companyList " + plumberList.toString());
		activePlumberList = new ArrayList<CompanyPlumber>();
		inactivePlumberList = new ArrayList<CompanyPlumber>();
		
		SharedPreferences settings = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        // A missing id reads as 0, so only a row with plumber id 0 would be treated as the user.
        int userId = settings.getInt(Constants.userID, 0); 
		
		sLog.w(LOG, "plumberList.size="+plumberList.size());
		if (plumberList.size() > 0){
			int i;
			// The current user goes first in the active list
			for (i=0; i<plumberList.size(); i++){
				CompanyPlumber currentPlumber = plumberList.get(i);
				sLog.w(LOG, "id="+currentPlumber.getPlumberID()+
						" status="+currentPlumber.getStatus()+
						" relationship="+currentPlumber.getRelationship()+
						" type="+currentPlumber.getType()+
						" name="+currentPlumber.getFirstName()+" "+currentPlumber.getLastName());
				// Every row with the user's id is added here whatever its relationship. The second
				// pass skips those rows, so none of them lands in both lists.
				if (currentPlumber.getPlumberID()==userId){
					activePlumberList.add(currentPlumber);
				}
			}
			for(i=0; i<plumberList.size(); i++){
	        	
	        	CompanyPlumber currentPlumber = plumberList.get(i);
	        	sLog.w(LOG, "id="+currentPlumber.getPlumberID()+
	        			" status="+currentPlumber.getStatus()+
	    				" relationship="+currentPlumber.getRelationship()+
	    				" type="+currentPlumber.getType()+
	    				" name="+currentPlumber.getFirstName()+" "+currentPlumber.getLastName());    			
	        	if (currentPlumber.getPlumberID()!=userId){
		        	// Pending and invited rows appear in neither list.
		        	if ((currentPlumber.getRelationship().equalsIgnoreCase(Constants.relationshipPending)) || (currentPlumber.getRelationship().equalsIgnoreCase(Constants.relationshipInvited))){
		        		// do nothing
		        	}
		        	else if (currentPlumber.getRelationship().equalsIgnoreCase(Constants.relationshipRejected)){
		        		inactivePlumberList.add(currentPlumber);
		        	}
		        	else if (currentPlumber.getRelationship().equalsIgnoreCase(Constants.relationshipActive)){
		        		activePlumberList.add(currentPlumber);
		        	}
		        	else{
		        		// Any relationship not matched above, including an unknown one, counts as
		        		// inactive.
		        		inactivePlumberList.add(currentPlumber);
		        	}
	        	}

			}
		}

		// Both adapters are replaced on every load, even when their lists are empty, so
		// switchLayouts always finds one once this has run.
		adapterActive = new CompanyPlumberCustomList(MainLayout.context,R.layout.my_plumber_list, activePlumberList);
        activePlumbers.setAdapter(adapterActive);
        
        adapterInactive = new CompanyPlumberCustomList(MainLayout.context,R.layout.my_plumber_list, inactivePlumberList);
        inactivePlumbers.setAdapter(adapterInactive);

        // Only the active tab's state is set here. The inactive list's visibility and the button
        // colours are left as they were.
        if(activePlumberList.isEmpty()){
			emptyMessage.setText(MainLayout.activity.getString(R.string.myPlumbersActiveEmpty));
			emptyMessage.setVisibility(View.VISIBLE);
		}
		else{
			activePlumbers.setVisibility(View.VISIBLE);
            emptyMessage.setVisibility(View.GONE);
		}
        
    	activePlumbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

				// The listener reads the activePlumberList field when a tap happens, and this
				// method has just pointed it at the list behind adapterActive. The size check
				// ignores positions past its end.
				if (position < activePlumberList.size()){
					CompanyPlumber plumber = activePlumberList.get(position);
	    			
		            // Create new fragment and transaction
		            FragmentManager fragmentManager = MainLayout.actSupportFragmentManager();
		            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		            
		            PlumberFragment plumberFragment = new PlumberFragment();
		            Bundle args = new Bundle();
		            CompanyPlumberParcel plumberParcel = new CompanyPlumberParcel();
		            plumberParcel.setPlumber(plumber);
		            // PlumberFragment receives the row wrapped in a CompanyPlumberParcel under the
		            // key "companyplumber". The back stack entry lets Back return to this screen.
		            args.putParcelable("companyplumber", plumberParcel);
		            plumberFragment.setArguments(args);
		            fragmentTransaction.replace(R.id.container, plumberFragment);
		            fragmentTransaction.addToBackStack("plumber");
		            fragmentTransaction.commit();
                    
	    		} 
			}
		});
    	
    	inactivePlumbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

				// Works the same as the active listener but reads inactivePlumberList, so a tap
				// opens the row from the list that was shown.
				if (position < inactivePlumberList.size()){
					CompanyPlumber plumber = inactivePlumberList.get(position);
	    			
		            // Create new fragment and transaction
		            FragmentManager fragmentManager = MainLayout.actSupportFragmentManager();
		            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		            
		            PlumberFragment plumberFragment = new PlumberFragment();
		            Bundle args = new Bundle();
		            CompanyPlumberParcel plumberParcel = new CompanyPlumberParcel();
		            plumberParcel.setPlumber(plumber);
		            args.putParcelable("companyplumber", plumberParcel);
		            plumberFragment.setArguments(args);
		            fragmentTransaction.replace(R.id.container, plumberFragment);
		            fragmentTransaction.addToBackStack("plumber");
		            fragmentTransaction.commit();
                    
	    		} 
			}
		});
    	
	}	
	
	@Override
	public void onStart(){
		super.onStart();
		// Reports a screen view every time the fragment starts.
		MainLayout.easyTracker.set(Constants.screenNameKey, Constants.plumberScannerForMeScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}	
}
