// Stand-in for Google Analytics v3's EasyTracker: only the members melvaLin calls; it sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EasyTracker implements Tracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public void set(String key, String value) {
	}

	/**
	 * Sends nothing, unlike the real tracker.
	 */
	public void send(Map<String, String> params) {
	}
}
