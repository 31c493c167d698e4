/*
 * Holds a single Achievement reference behind a getter and setter, declared Parcelable with
 * describeContents returning 0, meaning no special contents such as file descriptors.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class AchievementParcel implements Parcelable {
   private Achievement achievement;

   public Achievement getAchievement() {
        return achievement;
   }

    public void setAchievement(Achievement achievement) {
        this.achievement = achievement;        
    }

@Override
public int describeContents() {
    return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
}
}
