/*
 * Plain holder for one company-plumber row: seven fields, each null until its setter runs, with
 * getters that return the stored references unchanged.
 */
package com.quavivia.mobile.rehau.datatypes;

/**
 * One plumber linked to the member's company, as stored in the companyPlumbers table.
 * relationship holds the association status (active, invited, ...), status the member status.
 */
public class CompanyPlumber {

	/**
	 * Boxed, so it is null until set; unboxing it before then throws NullPointerException.
	 */
	private Integer plumberID;
	/**
	 * Names and mobile are free strings; no format is checked here.
	 */
	private String firstName;
	private String lastName;
	private String mobile;
	private String relationship;
	/**
	 * type is stored as given; nothing here ties it to relationship or status.
	 */
	private String type;
	private String status;

	public Integer getPlumberID() {
		return plumberID;
	}
	public void setPlumberID(Integer plumberID) {
		// Accepts null, which makes the id unset again.
		this.plumberID = plumberID;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getRelationship() {
		return relationship;
	}
	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

}
