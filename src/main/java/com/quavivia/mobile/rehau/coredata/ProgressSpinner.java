/*
 * Indeterminate progress dialog that shows the spinner animation resource and a message taken from
 * a string resource id. It has no title and the user can't dismiss it.
 */
package com.quavivia.mobile.rehau.coredata;

import android.app.ProgressDialog;
import android.content.Context;

import com.quavivia.mobile.rehau.R;

/**
 * Progress spinner to be shown until content is displayed
 * that takes a long time to load
 * or for blocking the user input until a certain action completes
 * 
 *
 */
public class ProgressSpinner extends ProgressDialog {

	public ProgressSpinner(Context context, int messageCode) {

		super(context);

		setIndeterminate(true);
		setIndeterminateDrawable(context.getResources().getDrawable(
				R.anim.spinner_animation));
		setMessage(context.getString(messageCode));
		setTitle(null);
		setCancelable(false);
	}
}
