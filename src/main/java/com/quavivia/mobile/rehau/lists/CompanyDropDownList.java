/*
 * Adapts a list of Company objects into a spinner whose closed view and open rows both show the
 * company name, suffixed with " (Pending)" when its status is pending. getItem returns the Company
 * itself and getItemId its company ID, so selection callbacks receive that ID rather than the
 * position. Both view methods reuse the recycled view when given one and record the bound company
 * in the shared static displayCompany.
 */
package com.quavivia.mobile.rehau.lists;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.util.List;

/**
 * custom adapter for the company drop down
 */
public class CompanyDropDownList extends BaseAdapter
{

    private String LOG = CompanyDropDownList.class.getSimpleName();
    private Context context;
    private int rowResourceId = 0;
    private List<Company> companies = null;
    private static Resources resources;

    /**
     * Static, so it is shared by every instance and holds the company bound last by either view
     * method.
     */
    private static Company displayCompany;
    private ImageView arrowImage;
    private TextView txtTitle;

    public CompanyDropDownList(Context ctx, int rowResourceId, List<Company> objects)
    {
        super();
        this.context = ctx;
        this.rowResourceId = rowResourceId; // custom object
        this.companies = objects;
    }

    @Override
    public int getCount() {
        return companies.size();
    }

    @Override
    public Company getItem(int position) {
        return companies.get(position);
    }

    @Override
    public long getItemId(int position) {
        Company company = companies.get(position);
        // The ID comes from the company, e.g. a company with ID 42 at position 0 reports 42, not
        // 0.
        return company.getCompanyID();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycled views are kept as they are; only a missing one is inflated from the title
        // layout.
        if(convertView==null)
            convertView=inflater.inflate(R.layout.scan_validated_drop_down_title_layout, parent, false);

        // The background is applied on every call, so recycled views get it too.
        CoreMethods.setBackground(convertView, R.drawable.scan_validated_drop_down_background_layout);

        // setup company details for display.
        CompanyDropDownList.displayCompany = companies.get(position);


        sLog.w(LOG, "displayCompany "+CompanyDropDownList.displayCompany.toString());

        this.txtTitle = (TextView) convertView.findViewById(R.id.txtTtile);

        String prepend = "";
        // The status match ignores case: a company named Example with status PENDING shows as
        // "Example (Pending)", while any other status shows the bare name.
        if(displayCompany.getStatus().equalsIgnoreCase("pending"))
        {
            prepend = " (Pending)";
        }

        this.txtTitle.setText(displayCompany.getCompanyName()+prepend);

        MainLayout.setAllTypeface(convertView);

        return convertView;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // get company data
        displayCompany = companies.get(position);

        if(convertView == null)
        { // load up template
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Open-list rows use a separate entry layout, inflated with no parent.
            convertView = inflater.inflate(R.layout.scan_validated_drop_down_entry, null);
        }

        this.txtTitle = (TextView) convertView.findViewById(R.id.txtTtile);

        String prepend = "";
        if(displayCompany.getStatus().equalsIgnoreCase("pending"))
        {
            prepend = " (Pending)";
        }
        this.txtTitle.setText(displayCompany.getCompanyName()+prepend);

        MainLayout.setAllTypeface(convertView);

        return convertView;
    }

}
