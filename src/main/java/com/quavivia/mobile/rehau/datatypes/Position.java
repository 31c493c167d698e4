/*
 * Holds a latitude and longitude with plain getters and setters; there is no range check, so any
 * float, NaN included, is stored.
 */
package com.quavivia.mobile.rehau.datatypes;

/**
 * A latitude/longitude pair. Primitive floats, so an unset position reads as 0,0.
 */
public class Position {

	private float latitude;
	private float longitude;

	public float getLatitude() {
		return latitude;
	}
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	public float getLongitude() {
		return longitude;
	}
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

}
