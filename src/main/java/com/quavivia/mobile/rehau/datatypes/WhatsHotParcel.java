/*
 * Holds a WhatsHot reference behind a getter and setter in a class that implements Android's
 * Parcelable interface.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class WhatsHotParcel implements Parcelable {

	private WhatsHot whatsHot;

	@Override
	public int describeContents() {
		return 0;
	}

	public WhatsHot getWhatsHot() {
		return whatsHot;
	}

	public void setWhatsHot(WhatsHot whatsHot) {
		this.whatsHot = whatsHot;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
