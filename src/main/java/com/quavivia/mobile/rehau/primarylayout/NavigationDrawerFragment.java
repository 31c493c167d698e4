/*
 * Supplies the one behaviour the drawer fragments share: launching an image picker from the
 * fragment and leaving its result to the hosting activity. A subclass that declares its own
 * callbacks interface hides the one here.
 */
package com.quavivia.mobile.rehau.primarylayout;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quavivia.mobile.rehau.coredata.sLog;

/**
 * Base of the drawer fragments. EntryAdaptor takes one so that the profile row's picture can ask
 * for a new photo. The picked photo comes back to MainLayout.onActivityResult as fragment request
 * 64 ("file picker"), which saves its "data" bitmap as profilePhoto.png in IMAGE_PATH.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Request code for the photo picker, as MainLayout.onActivityResult expects it.
	 */
	static final int profilePhotoRequestCode = 64;

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Opens an image picker that returns a small square "data" bitmap for the profile picture.
	 */
	public void setProfileImage(View view) {

		// GET_CONTENT with an image type lets the user choose any installed app that offers
		// images.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// A picker may ignore these extras; one that honours them returns a 1:1 crop of 140 by 140
		// pixels in the result.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 140);
		intent.putExtra("outputY", 140);
		intent.putExtra("return-data", true);

		// A device without any picker only logs the failure.
		try {
			// Started from the fragment rather than the activity, so the request carries the
			// fragment's code.
			startActivityForResult(intent, profilePhotoRequestCode);
		} catch (Exception e) {
			sLog.w("setProfileImage", "no picker, error=" + e.toString());
		}
	}

}
