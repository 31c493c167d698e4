package com.quavivia.mobile.rehau.lists;

import android.content.Context;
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
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.util.List;

/**
 * custom adapter for the company listview
 */
public class CompanyCustomList extends ArrayAdapter<Company> {
    private String LOG = CompanyCustomList.class.getSimpleName();

    private Context context;
    private int rowResourceId = 0;
    private List<Company> companies = null;
    private static Resources resources;

    private static Company displayCompany;

    /**
     * rowResourceId is the layout inflated for every row. objects is handed to ArrayAdapter, so
     * the count and positions follow this list.
     */
    public CompanyCustomList(Context ctx, int rowResourceId, List<Company> objects) {
        super(ctx, rowResourceId, objects);
        this.context = ctx;
        this.rowResourceId = rowResourceId; // custom object
        this.companies = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /* create a new view of my layout and inflate it in the row */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false gives the row the list's layout params but
        // leaves adding the row to the ListView.
        convertView = inflater.inflate(rowResourceId, parent, false);

        // sets typeface
        MainLayout.setAllTypeface(convertView);

        // resources
        resources = MainLayout.activity.getResources();
        // main company information wrapper
        LinearLayout companyWrapper = (LinearLayout) convertView.findViewById(R.id.companyWrapper);
        // setup company details for display.
        CompanyCustomList.displayCompany = companies.get(position);
        sLog.w(LOG, "displayCompany "+CompanyCustomList.displayCompany.toString());

        // company name
        TextView  companyName = (TextView) convertView.findViewById(R.id.companyName);
       // sets company name
        companyName.setText(CompanyCustomList.displayCompany.getCompanyName());


        // company status, active, pending
        TextView companyStatus = (TextView) convertView.findViewById(R.id.companyStatus);

        // my company image
        ImageView myCompanyImage = (ImageView) convertView.findViewById(R.id.myCompanyImage);

        // should determine the status of the company, to be either, "Plumber, or Company"
        if(displayCompany.getMemberType().equalsIgnoreCase("principal")) // company
        {
            myCompanyImage.setVisibility(View.VISIBLE);

            companyStatus.setText(context.getString(R.string.companyDetailCompany));
            companyStatus.setTextColor(context.getResources().getColor(R.color.rehauGreen));

        }else
        {
            // hiding this, 'my company image'
            // keeps its room in the layout, but doesn't show it
            myCompanyImage.setVisibility(View.INVISIBLE);

            companyStatus.setText(context.getString(R.string.companyDetailPlumber));
        }

        /**
         * if this company status is not active, then we don't need the status display
         * */
        if( ! displayCompany.getStatus().equalsIgnoreCase(Constants.userMemberCompanyAssociationStatusActiveValue))
        {
            // hide elements
            companyStatus.setVisibility(View.GONE);
            // hide element
            myCompanyImage.setVisibility(View.INVISIBLE);
        }

        // setting font faces
        CoreMethods.setAllTypeface(context, convertView);

        return convertView;
    }

}
