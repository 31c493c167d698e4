/*
 * Holds a member's account and loyalty profile as a mutable bean with two accessor styles. For the
 * fields from id through birthday, plus communicationOptIn, name() reads a field and name(value)
 * writes it. The remaining fields use getX and setX, and Id() and id() both read and write the
 * same id field. Values go in and come out unchanged, and toString summarises a subset of fields,
 * showing the password only as a mask.
 */
package com.quavivia.mobile.rehau.datatypes;

public class User {
	
	/**
	 * int fields start at 0 and String fields at null, the same values Java would assign anyway,
	 * so a fresh User has id 0.
	 */
	private int id = 0;
	private String emailAddress = null;
	private String password = null;
	private String loyaltyCard = null;
	private int cultureId = 0;
	private String cultureCode = null;
	private String firstName = null;
	private String lastName = null;
	private String birthday = null;
	/**
	 * From mobileNumber on, fields are reached through getX and setX rather than the bare-name
	 * methods used for the fields above.
	 */
	private String mobileNumber = null;
	
	private String electricityLicenceNumber = null;
	private String plumbingLicenseNumber = null;
	private String memberStatus = null;
	private String memberStatusShortCode = null;
	/**
	 * These are Integer rather than int, so each can stay null to mean no value was supplied,
	 * unlike id and cultureId, which default to 0. Unboxing a null result into an int throws
	 * NullPointerException.
	 */
	private Integer balanceAward = null;
	private Integer balanceStatus = null;
	private Integer tierID = null;
	private String tierName = null;
	private Integer nextTierID = null;
	private String nextTierName = null;
	private String tierStartDate = null;
	private String tierEndDate = null;
	private Integer tierMinThresh = null;
	private Integer tierMaxThresh = null;
	private Integer companyID = null;
	private String userType = null;
	private Integer entityDefinitionId = null;
	private String companyName = null;
	private String abnNumber = null;
	private Integer prizeDraws = null;
	private String prizeDrawDate = null;
	private String rainNumber = null;
	
	
	public String getRainNumber() {
		return rainNumber;
	}
	public void setRainNumber(String rainNumber) {
		this.rainNumber = rainNumber;
	}
	public String getPrizeDrawDate() {
		return prizeDrawDate;
	}
	public void setPrizeDrawDate(String prizeDrawDate) {
		this.prizeDrawDate = prizeDrawDate;
	}
	public Integer getPrizeDraws() {
		return prizeDraws;
	}
	public void setPrizeDraws(Integer prizeDraws) {
		this.prizeDraws = prizeDraws;
	}
	public String getAbnNumber() {
		return abnNumber;
	}
	public void setAbnNumber(String abnNumber) {
		this.abnNumber = abnNumber;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public Integer getEntityDefinitionId() {
		return entityDefinitionId;
	}
	public void setEntityDefinitionId(Integer entityDefinitionId) {
		this.entityDefinitionId = entityDefinitionId;
	}
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
	public Integer getCompanyID() {
		return companyID;
	}
	public void setCompanyID(Integer companyID) {
		this.companyID = companyID;
	}
	public Integer getBalanceStatus() {
		return balanceStatus;
	}
	public void setBalanceStatus(Integer balanceStatus) {
		this.balanceStatus = balanceStatus;
	}
	public Integer getBalanceAward() {
		return balanceAward;
	}
	public void setBalanceAward(Integer balanceAward) {
		this.balanceAward = balanceAward;
	}
	public Integer getTierID() {
		return tierID;
	}
	public void setTierID(Integer tierID) {
		this.tierID = tierID;
	}
	public String getTierName() {
		return tierName;
	}
	public void setTierName(String tierName) {
		this.tierName = tierName;
	}
	public Integer getNextTierID() {
		return nextTierID;
	}
	public void setNextTierID(Integer nextTierID) {
		this.nextTierID = nextTierID;
	}
	public String getNextTierName() {
		return nextTierName;
	}
	public void setNextTierName(String nextTierName) {
		this.nextTierName = nextTierName;
	}
	public String getTierStartDate() {
		return tierStartDate;
	}
	public void setTierStartDate(String tierStartDate) {
		this.tierStartDate = tierStartDate;
	}
	public String getTierEndDate() {
		return tierEndDate;
	}
	public void setTierEndDate(String tierEndDate) {
		this.tierEndDate = tierEndDate;
	}
	public Integer getTierMinThresh() {
		return tierMinThresh;
	}
	public void setTierMinThresh(Integer tierMinThresh) {
		this.tierMinThresh = tierMinThresh;
	}
	public Integer getTierMaxThresh() {
		return tierMaxThresh;
	}
	public void setTierMaxThresh(Integer tierMaxThresh) {
		this.tierMaxThresh = tierMaxThresh;
	}
	public String getMemberStatus() {
		return memberStatus;
	}
	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
	}
	public String getMemberStatusShortCode() {
		return memberStatusShortCode;
	}
	public void setMemberStatusShortCode(String memberStatusShortCode) {
		this.memberStatusShortCode = memberStatusShortCode;
	}
	public String getElectricityLicenceNumber() {
		return electricityLicenceNumber;
	}
	public void setElectricityLicenceNumber(String electricityLicenceNumber) {
		this.electricityLicenceNumber = electricityLicenceNumber;
	}
	public String getPlumbingLicenseNumber() {
		return plumbingLicenseNumber;
	}
	public void setPlumbingLicenseNumber(String plumbingLicenseNumber) {
		this.plumbingLicenseNumber = plumbingLicenseNumber;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	/**
	 * Primitive, so a User never given an opt-in value reports false.
	 */
	private boolean communicationOptIn;
	
	/**
	 * Id() and id() are interchangeable readers of the same field, as are the Id(int) and id(int)
	 * writers; for example, id(7) followed by Id() returns 7.
	 */
	public int Id() {
		return id;
	}
	public int id(){
		return id;
	}
	public String emailAddress() {
		return emailAddress;
	}
	/**
	 * Returns the stored password string unchanged; only toString masks it.
	 */
	public String password() {
		return password;
	}
	public String loyaltyCard() {
		return loyaltyCard;
	}
	public int cultureId() {
		return cultureId;	
	}
	public String cultureCode() {
		return cultureCode;	
	}
	public String firstName() {
		return firstName;
	}
	public String lastName() {
		return lastName;
	}
	public String birthday() {
		return birthday;
	}
	public boolean communicationOptIn() {
		return communicationOptIn;
	}
	
	/**
	 * Each single-argument method in this group overwrites the field of the same name with inVal
	 * and returns nothing, so calls cannot be chained.
	 */
	public void Id(int inVal) {
		this.id = inVal;
	}
	public void id(int inVal) {
		this.id = inVal;
	}
	public void emailAddress(String inVal) {
		this.emailAddress = inVal;
	}
	public void password(String inVal) {
		this.password = inVal;
	}
	public void loyaltyCard(String inVal) {
		this.loyaltyCard = inVal;
	}
	public void cultureId(int inVal) {
		this.cultureId = inVal;	
	}
	public void cultureCode(String inVal) {
		this.cultureCode = inVal;	
	}
	public void firstName(String inVal) {
		this.firstName = inVal;
	}
	public void lastName(String inVal) {
		this.lastName = inVal;
	}
	public void birthday(String inVal) {
		this.birthday = inVal;
	}
	public void communicationOptIn(boolean inVal) {
		this.communicationOptIn = inVal;
	}
	
	
	// Convenience function for debugging and logging
	@Override
	public String toString()
	{
		// A null password prints as the text null and any other value prints as ***, so the real
		// password never appears in the returned text. Tier, balance, company, status and
		// prize-draw fields are left out.
		String toString =
				"id=" + id  +
				", emailAddress=" + emailAddress  +
				", password=" + (password == null ? null : "***")  +
				", loyaltyCard=" + loyaltyCard  +
				", cultureId=" + cultureId  +
				", communicationOptIn=" + communicationOptIn  +
				", cultureCode=" + cultureCode  +
				", firstName=" + firstName  +
				", lastName=" + lastName  +
				", birthday=" + birthday  +
				", plumbingLicenseNumber=" + plumbingLicenseNumber +
				"rainNumber="+  rainNumber +
				"electricityLicenceNumber="+  electricityLicenceNumber +
				"mobileNumber="+  mobileNumber;
		return toString;
	}
	

}
