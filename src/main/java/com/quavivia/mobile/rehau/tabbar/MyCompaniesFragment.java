/*
 * Shows the user's companies as two switchable lists: active ones, and inactive ones that are
 * disassociated or rejected. The lists are built from the local product datasource. onCreateView
 * inflates the layout, fills both lists from stored data and wires the row and toggle clicks. When
 * the device is online it also runs a MemberCompanyProcess on a worker thread while
 * MainLayout.screenDialog is shown. processRunnable hands off to updateHandler, which polls about
 * once a second until the process reports completion, then rebuilds the lists and dismisses the
 * dialog. Tapping a row replaces this screen with MyCompanyDetail on the back stack.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.MemberCompanyProcess;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.datatypes.CompanyParcel;
import com.quavivia.mobile.rehau.detail.MyCompanyDetail;
import com.quavivia.mobile.rehau.lists.CompanyCustomList;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyCompaniesFragment extends Fragment
{
	/**
	 * The hosting activity, captured in onCreate, used for the online check and for typefaces.
	 */
	private Context context;
	public RelativeLayout companyView;
	private ListView activeCompanies, inactiveCompanies;
	private TextView companyEmptyMessage;
	private List<Company> companyList, companyListInactive, companyListActive;
	/**
	 * These are static, so they belong to the class rather than to one instance; each updateUI
	 * call replaces both.
	 */
	private static CompanyCustomList adapterActive, adapterInactive;
	private Button activeButton, inactiveButton;
	/**
	 * Only assigned on the online path; updateHandler dereferences it, so the polling chain must
	 * start from processRunnable after this is set.
	 */
	private MemberCompanyProcess companyProcess;
	private String LOG = "MyCompanies";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this.getActivity();
		// Guarded because the shared activity reference may not be set yet when this fragment is
		// created.
		if(MainLayout.activity != null)
			MainLayout.activity.invalidateOptionsMenu();
		// Without this call Android never invokes onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		MainLayout.manageTabs(0);
        sLog.w(LOG, "getCompanyView ");
        // Inflated with a null parent, so layout_ attributes on the layout's root element are
        // ignored.
        companyView = (RelativeLayout)inflater.inflate(R.layout.fragment_mycompanies, null, false);
				
        activeCompanies = (ListView)companyView.findViewById(R.id.myCompanyListActive);
        inactiveCompanies = (ListView)companyView.findViewById(R.id.myCompanyListInactive);
        companyEmptyMessage = (TextView)companyView.findViewById(R.id.companyEmptyMessage);
        activeButton = (Button)companyView.findViewById(R.id.activeCompanies);
        inactiveButton = (Button)companyView.findViewById(R.id.inactiveCompanies);

		// Renders stored companies at once, so the screen is not blank while the server refresh
		// runs. It also creates companyListActive and companyListInactive, which buttonClick and
		// the row listeners read.
		updateUI();
        
        activeCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list field is read when the click happens, so the row maps into the list
				// from the latest updateUI call.
				itemClick(position, companyListActive);
			}
		});
        inactiveCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				itemClick(position, companyListInactive);
			}
		});
        activeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonClick(true);
			}
		});
        inactiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonClick(false);
			}
		});

		// connect to server to update
		if (CoreMethods.isDeviceOnline(context)) {
			companyProcess = null;
			// A new process object is made for each view creation, and preProcess runs on this
			// thread before startProcess runs on the worker.
			companyProcess = new MemberCompanyProcess();
			companyProcess.preProcess();
			Thread t = new Thread(processRunnable);
			// The dialog is started before the thread, so the later dismiss in updateHandler
			// always follows a start.
			MainLayout.screenDialog.start(); // display dialog box during
			t.start();
		} else  { // not connected update with what is on file
			// The offline path only re-renders the stored data a second time; no dialog is shown.
			updateUI();
		}

		MainLayout.setAllTypeface(companyEmptyMessage);

		return companyView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MainLayout.setupActionBar(menu, inflater,
				R.string.title_activity_my_companies, false, false, false,
				false, false);
	}

    /**
     * Positions at or beyond the end of the list are ignored and do nothing.
     */
    private void itemClick(int position, List<Company> companyList) {
        sLog.w(LOG, "activeCompanies");
        if (position < companyList.size()) {
        	Company company = companyList.get(position);
            MyCompanyDetail myCompanyDetail = new MyCompanyDetail();
        	Bundle args = new Bundle();
	        CompanyParcel companyParcel = new CompanyParcel();
	        companyParcel.setCompany(company);
	        // The chosen company travels to the detail screen as a CompanyParcel stored under the
	        // key "company".
	        args.putParcelable("company", companyParcel);
	        myCompanyDetail.setArguments(args);
	        FragmentManager fragmentManager = getFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        fragmentTransaction.replace(R.id.container, myCompanyDetail);
	        // Pressing back pops to this fragment and re-creates its view, so onCreateView runs
	        // again and starts another refresh when online.
	        fragmentTransaction.addToBackStack("myCompanies");
	        fragmentTransaction.commit();
        }
    }
    
    /**
     * Works like a two-segment toggle: the selected side gets white_opaque text on a red
     * background and the other side gets red text on white. Only the selected list is shown; when
     * it is empty the matching empty message appears instead. updateUI must have run first, or the
     * list fields are null.
     */
    public void buttonClick(boolean active) {
    	
    	if (!active) {
    		inactiveButton.setTextColor(MainLayout.activity.getResources().getColor(R.color.white_opaque));
    		activeButton.setTextColor(MainLayout.activity.getResources().getColor(R.color.rehauRed));
    		CoreMethods.setBackground(inactiveButton, R.drawable.round_corners_red_right);
    		CoreMethods.setBackground(activeButton, R.drawable.round_corners_white_left);
    		// configure what to show
    		if (companyListInactive.isEmpty()) {
    			companyEmptyMessage.setText(MainLayout.activity.getString(R.string.companyDetailInactiveEmpty));
    			companyEmptyMessage.setVisibility(View.VISIBLE);
    			CoreMethods.setAllTypeface(context, companyEmptyMessage);
    		} else {
    			inactiveCompanies.setVisibility(View.VISIBLE);
    			companyEmptyMessage.setVisibility(View.GONE);
    		}
    		activeCompanies.setVisibility(View.GONE);
    	} else {
    		activeButton.setTextColor(MainLayout.activity.getResources().getColor(R.color.white_opaque));
    		inactiveButton.setTextColor(MainLayout.activity.getResources().getColor(R.color.rehauRed));
    		CoreMethods.setBackground(activeButton, R.drawable.round_corners_red_left);
    		CoreMethods.setBackground(inactiveButton, R.drawable.round_corners_white_right);
    		// configure what to show
    		if (companyListActive.isEmpty()) {
    			companyEmptyMessage.setText(MainLayout.activity.getString(R.string.companyDetailActiveEmpty));
    			companyEmptyMessage.setVisibility(View.VISIBLE);
    			CoreMethods.setAllTypeface(context, companyEmptyMessage);
    		} else {
    			activeCompanies.setVisibility(View.VISIBLE);
    			companyEmptyMessage.setVisibility(View.GONE);
    		}
    		inactiveCompanies.setVisibility(View.GONE);
    	}
    }
    
	/**
	 * Implements the completion poll. If the process is unfinished, a one-shot Timer waits 1000
	 * ms, hops to the UI thread and starts a thread that runs refreshRunnable, which sends another
	 * message here. The check therefore repeats about once a second, with a new Timer each round.
	 */
	Handler updateHandler = new Handler() {

		public void handleMessage(Message msg) {
			
			if (!companyProcess.isProcessComplete()) {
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
				// Lists are refreshed before the dialog closes, so the new data is in place when
				// the dialog goes away.
				updateUI();
				// Any exception from dismiss is only logged, so a failure to close the dialog does
				// not undo the refresh that just happened.
				try {
					MainLayout.screenDialog.dismiss(); // close down
														// processing
														// dialog box
				} catch(Exception e) {
					sLog.w(LOG, "screenDialog.dismiss() error="+e.toString());
				}
			}
		}
	};
	
	/**
	 * Runs the blocking server process off the UI thread, then sends one message to begin the
	 * completion checks.
	 */
	Runnable processRunnable = new Runnable() {

		public void run() {
			// run the company process, then check whether it has finished
			// the main screen, not getActivity(): a view that a back-stack pop re-creates on its way
			// to another screen is detached by the time this thread runs
			companyProcess.startProcess(MainLayout.activity);

			// Sent whether or not the process succeeded; updateHandler decides by asking
			// isProcessComplete.
			updateHandler.sendEmptyMessage(0);
		}
	};

	Runnable refreshRunnable = new Runnable() {

		public void run() {
				updateHandler.sendEmptyMessage(0);
		}
	};
    
    /**
     * Reads every stored company and sorts it by status. Status equal to relationshipActive
     * (ignoring case) goes to the active list. Status that matches relationshipDisassociated after
     * removing spaces and hyphens goes to the inactive list, as does relationshipRejected; for
     * example, "A b-c" is compared as "Abc". Null entries and any other status are dropped. Both
     * adapters are then rebuilt.
     */
    public void updateUI() {
		companyList = Application.productDatasource.getCompany();
		sLog.w(LOG, "companyList "+companyList.toString());
		
		companyListActive = new ArrayList<Company>();
		companyListInactive = new ArrayList<Company>();
		
		sLog.w(LOG, "companyList.size()="+companyList.size());
		if (companyList.size() > 0) {
			for (int i=0; i<companyList.size(); i++) {
				Company currentCompany = companyList.get(i);
				if (currentCompany != null) {
					sLog.w(LOG, "company "+i+" name="+currentCompany.getCompanyName()+", status="+currentCompany.getStatus());
					if (currentCompany.getStatus().equalsIgnoreCase(Constants.relationshipActive)) {
						companyListActive.add(currentCompany);
					} else if (currentCompany.getStatus().replace(" ", "").replace("-", "").equalsIgnoreCase(Constants.relationshipDisassociated)) {
						companyListInactive.add(currentCompany);
					} else if (currentCompany.getStatus().equalsIgnoreCase(Constants.relationshipRejected)) {
						companyListInactive.add(currentCompany);
					}
				}
			}
		}
		// New adapters are created on each call rather than updating the old ones in place.
		adapterActive = new CompanyCustomList(MainLayout.context, R.layout.my_companies_list, companyListActive);
	    activeCompanies.setAdapter(adapterActive);
	    adapterInactive = new CompanyCustomList(MainLayout.context, R.layout.my_companies_list, companyListInactive);
	    inactiveCompanies.setAdapter(adapterInactive);
		// Every refresh resets the view to the active tab, even if the user was looking at
		// inactive companies.
		buttonClick(true);
    }

	@Override
	public void onStart() { 	
		super.onStart();
		
		// The screen name is set on the tracker before the app-view hit is sent, so the hit
		// carries this screen's name.
		MainLayout.easyTracker.set(Constants.screenNameKey, Constants.companyIScanForScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}
}
