/*
 * Wraps one checkIn object in a Parcelable holder, set through setCheckIn and read back through
 * getCheckIn.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckInParcel implements Parcelable {
   private checkIn checkin;

@Override
public int describeContents() {
    return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
}



public checkIn getCheckIn() {
    return checkin;
}

public void setCheckIn(checkIn checkIn) {
    checkin = checkIn;
}
}
