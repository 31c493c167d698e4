/*
 * Shows a static news screen: it inflates the news layout, applies the app's typeface to its views
 * and sets the news title on the action bar.
 */
package com.quavivia.mobile.rehau.tabbar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

public class RehauGenuineNewsFragment extends Fragment {
    private View v;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is invalidated and options enabled so onCreateOptionsMenu replaces the previous
        // screen's action bar title with the news title.
        MainLayout.activity.invalidateOptionsMenu();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.rehau_genuine_news, container, false);
        MainLayout.setAllTypeface(v);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainLayout.setupActionBar(menu, inflater, R.string.main_rehau_news);
    }
}
