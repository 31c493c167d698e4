/*
 * Holds one prize record as a mutable bean: each field is filled through its setter and read back
 * through its getter, with no validation, parsing or conversion of any value. Beyond the
 * accessors, two methods derive output. imageName cuts a file name out of mobileImageUrl, and
 * toString joins most fields into one comma-separated line. The scratch card number has two
 * accessor pairs with different spellings that share one field, and unset object fields stay null
 * while unset numeric fields stay 0.
 */
package com.quavivia.mobile.rehau.datatypes;

public class Prize {
	
	/**
	 * Numeric identifiers here are primitives, so a prize never given an id, card, member or order
	 * number reports 0 for it rather than null.
	 */
	private int id;
	private String purchaseRegistrationId;
	private String prizeName;
	private String prizeDescription;
	private String imageUrl;
	/**
	 * imageName reads this field and not imageUrl, so this one must be set before imageName is
	 * called.
	 */
	private String mobileImageUrl;
	private String itemDefinitionType;
	private String claimInstructions;
	/**
	 * Kept as the raw text passed to the setter; like every other date field in this class,
	 * nothing here parses, compares or checks its format.
	 */
	private String purchaseRegistrationDate;
	private String shippingChannel;
	private String redeemByDate;
	/**
	 * Single store behind both getStratchCardId/setStratchCardId and
	 * getScratchCardId/setScratchCardId, so a value written through either pair is what both
	 * getters return.
	 */
	private int stratchCardId;
	private int memberId;
	private int scratchCardStatus;
	private String qrcode;
	private String purchaseRegistrationDescription;
	private String companyId;
	private String companyName;
	/**
	 * Unset coordinates read as 0.0, which this class cannot tell apart from a real zero latitude
	 * or longitude.
	 */
	private double latitude;
	private double longitude;
	private String partnerLinkURL;
	private String prizeExpiryDate;
	private String scratchCardExpiryDate;
	private String firstName;
	private String lastName;
	private String emailValue;
	private String mobileNumber;
	private String purchaseRegistrationStatus;
	private String redemptionCode;
	private String termsAndConditions;
	private int orderId;
	
	
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public String getRedeemByDate() {
		return redeemByDate;
	}
	public void setRedeemByDate(String redeemByDate) {
		this.redeemByDate = redeemByDate;
	}
	public String getTermsAndConditions() {
		return termsAndConditions;
	}
	public void setTermsAndConditions(String termsAndConditions) {
		this.termsAndConditions = termsAndConditions;
	}
	public String getRedemptionCode() {
		return redemptionCode;
	}
	public void setRedemptionCode(String redemptionCode) {
		this.redemptionCode = redemptionCode;
	}
	public int getMemberId() {
		return memberId;
	}
	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}
	public int getStratchCardId() {
		return stratchCardId;
	}
	public void setStratchCardId(int stratchCardId) {
		this.stratchCardId = stratchCardId;
	}
	public String getPurchaseRegistrationStatus() {
		return purchaseRegistrationStatus;
	}
	public void setPurchaseRegistrationStatus(String purchaseRegistrationStatus) {
		this.purchaseRegistrationStatus = purchaseRegistrationStatus;
	}
	/**
	 * Reads the same field as getStratchCardId; for example, setStratchCardId(42) makes this
	 * return 42.
	 */
	public int getScratchCardId() {
		return stratchCardId;
	}
	public void setScratchCardId(int scratchCardId) {
		this.stratchCardId = scratchCardId;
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
	public String getPurchaseRegistrationId() {
		return purchaseRegistrationId;
	}
	public void setPurchaseRegistrationId(String purchaseRegistrationId) {
		this.purchaseRegistrationId = purchaseRegistrationId;
	}
	public String getEmailValue() {
		return emailValue;
	}
	public void setEmailValue(String emailValue) {
		this.emailValue = emailValue;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public int getScratchCardStatus() {
		return scratchCardStatus;
	}
	public void setScratchCardStatus(int scratchCardStatus) {
		this.scratchCardStatus = scratchCardStatus;
	}
	public String getPurchaseRegistrationDescription() {
		return purchaseRegistrationDescription;
	}
	public void setPurchaseRegistrationDescription(
			String purchaseRegistrationDescription) {
		this.purchaseRegistrationDescription = purchaseRegistrationDescription;
	}
	public String getPurchaseRegistrationDate() {
		return purchaseRegistrationDate;
	}
	public void setPurchaseRegistrationDate(String purchaseRegistrationDate) {
		this.purchaseRegistrationDate = purchaseRegistrationDate;
	}
	public String getPrizeName() {
		return prizeName;
	}
	public void setPrizeName(String prizeName) {
		this.prizeName = prizeName;
	}
	public String getPrizeDescription() {
		return prizeDescription;
	}
	public void setPrizeDescription(String prizeDescription) {
		this.prizeDescription = prizeDescription;
	}
	public String getMobileImageUrl() {
		return mobileImageUrl;
	}
	public void setMobileImageUrl(String mobileImageUrl) {
		this.mobileImageUrl = mobileImageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	/**
	 * Returns the text after the last slash of mobileImageUrl, so "images/prizes/cup.png" gives
	 * "cup.png". With no slash, lastIndexOf yields -1, the start index becomes 0 and the whole
	 * string comes back. A trailing slash gives an empty string, and a null mobileImageUrl throws
	 * NullPointerException.
	 */
	public String imageName(){
		return mobileImageUrl.substring(mobileImageUrl.lastIndexOf("/")+1);
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getItemDefinitionType() {
		return itemDefinitionType;
	}
	public void setItemDefinitionType(String itemDefinitionType) {
		this.itemDefinitionType = itemDefinitionType;
	}
	public String getPartnerLinkURL() {
		return partnerLinkURL;
	}
	public void setPartnerLinkURL(String partnerLinkURL) {
		this.partnerLinkURL = partnerLinkURL;
	}
	
	public String getPrizeExpiryDate() {
		return prizeExpiryDate;
	}
	public void setPrizeExpiryDate(String prizeExpiryDate) {
		this.prizeExpiryDate = prizeExpiryDate;
	}
	public String getScratchCardExpiryDate() {
		return scratchCardExpiryDate;
	}
	public void setScratchCardExpiryDate(String scratchCardExpiryDate) {
		this.scratchCardExpiryDate = scratchCardExpiryDate;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getQrcode() {
		return qrcode;
	}
	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}
	
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getClaimInstructions() {
		return claimInstructions;
	}
	public void setClaimInstructions(String claimInstructions) {
		this.claimInstructions = claimInstructions;
	}
	public String getShippingChannel() {
		return shippingChannel;
	}
	public void setShippingChannel(String shippingChannel) {
		this.shippingChannel = shippingChannel;
	}

	public String getFirstName() {
		return firstName;
	}
	/**
	 * Built by string concatenation, so null fields appear as the text null and numbers appear in
	 * their default decimal form. The value labelled scratchCardId comes from stratchCardId, and
	 * termsAndConditions and purchaseRegistrationStatus are not included.
	 */
	@Override
	public String toString() {
		return "id=" + id + ", companyId=" + companyId + ", companyName="
				+ companyName + ", firstName=" + firstName + ", lastName="
				+ lastName + ", purchaseRegistrationId="
				+ purchaseRegistrationId + ", scratchCardId=" + stratchCardId
				+ ", mobileNumber" + mobileNumber + ", emailValue" + emailValue
				+ ", scratchCardStatus=" + scratchCardStatus + ", qrcode="
				+ qrcode + ", purchaseRegistrationDescription="
				+ purchaseRegistrationDescription
				+ ", purchaseRegistrationDate="
				+ purchaseRegistrationDate + ", prizeName=" + prizeName
				+ ", prizeDescription=" + prizeDescription + ", imageUrl="
				+ imageUrl + ", mobileimageUrl=" + mobileImageUrl
				+ ", itemDefinitionType=" + itemDefinitionType + ", latitude="
				+ latitude + ", memberid="+memberId + ", longitude=" + longitude
				+ ", claimInstructions=" + claimInstructions
				+ ", partnerLinkURL=" + partnerLinkURL + ", prizeExpiryDate="
				+ prizeExpiryDate + ", shippingChannel=" + shippingChannel 
				+ ", scratchCardExpiryDate=" + scratchCardExpiryDate
				+ ", redemptionCode="+redemptionCode + ", redeemByDate="+redeemByDate
				+ ", orderId="+orderId;
				
	}

}
