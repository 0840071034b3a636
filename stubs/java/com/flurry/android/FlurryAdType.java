package com.flurry.android;

/** Stand-in for Flurry's ad types (not served). */
public enum FlurryAdType {
	WEB_TAKEOVER
}
