/*
 * A Fragment version of the manual QR entry screen, used inside MainLayout for a signed-in user.
 * It applies the same online and format checks, runs validation on a worker thread and polls about
 * once a second through validationHandler. It uses MainLayout's shared spinner and does not
 * disable the submit button. response also uses the process's used flag. A valid, unused code
 * navigates to the scan-validated screen with back navigation, a valid code that is already used
 * shows an "already registered" alert, and an invalid code offers retype or a return to the main
 * screen.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.QRScannerProcess;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * LoggedInQRCodeManualFragment lets a signed-in user type in a QR code manually
 */
public class LoggedInQRCodeManualFragment extends Fragment {
	
	private View rootView;
	private EditText qrCodeTextView; 
	private Button qrCodeSubmitBtn;
	/**
	 * Captured in onCreate; the listeners, the handler and the timer callbacks all rely on it.
	 */
	private Activity activity;
	private String LOG = "LoggedInManualScan";
    private String qrCode = ""; 
    private QRScannerProcess qrScannerProcess;
    
    /** CLASS LIFE CYCLE METHODS **/
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		activity = getActivity();		
		qrScannerProcess = new QRScannerProcess(activity);
		// The process is reset before any submit can start a validation.
		qrScannerProcess.resetProcess();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{			
		// Called both before inflation and again just before the view is returned.
		MainLayout.manageTabs(0);
         // The view is inflated without a parent.
         rootView = inflater.inflate(R.layout.enter_qr_code_manually, null, false);
		qrCodeTextView = (EditText)rootView.findViewById(R.id.qrcode_textview);
		qrCodeSubmitBtn = (Button)rootView.findViewById(R.id.qrcode_submit_button);
		qrCodeSubmitBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				qrCode = qrCodeTextView.getText().toString().trim();									
				
				if (!CoreMethods.isDeviceOnline(activity)) {
					CoreMethods.showOfflineDialog(activity);
				} else {
					if (CoreMethods.isValidQRCode(qrCode)) {
						// This screen uses MainLayout's shared spinner rather than its own;
						// response dismisses it.
						MainLayout.screenDialog.start();
						Thread t = new Thread(validateQrRunnable);
						t.start();
					} else {
			        	CoreMethods.showAlert(activity, null, getString(R.string.enter_qr_code_invalid_qrcode_message),  getString(R.string.ok_button));
					}
				}
				
			}
		});
		
        MainLayout.manageTabs(0);
		return rootView;
	}	
	
	/**
	 * Response is used to display alerts based on status of request
	 */
	private void response(boolean isValid, boolean isUsed) {
		try
		{
			MainLayout.screenDialog.dismiss();
		}catch(Exception ex)
		{
			
		}
		if (isValid) {
			if (isUsed) {
				CoreMethods.showAlert(activity, "", getString(R.string.qr_already_registered),
						getString(R.string.ok_button));
			} else {
				// The navigation target is selected first, then pushed with back support so the
				// user can return here.
				MainLayout.navigationItemSelected(R.id.NAVIGATION_CONFIRM_SCAN_VALIDATED);
				MainLayout.pushToFragmentWithBackFeature();
			}
		} else {
			showAlert();
		}
	}
	
	public void showAlert() {	
		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity);
		
		if (alertDialogBuilder != null) {
			alertDialogBuilder.setMessage(activity.getString(R.string.enter_qrcode_invalid_message));
			// Retype stores an empty code with the used flag set to true, in the same preferences
			// file the activity version uses.
			alertDialogBuilder.setNegativeButton(activity.getString(R.string.retype_button), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {					
			    	dialog.dismiss();
			    	//Store the qr used flag into the shared preferences
			 	    SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
					SharedPreferences.Editor qrCodePref = sharedPreferences.edit();
					qrCodePref.putString(Constants.SCAN_QRCODE_KEY, "");
					qrCodePref.putBoolean(Constants.SCAN_QRCODE_USED_KEY, true);
					qrCodePref.commit();								
				}
			});
  
			alertDialogBuilder.setPositiveButton(activity.getString(R.string.continue_button), new DialogInterface.OnClickListener() {	                
			    @Override
			    public void onClick(DialogInterface dialog, int id) {  
	            	sLog.w(LOG, "positive on-click");
	            	
	            	// Continue leaves this flow by selecting the main screen and pushing it
	            	// without back support.
	            	MainLayout.navigationItemSelected(R.id.NAVIGATION_MAIN);
	            	MainLayout.pushToFragment();
			    }
			});
			AlertDialog aDialog = alertDialogBuilder.create();
			aDialog.show();
		}	
	}
	
    	
	
	  /** RUNNABLES **/		  
	  // validate qrcode
	  Runnable validateQrRunnable = new Runnable() {
	        @Override
	        public void run() {
	        	sLog.w(LOG, "Runnable r1");
				qrScannerProcess.validateQRCode(qrCode);
				validationHandler.sendEmptyMessage(0);			
	        }
	    };		
	        
		// poll to see if we are done processing yet
		 Runnable pollValidationRunnable = new Runnable() {			    	
	  		@Override
	  		public void run() { 			
	  			sLog.w(LOG, "Runnable r2");
	  			validationHandler.sendEmptyMessage(0);
			}
		};
		 
	    /**
	     * Created with the fragment on the main thread, so handleMessage runs on the UI thread.
	     * While validation is not complete it schedules a 1000 ms one-shot Timer, which starts
	     * pollValidationRunnable through the activity's UI thread.
	     */
	    Handler validationHandler = new Handler() { 	
	 		@Override 		
	 		public void handleMessage(Message nullMsg) {
	 			sLog.w(LOG, "handleMessage 0");
	 			if(!qrScannerProcess.isComplete()) {	 				
	 				Timer pollTimer = new Timer();
	 				pollTimer.schedule(new TimerTask() {
	 					@Override
	 					public void run() {
	 						activity.runOnUiThread(new Runnable() {
	 							@Override
	 							public void run() { 	
	 								Thread t = new Thread(pollValidationRunnable);
	 								t.start();						
								}
	 						});
						}					 	
	 				}, 1000);
	 			} else {
	 				// Reached only once the process reports complete; it reads both the valid flag
	 				// and the used flag.
	 				response(qrScannerProcess.isQRValid(), qrScannerProcess.isUsed());
	 			}
	 		}
	 	};    
}
