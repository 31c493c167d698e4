/*
 * Binds a list of checkIn records to list rows, showing each store's name, location and a
 * formatted distance. getView inflates a row only when no recycled view is passed in, and caches
 * its three TextViews in a CheckInHolder kept as the row tag. The distance runs from the Position
 * returned by CoreMethods.checkLocation to the record's coordinates, computed by
 * CoreMethods.distFrom. Its unit follows Constants.appDisplayDistance.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import java.text.NumberFormat;
import java.util.List;

public class CheckItemAdapter extends ArrayAdapter<checkIn> {
    private static String LOG = "CheckInItemAdapter";

    Context context;
    int layoutResourceId;
    List<checkIn> data = null;

    public CheckItemAdapter(Context context, int layoutResourceId, List<checkIn> objects) {
        super(context,layoutResourceId, objects);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CheckInHolder holder = null;

        if(row == null) {
            // The context is cast to Activity to reach its inflater, so the adapter must be built
            // with an Activity context or this throws ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new CheckInHolder();
            holder.txtName = (TextView)row.findViewById(R.id.textView1);
            holder.txtCity = (TextView)row.findViewById(R.id.textView2);
            holder.txtMiles = (TextView)row.findViewById(R.id.textView3);
            
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            row.setTag(holder);
        }
        else {
            holder = (CheckInHolder)row.getTag();
        }
        
        checkIn objectItem = data.get(position);
        holder.txtName.setText(objectItem.getStoreName());
        holder.txtCity.setText(objectItem.getStoreLocation());
        
        Position pos = CoreMethods.checkLocation();
	  	Position prodPosition = new Position();
	  	prodPosition.setLongitude(objectItem.getLongitude());
	  	prodPosition.setLatitude(objectItem.getLatitude());
	  	
	  	// The branches below treat this distance as metres.
	  	double distance = CoreMethods.distFrom(pos, prodPosition);
	    String displayDistance = "";
	    
        //format string to one decimal place
        NumberFormat nf = NumberFormat.getInstance();
        // NumberFormat.getInstance uses the default locale, so the decimal separator may be a
        // comma.
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        
        // Under 1000 the distance shows as whole metres, so 850 gives "850" plus the metres
        // string. Otherwise it is divided by 1000, so 2340 gives "2.3" plus the kilometres string.
        // A setting matching neither unit shows the raw value with one decimal and no unit text.
        if (Constants.appDisplayDistance == Constants.DISTANCE_KILOMETRES) {
           
           //determine whether to display a distance in metres or kilometres
	       if (distance < 1000) {
	    	   nf.setMinimumFractionDigits(0);
	    	   nf.setMaximumFractionDigits(0);
	    	   displayDistance = getContext().getString(R.string.distanceMetres);
           } else {
        	   displayDistance = getContext().getString(R.string.distanceKilometres);
        	   distance = distance / 1000;
           }
        	
        } else if (Constants.appDisplayDistance == Constants.DISTANCE_MILES) {
        	displayDistance = getContext().getString(R.string.distanceMiles);
        	// Converts metres to miles: 1609.344 metres times this factor is about 1.0, shown as
        	// "1.0".
        	distance = distance * 0.000621371192;
        }
        
        holder.txtMiles.setText(nf.format(distance) + displayDistance);
        
        MainLayout.setAllTypeface(row);  
        
        return row;
    }
    
    /**
     * View holder kept as the row tag; its fields are filled once, when the row is inflated.
     */
    static class CheckInHolder {
    	TextView txtName;
        TextView txtCity;
        TextView txtMiles;
    }
}
