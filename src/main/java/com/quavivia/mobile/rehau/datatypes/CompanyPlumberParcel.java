/*
 * Wraps one CompanyPlumber in a Parcelable holder, stored with setPlumber and read back with
 * getPlumber; describeContents reports 0.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class CompanyPlumberParcel implements Parcelable{
   private CompanyPlumber plumber;
   
@Override
public int describeContents() {
    return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
}

public CompanyPlumber getPlumber() {
	return plumber;
}

public void setPlumber(CompanyPlumber plumber) {
	this.plumber = plumber;
}
}
