/*
 * Keeps a TermsAndPrivacy reference behind a getter and setter in a Parcelable class;
 * describeContents returns 0, meaning the contents hold no special objects such as file
 * descriptors.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class TermsAndPrivacyParcel implements Parcelable {
	
	private TermsAndPrivacy termsAndPrivacy;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	public TermsAndPrivacy getTermsAndPrivacy() {
		return termsAndPrivacy;
	}
	public void setTermsAndPrivacy(TermsAndPrivacy termsAndPrivacy) {
		this.termsAndPrivacy = termsAndPrivacy;
	}

}
