/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker),
 * which is not to be had here. It sends nothing: the hits it is sent are kept in a list
 * so that they can be read back.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance;

	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	/** Keeps a field (e.g. the screen name) that goes with every later hit. */
	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	/** Keeps the hit, with the fields set so far, instead of sending it. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
	}

	/**
	 * Does nothing here. The SDK's EasyTracker starts tracking the activity and, when automatic
	 * activity tracking is configured, sends a screen view.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
