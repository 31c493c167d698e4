/*
 * Fragment where the user picks one of their companies for a validated scan and confirms it.
 * Creating the view loads active or pending companies from the local datasource, shows a progress
 * dialog and starts a company sync on a background thread. A Handler re-checks the sync every
 * second and, once it is done, reloads the list and fills the spinner. Confirm sends the selected
 * company's ID to the scan registration call and polls the same way. An unused code then loads
 * prizes and returns to the main screen with a popup; a used code navigates by QRCommon's origin
 * flags.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.MemberCompanyProcess;
import com.quavivia.mobile.rehau.custom.MyPrizesProcess;
import com.quavivia.mobile.rehau.custom.QRCommon;
import com.quavivia.mobile.rehau.custom.QRScannerProcess;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.lists.CompanyDropDownList;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanValidatedFragment extends Fragment {

	/**
	 * Every company from the datasource; companyList holds the active or pending subset that the
	 * spinner shows.
	 */
	public List<Company> allCompanyList = new ArrayList<Company>();
	public List<Company> companyList;
	private QRCommon qrCommon;
	private View containerView;
	private String LOG = "ScanValidatedFragment";
	private Activity activity;
	private Spinner companySpinner;
	private TextView addaNewCompany;
	private TextView scanningForWhichCompanyTextView;
	public static ScreenDialog screenDialog;
	/**
	 * Written only by the spinner listener; qrScanLoader reads its company ID when confirm is
	 * pressed.
	 */
	public static Company selectedCompany;
	private Button confirmScanButton;
	private QRScannerProcess qrScannerProcess;
	private MyPrizesProcess myPrizesProcess;
	/**
	 * Static so another screen can set it; onResume consumes it and rebuilds the company list.
	 */
	public static boolean companyAddedToList;
	/**
	 * Company to preselect, taken from the arguments; 0 means no preselection.
	 */
	private int companyId = 0;
	/**
	 * Index into the filtered companyList, not into allCompanyList.
	 */
	private int selectedId = 0;
	/**
	 * Set true when confirm starts a scan request; nothing in this class sets it back to false.
	 */
	public static boolean isFromScanValidatedScreen = false;
	private MemberCompanyProcess companyProcess;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = MainLayout.activity;
		qrScannerProcess = new QRScannerProcess(activity);
		myPrizesProcess = new MyPrizesProcess(activity);
		qrCommon = new QRCommon();
		companyList = new ArrayList<Company>();
		sLog.w(LOG, "onCreate");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without arguments the call throws, and the catch leaves companyId at 0, so no company is
		// preselected.
		try {
			companyId = this.getArguments().getInt("companyId");
		} catch (Exception e) {
			sLog.w(LOG, "arguments error=" + e.toString());
		}
		MainLayout.manageTabs(0);
		sLog.w(LOG, "onCreateView");
		setupCompanies();
		containerView = inflater.inflate(R.layout.fragment_scan_validated,
				null);

		companySpinner = (Spinner) containerView.findViewById(R.id.spinner1);
		addaNewCompany = (TextView) containerView
				.findViewById(R.id.addCompanyLabel);
		scanningForWhichCompanyTextView = (TextView) containerView
				.findViewById(R.id.scanningForWhichCompanyTextView);
		MainLayout.setAllTypeface(scanningForWhichCompanyTextView);

		addaNewCompany.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainLayout.navigationItemSelected(R.id.NAVIGATION_ADD_COMPANY);
				MainLayout.pushToFragmentWithBackFeature();
			}
		});

		confirmScanButton = (Button) containerView
				.findViewById(R.id.confirmScanButton);
		confirmScanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!CoreMethods.isDeviceOnline(activity)) {
					CoreMethods.showOfflineDialog(activity);
				} else {
					isFromScanValidatedScreen = true;
					MainLayout.screenDialog.start();
					Thread t = new Thread(qrScanLoader);
					t.start();

				}
			}
		});
		// Cached companies fill the spinner at once; the sync below refreshes it when it
		// completes.
		if (allCompanyList.size() > 0) {
			setupSpinner();
		}
		companyProcess = new MemberCompanyProcess();
		// preProcess runs on the UI thread before the loader thread calls startProcess, and the
		// handler then polls isProcessComplete.
		companyProcess.preProcess();
		MainLayout.screenDialog.start();
		Thread t = new Thread(companySpinnerLoader);
		t.start();
		return containerView;
	}

	/**
	 * Keeps only companies whose status is active or pending, ignoring case, and records the
	 * preselected company's position. Example: statuses [active, inactive, pending] with companyId
	 * matching the third give a two-item companyList and selectedId 1.
	 */
	public void setupCompanies() {
		allCompanyList = Application.productDatasource.getCompany();
		companyList = new ArrayList<Company>();
		for (int i = 0; i < allCompanyList.size(); i++) {
			Company company = allCompanyList.get(i);

			if (company.getStatus().equalsIgnoreCase("active")
					|| company.getStatus().equalsIgnoreCase("pending")) {
				companyList.add(company);
				// The companyId > 0 test stops a missing argument (0) from matching a company.
				if (companyId > 0 && company.getCompanyID() == companyId) {
					selectedId = companyList.size() - 1;
				}
			}
		}
		Application.productDatasource.getPrizeCount(4465);
	}

	public void setupSpinner() {
		sLog.w(LOG, "setup Spinner");
		// With no eligible company both the spinner and confirm are hidden, so a scan cannot be
		// confirmed without a selection.
		if (companyList.size() == 0) {
			companySpinner.setVisibility(View.GONE);
			confirmScanButton.setVisibility(View.GONE);

		} else {
			companySpinner.setVisibility(View.VISIBLE);
			confirmScanButton.setVisibility(View.VISIBLE);

			CompanyDropDownList scanValidatedDropDownAdapter = new CompanyDropDownList(
					activity, R.id.spinner1, companyList);
			companySpinner.setAdapter(scanValidatedDropDownAdapter);
			// Position 0 is already the spinner's default, so only a nonzero index needs to be
			// set.
			if (selectedId > 0) {
				companySpinner.setSelection(selectedId);

			}

			companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView adapter, View v,
						int position, long id) {

					selectedCompany = (Company) adapter.getItemAtPosition(position);

				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {

				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.getActionBar().setTitle(
				activity.getString(R.string.scan_validated_screen_title));
		if (companyAddedToList) {
			companyAddedToList = false;
			setupCompanies();
		}
	}

	// Polls once a second until the company sync has finished, then fills the spinner
	Handler companySpinnerHandler = new Handler() {
		public void handleMessage(Message msg) {
			sLog.w(LOG, "handleMessage");
			if (!companyProcess.isProcessComplete()) {
				// Each round creates a new Timer whose task posts to the UI thread. That post
				// starts a thread that only sends another message, so every check runs in
				// handleMessage on the handler's thread.
				final Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					public void run() {
						activity.runOnUiThread(new Runnable() {
							public void run() {

								Thread t = new Thread(companySpinnerPoller);
								t.start();
							}
						});
					}
				}, 1000);

			} else {
				// The list is reloaded from the datasource after the sync, then the adapter is
				// rebuilt from it.
				setupCompanies();
				setupSpinner();
				MainLayout.screenDialog.dismiss();
			}
		}
	};

	Runnable companySpinnerLoader = new Runnable() {

		@Override
		public void run() {
			companyProcess.startProcess(activity);
			// The first check is sent after startProcess returns, so a sync that finishes
			// synchronously goes straight to the else branch.
			companySpinnerHandler.sendEmptyMessage(0);
		}
	};

	Runnable companySpinnerPoller = new Runnable() {

		@Override
		public void run() {

			companySpinnerHandler.sendEmptyMessage(0);
		}
	};

	Runnable qrScanLoader = new Runnable() {
		public void run() {
			qrScannerProcess.getPurchaseRegistrationPrize(selectedCompany
					.getCompanyID());
			qrScanHandler.sendEmptyMessage(0);

		}
	};

	// Polls once a second until the scan registration has finished
	Handler qrScanHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!qrScannerProcess.isComplete()) {
				final Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					public void run() {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Thread t = new Thread(qrScanPoller);
								t.start();
							}
						});
					}
				}, 1000);
			} else {
				// Scan request finished; the result decides whether prizes are loaded or the user
				// is sent away.
				response(qrScannerProcess.isUsed());

			}

		}
	};

	Runnable qrScanPoller = new Runnable() {

		@Override
		public void run() {
			qrScanHandler.sendEmptyMessage(0);
		}
	};

	// Polls once a second until the prizes are loaded, then returns to the main screen
	Handler prizesHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!myPrizesProcess.isProcessComplete()) {
				final Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					public void run() {
						MainLayout.activity.runOnUiThread(new Runnable() {
							public void run() {
								Thread t = new Thread(prizesPoller);
								t.start();
							}
						});
					}
				}, 1000);
			} else {
				// Any exception from dismissing the dialog is ignored so navigation to the main
				// screen still happens.
				try {
					MainLayout.screenDialog.dismiss();
				} catch (Exception e) {
				}

				// Set before navigating so the main screen can show its popup.
				MainLayout.showPopup = true;
				MainLayout.navigationItemSelected(R.id.NAVIGATION_MAIN);
				MainLayout.pushToFragment();

			}

		}
	};

	Runnable prizesLoader = new Runnable() {

		@Override
		public void run() {
			myPrizesProcess.getPrizes();
			prizesHandler.sendEmptyMessage(0);
		}
	};

	Runnable prizesPoller = new Runnable() {

		@Override
		public void run() {

			prizesHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * For an unused code, marks waiting for a prize and from-scan, then loads prizes on a thread;
	 * prizesHandler dismisses the dialog and navigates once they are in. For a used code,
	 * dismisses the dialog and marks the scan invalid. It then goes to the main screen if any
	 * origin flag is set, otherwise pops the back stack.
	 */
	private void response(boolean isUsed) {
		if (!isUsed) {
			qrCommon.setWaitingForPrize(true);
			qrCommon.setFromScan(true);
			sLog.w(LOG, "setWaitingForPrize = true");
			Thread t = new Thread(prizesLoader);
			t.start();

		} else {
			try {
				MainLayout.screenDialog.dismiss();
			} catch (Exception e) {
			}

			sLog.w(LOG, "qrCommon.toString()= " + qrCommon.toString());
			sLog.w(LOG, "Used QR");
			sLog.w(LOG, "qrCommon.isFromLogin()= " + qrCommon.isFromLogin()
					+ " qrCommon.isFromRegistration()= "
					+ qrCommon.isFromRegistration() + " qrCommon.isFromScan()= "
					+ qrCommon.isFromScan());
			qrCommon.setValidScan(false);
			// Any one of the login, registration or scan origin flags sends the user to the main
			// screen instead of back.
			if (qrCommon.isFromLogin() || qrCommon.isFromRegistration()
					|| qrCommon.isFromScan()) {
				sLog.w(LOG, "qrCommon true");
				MainLayout.navigationItemSelected(R.id.NAVIGATION_MAIN);
				MainLayout.pushToFragment();
			} else {
				sLog.w(LOG, "qrCommon.isFromLogin() false");
				FragmentManager manager = MainLayout.actSupportFragmentManager();
				manager.beginTransaction().addToBackStack(null);
				// Returns to the fragment beneath this one on the back stack.
				manager.popBackStack();

			}

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MainLayout.easyTracker.set(Constants.screenNameKey,
				Constants.scanValidatedScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}
}
