package com.AdX.tag;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the AdX tracking SDK, which is not served. It sends nothing: each event is kept
 * in {@link #events}, its name and values joined by spaces, where a test can read it.
 */
public class AdXConnect {
	public static final List<String> events = new ArrayList<String>();

	public static void getAdXConnectInstance(Context context, boolean update, int level) {
	}

	public static void getAdXConnectEventInstance(Context context, String event, String... values) {
		events.add(event + " " + String.join(" ", Arrays.asList(values)));
	}
}
