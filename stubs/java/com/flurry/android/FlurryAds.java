package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Flurry's ad SDK, which is not served. No ad comes from anywhere: a fetched ad
 * space is ready, displaying it (when the listener agrees) opens it and uses it up, and removing
 * an open ad closes it, each told to the listener.
 */
public class FlurryAds {
	private static FlurryAdListener sListener;
	private static final Set<String> sReady = new HashSet<String>();
	private static final Set<String> sOpen = new HashSet<String>();
	public static Map<String, String> userCookies = null;

	public static void setAdListener(FlurryAdListener listener) {
		sListener = listener;
	}

	public static void setUserCookies(Map<String, String> cookies) {
		userCookies = cookies;
	}

	public static boolean isAdReady(String adSpace) {
		return sReady.contains(adSpace);
	}

	public static void fetchAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size) {
		sReady.add(adSpace);
		if (sListener != null)
			sListener.spaceDidReceiveAd(adSpace);
	}

	public static void displayAd(Context context, String adSpace, ViewGroup container) {
		if (sReady.contains(adSpace) && sListener != null && sListener.shouldDisplayAd(adSpace, FlurryAdType.WEB_TAKEOVER)) {
			sReady.remove(adSpace);
			sOpen.add(adSpace);
			sListener.onAdOpened(adSpace);
		}
	}

	public static void removeAd(Context context, String adSpace, ViewGroup container) {
		if (sOpen.remove(adSpace) && sListener != null)
			sListener.onAdClosed(adSpace);
	}
}
