/*
 * Looks up the Google Play advertising ID on a background thread that the constructor starts, then
 * tells native code the result. If the lookup throws one of the three caught exceptions, or the
 * user has limited ad tracking, native code gets nativeDisableAdvertisingId. Otherwise the ID
 * string goes to nativeEnableAdvertisingId.
 */
package com.quanenia.champman15;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class DCPlatform implements Runnable {
  private Thread      mThread = null;
  private Activity    mActivity = null;

  public DCPlatform(Activity activity) {
    mActivity = activity;
    mThread = new Thread(this);
    start();
  }

  public void clear() {
    mThread = null;
  }

  public void start() {
    mThread.start();
  }

  @Override
  public void run() {
    AdvertisingIdClient.Info advertisingIdInfo;
    String advertisingId;
    boolean limitAdTracking;

    try {
      // getAdvertisingIdInfo blocks and may not be called on the main thread, which is why this
      // call sits in run().
      advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
    } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
      nativeDisableAdvertisingId();
      return;
    }

    advertisingId = advertisingIdInfo.getId();
    limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled();
    if (!limitAdTracking) {
      nativeEnableAdvertisingId(advertisingId);
    } else {
      nativeDisableAdvertisingId();
    }
  }

  private native void nativeEnableAdvertisingId(String mAdvertisingId);
  private native void nativeDisableAdvertisingId();
}
