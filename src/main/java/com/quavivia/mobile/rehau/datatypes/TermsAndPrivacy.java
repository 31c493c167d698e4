/*
 * Stores three strings, displayURL, displayPage and fileType, and each getter returns its value
 * unchanged; nothing checks the URL's form or the file type's value.
 */
package com.quavivia.mobile.rehau.datatypes;

public class TermsAndPrivacy {
	
	private String displayURL;
	private String displayPage;
	private String fileType;
	
	
	public String getDisplayURL() {
		return displayURL;
	}
	public void setDisplayURL(String displayURL) {
		this.displayURL = displayURL;
	}
	public String getDisplayPage() {
		return displayPage;
	}
	public void setDisplayPage(String displayPage) {
		this.displayPage = displayPage;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

}
