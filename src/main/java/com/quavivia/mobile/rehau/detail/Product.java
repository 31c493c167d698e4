/*
 * Plain holder for one row: fourteen fields, each null until its setter runs, each with a matching
 * getter that returns the stored value. Nothing here validates or converts values; newArrival,
 * validDate and categoryColor are plain strings.
 */
package com.quavivia.mobile.rehau.detail;

/**
 * One offer, event or news entry (entryType) as stored in the products table. The coordinates
 * are kept as strings and parsed where they are used.
 */
public class Product {

	private String entryType;
	/**
	 * id and categoryId are boxed Integers, so compare them with equals; == can be false for equal
	 * values above 127.
	 */
	private Integer id;
	private String name;
	private String address;
	private String newArrival;
	private String validDate;
	private String description;
	/**
	 * image is stored as given; whether it holds a name or a URL is not fixed here.
	 */
	private String image;
	private String offerDescription;
	private Integer categoryId;
	private String categoryType;
	private String categoryColor;
	/**
	 * Any parse of latitude or longitude must handle null and bad text: Float.parseFloat throws
	 * NullPointerException on null and NumberFormatException on non-numeric text.
	 */
	private String latitude;
	private String longitude;

	public String getEntryType() {
		return entryType;
	}
	public void setEntryType(String entryType) {
		this.entryType = entryType;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getNewArrival() {
		return newArrival;
	}
	public void setNewArrival(String newArrival) {
		this.newArrival = newArrival;
	}
	public String getValidDate() {
		return validDate;
	}
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getOfferDescription() {
		return offerDescription;
	}
	public void setOfferDescription(String offerDescription) {
		this.offerDescription = offerDescription;
	}
	public Integer getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}
	public String getCategoryType() {
		return categoryType;
	}
	public void setCategoryType(String categoryType) {
		this.categoryType = categoryType;
	}
	public String getCategoryColor() {
		return categoryColor;
	}
	public void setCategoryColor(String categoryColor) {
		this.categoryColor = categoryColor;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

}
