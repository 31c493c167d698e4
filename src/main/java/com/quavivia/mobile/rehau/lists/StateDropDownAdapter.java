package com.quavivia.mobile.rehau.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.CoreMethods;

/*
*
* Adapter for the state drop down of the postal form
*
* */
public class StateDropDownAdapter extends BaseAdapter{
    private Context context; private String[] stateItem; private TextView txtTitle;

    /**
     * The given array backs the count, the items and the ids, so adapter positions map one to one
     * onto its indices.
     */
    public StateDropDownAdapter(Context context, String[] stateItem){
        this.stateItem = stateItem;
        this.context = context;
    }

    @Override
    public int getCount() {
        return stateItem.length;
    }

    @Override
    public Object getItem(int index) {
        return stateItem[index];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // The closed spinner, in the same look as the company drop down of the scan screen.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.scan_validated_drop_down_title_layout, parent, false);
        CoreMethods.setBackground(view, R.drawable.scan_validated_drop_down_background_layout);

        txtTitle = (TextView) view.findViewById(R.id.txtTtile);
        txtTitle.setText(stateItem[position]);

        CoreMethods.setAllTypeface(context, txtTitle);
        return view;
    }
    // The open list of states
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.scan_validated_drop_down_entry, null);

        txtTitle = (TextView) view.findViewById(R.id.txtTtile);
        txtTitle.setText(stateItem[position]);

        CoreMethods.setAllTypeface(context, txtTitle);
        return view;
    }
}
