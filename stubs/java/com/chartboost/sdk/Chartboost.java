package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost ad SDK, which is not served. No ad is fetched from anywhere: a
 * cached location is ready, showing it puts it on screen, and back closes it.
 */
public class Chartboost {
	private static final Set<String> sCached = new HashSet<String>();
	private static String sShowing = null;

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
	}

	public static void setDelegate(ChartboostDelegate delegate) {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
		sShowing = null;
	}

	public static void cacheInterstitial(String location) {
		sCached.add(location);
	}

	public static void showInterstitial(String location) {
		if (sCached.remove(location))
			sShowing = location;
	}

	/** Closes a shown interstitial; false when none is on screen. */
	public static boolean onBackPressed() {
		boolean closed = sShowing != null;
		sShowing = null;
		return closed;
	}
}
