/*
 * Holds one Company reference for passing as a Parcelable; describeContents returns 0, so no file
 * descriptors are reported.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps one Company. getCompany returns null until setCompany has been called.
 */
public class CompanyParcel implements Parcelable {

	private Company company;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	public Company getCompany() {
		return company;
	}
	/**
	 * Keeps the reference itself, so later changes to that Company show through getCompany.
	 */
	public void setCompany(Company company) {
		this.company = company;
	}

}
