/*
 * Stand-in for the Facebook SDK 3 (com.facebook.FacebookRequestError): why a Request failed.
 */
package com.facebook;

public final class FacebookRequestError {

	private final FacebookException exception;

	FacebookRequestError(String message) {
		exception = new FacebookException(message);
	}

	public FacebookException getException() {
		return exception;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + exception.getMessage() + "}";
	}
}
