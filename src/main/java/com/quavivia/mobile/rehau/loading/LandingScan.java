/*
 * Barcode scanning screen. It opens the device camera, shows it through CameraPreview and passes
 * each preview frame to a ZBar ImageScanner. When a frame decodes, the preview stops and the
 * symbol text is cut down to what follows its last '/'. If the device is online, a background
 * thread asks QRScannerProcess to validate the code, and validationHandler polls once a second on
 * the UI thread until the process reports completion. A valid code opens ScanQRCodeSuccessFragment
 * and finishes this screen; an invalid one shows an alert offering a rescan or carrying on anyway.
 * The camera, scanner, callbacks and flags are static, so they are shared across instances; the
 * camera is released in onPause and opened again in onResume.
 */
package com.quavivia.mobile.rehau.loading;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.cameratest.CameraPreview;
import com.quavivia.mobile.rehau.coredata.AlertDialogBuilder;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.QRScannerProcess;
import com.quavivia.mobile.rehau.tabbar.EnterQRCodeManuallyFragment;
import com.quavivia.mobile.rehau.tabbar.ScanQRCodeSuccessFragment;

import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class LandingScan extends FragmentActivity{

    /**
     * Null after releaseCamera, or when Camera.open failed.
     */
    private static Camera mCamera;
    private static CameraPreview mPreview;
    private static Handler autoFocusHandler;
    /**
     * Set to true before leaving for manual entry or the success screen, and reset to false on
     * every resume.
     */
    public static boolean isRegistrationPushed;
	public static Activity activity;
	private static FragmentManager supportFragmentManager;

    public static TextView scanText;
    private static ImageScanner scanner;
    private static String LOG = "LandingScan";
    /**
     * Gates the autofocus loop: doAutoFocus refocuses only while this is true.
     */
    private static boolean previewing = true;
    public static Context context;
    public static ScreenDialog screenDialog;
	private QRScannerProcess qrScannerProcess;
	/**
	 * Written by the preview callback on the UI thread and read by the validation thread.
	 */
	private static String scanData;

	private ImageView editEnterQRCodeManually;

    static {
        // Loads the native iconv library once, when the class is initialized, before any scanner
        // is created.
        System.loadLibrary("iconv");
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;
		context = this;
		
		qrScannerProcess = new QRScannerProcess(this);
		setupScreen();
	}

    public void setupScreen(){
    	setContentView(R.layout.camera_test);
    	
		getActionBar().setTitle(R.string.title_activity_barcode_scanner);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ImageView scanBrackets = (ImageView) findViewById(R.id.scanBrackets);
		scanBrackets.setColorFilter(new LightingColorFilter(0, getResources().getColor(
				R.color.rehauScanGreen)));

    	
        autoFocusHandler = new Handler();
        scanner = new ImageScanner();
        // Symbol type 0 applies the setting to every symbol type. A density of 3 makes ZBar scan
        // every third pixel row and column, which trades some detection of small codes for speed.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        
        setUpPreview();
        
        scanText = (TextView)findViewById(R.id.scanText);
        CoreMethods.setAllTypeface(this, scanText);
        
		this.editEnterQRCodeManually = (ImageView) findViewById(R.id.manual_qrcode);
		this.editEnterQRCodeManually.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				isRegistrationPushed = true;
					Intent intent = new Intent(LandingScan.this, EnterQRCodeManuallyFragment.class);
					intent.putExtra("loggedIn", false);
					startActivity(intent);
			}
		});
    }
	
    /**
     * Reuses a camera that is still held and opens one only when mCamera is null.
     * getCameraInstance returns null on failure, and that null is passed on to CameraPreview.
     */
    public void setUpPreview(){
        // Create an instance of Camera
        if (mCamera==null)
        	mCamera = getCameraInstance();
        
        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        preview = (FrameLayout)findViewById(R.id.cameraPreview);
        // Clears any earlier preview, so the frame only ever holds the newest CameraPreview.
        preview.removeAllViews();
        preview.addView(mPreview);        
        // The new preview starts the camera and a first autofocus, which repeats again.
        previewing = true;
    }
    
    /**
     * Assigned in setUpPreview, which setupScreen calls before onResume can read it.
     */
    private FrameLayout preview = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onPause(){
		sLog.w(LOG, "onPause");
    	super.onPause();
        // Frees the camera for other apps and stops the autofocus loop whenever the screen leaves
        // the foreground.
        releaseCamera();
    }   
    
    @Override
    public void onResume(){
		sLog.w(LOG, "onResume");
    	super.onResume();
    		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    		getActionBar().setTitle(R.string.title_activity_barcode_scanner);
    		isRegistrationPushed = false;
    		
            // onPause has already set mCamera to null, so a fresh camera is normally opened here.
            // Errors from reconnect are only logged before the preview is rebuilt.
            if (mPreview!=null){
            	preview.removeAllViews();
            }
            if (mCamera == null)
            	mCamera = getCameraInstance();
            try {
            	mCamera.reconnect();
			} catch (Exception e) {
				sLog.w(LOG, "Resume error= " + e);
			}
        	
        	setUpPreview();
    }

    @Override
    protected void onDestroy() {
    	// After onPause has run, mCamera is already null, so this releases only a camera that is
    	// still held.
    	if (mCamera!=null)
    		mCamera.release();
    	super.onDestroy();
	}
    
    
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
			sLog.w(LOG, "getCameraInstance = " + e);
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
    
    /**
     * The negative button stores an empty scan code marked as used and dismisses the spinner. It
     * then restarts the preview and autofocus on the camera that is still open, because an invalid
     * result does not release it. The positive button flags the success screen as opened for an
     * invalid code, opens it and finishes.
     */
    public void showAlert() {
	    	AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
			if (alertDialogBuilder != null) {
		        alertDialogBuilder.setMessage(context.getString(R.string.enter_qrcode_invalid_message));
		        alertDialogBuilder.setNegativeButton(context.getString(R.string.rescan_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				    	SharedPreferences sharedPreferences = context.getSharedPreferences(
				    			Constants.SCAN_QRCODE,
				    			Context.MODE_PRIVATE);
				    	SharedPreferences.Editor qrCodePref = sharedPreferences.edit();
				    	qrCodePref.putString(Constants.SCAN_QRCODE_KEY, "");
				    	qrCodePref.putBoolean(Constants.SCAN_QRCODE_USED_KEY, true);
				    	qrCodePref.commit();

				    	screenDialog.dismiss();
						scanText.setText("Scanning...");
						// The callback was cleared when the code decoded, so it has to be
						// registered again before startPreview, or no frames would be scanned.
						mCamera.setPreviewCallback(previewCb);
						mCamera.startPreview();
						previewing = true;
						mCamera.autoFocus(autoFocusCB);
					}
		        });
		        alertDialogBuilder.setPositiveButton(context.getString(R.string.continue_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sLog.w(LOG, "positive on-click");
				    	// goto registration
				    	isRegistrationPushed = true;
						Intent intent = new Intent(context, ScanQRCodeSuccessFragment.class);
						ScanQRCodeSuccessFragment.isPushedDueToInvalidQrCode = true;
						context.startActivity(intent);
				    	finish();
					}
		        });
				AlertDialog aDialog = alertDialogBuilder.create();
				aDialog.show();
			}
    }


    /**
     * Clears previewing and removes any pending doAutoFocus first, so the loop cannot call
     * autoFocus on a released camera. Setting mCamera to null makes the next resume open a new
     * camera.
     */
    private void releaseCamera(){
    	if (mCamera != null){
            previewing = false;
            autoFocusHandler.removeCallbacks(doAutoFocus);
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    private static Runnable doAutoFocus = new Runnable() {
            @Override
            public void run() {
                if (previewing)
                    mCamera.autoFocus(autoFocusCB);
            }
    };

    /**
     * Hands the raw frame to ZBar as Y800 greyscale. This works with the default NV21 preview
     * format because its first width*height bytes are the luminance plane.
     */
    public Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);
            
            // scanImage returns the number of symbols found, so any nonzero result stops the
            // preview. This keeps later frames from triggering a second validation.
            if (result != 0) {
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // When a frame holds several symbols, the last one wins. Text after the final '/'
                // is kept and trimmed, so "a/b/XYZ123 " becomes "XYZ123"; text without a '/' is
                // only trimmed.
                for (Symbol sym : syms) {
                    scanText.setText("barcode result " + sym.getData());
                	scanData = sym.getData();
                	
	                int index = scanData.lastIndexOf('/');
	                if (index != -1) {
	                	scanData = scanData.substring(index + 1);
	            	} else {
	        			scanData = sym.getData();
	            	}
	                scanData = scanData.trim();
                }
                // When the device is offline, only the offline dialog is shown: the preview stays
                // stopped and no validation starts.
                if (!CoreMethods.isDeviceOnline(context)) {
					CoreMethods.showOfflineDialog(context);
                } else {
	                // Validate QRCode
	                screenDialog = new ScreenDialog(context, R.string.spinner_qr_wait);
	                screenDialog.show();
	                Thread thread = new Thread(validateQrRunnable);
	                thread.start();
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    public static Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Schedules the next focus 1000 ms after each one completes, whether or not it
            // succeeded, which keeps the camera refocusing.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };    	

    /**
     * Created with the activity on the UI thread, so handleMessage runs there. While validation is
     * incomplete, a new Timer fires after 1 s and starts a thread that only sends message 0 again.
     * This repeats until isComplete is true, and then the result is handled.
     */
    Handler validationHandler = new Handler() {
  	  @Override
  	  public void handleMessage(Message msg) {
  		sLog.w(LOG, "handleMessage 0");
				if (!qrScannerProcess.isComplete()){
		            Timer pollTimer = new Timer();
		            pollTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
			    			        Thread thread = new Thread(pollValidationRunnable);
			    			        thread.start();
					  		  };
							});
						}
					}, 1000);
  				} else {
  					scannerResponse(qrScannerProcess.isQRValid());
  				}
  	  }
    };

    Runnable validateQrRunnable = new Runnable() {
        @Override
        public void run() {
    		sLog.w(LOG, "Runnable r11");
    		// Validates off the UI thread and then sends the first message. The handler polls
    		// isComplete, so the poll loop copes with validateQRCode either blocking or returning
    		// early.
    		qrScannerProcess.validateQRCode(scanData);
         	validationHandler.sendEmptyMessage(0);
        }
    };

    Runnable pollValidationRunnable = new Runnable() {
        @Override
        public void run() {
    		sLog.w(LOG, "Runnable r12");
         	validationHandler.sendEmptyMessage(0);
        }
    };    
    
    private void scannerResponse(Boolean isValid) {
    	try {
        	// Exceptions from dismissing are swallowed, so a missing spinner does not stop the
        	// result from being handled.
        	screenDialog.dismiss();
    	} catch (Exception ex) {
    		
    	}
        
	    	if (isValid) {
            	// goto registration
            	isRegistrationPushed = true;
    			Intent intent = new Intent(context, ScanQRCodeSuccessFragment.class);
    			context.startActivity(intent);
    			// The camera is released only on the valid path. On the invalid path it stays
    			// open, so the rescan button can restart the preview.
    			releaseCamera();
    			finish();
	    	} else {
                showAlert();
            }
	}
}
