/*
 * Wraps one Plumber in a Parcelable holder, stored with setPlumber and read back with getPlumber.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class PlumberParcel implements Parcelable{
   private Plumber plumber;
   
@Override
public int describeContents() {
    return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
}

public Plumber getPlumber() {
	return plumber;
}

public void setPlumber(Plumber plumber) {
	this.plumber = plumber;
}
}
