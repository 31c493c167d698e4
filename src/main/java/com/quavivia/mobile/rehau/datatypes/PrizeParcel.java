/*
 * Holds a single Prize by reference behind a getter and setter, inside a class that implements
 * Android's Parcelable.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class PrizeParcel implements Parcelable {
	
	private Prize prize;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	public Prize getPrize() {
		return prize;
	}
	public void setPrize(Prize prize) {
		this.prize = prize;
	}

}
