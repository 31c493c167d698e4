/*
 * Plain holder for one plumber: id, names, mobile, status and relationship, each null until set,
 * with getters that return the stored values.
 */
package com.quavivia.mobile.rehau.datatypes;

/**
 * One plumber as shown on the plumber detail screen. status is only written, never read back.
 */
public class Plumber {

	/**
	 * id is boxed, so an unset id is null, and unboxing it throws NullPointerException.
	 */
	private Integer id;
	private String firstName;
	private String lastName;
	private String mobile;
	private String status;
	/**
	 * relationship is a free string; nothing here checks its values.
	 */
	private String relationship;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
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
	public void setStatus(String status) {
		this.status = status;
	}
	public String getRelationship() {
		return relationship;
	}
	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

}
