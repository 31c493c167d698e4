/*
 * Stand-in for the Facebook SDK 3 (com.facebook.AppEventsLogger). Logs no app events.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	/**
	 * Logs nothing here, unlike the SDK, which records an app activation event.
	 */
	public static void activateApp(Context context) {
	}
}
