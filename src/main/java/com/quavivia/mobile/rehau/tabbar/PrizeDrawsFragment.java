/*
 * Shows the prize draw screen: an arc for how much of the current quarter has passed, the user's
 * entry count, the quarter's end date and a web view of prize content. When onCreate finds the
 * device online, it starts a PrizeDrawProcess, opens the shared screen dialog and begins polling.
 * The poll handler checks the process about once a second until it reports complete, then
 * refreshes the UI and header entries and closes the dialog. onCreateView fills the same UI once
 * straight away from a fresh PrizeDrawProcess and starts the web content fetch.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.FetchPrizeDrawWebViewContent;
import com.quavivia.mobile.rehau.custom.PrizeDrawProcess;
import com.quavivia.mobile.rehau.datatypes.WhatsHot;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.quavivia.mobile.rehau.progressarc.ProgressArc;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that represents the Prize Draw section of the app.
 */
public class PrizeDrawsFragment extends Fragment {

	private Context context;

	// Log TAG
	private String LOG = "prizeDrawFragment";

	private static List<WhatsHot> products = new ArrayList<WhatsHot>();

	// The Quarterly Expires UI Object
	private ProgressArc progressArc;
	/**
	 * Set only when onCreate found the device online; the poll that reads it is started only in
	 * that same branch.
	 */
	private PrizeDrawProcess prizeDrawThread;

	private TextView prizeEntryCount, prizeDrawDateTextView;

	private WebView prizeWebview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		context = getActivity();
		// Check if device is online
		if (!CoreMethods.isDeviceOnline(context)) {
			CoreMethods.showOfflineDialog(context);
			// Returning here skips the process, the dialog and the poll, but onCreateView still
			// runs and shows values from a new PrizeDrawProcess.
			return;
		} else {
			prizeDrawThread = new PrizeDrawProcess(getActivity());
			prizeDrawThread.startProcess();
			Thread t = new Thread(pollRunnable);
			// The dialog is opened before polling starts; only the handler's completed branch
			// dismisses it.
			MainLayout.screenDialog.start();
			t.start();
		}

	}

	// Set up the action bar
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MainLayout.setupActionBar(menu, inflater, R.string.prizeDrawsTitle,
				false, false, false, false, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainLayout.manageTabs(0);

		View v = inflater.inflate(R.layout.prize_draws_fragment, container,
				false);
		progressArc = (ProgressArc) v.findViewById(R.id.progressBar);

		progressArc.setRimWidth(10);
		progressArc.setBarWidth(10);
		progressArc.setBarColor(MainLayout.activity.getResources().getColor(
				R.color.rehauRed));

		prizeEntryCount = (TextView) v.findViewById(R.id.prizeEntryCount);
		prizeDrawDateTextView = (TextView) v.findViewById(R.id.prizeDrawDate);
		prizeWebview = (WebView) v.findViewById(R.id.webView);

		// Prize draw WebView initialization
		// These static fields must be set before the calls below read them.
		FetchPrizeDrawWebViewContent.displayPage = Constants.filenameForPrizeDrawWebviewContent;
		FetchPrizeDrawWebViewContent.displayURL = Constants.getPrizeContent;

		FetchPrizeDrawWebViewContent.prepare(v);
		FetchPrizeDrawWebViewContent.getBaseContent();

		FetchPrizeDrawWebViewContent.displayURL(v);

		// The background fetch runs only when online; offline, only the content set up by the
		// calls above is shown.
		if (CoreMethods.isDeviceOnline(context)) {
			Thread t2 = new Thread(FetchPrizeDrawWebViewContent.fetchContentRunnable);
			t2.start();
		}

		// Set The UI variables
		updateUI();

		// Set typeFace
		MainLayout.setAllTypeface(v);

		return v;
	}

	/**
	 * Fills the arc, entry count and end date from a new PrizeDrawProcess and can be called more
	 * than once.
	 */
	private void updateUI() {

		PrizeDrawProcess prizeDrawProcess = new PrizeDrawProcess(getActivity());

		Calendar startOfQuarter = prizeDrawProcess.getStartOfQuarter();

		Calendar endOfQuarter = prizeDrawProcess.getEndOfQuarter();

		Calendar c = Calendar.getInstance();
		// Rebuilt from year, month and day only, so the time is local midnight and the arc moves
		// once a day.
		Calendar today = new GregorianCalendar(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		// x = todayAndEndOfQuarterDifference
		long todayAndEndOfQuarterDifference = endOfQuarter.getTimeInMillis()
				- today.getTimeInMillis();

		// y = startAndEndOfQuarterDifference
		long startAndEndOfQuarterDifference = endOfQuarter.getTimeInMillis()
				- startOfQuarter.getTimeInMillis();

		// Elapsed part of the quarter. For a 90-day quarter with 30 days left, this is 60 days,
		// giving 60 / 90 * 360 = 240 degrees below.
		long diffBetweenTheTwo = (startAndEndOfQuarterDifference - todayAndEndOfQuarterDifference);

		float progress = ((float) (diffBetweenTheTwo)
				/ startAndEndOfQuarterDifference) * 360;

		// The cast truncates toward zero; a NaN from a zero-length quarter would become 0.
		progressArc.setProgress((int) progress);

		// Set the number of entries onto the UI
		String entryCount = prizeDrawProcess.getEntries().toString().trim();
		prizeEntryCount.setText(entryCount);
		MainLayout.setAllTypeface(prizeEntryCount);

		// Display the end of quarter date
		SimpleDateFormat toDate = new SimpleDateFormat("dd MMM yyyy");
		String reformattedDate = "";
		try {
			reformattedDate = toDate.format(endOfQuarter.getTime());
		} catch (Exception e) {

		}

		prizeDrawDateTextView.setText(reformattedDate.toUpperCase());

		MainLayout.setAllTypeface(prizeDrawDateTextView);
	}

	// Handler
	Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Runs on the thread that created the Handler. While the process is still running,
			// each pass makes a new Timer that waits 1000 ms, then the UI thread starts a thread
			// that posts the message again, and this repeats until complete.
			if (!prizeDrawThread.isComplete()) {
				Timer pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					// Process to be run
					@Override
					public void run() {

						// Make UI Updates
						MainLayout.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Run the thread again!
								Thread t = new Thread(pollRunnable);
								t.start();

							}
						});
					}
				}, 1000L);
			} else {
				// Refreshes the values shown by the first updateUI() call and the header's entries,
				// and closes the dialog opened in onCreate.
				updateUI();
				MainLayout.updateEntries();
				MainLayout.screenDialog.dismiss();
			}
		}
	};
	// Runnable for the handler
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			// Posting instead of checking here moves the completion check back onto the handler's
			// thread.
			pollHandler.sendEmptyMessage(0);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// The screen name must be set before the hit is built; each onStart sends one app view
		// hit.
		MainLayout.easyTracker.set(Constants.screenNameKey,
				Constants.luckyDrawScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}

}
