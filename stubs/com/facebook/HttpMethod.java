/*
 * Stand-in for the Facebook SDK 3 (com.facebook.HttpMethod).
 */
package com.facebook;

public enum HttpMethod {
	/**
	 * Only POST exists here. The SDK's HttpMethod also has GET and DELETE.
	 */
	POST
}
