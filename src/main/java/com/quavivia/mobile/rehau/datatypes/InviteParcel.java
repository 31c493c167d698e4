/*
 * Holds one Invite reference for passing as a Parcelable; describeContents returns 0, so no file
 * descriptors are reported.
 */
package com.quavivia.mobile.rehau.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps one Invite. getInvite returns null until setInvite has been called.
 */
public class InviteParcel implements Parcelable {

	private Invite invite;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	public Invite getInvite() {
		return invite;
	}
	/**
	 * Keeps the reference itself, not a copy.
	 */
	public void setInvite(Invite invite) {
		this.invite = invite;
	}

}
