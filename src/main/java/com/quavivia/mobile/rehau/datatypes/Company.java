/*
 * Plain holder for one company row, filled through setters and read through getters; every field
 * is null until set, and nothing is validated.
 */
package com.quavivia.mobile.rehau.datatypes;

/**
 * One company the member belongs to, as stored in the company table. companyID is boxed like
 * User's, so compare two ids with equals rather than ==.
 */
public class Company {

	/**
	 * An unset companyID is null, and unboxing it to int throws NullPointerException.
	 */
	private Integer companyID;
	private String companyName;
	private String status;
	private String memberType;
	/**
	 * The three principal fields are independent strings; setting one leaves the others unchanged.
	 */
	private String principalFirstName;
	private String principalLastName;
	private String principalMobile;

	public Integer getCompanyID() {
		return companyID;
	}
	public void setCompanyID(Integer companyID) {
		this.companyID = companyID;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMemberType() {
		return memberType;
	}
	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}
	public String getPrincipalFirstName() {
		return principalFirstName;
	}
	public void setPrincipalFirstName(String principalFirstName) {
		this.principalFirstName = principalFirstName;
	}
	public String getPrincipalLastName() {
		return principalLastName;
	}
	public void setPrincipalLastName(String principalLastName) {
		this.principalLastName = principalLastName;
	}
	public String getPrincipalMobile() {
		return principalMobile;
	}
	public void setPrincipalMobile(String principalMobile) {
		this.principalMobile = principalMobile;
	}

	@Override
	public String toString() {
		// Lists all seven fields in declaration order as name=value pairs; concatenation prints
		// unset fields as null rather than throwing.
		return "companyID=" + companyID + ", companyName=" + companyName
				+ ", status=" + status + ", memberType=" + memberType
				+ ", principalFirstName=" + principalFirstName
				+ ", principalLastName=" + principalLastName
				+ ", principalMobile=" + principalMobile;
	}

}
