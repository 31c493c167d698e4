/*
 * Holds one snapshot of display metrics, written field by field through setters; only scaleFactor
 * can be read back. Nothing here derives one value from another, so the caller keeps the pixel,
 * dp, dpi and inch values consistent.
 */
package com.quavivia.mobile.rehau.datatypes;

/**
 * Display measurements gathered by CoreMethods.screenSize. scaleFactor is the display density
 * (1.0 for mdpi, 2.0 for xhdpi).
 */
public class ScreenInfo {

	private int widthPixels;
	private int heightPixels;
	private float scaleFactor;
	/**
	 * In Android units dp is pixels divided by density, so 720 px at scaleFactor 2.0 is 360 dp;
	 * the value is stored as passed, not computed.
	 */
	private float widthDp;
	private float heightDp;
	private float smallestWidth;
	private float widthDpi;
	private float heightDpi;
	private float widthInches;
	private float heightInches;
	private double screenSize;

	public void setWidthPixels(int widthPixels) {
		this.widthPixels = widthPixels;
	}
	public void setHeightPixels(int heightPixels) {
		this.heightPixels = heightPixels;
	}
	public float getScaleFactor() {
		return scaleFactor;
	}
	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}
	public void setWidthDp(float widthDp) {
		this.widthDp = widthDp;
	}
	public void setHeightDp(float heightDp) {
		this.heightDp = heightDp;
	}
	public void setSmallestWidth(float smallestWidth) {
		this.smallestWidth = smallestWidth;
	}
	public void setWidthDpi(float widthDpi) {
		this.widthDpi = widthDpi;
	}
	public void setHeightDpi(float heightDpi) {
		this.heightDpi = heightDpi;
	}
	public void setWidthInches(float widthInches) {
		this.widthInches = widthInches;
	}
	public void setHeightInches(float heightInches) {
		this.heightInches = heightInches;
	}
	public void setScreenSize(double screenSize) {
		this.screenSize = screenSize;
	}

}
