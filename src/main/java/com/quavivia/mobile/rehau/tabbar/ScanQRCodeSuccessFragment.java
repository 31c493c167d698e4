/*
 * Activity shown after a QR scan that offers two choices: register as a new member or log in. On
 * create it inflates the layout, applies typefaces, resets QRCommon's direction flags and marks
 * the scan valid. If the static isPushedDueToInvalidQrCode flag is set, it instead hides the
 * congratulation text, shows the failure message, clears the flag and marks the scan invalid and
 * not waiting for a prize. Either option sets its QRCommon flags, starts Registration or Login and
 * finishes this activity so Back does not return here.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.custom.QRCommon;
import com.quavivia.mobile.rehau.memberservices.Login;
import com.quavivia.mobile.rehau.memberservices.Registration;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

public class ScanQRCodeSuccessFragment extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Read once in onCreate and cleared there, so it must be set true before this activity starts
	 * for the failure text to appear.
	 */
	public static boolean isPushedDueToInvalidQrCode = false;
	View view;
	final int registraionId = 0;
	final int loginId = 1;

	QRCommon qrCommon;
	RelativeLayout joinRehau;
	RelativeLayout alreadyJoined;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		qrCommon = new QRCommon();
		view = getLayoutInflater().inflate(R.layout.scan_qrcode_success, null);
		setContentView(view);
		getActionBar().setTitle(getString(R.string.select_an_option));
		getActionBar().setBackgroundDrawable(null);

		CoreMethods.setAllTypeface(this, view);
		TextView congratulationMessage = (TextView) view.findViewById(R.id.scan_success_congratulation_message);
		CoreMethods.setAllTypeface(this,	congratulationMessage,true);
				
		TextView scan_successful_message = (TextView) view.findViewById(R.id.scan_success_message2);
		scan_successful_message.setText(getString(R.string.scan_success_congratulation_message_part3));		
		joinRehau = (RelativeLayout) view.findViewById(R.id.join_rehau_layout);
		joinRehau.setOnClickListener(this);
		alreadyJoined = (RelativeLayout) view.findViewById(R.id.already_rehau_layout);
		alreadyJoined.setOnClickListener(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		CoreMethods.setAllTypeface(this,
				joinRehau, true);
		CoreMethods.setAllTypeface(this,
				alreadyJoined, true);
		// Direction flags are cleared and validity set to true first, so the invalid-code branch
		// below only has to override these defaults.
		qrCommon.resetAllDirections();
		qrCommon.setValidScan(true);
		if (isPushedDueToInvalidQrCode) {
			congratulationMessage.setVisibility(View.GONE);
			scan_successful_message.setText(getString(R.string.scan_failed_congratulation_message));
			CoreMethods.setAllTypeface(this,scan_successful_message, true);
			// Cleared once used so the next launch shows the normal success text unless the flag
			// is set again.
			isPushedDueToInvalidQrCode = false;
			qrCommon.setWaitingForPrize(false);
			qrCommon.setValidScan(false);
		}
}
	@Override
	public void onClick(View v) {

		 sLog.w("validScan","isValid= "+qrCommon.isValidScan());
		 switch (v.getId()) {
		 case R.id.join_rehau_layout:
		 
			 Intent registrationIntent = new Intent(this, Registration.class);
			 qrCommon.setFromRegistration(true);
			 // Only the registration path marks the user as waiting for a prize; the login path
			 // leaves that flag unchanged.
			 qrCommon.setWaitingForPrize(true);
			 startActivity(registrationIntent);
			 // Finishing removes this screen from the back stack, so Back from Registration or
			 // Login skips it.
			 finish();
		 
		 break;
		
		 case R.id.already_rehau_layout:
		 Intent loginIntent = new Intent(this, Login.class);
		 qrCommon.setFromLogin(true);
		 startActivity(loginIntent);
		 finish();
		 
		
		 break;
		 }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

		// The action bar Up arrow simply closes this activity.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Report this screen view to analytics
		MainLayout.easyTracker.set(Constants.screenNameKey, Constants.scanQRCodeSuccessScreen);
		MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}

}
