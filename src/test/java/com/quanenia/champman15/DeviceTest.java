/*
 * Checks the renderer's device calls that native code makes, under Robolectric: vibration and
 * haptic feedback, saved records written at once or on the next frame, the share chooser and
 * browser intents, and app, OS, language, package and network info. Each test builds its own Game,
 * which launches DemoActivity and exposes its renderer. The tests then assert on Robolectric
 * shadows or on the values the renderer returns. Only the deferred-save test creates the surface
 * and runs a frame, because that write waits for onDrawFrame.
 */
package com.quanenia.champman15;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Vibration, saves, sharing and device info, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	@Test
	public void vibratesAndGivesHapticFeedback()
	{
		Game game = new Game();
		game.renderer.javaVibrate(120);
		// The vibrator's shadow records the length of the last vibrate call, so the 120 ms asked
		// for must arrive unchanged.
		assertEquals(120, shadowOf((Vibrator) game.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		game.renderer.javaPerformHapticFeedback();
		// The feedback is performed on the GL view, with the virtual-key constant.
		assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(game.activity.mGLView).lastHapticFeedbackPerformed());
	}

	@Test
	public void savesAreWrittenAndRead()
	{
		Game game = new Game();
		// A record that was never written reads back as null, not as an empty array.
		assertNull(game.renderer.javaReadRMS("career"));
		// The length argument limits what is stored: six of the seven bytes, so the read gives
		// "season" without the digit.
		assertTrue(game.renderer.javaWriteRMS("career", "season1".getBytes(UTF_8), 6));
		assertArrayEquals("season".getBytes(UTF_8), game.renderer.javaReadRMS("career"));
		// The second write replaces the record, and the expected "on2" is the three bytes of
		// "season2" from index 4.
		assertTrue(game.renderer.javaWriteRMS("career", "season2".getBytes(UTF_8), 3, 4));
		assertArrayEquals("on2".getBytes(UTF_8), game.renderer.javaReadRMS("career"));
		DemoRenderer.writeLastUser(game.activity, "Kim");
		assertEquals("Kim", DemoRenderer.readLastUser(game.activity));
	}

	@Test
	public void laterSaveIsWrittenOnTheNextFrameAndOnlyTheLastOne()
	{
		Game game = new Game();
		game.surface(800, 480);
		game.renderer.javaWriteRMSLater("career", "first".getBytes(UTF_8), 5);
		game.renderer.javaWriteRMSLater("career", "second".getBytes(UTF_8), 6);
		// Writes queued for later touch nothing until a frame runs.
		assertNull(game.renderer.javaReadRMS("career"));
		game.frames(1);
		// After one frame the record holds the later of the two buffers.
		assertArrayEquals("second".getBytes(UTF_8), game.renderer.javaReadRMS("career"));
	}

	@Test
	public void sharesTextAndOpensWebPages()
	{
		Game game = new Game();
		game.renderer.javaShare("Share", "Won the cup");
		Intent chooser = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text begins with the message and two newlines; what follows them is left
		// unchecked.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Won the cup\n\n"));
		game.renderer.javaWebView("http://example.com/news");
		Intent view = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/news", view.getDataString());
	}

	@Test
	public void reportsDeviceInfo()
	{
		Game game = new Game();
		assertEquals("1.0", game.renderer.javaGetAppVersion());
		assertEquals(Build.VERSION.RELEASE, game.renderer.javaGetOSVersion());
		assertEquals("en", game.renderer.javaGetLanguage());
		assertEquals("com.quanenia.champman15", game.renderer.javaGetPackage());
		// The device's networks as Android names them: mobile data off, Wi-Fi connected.
		ConnectivityManager connectivity = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The names are indexed by type, and TYPE_MOBILE is 0 and TYPE_WIFI is 1, so names[type]
		// matches each constant.
		String[] names = { "MOBILE", "WIFI" };
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
		{
			NetworkInfo network = ShadowNetworkInfo.newInstance(null, type, 0, true, type == ConnectivityManager.TYPE_WIFI);
			// The type name is set by reflection so that getTypeName reports "MOBILE" or "WIFI".
			ReflectionHelpers.setField(network, "mTypeName", names[type]);
			shadowOf(connectivity).setNetworkInfo(type, network);
		}
		assertTrue(game.renderer.javeHaveNetworkConnection());
	}
}
