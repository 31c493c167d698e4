/*
 * Stores one check-in entry: a store name, location, address and opening times as strings, plus an
 * id and coordinates, all set and read through plain accessors with no checks.
 */
package com.quavivia.mobile.rehau.datatypes;

public class checkIn {
	private String storeName;
	private String storeLocation;
	/**
	 * The id and coordinates use boxed types, so unset values are null rather than 0. Unboxing a
	 * null getter result into int or float throws NullPointerException.
	 */
	private Integer checkInID;
	private String storeAddress;
	private String openingTimings;
	private Float longitude;
	private Float latitude;
	public String getStoreName() {
		return storeName;
	}
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	public Integer getCheckInID() {
		return checkInID;
	}
	public void setCheckInID(Integer checkInID1) {
		this.checkInID = checkInID1;
	}
	public String getStoreLocation() {
		return storeLocation;
	}
	public void setStoreLocation(String location) {
		this.storeLocation =location;
	}
	public String getStoreAddress() {
		return storeAddress;
	}
	public void setStoreAddress(String address) {
		this.storeAddress = address;
	}
	public Float getLongitude() {
		return longitude;
	}
	public void setLongitude(Float longi) {
		this.longitude = longi;
	}
	public Float getLatitude() {
		return latitude;
	}
	public void setLatitude(Float lat) {
		this.latitude = lat;
	}
	public String getOpeningTimings() {
		return openingTimings;
	}
	public void setOpeningTimings(String timings) {
		this.openingTimings = timings;
	}
	/**
	 * Lists the name, location, id, address and opening times, leaving out longitude and latitude;
	 * null values print as the text null.
	 */
	@Override
	public String toString() {
		String toString = "storeName=" + storeName + ", storeLocation="
				+ storeLocation + ", checkInID=" + checkInID
				+ ", storeAddress=" + storeAddress + ", openingTimings="
				+ openingTimings;
		return toString;
	}
	

}
