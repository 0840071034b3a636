/*
 * Checks what launching DemoActivity, and its later lifecycle steps, hand to native code and to
 * the game's services. Each test builds a Game, which runs the activity up to resume. The test
 * then inspects the native lines logged since that launch, Robolectric shadows and the state the
 * services record.
 */
package com.quanenia.champman15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;

import com.AdX.tag.AdXConnect;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Launch and the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchSetsUpNativeCodeAndServices() throws Exception
	{
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quanenia.champman15");
		// The deep link's query carries an ADXID value and a club value; only club should reach
		// native code.
		Game game = new Game(launcher.setData(Uri.parse("champman15://open?ADXID=x1&club=7")));
		DemoActivity activity = game.activity;
		AssetFileDescriptor pack = activity.getAssets().openFd("packres.png");
		assertTrue(game.saw("nativeSetDeviceID " + activity.m_deviceID));
		assertTrue(game.saw("nativeProjectCfg 1 0"));
		assertTrue(game.saw("nativeProjectCfg 4 0"));
		// The file-system line holds the APK path, the data directory, and where packres.png sits
		// inside the APK as an offset and a length.
		assertTrue(game.saw("nativeSetFileSystem " + activity.getApplicationInfo().sourceDir + " " + activity.getApplicationInfo().dataDir
				+ " " + pack.getStartOffset() + " " + pack.getLength()));
		pack.close();
		assertTrue(game.saw("nativeDeepLinkSetValue club 7"));
		// ADXID goes to AdX as a deep-link launch event and never into native code.
		assertFalse(game.engine().toString().contains("ADXID"));
		assertTrue(AdXConnect.events.contains("DeepLinkLaunch x1 "));
		assertTrue(game.saw("nativeResume"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(FlurryAgent.sessionOpen);
		assertTrue(FlurryAds.isAdReady(activity.adSpace));
		assertTrue(activity.mGoogleClient.isConnected());
		assertTrue(activity.m_FacebookManager.isSupported());
		assertTrue(activity.mGLView instanceof DemoGLSurfaceView);
	}

	@Test
	public void lifecycleReachesNativeCode()
	{
		Game game = new Game();
		game.activity.onWindowFocusChanged(true);
		game.activity.onWindowFocusChanged(false);
		// Focus gained and then lost pauses native code exactly once.
		assertEquals(1, game.engine().stream().filter("nativeSetPause"::equals).count());
		game.controller.pause();
		assertTrue(game.renderer.m_interupted);
		// Pausing marks the renderer interrupted and releases the wake lock held since launch.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		game.controller.saveInstanceState(new Bundle()).stop();
		assertFalse(game.activity.mGoogleClient.isConnected());
		assertFalse(FlurryAgent.sessionOpen);
		// Restart reconnects the Google client that stop dropped.
		game.controller.restart();
		assertTrue(game.activity.mGoogleClient.isConnected());
		game.controller.start().resume().destroy();
		assertTrue(game.saw("nativeExit"));
		// Over this whole sequence, native code saves state exactly three times.
		assertEquals(3, game.engine().stream().filter("nativeSaveState"::equals).count());
	}

	@Test
	public void focusLostBeforeFocusDoesNotPause()
	{
		Game game = new Game();
		game.activity.onWindowFocusChanged(false);
		game.activity.onWindowFocusChanged(false);
		// Focus lost without ever having been gained never pauses.
		assertFalse(game.saw("nativeSetPause"));
	}

	@Test
	public void backClosesChartboostFirst()
	{
		Game game = new Game();
		Chartboost.cacheInterstitial("Default");
		game.renderer.javaShowChartboostInterstitial();
		game.activity.onBackPressed();
		// The first back press closes the interstitial and does not finish the activity; only the
		// second finishes it.
		assertFalse(game.activity.isFinishing());
		game.activity.onBackPressed();
		assertTrue(game.activity.isFinishing());
	}
}
