/*
 * Adapts a fixed array of strings into a spinner, as used for an action bar navigation drop-down:
 * each position maps to one string, its id is the position itself, and two separate layouts render
 * the closed spinner and its open list. Both view methods inflate a new row on every call and
 * style its title.
 */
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
* The user for the drop down list content
*
* */
public class ActionBarDropDownAdapter extends BaseAdapter{
    /**
     * txtTitle only holds the title of the row bound last, since each view method reassigns it.
     */
    private Context context; private String[] spinnerNavItem; private TextView txtTitle;

    public ActionBarDropDownAdapter(Context context, String[] spinnerNavItem){
        this.spinnerNavItem = spinnerNavItem;
        this.context = context;
    }

    @Override
    public int getCount() {
        return spinnerNavItem.length;
    }

    @Override
    public Object getItem(int index) {
        return spinnerNavItem[index];
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, e.g. the third string has id 2.
        return position;
    }

    // This view starts when we click the spinner.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_item_title_navigation, null);
        txtTitle = (TextView) view.findViewById(R.id.txtTtile);

        txtTitle.setText(spinnerNavItem[position]);
        txtTitle.setAllCaps(false);

        // The closed spinner passes true as a third argument, unlike the open-list rows below,
        // which use the two-argument form.
        CoreMethods.setAllTypeface(context, txtTitle, true);


        return view;
    }
    // And here is when the "chooser" is popped up
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.actionbar_dropdown_item_layout, null);

        txtTitle = (TextView) view.findViewById(R.id.txtTtile);

        txtTitle.setText(spinnerNavItem[position]);
        txtTitle.setAllCaps(false);


        CoreMethods.setAllTypeface(context, txtTitle);
        return view;
    }
}
