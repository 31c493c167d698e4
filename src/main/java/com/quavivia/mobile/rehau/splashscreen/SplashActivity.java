/*
 * Shows the splash screen and leaves it only when two conditions both hold: a two-second timer has
 * fired, and any data loading has finished. On create it clears the QR-code scan preferences. If
 * the user is signed out or offline it marks the data as loaded at once; otherwise it starts a
 * DataLoadProcess on a worker thread. The worker posts to a main-thread Handler, which polls
 * isComplete about once a second until loading ends. Every path ends in pushOn, which opens the
 * landing page and finishes this activity only when both flags are true.
 */
package com.quavivia.mobile.rehau.splashscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.DataLoadProcess;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	private Activity activity;
	
	/**
	 * Set on the UI thread when the two-second timer fires; until then pushOn never leaves the
	 * screen or shows the dialog.
	 */
	private boolean canPushOn = false;
	/**
	 * True once nothing is left to load: set at once when signed out or offline, otherwise taken
	 * from dataLoadProcess.isComplete each time the handler runs.
	 */
	private boolean dataLoaded = false;
	/**
	 * Wait dialog that pushOn shows when the timer has fired but loading is still running;
	 * pushToLanding dismisses it before moving on.
	 */
	public static ScreenDialog screenDialog;
	
	/**
	 * Created only on the signed-in, online path, which is also the only path that sends messages
	 * to dataLoadHandler.
	 */
	private DataLoadProcess dataLoadProcess;
	private String[] imagesList;
	private String LOG = "SplashActivity";
	/**
	 * Kept in a field so onDestroy can cancel the pending two-second task.
	 */
	private Timer buttonTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.activity = this;
		
		setContentView(R.layout.splash_layout);
		screenDialog = new ScreenDialog(this, R.string.spinner_wait);
		
		// Action bar .......
		try {
			// getActionBar can return null when the theme has no action bar; the empty catch lets
			// the screen carry on either way.
			this.getActionBar().setBackgroundDrawable(null);
			this.getActionBar().hide();
		} catch (Exception e) {

		}
	
		// Allow moving on after 2 secs .......
				buttonTimer = new Timer();
				// TimerTask runs on the Timer's own thread, so the flag change and pushOn are
				// posted back to the UI thread, where the dialog and activity start may be
				// touched.
				buttonTimer.schedule(new TimerTask() {

					@Override
					public void run() {

						SplashActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								canPushOn = true;
								pushOn();
								
							}
						});
					}
				}, 2000);
		
		// Every value stored under the QR-code scan preferences is wiped each time this screen is
		// created; commit writes them synchronously.
		final SharedPreferences qrCode = activity.getSharedPreferences(Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor qrCodeEditMode = qrCode.edit();
		qrCodeEditMode.clear();
		qrCodeEditMode.commit();
		
        if (!CoreMethods.isSignedIn(this)) {
        	sLog.w(LOG,"CoreMethods.isSignedIn(this)= "+CoreMethods.isSignedIn(this));
			// Not signed in, nothing to load
			dataLoaded = true;
			// At this point the timer has not fired, so with canPushOn still false this call does
			// nothing; two seconds later the timer's pushOn finds dataLoaded true and moves on.
			pushOn();
		
		} else if (!CoreMethods.isDeviceOnline(this)) {
			// Device is offline, don't run the load process
			sLog.w(LOG,"!CoreMethods.isDeviceOnline(this)= "+CoreMethods.isDeviceOnline(this));
			dataLoaded = true;
			pushOn();
		} else {
			sLog.w(LOG,"Run dataLoad process");
			dataLoadProcess = new DataLoadProcess(activity, true);
			runDataLoadProcess();
		}
		
	}

	@Override
	protected void onDestroy() {
		// The splash screen is gone: it no longer moves on to the landing page.
		buttonTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
MainLayout.easyTracker.set(Constants.screenNameKey, Constants.splashScreen);
MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}

	// Data processing and handler ......................
	private void runDataLoadProcess() {
		sLog.w(LOG, "runDataLoadProcess()");
		// Loading runs on a separate thread so the main thread stays free for the splash screen
		// and the timer callback.
		Thread t = new Thread(dataLoadRunnable);
		t.start();
	}
	
/**
 * Built without a Looper argument during construction on the main thread, so handleMessage runs on
 * the UI thread and may call pushOn directly.
 */
Handler dataLoadHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			sLog.w(LOG, "handleMessage 0");
			
			dataLoaded = dataLoadProcess.isComplete();
			
			if (!dataLoaded) {

				// Check again in a second
				Timer pollTimer = new Timer();
				// Each incomplete check schedules exactly one more check about a second later, so
				// polling continues until isComplete returns true; the next check goes through
				// dataCheckRunnable, which only sends another message back to this handler.
				pollTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								Thread t = new Thread(dataCheckRunnable);
								t.start();
							}
							
							
						});
					}
				}, 1000);

			} else {
				sLog.w(LOG, "handleMessage finished, running updateUI");
				pushOn();
			}
			
		}
	};

	Runnable dataLoadRunnable = new Runnable() {

		@Override
		public void run() {
			sLog.w(LOG, "Runnable r01");
			
			dataLoadProcess.startProcess();
			
			// Sent after startProcess returns; if loading is still going on by then, the handler
			// keeps polling until it finishes.
			dataLoadHandler.sendEmptyMessage(0);
		}
	};
	
	Runnable dataCheckRunnable = new Runnable() {

		@Override
		public void run() {
			sLog.w(LOG, "Runnable r02");
			
			dataLoadHandler.sendEmptyMessage(0);
		}
	};

	
	
	// Moves to the landing page once allowed and data is loaded, else shows the wait dialog
	private void pushOn() {
		sLog.w(LOG,"pushOn canPushOn="+canPushOn+", dataLoaded="+dataLoaded);
		// Example: if the timer fires at 2 s and loading ends at 5 s, the 2 s call shows the
		// dialog and the 5 s call from the handler moves on. If loading ends at 1 s, that call
		// does nothing and the 2 s timer call moves on.
		if (canPushOn && dataLoaded) {
			pushToLanding();
		}
		else if (canPushOn) {
			
			try {
				screenDialog.show();
			}
			catch (Exception e) {}
		}
	}

	private void pushToLanding() {
		sLog.w(LOG, "pushToLanding");
		 if (screenDialog.isShowing()) {
			 try {
				 screenDialog.dismiss();
			 }
			 catch (Exception e) {}
		 }
		
		Intent intent = new Intent(this, LandingPage.class);
		startActivity(intent);
		// finish removes the splash from the back stack, so Back on the landing page does not
		// return here; onDestroy then cancels the timer.
		finish();
	}
}
