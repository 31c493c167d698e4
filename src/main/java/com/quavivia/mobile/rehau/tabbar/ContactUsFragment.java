/*
 * Shows a contact screen with two phone numbers, two email addresses and one web link, each
 * reachable from both a text row and an icon. Phone taps open the dialer with the number filled
 * in, email taps open a chooser for a plain-text send intent, and link taps open the link with a
 * view intent. Each text row and its icon get identical listeners, so a change to one must be
 * copied to the other. onCreate turns on this fragment's options menu, onCreateView inflates the
 * layout and wires every listener, onCreateOptionsMenu hands action bar setup to MainLayout, and
 * onStart reports the screen view to analytics.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;

public class ContactUsFragment extends Fragment 
{
	
    /**
     * Set in onCreateView and returned from it; the click listeners are attached to views found
     * inside this tree.
     */
    private View rootView;
    
    /** CLASS LIFE CYCLE METHODS **/
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {    	
    	super.onCreate(savedInstanceState);
        // Together with setHasOptionsMenu(true), this makes the host rebuild its menu so
        // onCreateOptionsMenu below runs and shows this screen's title.
        MainLayout.activity.invalidateOptionsMenu();
        setHasOptionsMenu(true);
    }        

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {    	  	
    	MainLayout.manageTabs(0);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would add it twice.
        rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        ((MainLayout)getActivity()).setActionBarTitle(R.string.title_activity_contact_us);                
        // Must run after inflation so the typeface reaches every view in the new tree.
        MainLayout.setAllTypeface(rootView);                
        
        rootView.findViewById(R.id.contactUsPhone).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// Without telephony, as on many tablets, the tap does nothing and no message is
				// shown.
				if (CoreMethods.hasTelephony(MainLayout.activity)) 
				{
					// The "tel:" scheme lets the dialer parse the number; ACTION_DIAL only fills
					// in the number and does not place the call.
					String uri = "tel:" + MainLayout.activity.getString(R.string.contactUsTel);
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					// Finally we start the intent
					startActivity(intent);
				}
			}        	
        });
        
        // Same behaviour as the phone text row, with the same number.
        rootView.findViewById(R.id.contactUsPhoneIcon).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				if (CoreMethods.hasTelephony(MainLayout.activity)) 
				{
					String uri = "tel:" + MainLayout.activity.getString(R.string.contactUsTel);
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					// Finally we start the intent
					startActivity(intent);
				}
			}        	
        });
                
        rootView.findViewById(R.id.contactUsEmail).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{	
				// EXTRA_EMAIL expects an array of recipients, so the single address is wrapped in
				// a one-element array.
				String[] emailTo = { MainLayout.activity.getString(R.string.contactUsEmail) };		                
                Intent intentemail = new Intent(Intent.ACTION_SEND);
                intentemail.setData(Uri.parse("mailto:"));
                // Intent.setType clears data set earlier, so the mailto data is dropped and the
                // intent is matched by the text/plain type alone.
                intentemail.setType("text/plain");
                intentemail.putExtra(Intent.EXTRA_EMAIL, emailTo);
                intentemail.putExtra(Intent.EXTRA_SUBJECT, MainLayout.activity.getString(R.string.app_name));
                // The chooser is always shown, with the title "Send Email", rather than reusing a
                // default app.
                startActivity(Intent.createChooser(intentemail, "Send Email"));
			}        	
        });
        
        rootView.findViewById(R.id.contactUsEmailIcon).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				String[] emailTo = { MainLayout.activity.getString(R.string.contactUsEmail) };		                
                Intent intentemail = new Intent(Intent.ACTION_SEND);
                intentemail.setData(Uri.parse("mailto:"));
                intentemail.setType("text/plain");
                intentemail.putExtra(Intent.EXTRA_EMAIL, emailTo);
                intentemail.putExtra(Intent.EXTRA_SUBJECT, MainLayout.activity.getString(R.string.app_name));
                startActivity(Intent.createChooser(intentemail, "Send Email"));
			}        	
        });
        
        
        // This second contact block mirrors the first, but reads contactUsTel2 and contactUsEmail2
        // instead.
        rootView.findViewById(R.id.contactUsPhone2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				if (CoreMethods.hasTelephony(MainLayout.activity)) 
				{
					String uri = "tel:" + MainLayout.activity.getString(R.string.contactUsTel2);
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					// Finally we start the intent
					startActivity(intent);
				}
			}        	
        });
        
        rootView.findViewById(R.id.contactUsPhoneIcon2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				if (CoreMethods.hasTelephony(MainLayout.activity)) 
				{
					String uri = "tel:" + MainLayout.activity.getString(R.string.contactUsTel2);
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					// Finally we start the intent
					startActivity(intent);
				}
			}        	
        });
        
        rootView.findViewById(R.id.contactUsEmail2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{	
				String[] emailTo = { MainLayout.activity.getString(R.string.contactUsEmail2) };		                
                Intent intentemail = new Intent(Intent.ACTION_SEND);
                intentemail.setData(Uri.parse("mailto:"));
                intentemail.setType("text/plain");
                intentemail.putExtra(Intent.EXTRA_EMAIL, emailTo);
                intentemail.putExtra(Intent.EXTRA_SUBJECT, MainLayout.activity.getString(R.string.app_name));
                startActivity(Intent.createChooser(intentemail, "Send Email"));
			}        	
        });
        
        rootView.findViewById(R.id.contactUsEmailIcon2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{	
				String[] emailTo = { MainLayout.activity.getString(R.string.contactUsEmail2) };		                
                Intent intentemail = new Intent(Intent.ACTION_SEND);
                intentemail.setData(Uri.parse("mailto:"));
                intentemail.setType("text/plain");
                intentemail.putExtra(Intent.EXTRA_EMAIL, emailTo);
                intentemail.putExtra(Intent.EXTRA_SUBJECT, MainLayout.activity.getString(R.string.app_name));
                startActivity(Intent.createChooser(intentemail, "Send Email"));
			}        	
        });
        
        rootView.findViewById(R.id.contactUsURLText).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{	
				
				String url = getString(R.string.contactUsURL);
				if (!url.substring(0,7).equals("http://") && !url.substring(0,8).equals("https://"))
				{
					url = "http://" + url;
				}
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}        	
        });
        
        // Same behaviour as the link text row.
        rootView.findViewById(R.id.contactUsURLIcon).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				String url = getString(R.string.contactUsURL);
				if (!url.substring(0,7).equals("http://") && !url.substring(0,8).equals("https://"))
				{
					url = "http://" + url;
				}
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}        	
        });
                
        return rootView;
    }
    
    @Override   
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)    
    {    	
    	MainLayout.setupActionBar(menu, inflater, R.string.title_activity_contact_us);
    }    
    
    @Override
    public void onStart() 
    {
      super.onStart();
      // The screen name is set on the shared tracker before the app-view hit is sent, so that the
      // hit is tagged with this screen.
      MainLayout.easyTracker.set(Constants.screenNameKey, Constants.contactUsScreen);
      MainLayout.easyTracker.send(MapBuilder.createAppView().build());
    }     
    
}
