// Stand-in for Google Analytics v3's Fields: only the names melvaLin uses.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "screenName";
}
