/*
 * Checks how the activity and renderer use the advertising ID, Google Play Games, Flurry ads and
 * events, and AdX tracking. These libraries' static fields hold what the calls did and what the
 * next call returns. Tests set those fields before launching a Game, and reset puts the two shared
 * ones back after each test. Google Play connection outcomes come from GoogleApiClient.nextResult,
 * which a test changes to force a sign-in failure and then a success.
 */
package com.quanenia.champman15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.AdX.tag.AdXConnect;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/** Advertising ID, Google Play Games, ads and tracking. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	@After
	public void reset()
	{
		// Static state outlives a test, so it is put back: no advertising info, and a successful
		// next connection.
		AdvertisingIdClient.info = null;
		GoogleApiClient.nextResult = new ConnectionResult(ConnectionResult.SUCCESS, null);
	}

	@Test
	public void advertisingIdIsEnabledUnlessTrackingIsLimited()
	{
		// Info holds the ID and the limit-tracking flag; with tracking not limited, the ID reaches
		// native code.
		AdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-7", false);
		new Game().await("nativeEnableAdvertisingId ad-7");
		AdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-8", true);
		// A second Game sees only lines logged since its own launch, so the earlier ID line cannot
		// satisfy this wait.
		new Game().await("nativeDisableAdvertisingId");
	}

	@Test
	public void leaderboardsAndAchievements()
	{
		Game game = new Game();
		ShadowActivity activity = shadowOf(game.activity);
		game.renderer.javaOpenLeaderboard("868416");
		ShadowActivity.IntentForResult board = activity.getNextStartedActivityForResult();
		// The leaderboard screen starts for a result with request code 777 and carries the
		// leaderboard id as an extra.
		assertEquals(777, board.requestCode);
		assertEquals("868416", board.intent.getStringExtra("leaderboardId"));
		game.renderer.javaSubmitScore("868416", 1500);
		assertEquals(1500L, (long) Games.Leaderboards.scores.get("868416"));
		assertFalse(game.renderer.javaGetAchievement("first_win"));
		// The achievement query returns false and starts an activity for a result with code 45678.
		assertEquals(45678, activity.getNextStartedActivityForResult().requestCode);
		game.renderer.javaSubmitAchievement("first_win");
		assertTrue(Games.Achievements.unlocked.contains("first_win"));
		// Not connected: the screen waits for a connection.
		game.activity.mGoogleClient.disconnect();
		game.renderer.javaOpenLeaderboard("868416");
		// While disconnected nothing starts, and afterwards the client is connected again.
		assertNull(activity.getNextStartedActivityForResult());
		assertTrue(game.activity.mGoogleClient.isConnected());
	}

	@Test
	public void signInResolutionRunsOneAtATime()
	{
		Game game = new Game();
		PendingIntent first = PendingIntent.getActivity(game.activity, 1, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
		PendingIntent second = PendingIntent.getActivity(game.activity, 2, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
		GoogleApiClient.nextResult = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, first);
		// Restarting reconnects the client, the connection fails with the first resolution, and
		// the activity launches that resolution's intent sender.
		game.controller.pause().stop().restart();
		assertEquals(first.getIntentSender(), shadowOf(game.activity).getLastIntentSenderRequest().intentSender);
		game.activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, second));
		// A failure that arrives while that resolution is still open does not launch the second
		// one.
		assertEquals(first.getIntentSender(), shadowOf(game.activity).getLastIntentSenderRequest().intentSender);
		// The user signs in; the result is the resolution's (request code RC_SIGN_IN).
		GoogleApiClient.nextResult = new ConnectionResult(ConnectionResult.SUCCESS, null);
		// A result with code 65456464 and RESULT_OK reconnects, this time successfully.
		game.activity.onActivityResult(65456464, Activity.RESULT_OK, null);
		assertTrue(game.activity.mGoogleClient.isConnected());
		game.activity.mGoogleClient.disconnect();
		game.activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, second));
		// With the earlier resolution finished, the next failure launches its own.
		assertEquals(second.getIntentSender(), shadowOf(game.activity).getLastIntentSenderRequest().intentSender);
	}

	@Test
	public void flurryAndAdxTracking()
	{
		Game game = new Game();
		assertTrue(game.renderer.javaShowFlurryInterstitial());
		assertTrue(game.renderer.javaShowingFlurry());
		// While the Flurry interstitial shows, shouldDisplayAd returns false for a web takeover.
		assertFalse(game.activity.shouldDisplayAd(game.activity.adSpace, FlurryAdType.WEB_TAKEOVER));
		game.controller.pause().stop();
		assertFalse(game.renderer.javaShowingFlurry());
		// Stopping clears the showing flag, and an ad is ready in the ad space again.
		assertTrue(FlurryAds.isAdReady(game.activity.adSpace));
		// An ad that fails to render never closes.
		game.renderer.javaShowFlurryInterstitial();
		game.activity.onRenderFailed(game.activity.adSpace);
		// A render failure clears the showing flag, since no close will follow.
		assertFalse(game.renderer.javaShowingFlurry());
		game.renderer.javaSetupFlurryRewards("guid-1");
		assertEquals("guid-1", FlurryAgent.userId);
		// The rewards GUID becomes both Flurry's user id and the udid cookie.
		assertEquals("guid-1", FlurryAds.userCookies.get("udid"));
		game.renderer.javaFlurryEvent("match", new String[] { "result", "won", "extra" });
		assertEquals("match", FlurryAgent.lastEvent);
		// Parameters are key and value pairs from the array; the unpaired trailing "extra" is
		// dropped.
		assertEquals(Collections.singletonMap("result", "won"), FlurryAgent.lastEventParameters);
		game.renderer.javaHasoffersEvent("coins", 0.7f);
		// The amount reaches AdX with two decimals, so 0.7 becomes "0.70 USD".
		assertTrue(AdXConnect.events.contains("Sale 0.70 USD coins"));
	}
}
