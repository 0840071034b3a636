package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which is not served. It sends nothing: it keeps the
 * session state, the user and the last logged event where a test can read them.
 */
public class FlurryAgent {
	public static boolean sessionOpen = false;
	public static String userId = null;
	public static String lastEvent = null;
	public static Map<String, String> lastEventParameters = null;

	public static void onStartSession(Context context, String apiKey) {
		sessionOpen = true;
	}

	public static void onEndSession(Context context) {
		sessionOpen = false;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		lastEvent = event;
		lastEventParameters = parameters;
	}
}
