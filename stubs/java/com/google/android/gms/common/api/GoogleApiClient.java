package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' client, which is not served. There is no Play services
 * host here: connect() answers at once with {@link #nextResult}, success unless a test sets a
 * failure, and tells the client's listeners.
 */
public class GoogleApiClient {
	public static ConnectionResult nextResult = new ConnectionResult(ConnectionResult.SUCCESS, null);

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient = new GoogleApiClient();

		public Builder(Context context) {
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mClient.mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mClient.mFailedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private ConnectionCallbacks mCallbacks;
	private OnConnectionFailedListener mFailedListener;
	private boolean mConnected = false;

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return false;
	}

	public void connect() {
		ConnectionResult result = nextResult;
		mConnected = result.isSuccess();
		if (mConnected)
			mCallbacks.onConnected(null);
		else
			mFailedListener.onConnectionFailed(result);
	}

	public void disconnect() {
		mConnected = false;
	}
}
