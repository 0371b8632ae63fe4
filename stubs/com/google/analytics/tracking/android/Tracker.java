// Stand-in for Google Analytics v3's Tracker: only the members melvaLin calls; it sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public interface Tracker {
	void set(String key, String value);

	void send(Map<String, String> params);
}
