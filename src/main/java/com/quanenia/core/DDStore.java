package com.quanenia.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.android.vending.billing.IabHelper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The store. Purchases are asked of billing on the UI thread; each finished purchase waits here
 * until update(), on the GL thread, hands it to native code.
 */
public class DDStore
{
	private static final int PURCHASE_REQUEST_CODE = 10001;

	public static DDStore m_instance = null;
	private static String m_deviceID = null;

	private Activity m_activity;
	private Handler m_handler;
	private IabHelper m_billing = new IabHelper();
	// Each entry is {product index, 1 when paid else 0}.
	private Queue<int[]> m_finished = new ConcurrentLinkedQueue<int[]>();

	private DDStore(Activity activity, Handler handler)
	{
		m_activity = activity;
		m_handler = handler;
	}

	/**
	 * The device ID goes with each purchase as its payload.
	 */
	public static void setDeviceID(String deviceID)
	{
		m_deviceID = deviceID;
	}

	public static DDStore setup(Activity activity, Handler handler)
	{
		m_instance = new DDStore(activity, handler);
		return m_instance;
	}

	public void buy(final int idx)
	{
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_billing.launchPurchaseFlow(m_activity, Integer.toString(idx), PURCHASE_REQUEST_CODE,
						new IabHelper.OnIabPurchaseFinishedListener()
						{
							@Override
							public void onIabPurchaseFinished(boolean paid, String sku)
							{
								m_finished.offer(new int[] { idx, paid ? 1 : 0 });
							}
						}, m_deviceID);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		m_billing.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called each frame on the GL thread. Does nothing before setup.
	 */
	public static void update()
	{
		if (m_instance == null)
			return;
		for (int[] purchase = m_instance.m_finished.poll(); purchase != null; purchase = m_instance.m_finished.poll())
			nativePurchaseFinished(purchase[0], purchase[1] == 1);
	}

	private static native void nativePurchaseFinished(int idx, boolean paid);
}
