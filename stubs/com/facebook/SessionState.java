/*
 * Stand-in for the Facebook SDK 3 (com.facebook.SessionState): the states of a Session.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	/**
	 * CLOSED_LOGIN_FAILED is missing here. In the SDK it also counts as closed.
	 */
	CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
