/*
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Marker): a marker
 * kept by the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;

	/**
	 * Public here and without setters, unlike the library's Marker, which only GoogleMap.addMarker
	 * makes.
	 */
	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
