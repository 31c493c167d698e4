/*
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.SupportMapFragment),
 * which is not to be had here. A support-v4 Fragment whose view is a plain empty View; its
 * GoogleMap only keeps markers and camera position. A click on the view is a click on the map
 * at the camera target.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private volatile GoogleMap map;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap();
		}
		return new View(inflater.getContext());
	}

	/** The view given here is the one getView() returns (the support library may wrap ours). */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The library's fragment sets no click listener on its view: a map click there comes from
		// a touch on the drawn map, at the touched point.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.click();
			}
		});
	}

	/** The map, or null until the fragment's view has been created. */
	public GoogleMap getMap() {
		return map;
	}
}
