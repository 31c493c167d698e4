/*
 * Shows one Product's location on a Google map. onCreateView takes the product from the "product"
 * argument and reuses a static root view the same way the detail screen does. It finds the
 * embedded SupportMapFragment, enables the my-location layer, adds a marker named after the
 * product at its parsed coordinates, zooms to it, and picks an action bar title from the entry
 * type. onDestroyView clears the static map, and onStart reports a screen view.
 */
package com.quavivia.mobile.rehau.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.sLog;
import com.quavivia.mobile.rehau.datatypes.ProductParcel;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ProductMap extends Fragment {
	String LOG = "ProductFragment";
	private static View v;
	private Product product;
	private boolean productIsSaved;
	private Context context = Application.globalApplicationContext;
	/**
	 * Static and shared across instances; it is reassigned on each view creation and cleared in
	 * onDestroyView.
	 */
	private static GoogleMap map;
	private int actionBarTitle = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainLayout.activity.invalidateOptionsMenu();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle bundle = getArguments();
	    ProductParcel productParcel = bundle.getParcelable("product");
	    product = productParcel.getProduct();
		
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) 
				parent.removeView(v);
		}
		try {
			v = inflater.inflate(R.layout.fragment_product_map, container,false);
		} catch (Exception e) {
			sLog.e(LOG,"error:" + e.toString());
		}
		MainLayout.setAllTypeface(v);
		
		SupportMapFragment supportMapFragment = (SupportMapFragment)
				MainLayout.actSupportFragmentManager().findFragmentById(R.id.mapkit_productMap);
		map = supportMapFragment.getMap();
		
		map.setMyLocationEnabled(true);
		// The coordinates are stored as strings and parsed as float, then widened to double;
		// non-numeric text throws NumberFormatException.
		LatLng latLng = new LatLng(Float.parseFloat(product.getLatitude()), Float.parseFloat(product.getLongitude()));
		map.addMarker(new MarkerOptions()
                .position(latLng)
                .title(product.getName())
                .snippet(product.getName()));
		// Zoom level 15 centres on the marker at about street level.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		
		// Matches the literal entry types "Offers", "Events" and "News"; any other type leaves
		// actionBarTitle at 0.
		if (product.getEntryType().equals("Offers")) {
			actionBarTitle = R.string.productTypeOfferTitle;
		} else if (product.getEntryType().equals("Events")) {
			actionBarTitle = R.string.productTypeEventTitle;
		} else if (product.getEntryType().equals("News")) {
			actionBarTitle = R.string.productTypeNewsTitle;
		}
		((MainLayout) getActivity()).setActionBarTitle(actionBarTitle);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map.clear();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		sLog.w(LOG, "onCreateOptionsMenu ");
		// A title of 0 from an unmatched entry type falls back to the offer title here.
		if (actionBarTitle == 0) {
			actionBarTitle = R.string.productTypeOfferTitle;
		}
		MainLayout.setupActionBar(menu, inflater, actionBarTitle);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Sets the map screen name before sending, so the hit is recorded under it.
	    MainLayout.easyTracker.set(Constants.screenNameKey, Constants.ProductDetailMapScreen);
	    MainLayout.easyTracker.send(MapBuilder.createAppView().build());
	}
}
