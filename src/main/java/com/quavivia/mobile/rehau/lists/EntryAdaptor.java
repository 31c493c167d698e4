/*
 * Renders navigation drawer rows from a list of Item objects, choosing per item between a section
 * header and an entry row. Entry rows are told apart by a flag and by matching their title against
 * string resources: the app name row shows the version, the Facebook and Twitter rows get toggle
 * switches bound to shared preferences, and the profile picture row shows a rounded stored image
 * whose click goes to the drawer fragment. Entry row colors follow the list's checked state for
 * that position, and fonts are set on the finished view.
 */
package com.quavivia.mobile.rehau.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.datatypes.EntryItem;
import com.quavivia.mobile.rehau.datatypes.Item;
import com.quavivia.mobile.rehau.datatypes.SectionItem;
import com.quavivia.mobile.rehau.memberservices.FacebookSplash;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.quavivia.mobile.rehau.primarylayout.NavigationDrawerFragment;

import java.util.ArrayList;

public class EntryAdaptor extends ArrayAdapter<Item> {

	private Context context;
	/**
	 * The same list passed to the ArrayAdapter superclass; getView reads items from it by
	 * position.
	 */
	private ArrayList<Item> items;
	private LayoutInflater vi;
	/**
	 * Drawer fragment that receives clicks on the profile picture; only the three-argument
	 * constructor sets it.
	 */
	private NavigationDrawerFragment fragement;

	public EntryAdaptor(Context context, ArrayList<Item> items, NavigationDrawerFragment fragementName) {
		super(context,0,items);
		this.context = context;
		this.items = items;
		// A single inflater is fetched once and reused for every row.
		vi =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fragement = fragementName;
	}
	
	public EntryAdaptor(Context context, ArrayList<Item> items) {
		super(context,0,items);
		this.context = context;
		this.items = items;
		vi =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;


        // get checked status of the row
        ListView lv = (ListView)parent;
        // Reads the checked state from the parent, so the adapter must be attached to a ListView;
        // the value picks the highlight colors at the end of the method.
        boolean rowIsChecked = lv.isItemChecked(position);

		// get item
		final Item i = items.get(position);

		// A null item falls through with the recycled view unchanged, only having its fonts set.
		if(i!= null){
			if(i.isSection()){
				SectionItem si = (SectionItem)i;
				v = vi.inflate(R.layout.list_section_entry, null);
				
				// Clearing the listeners and long-click keeps section headers from reacting like
				// entries.
				v.setOnClickListener(null);
				v.setOnLongClickListener(null);	
				v.setLongClickable(false);

				TextView sectionView = (TextView)v.findViewById(R.id.headerTextView);
				sectionView.setText(si.getTitle());

                sectionView.setAllCaps(true);
			}
			else{
				
				EntryItem ei = (EntryItem)i;
				v = vi.inflate(R.layout.tablelayout_row, null);

				/**
				 * the edit profile pic field uses its own layout
				 */
				if(ei.isEditProfilePicField) {
					// This replaces the row inflated just above, so the profile picture layout
					// supplies all views looked up below.
					v = vi.inflate(R.layout.user_profile_layout, null);
				}
				
				final ImageView imageView = (ImageView)v.findViewById(R.id.list_image);
				// Rows other than the profile picture drop any click handler on the image.
				if(!ei.isEditProfilePicField)
					imageView.setOnClickListener(null);
				
				
				final TextView title = (TextView)v.findViewById(R.id.fullName);
				final TextView subtitle = (TextView)v.findViewById(R.id.subTitle);
				final TextView badcount = (TextView)v.findViewById(R.id.badgeCount);
				TextView versionNumber = (TextView)v.findViewById(R.id.versionNumber);
				// app name label: no image, shows the version number
				if(ei.title.equalsIgnoreCase(this.context.getString(R.string.app_name)))
				{
					// Matching is by title text, ignoring case, against the localized app name, so
					// this row gets no image, a fixed unfocused background, and the version
					// string.
					imageView.setVisibility(View.GONE);
					CoreMethods.setBackground(v, R.drawable.list_unfocused);
					if(badcount!=null) {
						versionNumber.setVisibility(View.VISIBLE);
						versionNumber.setText(Constants.Application_Version);
						versionNumber.setTextColor(getContext().getResources().getColor(R.color.white_opaque));
					}

				}
				else if( ei.title.equalsIgnoreCase(this.context.getString(R.string.custom_more_activity_facebook_title)) )
				{
					SharedPreferences settings = Application.globalApplicationContext.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
					// The switch only mirrors the stored logged-in flag; tapping the row, not
					// writing the flag, is what opens the Facebook screen.
					boolean shareFacebook = settings.getBoolean(Constants.userFacebookLoggedIn, false);

					final Switch toggleSwitch = (Switch)v.findViewById(R.id.toggleSwitch);
					toggleSwitch.setChecked(shareFacebook);
					toggleSwitch.setVisibility(View.VISIBLE);

					// show the Facebook splash screen
					v.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							final FragmentManager fragmentManager = MainLayout.actSupportFragmentManager();
							FragmentTransaction fragmentTransaction =  fragmentManager.beginTransaction();
							// Replaces whatever fragment is in the container with a new
							// FacebookSplash, then closes the drawer.
							fragmentTransaction.replace(R.id.container, new FacebookSplash());
							fragmentTransaction.commit();
							MainLayout.closeLeftDrawer();
						}
					});
				}
				else if(ei.title.equalsIgnoreCase(this.context.getString(R.string.custom_more_activity_twitter_title)) )
				{
					SharedPreferences settings = Application.globalApplicationContext.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
					boolean shareTwitter = settings.getBoolean(Constants.userShareTwitter, false);

					Switch toggleSwitch = (Switch)v.findViewById(R.id.toggleSwitch);
					toggleSwitch.setChecked(shareTwitter);
					toggleSwitch.setVisibility(View.VISIBLE);

					toggleSwitch.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences settings = Application.globalApplicationContext.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							// Stores the switch's new checked state; commit writes synchronously,
							// so the next getView reads the updated value.
							editor.putBoolean(Constants.userShareTwitter, ((Switch) v).isChecked() );

							// Commit the edits!
							editor.commit();
						}
					});
				}
				
				
				// is this entry item for the profile images
				if(ei.isEditProfilePicField)
				{	
					// onclick 
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Delegates to the drawer fragment, passing the tapped image view.
							fragement.setProfileImage(view);
							
						}
					});
					
					subtitle.setTextColor(context.getResources().getColor(R.color.balanceColor));

                    Bitmap bitmap = null;

                    SharedPreferences settings = context.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
                    // With no stored path the default member icon is decoded; otherwise the image
                    // is decoded from that file path.
                    String imagepath = settings.getString(Constants.userProfileImagePath, null);

                    if(imagepath == null){
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_member_01);
                    }else {
                        bitmap = BitmapFactory.decodeFile(imagepath);
                    }


					 if(imageView != null) {
						 // The bitmap is passed through getRoundedShape with 140 before being
						 // shown.
						 imageView.setImageBitmap(CoreMethods.getRoundedShape(bitmap, 140));
					 }
					
				}
				else{
					// The badge appears only for a positive count, e.g. 3 shows "3"; for 0 it
					// keeps the visibility its layout gives it.
					if(badcount!=null && ei.badgeCount>0)
					{
						badcount.setVisibility(View.VISIBLE);
						badcount.setText(""+ei.badgeCount);
					}
					if(imageView != null) {
						imageView.setImageResource(ei.image_resource);
					}
				}
				
				
				if(title != null)
					title.setText(ei.title);

				if(subtitle != null)
					subtitle.setText(ei.subtitle);


                // check row status
                if(rowIsChecked && !ei.isEditProfilePicField) {
                    // Set the text color of TextView (ListView Item), skipping the app name label
                    if(!ei.title.equalsIgnoreCase( getContext().getResources().getString(R.string.app_name) )) {
                        // In a checked row the title turns balanceColor unless it is the app name
                        // row.
                        title.setTextColor(getContext().getResources().getColor(R.color.balanceColor));
                    }

                    // safe check
                    if(imageView != null) {
                        imageView.setColorFilter(getContext().getResources().getColor(R.color.balanceColor));
                    }
                } else {
                    // Unchecked rows, and the profile picture row whatever its state, get
                    // white_opaque text; the profile picture itself is never tinted, so the photo
                    // keeps its colors.
                    title.setTextColor(getContext().getResources().getColor(R.color.white_opaque));
                    if(imageView != null) {
                        if(!ei.isEditProfilePicField) {
                            imageView.setColorFilter(getContext().getResources().getColor(R.color.white_opaque));
                        }
                    }
                }

			}
		
		}
		// === set the Typeface, fonts for this view ===
		MainLayout.setAllTypeface(v);
		
		return v;
	}

}
