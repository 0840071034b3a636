package com.google.android.gms.common;

import android.app.PendingIntent;

/** Stand-in for Google Play services' connection result (not served). */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mErrorCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public boolean isSuccess() {
		return mErrorCode == SUCCESS;
	}

	/**
	 * Unlike Play services, this ignores the error code; only the resolution counts.
	 */
	public boolean hasResolution() {
		return mResolution != null;
	}

	public PendingIntent getResolution() {
		return mResolution;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + mErrorCode + ", resolution=" + mResolution + "}";
	}
}
