/*
 * Launch screen activity. When created, it makes sure the image directory exists with a .nomedia
 * marker in it and copies Rehau.db from the databases directory into the app's files directory. It
 * also loads the page image and text arrays and the two dot drawables into public static fields,
 * and wires three buttons to registration, login and the scan screen. On every resume it checks
 * the user preferences for a stored user ID and, if one is there, forwards to MainLayout and
 * finishes. onStart reports a screen view through the tracker that MainLayout holds statically.
 */
package com.quavivia.mobile.rehau.loading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.ScreenDialog;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.QRCommon;
import com.quavivia.mobile.rehau.memberservices.Login;
import com.quavivia.mobile.rehau.memberservices.Registration;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class LandingPage extends Activity {
	public static TypedArray displayImages;
	public static TypedArray displayTexts;
	public static Drawable whiteDot;
	public static Drawable greyDot;
	public static ScreenDialog screenDialog;
	private Context context;
	private QRCommon qrCommon;
	
	/**
	 * Wraps a value into the range 0 to mod-1 and expects a positive mod. A negative value has mod
	 * added until it is non-negative, so -3 with mod 5 gives 2. A non-negative value uses %, so 7
	 * with mod 5 gives 2.
	 */
	private static int modThis(int value, int mod) {
		int returnVal = value;
		if (returnVal < 0) {
			while (returnVal < 0) { returnVal += mod;}
		} else {
			returnVal = value % mod;
		}
		return returnVal;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.landing_page);
		// Public and static, so each onCreate replaces the dialog that any other class reading
		// this field will see.
		screenDialog = new ScreenDialog(this, R.string.spinner_wait);
		
		
		// The flags set on this object in the button handlers are marked before Registration or
		// Login is started.
		qrCommon = new QRCommon();
		
		context = this;
				
		RelativeLayout view = (RelativeLayout)findViewById(R.id.landingPageParentLayout);
		CoreMethods.setAllTypeface(this, view, true);
		
		getActionBar().setBackgroundDrawable(null);
		getActionBar().hide();
		
		File file = new File(Constants.IMAGE_PATH);
		file.mkdirs();
		// Plain string concatenation, so the marker lands inside the directory only if IMAGE_PATH
		// ends with a path separator.
		File noMediaFile = new File(Constants.IMAGE_PATH + ".nomedia");
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(noMediaFile));
			// The content does not matter; the file only has to exist. A failure is logged and
			// startup carries on.
			out.write(" ".getBytes());
			
			if (out != null) { out.close(); }
			sLog.w("LandingPage", "file written");
		} catch (Exception e) {
			sLog.e("LandingPage", "nomedia file error=" + e.toString());
		}
		
		// Runs on every create while the original exists, so the copy in the files directory is
		// refreshed each time.
		File origDatabase = context.getDatabasePath("Rehau.db");
		if (origDatabase.exists()) {
			File newDatabase = new File(context.getFilesDir(), "Rehau.db");

			if (newDatabase.exists()) {
				// An older copy is deleted first, so the transfer starts from an empty file.
				newDatabase.delete();
			}
			// Try-with-resources closes both channels even when transferFrom throws. Copy errors
			// are only logged.
			try (FileChannel src = new FileInputStream(origDatabase).getChannel();
					FileChannel dst = new FileOutputStream(newDatabase).getChannel()) {
				dst.transferFrom(src, 0, src.size());
				
				sLog.w("LandingPage", "database written " + newDatabase.toString());
				
			} catch (Exception e) {
				sLog.e("LandingPage", "file copy error=" + e.toString());
			}
		}
		
		Resources r = this.getResources();
		displayImages = r.obtainTypedArray(R.array.pageImages);
		displayTexts = r.obtainTypedArray(R.array.pageText);
		
		whiteDot = r.getDrawable(R.drawable.white_dot);
		greyDot = r.getDrawable(R.drawable.grey_dot);

		Button signUpButton = (Button) findViewById(R.id.landing_button_register);
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				qrCommon.setFromRegistration(true);
				Intent intent = new Intent(LandingPage.this, Registration.class);
				startActivity(intent);
			}
		});
		
		Button loginButton = (Button) findViewById(R.id.landing_button_sign_in);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				qrCommon.setFromLogin(true);
				Intent intent = new Intent(LandingPage.this, Login.class);
				startActivity(intent);
			}
		});
		Button scanButton = (Button) findViewById(R.id.landing_button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LandingPage.this, LandingScan.class);
				startActivity(intent);
			}
		});
		
	}
	
	private void checkPushToMainPage() {
		
		sLog.w("LandingPage", "checkPushToMainPage");
		// Only the presence of the user ID key is tested; its value is never read.
		SharedPreferences settings = getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
		if (settings.contains(Constants.userID)) {
			Intent intent = new Intent(LandingPage.this, MainLayout.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so pressing back in MainLayout
			// does not come back here.
			finish();
		}
	}
	
	@Override
	public void onPause(){
	    super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		sLog.w("LandingPage", "ON RESUME");
		getActionBar().setBackgroundDrawable(null);	
		// Checked on resume rather than on create, so returning from Login or Registration after
		// signing in forwards straight to the main screen.
		checkPushToMainPage();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
        // Uses the tracker held statically by MainLayout, so that field must be set before this
        // activity starts.
        MainLayout.easyTracker.set(Constants.screenNameKey, Constants.landingScreen);
        MainLayout.easyTracker.send(MapBuilder.createAppView().build());
    }

}
