package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Google Play billing, which is not served and has no store on this host. A purchase
 * flow is answered at once, unpaid; only a test's own call to {@link #setPaying} makes it paid.
 */
public class IabHelper {
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(boolean paid, String sku);
	}

	private static boolean sPaying = false;
	private int mRequestCode = -1;

	/** For tests only: whether the next purchases are paid. */
	public static void setPaying(boolean paying) {
		sPaying = paying;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		mRequestCode = requestCode;
		listener.onIabPurchaseFinished(sPaying, sku);
	}

	/** True when the result belongs to this helper's purchase flow; the flow has already been answered. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == mRequestCode;
	}
}
