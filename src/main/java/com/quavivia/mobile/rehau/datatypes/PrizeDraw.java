/*
 * Carries one prize draw's title, draw date and image reference as plain strings, stored and
 * returned unchanged by its accessors.
 */
package com.quavivia.mobile.rehau.datatypes;

public class PrizeDraw {
	
	private String prizeDrawTitle;
	private String dateOfDraw;
	private String prizeDrawImage;

	public String getPrizeDrawTitle() {
		return prizeDrawTitle;
	}
	public void setPrizeDrawTitle(String prizeDrawTitle) {
		this.prizeDrawTitle = prizeDrawTitle;
	}
	public String getDateOfDraw() {
		return dateOfDraw;
	}
	public void setDateOfDraw(String dateOfDraw) {
		this.dateOfDraw = dateOfDraw;
	}
	public String getPrizeDrawImage() {
		return prizeDrawImage;
	}
	public void setPrizeDrawImage(String prizeDrawImage) {
		this.prizeDrawImage = prizeDrawImage;
	}
	
	/**
	 * Labels each value with its field name followed by a space, and an unset field prints as the
	 * text null.
	 */
	@Override
	public String toString(){
		String response="prizeDrawTitle= " + prizeDrawTitle + " dateOfDraw= " + dateOfDraw
				+ " prizeDrawImage= " + prizeDrawImage;
		return response;
	}

}
