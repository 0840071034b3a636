/*
 * Buys an item through the renderer's store calls and checks the result that reaches native code,
 * where the last number is 1 only when IabHelper's static flag is set.
 */
package com.quanenia.champman15;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store, as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	@After
	public void unpaid()
	{
		// The flag is static, so it is reset after each test.
		IabHelper.setPaying(false);
	}

	private static Game buy(int idx)
	{
		Game game = new Game();
		game.surface(800, 480);
		game.renderer.initStore();
		game.renderer.ddStoreBuy(idx);
		// Runs the tasks queued on the main looper, then one frame, before the check.
		shadowOf(Looper.getMainLooper()).idle();
		game.frames(1);
		return game;
	}

	@Test
	public void purchaseIsUnpaidByDefault()
	{
		assertTrue(buy(2).saw("nativePurchaseFinished 2 0"));
	}

	@Test
	public void purchaseIsPaidOnlyWhenBillingPays()
	{
		IabHelper.setPaying(true);
		Game game = buy(2);
		assertTrue(game.saw("nativePurchaseFinished 2 1"));
	}
}
