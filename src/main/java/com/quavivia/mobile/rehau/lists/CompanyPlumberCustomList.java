package com.quavivia.mobile.rehau.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumber;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.util.List;

/**
 * custom adapter for the company plumber listview
 */
public class CompanyPlumberCustomList extends ArrayAdapter<CompanyPlumber> {
    private String LOG = "companyPlumber";

    private Context context;
    private int rowResourceId = 0;
    private List<CompanyPlumber> plumbers = null;
    private Resources resources;

    private static CompanyPlumber displayCompanyPlumber;

    public CompanyPlumberCustomList(Context ctx, int rowResourceId, List<CompanyPlumber> objects) {
        super(ctx, rowResourceId, objects);
        this.context = ctx;
        this.rowResourceId = rowResourceId; // custom object
        this.plumbers = objects;
    }

    /**
     * Rows always use R.layout.my_plumber_list. The rowResourceId given to the constructor only
     * reaches ArrayAdapter.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /* create a new view of my layout and inflate it in the row */
        LayoutInflater infalInflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.my_plumber_list, parent, false);

        // sets typeface
        MainLayout.setAllTypeface(convertView);

        // resources
        resources = MainLayout.activity.getResources();

        // main company information wrapper
        LinearLayout plumberWrapper = (LinearLayout) convertView.findViewById(R.id.companyPlumberWrapper);

        // setup plumber details for display.
        CompanyPlumberCustomList.displayCompanyPlumber = plumbers.get(position);

        // plumber Image
        ImageView plumberImage = (ImageView) convertView.findViewById(R.id.myPlumberImage);
        // should default to NOT showing
        plumberImage.setVisibility(View.INVISIBLE);
        // current user's id, to mark the current user's own row
        SharedPreferences settings = MainLayout.activity.getSharedPreferences(Constants.USER_PREFS, Context.MODE_PRIVATE);
        // With no stored user id the default 0 is read, and then only a plumber whose ID is 0 gets
        // marked.
        int currentCompanyPlumberID =  settings.getInt(Constants.userID, 0);


        // show the image on the current user's row
        if(CompanyPlumberCustomList.displayCompanyPlumber.getPlumberID().intValue() == currentCompanyPlumberID)
        {
            plumberImage.setVisibility(View.VISIBLE);
        }



        // plumber name
        TextView  plumberName = (TextView) convertView.findViewById(R.id.plumberName);
        // sets plumbers name
        plumberName.setText(CompanyPlumberCustomList.displayCompanyPlumber.getFirstName()+" "+
                CompanyPlumberCustomList.displayCompanyPlumber.getLastName());

        // setting font faces
        CoreMethods.setAllTypeface(context, convertView);

        return convertView;
    }



}
