/*
 * Stand-in for the Facebook SDK 3 (com.facebook.FacebookOperationCanceledException): a login
 * or permission request the user cancelled. The stand-in Session never cancels.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
