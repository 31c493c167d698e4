/*
 * Fragment that shows terms or privacy content described by a TermsAndPrivacy object passed as a
 * parcelable argument under the key "TermsAndPrivacy". onCreate unpacks it and asks for an options
 * menu. onCreateView picks the title from the file type and copies the page and URL into
 * TermsAndPrivacyMethods' static fields. It then prepares the view, loads base content and
 * displays the URL before fetching content on a background thread. onCreateOptionsMenu builds the
 * action bar with the chosen title, and onStart reports the screen view.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.TermsAndPrivacyMethods;
import com.quavivia.mobile.rehau.datatypes.TermsAndPrivacy;
import com.quavivia.mobile.rehau.datatypes.TermsAndPrivacyParcel;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

public class TermsAndPrivacyFragment extends Fragment {


	private View rootView;

    private TermsAndPrivacy termsAndPrivacy;
    private String displayPage="";
    private String displayURL="";

    
    /**
     * Placeholder title; onCreateView replaces it with the terms or privacy title.
     */
    private int actionBarTitle = R.string.terms_page_title;
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TermsAndPrivacyParcel termsAndPrivacyParcel= getArguments().getParcelable("TermsAndPrivacy");
		
		termsAndPrivacy=termsAndPrivacyParcel.getTermsAndPrivacy();
		MainLayout.activity.invalidateOptionsMenu();
		this.setHasOptionsMenu(true);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.terms_and_privacy, container, false);
		MainLayout.setAllTypeface(rootView);
		// Only the exact value "terms" gets the terms title; any other file type gets the privacy
		// title.
		if(termsAndPrivacy.getFileType().equals("terms"))
			actionBarTitle=R.string.main_tab_terms;
		else
			actionBarTitle=R.string.main_tab_privacy;
		((MainLayout)getActivity()).setActionBarTitle(actionBarTitle);
		
		
		// These are static fields on TermsAndPrivacyMethods, so they are shared across instances
		// and hold whichever fragment most recently created its view.
		TermsAndPrivacyMethods.displayPage=  termsAndPrivacy.getDisplayPage();
		TermsAndPrivacyMethods.displayURL=  termsAndPrivacy.getDisplayURL();
		TermsAndPrivacyMethods.prepare(rootView);
		TermsAndPrivacyMethods.getBaseContent();
		
		TermsAndPrivacyMethods.displayURL(rootView);
		// The content fetch runs off the UI thread, so the view is returned without waiting for
		// it.
		Thread t2 = new Thread(TermsAndPrivacyMethods.fetchContentRunnable);
		t2.start();
		return rootView;
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Uses actionBarTitle, so the title shown depends on the value set in onCreateView.
		MainLayout.setupActionBar(menu,inflater,actionBarTitle);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Report this screen view to analytics
        MainLayout.easyTracker.set(Constants.screenNameKey, Constants.termsAndPrivacyScreen);
		MainLayout.easyTracker.send(MapBuilder
				.createAppView().build());
	}

	
}
