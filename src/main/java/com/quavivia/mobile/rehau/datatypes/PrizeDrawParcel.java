/*
 * Wraps a PrizeDraw, held by reference through a getter and setter, in a class that implements
 * Android's Parcelable interface.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class PrizeDrawParcel implements Parcelable {
	
	private PrizeDraw prizeDraw;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	public PrizeDraw getPrizeDraw() {
		return prizeDraw;
	}
	public void setPrizeDraw(PrizeDraw prizeDraw) {
		this.prizeDraw = prizeDraw;
	}

}
