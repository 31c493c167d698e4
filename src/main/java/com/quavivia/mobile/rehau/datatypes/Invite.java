/*
 * Holds both sides of an invite between members: the sender (from) and the recipient (to). Each
 * side has member id, first and last name, email, mobile, company id and name, association status
 * and type, and member status id, short code and value. buildInvite fills a fresh Invite from a
 * JSONObject, using CoreMethods helpers keyed by Constants field names. compareParts renders a
 * compact four-field key, and toString renders a full name and value dump.
 */
package com.quavivia.mobile.rehau.datatypes;

import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.coredata.CoreMethods;

import org.json.JSONObject;

public class Invite {
	/**
	 * Record id; buildInvite does not read it, so it only gets a value through setId.
	 */
	private Integer id;
	/**
	 * Ids and status ids are boxed Integer, so an unset one is null rather than 0, and unboxing it
	 * into an int throws NullPointerException.
	 */
	private Integer inviteFromMemberId;
	/**
	 * Recipient's association status, declared here among the sender fields; buildInvite fills it
	 * in the recipient block.
	 */
	private String inviteToAssociationStatus;

	/**
	 * Sender's association status and type; compareParts uses the type but not the status.
	 */
	private String inviteFromAssociationStatus;
	private String inviteFromAssociationType;

	/**
	 * Sender's company, contact and member-status details, each filled from its own Constants key
	 * in buildInvite.
	 */
	private Integer inviteFromCompanyId;
    private String inviteFromCompanyName;
    private String inviteFromEmail;
	private String inviteFromFirstName;
	private String inviteFromLastName;
    private Integer inviteFromMemberStatusId;
    private String inviteFromMemberStatusShortCode;
    private String inviteFromMemberStatusValue;
    private String inviteFromMobile;
  
    /**
     * Recipient fields mirror the sender's group one for one.
     */
    private String inviteToAssociationType;
    private Integer inviteToCompanyId;
    private String inviteToCompanyName;
    private String inviteToEmail;
    private String inviteToFirstName;
    private String inviteToLastName;
    private Integer inviteToMemberId;
    private Integer inviteToMemberStatusId;
    private String inviteToMemberStatusShortCode;
    private String inviteToMemberStatusValue;
    private String inviteToMobile;
    
    
	/**
	 * The accessors below are plain field reads and writes with no checks. Integer-typed ones
	 * accept and return null.
	 */
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getInviteFromMemberId() {
		return inviteFromMemberId;
	}
	public void setInviteFromMemberId(Integer inviteFromMemberId) {
		this.inviteFromMemberId = inviteFromMemberId;
	}
	public String getInviteToAssociationStatus() {
		return inviteToAssociationStatus;
	}
	public void setInviteToAssociationStatus(String inviteToAssociationStatus) {
		this.inviteToAssociationStatus = inviteToAssociationStatus;
	}
	public String getInviteFromAssociationStatus() {
		return inviteFromAssociationStatus;
	}
	public void setInviteFromAssociationStatus(String inviteFromAssociationStatus) {
		this.inviteFromAssociationStatus = inviteFromAssociationStatus;
	}
	public String getInviteFromAssociationType() {
		return inviteFromAssociationType;
	}
	public void setInviteFromAssociationType(String inviteFromAssociationType) {
		this.inviteFromAssociationType = inviteFromAssociationType;
	}
	public Integer getInviteFromCompanyId() {
		return inviteFromCompanyId;
	}
	public void setInviteFromCompanyId(Integer inviteFromCompanyId) {
		this.inviteFromCompanyId = inviteFromCompanyId;
	}
	public String getInviteFromCompanyName() {
		return inviteFromCompanyName;
	}
	public void setInviteFromCompanyName(String inviteFromCompanyName) {
		this.inviteFromCompanyName = inviteFromCompanyName;
	}
	public String getInviteFromEmail() {
		return inviteFromEmail;
	}
	public void setInviteFromEmail(String inviteFromEmail) {
		this.inviteFromEmail = inviteFromEmail;
	}
	public String getInviteFromFirstName() {
		return inviteFromFirstName;
	}
	public void setInviteFromFirstName(String inviteFromFirstName) {
		this.inviteFromFirstName = inviteFromFirstName;
	}
	public String getInviteFromLastName() {
		return inviteFromLastName;
	}
	public void setInviteFromLastName(String inviteFromLastName) {
		this.inviteFromLastName = inviteFromLastName;
	}
	public Integer getInviteFromMemberStatusId() {
		return inviteFromMemberStatusId;
	}
	public void setInviteFromMemberStatusId(Integer inviteFromMemberStatusId) {
		this.inviteFromMemberStatusId = inviteFromMemberStatusId;
	}
	public String getInviteFromMemberStatusShortCode() {
		return inviteFromMemberStatusShortCode;
	}
	public void setInviteFromMemberStatusShortCode(String inviteFromMemberStatusShortCode) {
		this.inviteFromMemberStatusShortCode = inviteFromMemberStatusShortCode;
	}
	public String getInviteFromMemberStatusValue() {
		return inviteFromMemberStatusValue;
	}
	public void setInviteFromMemberStatusValue(String inviteFromMemberStatusValue) {
		this.inviteFromMemberStatusValue = inviteFromMemberStatusValue;
	}
	public String getInviteFromMobile() {
		return inviteFromMobile;
	}
	public void setInviteFromMobile(String inviteFromMobile) {
		this.inviteFromMobile = inviteFromMobile;
	}
	public String getInviteToAssociationType() {
		return inviteToAssociationType;
	}
	public void setInviteToAssociationType(String inviteToAssociationType) {
		this.inviteToAssociationType = inviteToAssociationType;
	}
	public Integer getInviteToCompanyId() {
		return inviteToCompanyId;
	}
	public void setInviteToCompanyId(Integer inviteToCompanyId) {
		this.inviteToCompanyId = inviteToCompanyId;
	}
	public String getInviteToCompanyName() {
		return inviteToCompanyName;
	}
	public void setInviteToCompanyName(String inviteToCompanyName) {
		this.inviteToCompanyName = inviteToCompanyName;
	}
	public String getInviteToEmail() {
		return inviteToEmail;
	}
	public void setInviteToEmail(String inviteToEmail) {
		this.inviteToEmail = inviteToEmail;
	}
	public String getInviteToFirstName() {
		return inviteToFirstName;
	}
	public void setInviteToFirstName(String inviteToFirstName) {
		this.inviteToFirstName = inviteToFirstName;
	}
	public String getInviteToLastName() {
		return inviteToLastName;
	}
	public void setInviteToLastName(String inviteToLastName) {
		this.inviteToLastName = inviteToLastName;
	}
	public Integer getInviteToMemberId() {
		return inviteToMemberId;
	}
	public void setInviteToMemberId(Integer inviteToMemberId) {
		this.inviteToMemberId = inviteToMemberId;
	}
	public Integer getInviteToMemberStatusId() {
		return inviteToMemberStatusId;
	}
	public void setInviteToMemberStatusId(Integer inviteToMemberStatusId) {
		this.inviteToMemberStatusId = inviteToMemberStatusId;
	}
	public String getInviteToMemberStatusShortCode() {
		return inviteToMemberStatusShortCode;
	}
	public void setInviteToMemberStatusShortCode(
			String inviteToMemberStatusShortCode) {
		this.inviteToMemberStatusShortCode = inviteToMemberStatusShortCode;
	}
	public String getInviteToMemberStatusValue() {
		return inviteToMemberStatusValue;
	}
	public void setInviteToMemberStatusValue(String inviteToMemberStatusValue) {
		this.inviteToMemberStatusValue = inviteToMemberStatusValue;
	}
	public String getInviteToMobile() {
		return inviteToMobile;
	}
	public void setInviteToMobile(String inviteToMobile) {
		this.inviteToMobile = inviteToMobile;
	}

	
	/**
	 * Returns a new Invite read from jsonInvite. It neither reads nor changes the fields of the
	 * instance it is called on, so any Invite, even a blank one, can serve as the receiver.
	 * Integer values come from CoreMethods.getJSONint and text from CoreMethods.getJSONstring,
	 * each keyed by a Constants name. What those helpers return for a missing or mistyped key
	 * decides what each field holds.
	 */
	public Invite buildInvite(JSONObject jsonInvite){
		Invite invite = new Invite();
		// Sender block: member id, names, contact, company, association status and type, then
		// member status id, short code and value.
		invite.setInviteFromMemberId(CoreMethods.getJSONint(jsonInvite, Constants.dataJSONInviteFromMemberID));
		invite.setInviteFromFirstName(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteFromFirstName));
		invite.setInviteFromLastName(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteFromLastName));
		invite.setInviteFromEmail(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteFromEmail));
		invite.setInviteFromMobile(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteFromMobile));
		invite.setInviteFromCompanyId(CoreMethods.getJSONint(jsonInvite, Constants.dataJSONInviteFromCompanyId));
		invite.setInviteFromCompanyName(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteFromCompanyName));
		invite.setInviteFromAssociationStatus(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteFromAssociationStatus));
		invite.setInviteFromAssociationType(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteFromAssociationType));
		invite.setInviteFromMemberStatusId(CoreMethods.getJSONint(jsonInvite, Constants.dataJSONInviteFromMemberStatusId));
		invite.setInviteFromMemberStatusShortCode(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteFromMemberStatusShortCode));
		invite.setInviteFromMemberStatusValue(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteFromMemberStatusValue));

		// Recipient block, following the same order and helper choice as the sender block.
		invite.setInviteToMemberId(CoreMethods.getJSONint(jsonInvite, Constants.dataJSONInviteToMemberId));
		invite.setInviteToFirstName(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteToFirstName));
		invite.setInviteToLastName(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteToLastName));
		invite.setInviteToMobile(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteToMobile));
		invite.setInviteToCompanyId(CoreMethods.getJSONint(jsonInvite, Constants.dataJSONInviteToCompanyId));
		invite.setInviteToCompanyName(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteToCompanyName));
		invite.setInviteToAssociationStatus(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteToAssociationStatus));
		invite.setInviteToAssociationType(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteToAssociationType));
		invite.setInviteToMemberStatusId(CoreMethods.getJSONint(jsonInvite, Constants.dataJSONInviteToMemberStatusId));
		invite.setInviteToMemberStatusShortCode(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteToMemberStatusShortCode));
		invite.setInviteToMemberStatusValue(CoreMethods.getJSONstring(jsonInvite, Constants.dataJSONInviteToMemberStatusValue));

		return invite;
	}
	
	/**
	 * Builds a compact key from the two member ids and association types only, so invites that
	 * differ in names, contacts or statuses give the same string. For example, ids 5 and 9 with
	 * both types null give "fromMemberId=5,fromAssociation=null,toMemberId=9,toAssociation=null",
	 * since string concatenation prints null fields as "null".
	 */
	public String compareParts(){
		String response = "fromMemberId="+inviteFromMemberId+
							",fromAssociation="+inviteFromAssociationType+
  							",toMemberId="+inviteToMemberId+
							",toAssociation="+inviteToAssociationType;
		return response;
	}

	/**
	 * Concatenates the sender and recipient fields, but not id, as space-separated "name= value"
	 * pairs, beginning with "inviteFromMemberId = ". Null fields print as "null".
	 */
	@Override
	public String toString() {
		String response = "inviteFromMemberId = " + inviteFromMemberId 
				+ " inviteToAssociationStatus= " + inviteToAssociationStatus
				+ " inviteFromAssociationStatus= " + inviteFromAssociationStatus
				+ " inviteFromAssociationType= " + inviteFromAssociationType
				+ " inviteFromCompanyId= " + inviteFromCompanyId
				+ " inviteFromCompanyName= " + inviteFromCompanyName
				+ " inviteFromEmail= " + inviteFromEmail
				+ " inviteFromFirstName= " + inviteFromFirstName
				+ " inviteFromLastName= " + inviteFromLastName
				+ " inviteFromMemberStatusId= " + inviteFromMemberStatusId
				+ " inviteFromMemberStatusShortCode= " + inviteFromMemberStatusShortCode
				+ " inviteFromMemberStatusValue= " + inviteFromMemberStatusValue
				+ " inviteFromMobile= " + inviteFromMobile
				+ " inviteToAssociationType= " + inviteToAssociationType
				+ " inviteToCompanyId= " + inviteToCompanyId
				+ " inviteToCompanyName= " + inviteToCompanyName
				+ " inviteToEmail= " + inviteToEmail
				+ " inviteToFirstName= " + inviteToFirstName
				+ " inviteToLastName= " + inviteToLastName
				+ " inviteToMemberId= " + inviteToMemberId
				+ " inviteToMemberStatusId= " + inviteToMemberStatusId
				+ " inviteToMemberStatusShortCode= " + inviteToMemberStatusShortCode
				+ " inviteToMemberStatusValue= " + inviteToMemberStatusValue
				+ " inviteToMobile= " + inviteToMobile;
		return response;
	}
}
