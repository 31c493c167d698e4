/*
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.GoogleMap): draws
 * nothing, keeps its markers and camera position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private OnMapClickListener onMapClickListener;

	GoogleMap() {
	}

	/** There is no location here, so this changes nothing. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.cameraPosition;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** Removes all markers. */
	public void clear() {
		markers.clear();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/** The markers on the map (stand-in only, for reading back). */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** A click on the map view: tells the listener, at the camera target. */
	void click() {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(cameraPosition.target);
		}
	}
}
