/*
 * A FragmentActivity where a user types a QR code by hand and has it validated. Submitting runs an
 * online check and a format check first, then starts QRScannerProcess.validateQRCode on a worker
 * thread. validationHandler checks for completion about once a second until the process finishes,
 * then calls response. A valid code opens ScanQRCodeSuccessFragment and closes both this activity
 * and LandingScan. An invalid code offers a choice to retype or to continue. The submit button
 * stays unclickable while a validation is running and is made clickable again on every path that
 * returns the user to the form.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.cameratest.CameraTestFragment;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.QRScannerProcess;
import com.quavivia.mobile.rehau.loading.LandingScan;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class EnterQRCodeManuallyFragment extends FragmentActivity{
	Context context;
	EditText qrCodeTextView;
	Button qrCodeSubmitBtn;
	private static String LOG = "EnterQRCodeManuallyFragment";
        /**
         * The spinner shown during validation; response dismisses it.
         */
        public static ScreenDialog screenDialog;
	private FrameLayout containerLayout;
	private LinearLayout formLayout;
	private static View view;
	/**
	 * Read from the "loggedIn" extra, defaulting to false. In the code here it is only logged.
	 */
	private static boolean isLoggedin;
	private static FragmentManager supportFragmentManager;
	private Fragment loadFragment;
	/**
	 * True while the manual form is showing; onBackPressed uses it. Because it is static it would
	 * survive from an earlier instance, so onCreate resets it.
	 */
	private static boolean landingPage = true;
    /**
     * Written on the UI thread before the worker thread starts, and read by validateQrRunnable on
     * that thread.
     */
    private String qrCode = ""; 
    private QRScannerProcess qrScannerProcess;
    
	/** CLASS LIFE CYCLE METHODS **/
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// A new process is created and reset on each creation, before any submit can start a
		// validation.
		qrScannerProcess = new QRScannerProcess(this);
		qrScannerProcess.resetProcess();
                
		setContentView(R.layout.enter_qr_code_manually);
                
		isLoggedin = getIntent().getBooleanExtra("loggedIn", false);
		containerLayout = (FrameLayout)findViewById(R.id.container);
		formLayout = (LinearLayout)findViewById(R.id.manual_form);
        supportFragmentManager = getSupportFragmentManager();
		loadFragment = null; 
		landingPage = true;
                
		sLog.w(LOG, "onCreate= isLoggedin"+ isLoggedin);
		getActionBar().setTitle(getString(R.string.title_activity_manual_barcode_screen));
                getActionBar().setBackgroundDrawable(null);
                getActionBar().setDisplayHomeAsUpEnabled(true);
                
		context = this;
		qrCodeTextView = (EditText) findViewById(R.id.qrcode_textview);
		qrCodeSubmitBtn = (Button)findViewById(R.id.qrcode_submit_button);
		qrCodeSubmitBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				// Blocks a second submit while a validation is in progress. The offline branch and
				// the invalid-format branch each make the button clickable again.
				qrCodeSubmitBtn.setClickable(false);			
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				qrCode = qrCodeTextView.getText().toString().trim();									
				
				if (!CoreMethods.isDeviceOnline(context)) 
				{
					qrCodeSubmitBtn.setClickable(true);
					CoreMethods.showOfflineDialog(context);
				}
				else
				{
					// The local format check runs first, so the spinner and worker thread only
					// start for codes that pass it.
					if (CoreMethods.isValidQRCode(qrCode))
					{
						sLog.w(LOG, "spinner + CoreMethods.isSignedIn(context)= "+ CoreMethods.isSignedIn(context));	
                                                screenDialog = new ScreenDialog(context, R.string.spinner_qr_wait);
					        screenDialog.start(); 
						// Validation runs off the UI thread; its completion is reported through
						// validationHandler.
						Thread t = new Thread(validateQrRunnable);
						t.start();
					}
					else
					{
						qrCodeSubmitBtn.setClickable(true);
			        	CoreMethods.showAlert(EnterQRCodeManuallyFragment.this, null, getString(R.string.enter_qr_code_invalid_qrcode_message),  getString(R.string.ok_button));
					}
				}
			}
		});
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean retValue = true;
	    switch (item.getItemId()) 
	    {
	        // The action bar up arrow simply closes this activity. Other items go to the
	        // superclass, whose result is returned.
	        case android.R.id.home:
	        	finish();
	            break;
	        default:
	            retValue = super.onOptionsItemSelected(item);
                    break;
	   }
	    return retValue;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// When CameraTestFragment has raised its finished flag, this activity closes itself on
		// return.
		if(CameraTestFragment.isfinishedActivity)
		{
			finish();
		}
	}
	
	/**
	 * Offers the user two choices. Retype clears the stored code and marks it as used in
	 * preferences. Continue opens the success screen in its invalid-code mode and closes this
	 * activity and LandingScan.
	 */
	public void showAlert()
	{	
		 
		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
		
		if (alertDialogBuilder != null)
		{
			alertDialogBuilder.setMessage(context.getString(R.string.enter_qrcode_invalid_message));
			alertDialogBuilder.setNegativeButton(context.getString(R.string.retype_button), new DialogInterface.OnClickListener() 
			{
			    @Override
			    public void onClick(DialogInterface dialog, int id) 
			    {					
			    	dialog.dismiss();
			    	//Store the qr used flag into the shared preferences
			 	    SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
					SharedPreferences.Editor qrCodePref = sharedPreferences.edit();
					// Stores an empty code with the used flag set to true; commit writes
					// synchronously.
					qrCodePref.putString(Constants.SCAN_QRCODE_KEY, "");
					qrCodePref.putBoolean(Constants.SCAN_QRCODE_USED_KEY, true);
					qrCodePref.commit();								
				}
			});
 
			alertDialogBuilder.setPositiveButton(context.getString(R.string.continue_button), new DialogInterface.OnClickListener() 
			{
                                    
			    @Override
			    public void onClick(DialogInterface dialog, int id) 
			    {  
				sLog.w(LOG, "positive on-click");
				Intent intent = new Intent(EnterQRCodeManuallyFragment.this, ScanQRCodeSuccessFragment.class);
				// The static flag is set before startActivity so the success screen sees it when
				// it is created.
				ScanQRCodeSuccessFragment.isPushedDueToInvalidQrCode = true;
				context.startActivity(intent);
				finish();
				LandingScan.activity.finish();
			    }
			});
			AlertDialog aDialog = alertDialogBuilder.create();
			aDialog.show();
		}	
	}	

	/**
	 * Response is used to display alerts based on status of request
	 */
	private void response(boolean isValid) 
	{
		try
		{
			// Any exception from dismissing, such as a null dialog, is swallowed so the result is
			// still handled.
			screenDialog.dismiss();
		}catch(Exception ex)
		{
			
		}
		if (qrScannerProcess.isRunning())
		{
			validationHandler.sendEmptyMessage(0);
		}
	
		// A valid code opens the success screen and closes both this activity and the landing scan
		// activity. An invalid code makes the button clickable again and shows the retype/continue
		// alert.
		if(isValid)
		{
			Intent intent = new Intent(context, ScanQRCodeSuccessFragment.class);
			context.startActivity(intent);
			LandingScan.activity.finish();
			finish();
		}
		else 
		{
			qrCodeSubmitBtn.setClickable(true);
			showAlert();
		} 
	}
		
	@Override
	public void onBackPressed() {
		sLog.w("Back Pressed", "fm.getBackStackEntryCount()=" + supportFragmentManager.getBackStackEntryCount());
		// While the form is showing, Back closes the activity. Otherwise it shows the form again
		// and hides the fragment container.
		if ( landingPage )
		{
			finish();
		}
		else 
		{
			landingPage = true;
			formLayout.setVisibility(View.VISIBLE);
			containerLayout.setVisibility(View.GONE);
		}
	}	
	
	/** RUNNABLES **/		  
	// validate qrcode
	Runnable validateQrRunnable = new Runnable()
	{
		// Runs on the worker thread. After validateQRCode returns, it posts message 0 to start the
		// completion checks.
		@Override
		public void run() 
		{
			sLog.w(LOG, "Runnable r1");
			qrScannerProcess.validateQRCode(qrCode);
			validationHandler.sendEmptyMessage(0);			
		}		
	};	
    
	// poll to see if we are done processing yet
	 Runnable pollValidationRunnable = new Runnable() 
	 {    
    	
  		// Posts one more completion check; it is started from a fresh thread for each poll.
  		@Override
  		public void run() 
  		{ 			
  			sLog.w(LOG, "Runnable r2");
  			validationHandler.sendEmptyMessage(0);
		}
	};
	 
    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread.
     */
    Handler validationHandler = new Handler() 
	{ 	
 		@Override 		
 		public void handleMessage(Message nullMsg) 
 		{
 			sLog.w(LOG, "handleMessage 0");
 			// While the process is not complete, a one-shot Timer waits 1000 ms, switches to the
 			// UI thread and starts pollValidationRunnable, which posts the next check. For
 			// example, a validation taking 2.5 s completes on the check made at about 3 s.
 			if(!qrScannerProcess.isComplete()) 
  			{
 				Timer pollTimer = new Timer();
 				pollTimer.schedule(new TimerTask() 
 				{
 					@Override
 					public void run() 
 					{
 						runOnUiThread(new Runnable() 
 						{
 							@Override
 							public void run() 
 							{ 	
 								Thread t = new Thread(pollValidationRunnable);
 								t.start();						
							}
 						});
					}					 	
 				}, 1000);
 			}
 			else
 			{
 				response(qrScannerProcess.isQRValid());
 			}
 		}
 	};    
    
	 @Override
	    public void onStart() 
	    {
	      super.onStart();
	      // The screen name is set before the app-view hit is sent.
	      MainLayout.easyTracker.set(Constants.screenNameKey, Constants.enterQRCodeManuallyScreen);
	      MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	    }     
}
