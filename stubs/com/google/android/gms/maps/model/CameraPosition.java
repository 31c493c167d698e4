/*
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.CameraPosition):
 * where a GoogleMap's camera points and at what zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	/**
	 * Takes no tilt or bearing, unlike the library's four-argument constructor.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
