/*
 * Turns a list of Plumber objects into rows by inflating rowResourceId for each position. getView
 * binds no item data, so every row shows the layout exactly as it is defined.
 */
package com.quavivia.mobile.rehau.lists;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quavivia.mobile.rehau.datatypes.Plumber;

import java.util.List;

public class PlumberCustomList extends ArrayAdapter<Plumber> {

	private String LOG = "PlumberCustomList";
	
	private Context context;
	private static Resources resources;
	private int rowResourceId = 0;
	private List<Plumber> plumbers = null;
	private static Plumber displayPlumber;
	
	public PlumberCustomList(Context context, int rowResourceId, List<Plumber> plumbers) {
		super(context, rowResourceId, plumbers);
		
		// Cache our list item objects
        this.context = context;
        this.rowResourceId = rowResourceId;
        this.plumbers = plumbers;
	}
	
	/**
	 * Neither the position nor the item is read. Each call inflates a new row, using parent only
	 * for layout parameters, and convertView is not reused.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return inflater.inflate(rowResourceId, parent, false);
			
	}
	
}
