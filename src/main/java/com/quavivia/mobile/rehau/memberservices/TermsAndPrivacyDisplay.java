/*
 * Passes a document's file name and download URL to the static TermsAndPrivacyMethods helper,
 * which then shows that document. onCreate picks the pair from the intent, sets the layout, calls
 * prepare, getBaseContent and displayURL in that order, and finally starts fetchContentRunnable on
 * a new thread. The choice is kept in static fields, both here and on the helper, so the screen
 * opened most recently decides what the helper uses.
 */
package com.quavivia.mobile.rehau.memberservices;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.MenuItem;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.TermsAndPrivacyMethods;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

// Shows the terms or the privacy page, chosen by the "fileType" extra.
public class TermsAndPrivacyDisplay extends Activity {

    public static String displayURL;
    public static String displayPage;
    public static Activity activity;
    private static ContextWrapper context;

    private static String folderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;

        Bundle extras = getIntent().getExtras();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setBackgroundDrawable(null);

        // Terms is the default, so a fileType that is neither "terms" nor "privacy" still shows
        // the terms, with no title set.
        displayPage = Constants.filenameForTerms;
        displayURL = Constants.downloadURLForTerms;

        // The intent must carry extras with a fileType string, or getExtras or equals throws a
        // NullPointerException.
        String thisType = extras.getString("fileType");

        if (thisType.equals("terms")) {
            actionBar.setTitle(getString(R.string.main_tab_terms));
            displayPage = Constants.filenameForTerms;
            displayURL = Constants.downloadURLForTerms;
        }
        else if (thisType.equals("privacy")) {
            actionBar.setTitle(getString(R.string.privacy_page_title));
            displayPage = Constants.filenameForPrivacy;
            displayURL = Constants.downloadURLForPrivacy;
        }

        // The layout is set before prepare is handed this activity.
        setContentView(R.layout.terms_and_privacy);

        TermsAndPrivacyMethods.displayPage = displayPage;
        TermsAndPrivacyMethods.displayURL = displayURL;
        TermsAndPrivacyMethods.prepare(this);

        TermsAndPrivacyMethods.getBaseContent();

        TermsAndPrivacyMethods.displayURL(this);

        // Content fetching starts last, on its own thread, after the display calls above.
        Thread t2 = new Thread(TermsAndPrivacyMethods.fetchContentRunnable);
        t2.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;

        // Home finishes the screen; any other item goes to the default handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // Not one of ours. Perform default menu processing
                rv = super.onOptionsItemSelected(item);
        }

        return rv;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        MainLayout.easyTracker.set(Constants.screenNameKey, Constants.termsAndPrivacyScreen);
        // Send a screen view.
        MainLayout.easyTracker.send(MapBuilder.createAppView().build());
    }
}
