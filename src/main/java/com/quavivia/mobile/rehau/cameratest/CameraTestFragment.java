/*
 * Runs a QR scan screen: it opens the camera, shows a CameraPreview whose frames go to a ZBar
 * ImageScanner, and on the first decode stops the preview and validates the code on a worker
 * thread. resultHandler then polls once a second until QRScannerProcess reports completion, and
 * response picks the next screen or dialog. Camera, preview, scanner and most flags are static, so
 * every instance shares them, and other screens set the public flags before this one resumes.
 * releaseCamera must run before the camera is handed elsewhere.
 */
package com.quavivia.mobile.rehau.cameratest;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.hardware.Camera;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.QRCommon;
import com.quavivia.mobile.rehau.custom.QRScannerProcess;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.quavivia.mobile.rehau.tabbar.LoggedInQRCodeManualFragment;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CameraTestFragment extends Fragment {
	static {
		// Loaded once, when the class is first initialised, before any ZBar object is created
		// here.
		System.loadLibrary("iconv");
    }
    
    private static String LOG = "CameraTestFragment";

    /**
     * Null means released; setupPreview and the rescan path open it again.
     */
    private static Camera mCamera;
    private static CameraPreview mPreview;
    private static Handler autoFocusHandler;
	
    public static TextView 	scanText;
    
    static ImageScanner scanner;
 
    private static boolean barcodeScanned = false;
    private static boolean previewing = true;
      
    /**
     * Consumed and reset in onResume, so each request to move on is acted on at most once.
     */
    private static boolean pushToMainScreen;
    private static boolean pushScanValidatedScreen;
	/**
	 * Set by other screens: the first keeps the camera held through onPause and reconnects it on
	 * return; the second finishes the activity on return.
	 */
	public static boolean isRegistrationPushed = false;
	public static boolean isfinishedActivity = false;
	
	static String scanData;
	private QRCommon qrCommon;
	
	public static Activity activity;
	public static Context context;
    private static View rootView;
    private FrameLayout preview;
    private boolean signedIn = false;
    /**
     * True while a result dialog is up, so onResume leaves the preview stopped.
     */
    private boolean dialogPopped = false;
    
    private static QRScannerProcess qrScannerProcess;
    
    ImageView editEnterQRCodeManually;
 
    static {
        barcodeScanned 						= false;
        previewing 							= true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	context = getActivity();
    	activity = getActivity();
        activity.getActionBar().setTitle(R.string.title_activity_barcode_scanner);
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);
    	
		qrScannerProcess 			= new QRScannerProcess(activity);
		qrCommon = new QRCommon();

		setHasOptionsMenu(true);
    }
 
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.camera_test, container, false);
		
		ImageView scanBrackets = (ImageView) rootView.findViewById(R.id.scanBrackets);
		scanBrackets.setColorFilter(new LightingColorFilter(0, getActivity().getResources().getColor(R.color.rehauScanGreen)));

        autoFocusHandler = new Handler();
        mCamera 		= getCameraInstance();

        scanner 		= new ImageScanner();
        // Density 3 makes ZBar scan every third column and row, trading some reliability for speed
        // on each frame.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        setupPreview();
        
        scanText = (TextView) rootView.findViewById(R.id.scanText);
        MainLayout.setAllTypeface(scanText);
        
        editEnterQRCodeManually = (ImageView)  rootView.findViewById(R.id.manual_qrcode);
        editEnterQRCodeManually.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{ 
				FragmentManager fragmentManager = MainLayout.actSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				LoggedInQRCodeManualFragment fragmentManual = new LoggedInQRCodeManualFragment();
				fragmentTransaction.replace(R.id.container, fragmentManual);
				fragmentTransaction.addToBackStack("scanner");
				// Released before the commit so the manual-entry screen starts with the camera
				// free.
				releaseCamera();
				fragmentTransaction.commit();
			}
		});
		return rootView;
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    		MainLayout.setupActionBar(menu, inflater, R.string.title_activity_barcode_scanner);
    }
    
    private void setupPreview()
    {
      	// mCamera is null after releaseCamera or a failed open; this reopens it, and can still
      	// pass null on if the camera is busy.
      	if (mCamera == null) { mCamera = getCameraInstance(); }
 
        mPreview 	= new CameraPreview(getActivity(), mCamera, previewCb, autoFocusCB);
        
    	preview 		= (FrameLayout)rootView.findViewById(R.id.cameraPreview);
    	// Clearing old views first keeps a single preview surface after repeated resumes.
    	preview.removeAllViews();
    	preview.addView(mPreview);
    	// The new preview starts the camera and a first autofocus, which repeats again.
    	previewing = true;
    }

    public void onResume() {
		super.onResume();

		MainLayout.manageTabs(R.id.NAVIGATION_SCAN);
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getActivity().getActionBar().setTitle(R.string.title_activity_barcode_scanner);
		
		if (isRegistrationPushed) {
			isRegistrationPushed = false;
			try {
                // reconnect reclaims the camera that onPause kept while registration was shown;
                // failures are only logged.
                if (mCamera == null) { mCamera = getCameraInstance(); }

			    mCamera.reconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		if (isfinishedActivity) {
			isfinishedActivity = false;
			getActivity().finish();
		}
		
		if (pushToMainScreen) {
			pushToMainScreen = false;
			MainLayout.navigationItemSelected(R.id.NAVIGATION_MAIN);
			MainLayout.pushToFragment();
		}
		
		if (pushScanValidatedScreen) {
			pushScanValidatedScreen = false;
			MainLayout.navigationItemSelected(R.id.NAVIGATION_CONFIRM_SCAN_VALIDATED);
			MainLayout.pushToFragment();
		}
		
		// The preview is rebuilt on every resume unless a result or progress dialog is showing, so
		// the camera never restarts behind one.
		if (!dialogPopped && !MainLayout.screenDialog.isShowing()) setupPreview();
	}
    
    public void onStart() {
    	super.onStart();
    	MainLayout.easyTracker.set(Constants.screenNameKey, Constants.scanQRCodeScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}
    
    public void onPause() {
        super.onPause();
        // Skipping the release while registration is pushed is what lets onResume reconnect
        // instead of reopening.
        if (!isRegistrationPushed) releaseCamera();
    }

    
    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing previewing and the queued autofocus first keeps doAutoFocus from calling a
            // released camera; removing the preview callback stops frames arriving after release.
            previewing = false;
            autoFocusHandler.removeCallbacks(doAutoFocus);
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }
    
    public static Camera getCameraInstance(){
        Camera c = null;
        // Returns null instead of throwing when the camera is in use or absent, so callers must
        // handle null.
        try { c = Camera.open(); }
        catch (Exception e) { }
        return c; 
    }
 
    private static Runnable doAutoFocus = new Runnable() {
            public void run() {
                // With autoFocusCB this forms a loop: each finished focus posts the next try 1000
                // ms later, until previewing is false or the post is removed.
                if (previewing) { mCamera.autoFocus(autoFocusCB); }
            }
        };
 
    public Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();
                
                // Y800 reads the buffer as 8-bit greyscale, width times height bytes, matching the
                // luminance plane at the start of a default NV21 preview frame.
                Image barcode = new Image(size.width, size.height, "Y800");
                barcode.setData(data);
                
                int result = scanner.scanImage(barcode);
                // A nonzero result means at least one symbol was decoded; preview and callback
                // stop at once so no more frames are scanned while validation runs.
                if (result != 0) {
                    previewing = false;
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();

                    SymbolSet syms = scanner.getResults();
                    // With several symbols in one frame, the last one ends up in scanData.
                    for (Symbol sym : syms) {
                        scanText.setText("barcode result " + sym.getData());
                        
              			scanData = sym.getData();
              			
                		// Keeps only the text after the last slash: a/b/XYZ123 with a trailing
                		// space becomes XYZ123; text without a slash is only trimmed.
                		int pos = scanData.lastIndexOf('/');
        				if(pos != -1) scanData = scanData.substring(pos + 1);
        				else scanData = sym.getData();		
        				scanData = scanData.trim();

                        barcodeScanned = true;
                    }

                    // Offline, no validation starts and the preview stays stopped; the next
                    // onResume rebuilds it.
                    if (!CoreMethods.isDeviceOnline(context)) {
                    	CoreMethods.showOfflineDialog(context);
                    } else {
                		MainLayout.screenDialog.start();
                		// Validation runs off the UI thread; resultHandler carries the outcome
                		// back.
                		Thread t = new Thread(validateRunnable);
    					t.start();
                    }
                }
            }
        };

        public static Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
	        public void onAutoFocus(boolean success, Camera camera) {
	            autoFocusHandler.postDelayed(doAutoFocus, 1000);
	        }
    	};

    	/**
    	 * Bound to the looper of the thread that creates the fragment, so messages sent from
    	 * worker threads are handled there.
    	 */
    	Handler resultHandler = new Handler(){
	        public  void  handleMessage(Message msg) {
	        	sLog.w(LOG, "handleMessage 0");
	        	// Not complete yet: after 1000 ms pollRunnable sends another message, so this
	        	// check repeats once a second with no limit.
	        	if (!qrScannerProcess.isComplete()) {
	        		final Timer pollTimer = new Timer();
		    		pollTimer.schedule(new TimerTask() {
		    			public void run() {
		    				activity.runOnUiThread(new Runnable() {
		    					@Override
		    					public void run() {
		    						Thread t = new Thread(pollRunnable);
		    						t.start();
		    					}
		    				});
		    			}
		    		}, 1000);
	        	} else {
	        		// The result is recorded on qrCommon before response acts on the same flags.
	        		qrCommon.setFromScan(true);
	        		qrCommon.setValidScan(qrScannerProcess.isQRValid());
	        		sLog.w(LOG, "qrCommon.toString()" + qrCommon.toString());
					response(qrScannerProcess.isQRValid(), qrScannerProcess.isUsed());
	        	}
	        }
	    };
	    
	    Runnable validateRunnable = new Runnable() {
			public void run() {
				sLog.w(LOG, "Runnable r11");
				qrScannerProcess.validateQRCode(scanData);
				// Signals once validateQRCode returns; any further waiting is done by the polling
				// in resultHandler.
				resultHandler.sendEmptyMessage(0);
			}
		};

		Runnable pollRunnable = new Runnable() {
			public void run() {
				sLog.w(LOG, "Runnable r12");
				resultHandler.sendEmptyMessage(0);
			}
		};

		public void showAlert() {
			// Set first so onResume does not restart the preview while this dialog is up.
			dialogPopped = true;
			final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
			if (alertDialogBuilder != null) {
				alertDialogBuilder.setMessage(context.getString(R.string.enter_qrcode_invalid_message));
				alertDialogBuilder.setNegativeButton(context.getString(R.string.rescan_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogPopped = false;
						dialog.dismiss();
						SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SCAN_QRCODE, Context.MODE_PRIVATE);
						SharedPreferences.Editor qrCodePref = sharedPreferences.edit();
						// Rescan clears the stored code and marks it used before the camera
						// restarts.
						qrCodePref.putString(Constants.SCAN_QRCODE_KEY, "");
						qrCodePref.putBoolean(Constants.SCAN_QRCODE_USED_KEY, true);
						qrCodePref.commit();
						try { MainLayout.screenDialog.dismiss(); } catch (Exception e) {}
						barcodeScanned = false;
						scanText.setText(R.string.scanningMessage); 
						if (mCamera == null) {
							// released while the app was paused: a new preview opens it again
							setupPreview();
						} else {
							// The callback is set again because the decode step removed it, and
							// autofocus restarts the focus loop that ended when previewing went
							// false.
							mCamera.setPreviewCallback(previewCb);
							mCamera.startPreview();
							previewing = true;
							mCamera.autoFocus(autoFocusCB);
						}
					}
				});
				alertDialogBuilder.setPositiveButton(context.getString(R.string.continue_button) ,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sLog.w(LOG, "positive on-click");
						// Continue releases the camera before moving to the main screen.
						releaseCamera();
						MainLayout.navigationItemSelected(R.id.NAVIGATION_MAIN);
						MainLayout.pushToFragment();
					}
				});
				
				AlertDialog aDialog = alertDialogBuilder.create();
				aDialog.show();
			}
		}
		
		/**
		 * A valid unused code opens the confirmation screen; a valid used one shows the
		 * already-registered dialog and returns to scanning on OK; an invalid one goes to
		 * showAlert.
		 */
		private void response(boolean isQRValid, boolean isUsed) {
			try { MainLayout.screenDialog.dismiss(); } catch (Exception e) {}
			sLog.w(LOG, "isUsed= " + isUsed);
			if (isQRValid) {
					pushScanValidatedScreen = false;
					if (isUsed) {
						dialogPopped = true;
						final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
						if (alertDialogBuilder != null) {
							alertDialogBuilder.setMessage(R.string.qr_already_registered);
							alertDialogBuilder.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {
	                            	dialogPopped = false;
	                                dialog.cancel();
	                                MainLayout.navigationItemSelected(R.id.NAVIGATION_SCAN, true);
	                            }
							});
							alertDialogBuilder.create();
							alertDialogBuilder.show();
						}
						
					} else {
						MainLayout.navigationItemSelected(R.id.NAVIGATION_CONFIRM_SCAN_VALIDATED, true);
					}
				} else {
				showAlert(); 
			}
		}
}
