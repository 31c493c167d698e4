/*
 * Plain holder for one row, set field by field; ids are boxed and null until set, and strings are
 * stored as given. Several fields have setters but no getters, so they are visible only through
 * toString, which lists most fields but leaves out description and termsAndCondtions.
 */
package com.quavivia.mobile.rehau.datatypes;

/**
 * One What's Hot item (offer, event or news) as stored in the whatsHot table. Dates are kept as
 * the strings they were set with.
 */
public class WhatsHot {

	private Integer id;
	private String smallImageUrl;
	private String largeImageUrl;
	private String title;
	/**
	 * publishedDate has no getter; it is read only through toString.
	 */
	private String publishedDate;
	private String effectiveDate;
	private String description;
	private Integer targetId;
	private String targetValue;
	private Integer categoryId;
	private String categoryValue;
	private Integer channelId;
	private String channelValue;
	private String weighting;
	/**
	 * used is boxed, so an unset value is null and shows as null in toString.
	 */
	private Integer used;
	private String termsAndCondtions;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getSmallImageUrl() {
		return smallImageUrl;
	}
	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}
	public String getLargeImageUrl() {
		return largeImageUrl;
	}
	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}
	public String getEffectiveDate() {
		return effectiveDate;
	}
	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}
	public void setTargetValue(String targetValue) {
		this.targetValue = targetValue;
	}
	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}
	public String getCategoryValue() {
		return categoryValue;
	}
	public void setCategoryValue(String categoryValue) {
		this.categoryValue = categoryValue;
	}
	public void setChannelId(Integer channelId) {
		this.channelId = channelId;
	}
	public void setChannelValue(String channelValue) {
		this.channelValue = channelValue;
	}
	public void setWeighting(String weighting) {
		this.weighting = weighting;
	}
	public void setUsed(Integer used) {
		this.used = used;
	}
	public String getTermsAndCondtions() {
		return termsAndCondtions;
	}
	public void setTermsAndCondtions(String termsAndCondtions) {
		this.termsAndCondtions = termsAndCondtions;
	}
	/**
	 * The last path segment of largeImageUrl, the name GetAllImagesProcess saves the download
	 * under. An unset URL gives "".
	 */
	public String getLargeImageName() {
		return imageName(largeImageUrl);
	}
	/**
	 * The last path segment of smallImageUrl; an unset URL gives "".
	 */
	public String getSmallImageName() {
		return imageName(smallImageUrl);
	}
	/**
	 * Example: a URL ending in /img/offer_1.png gives offer_1.png. A string with no slash comes
	 * back whole, because lastIndexOf returns -1 and substring starts at 0. A string ending in a
	 * slash gives an empty name.
	 */
	private String imageName(String url) {
		if (url == null) {
			return "";
		}
		// Any query text after the last slash stays part of the returned name.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		// Concatenation prints unset fields as null instead of throwing.
		return "id=" + id + ", title=" + title + ", categoryId=" + categoryId
				+ ", categoryValue=" + categoryValue + ", channelId=" + channelId
				+ ", channelValue=" + channelValue + ", targetId=" + targetId
				+ ", targetValue=" + targetValue + ", publishedDate="
				+ publishedDate + ", effectiveDate=" + effectiveDate
				+ ", weighting=" + weighting + ", used=" + used
				+ ", smallImageUrl=" + smallImageUrl + ", largeImageUrl="
				+ largeImageUrl;
	}

}
