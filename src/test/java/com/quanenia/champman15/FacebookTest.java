/*
 * Drives FacebookManager against Game's local HTTP server, which sits behind Facebook's https
 * addresses, so the handler in signedIn answers every Graph call. signedIn stores a cached login
 * token and serves the profile, friends and picture paths. It then waits until native code hears
 * of the login. The tests then call the manager and poll until the expected native line appears.
 * Each request is logged as method, path and body so that the screenshot upload can be found. The
 * shared manager is signed out after every test.
 */
package com.quanenia.champman15;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.AdX.tag.AdXConnect;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Facebook, with its Graph API played by a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	/**
	 * The server's pool threads add to this list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	@After
	public void signOut()
	{
		FacebookManager.getInstance().signOut();
	}

	private Game signedIn() throws Exception
	{
		// A token that Facebook's login left on the device earlier, in a new process's SDK.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "made-up-token");
		// The expiry is one hour (3600000 ms) from now, so the cached token has not run out when
		// the session loads it.
		TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000);
		TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
		TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile"));
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
		byte[] picture = RuntimeEnvironment.getApplication().getAssets().open("packres.png").readAllBytes();
		Game.serve("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
			// Picture 7 gets the bundled PNG's bytes, /me gets a user, and /me/friends gets two
			// friend ids. Any other path, picture 8 included, gets "{}".
			byte[] body = path.equals("/7/picture") ? picture
					: (path.endsWith("/me") ? "{\"id\":\"42\",\"name\":\"Kim Lee\"}" : path.endsWith("/me/friends") ? "{\"data\":[{\"id\":\"7\"},{\"id\":\"9\"}]}" : "{}").getBytes(ISO_8859_1);
			// Picture 8 alone answers 404, which exercises the failed image request.
			exchange.sendResponseHeaders(path.equals("/8/picture") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		Game game = new Game();
		// Waits until native code has been told of the login restored from the cached token.
		game.await("nativeFBLoggedIn");
		return game;
	}

	private static void update(Game game, String line)
	{
		// Each poll calls update before checking for the line, so queued results have their chance
		// to reach native code.
		Game.until(() -> {
			FacebookManager.getInstance().update();
			return game.saw(line);
		});
	}

	@Test
	public void signedInUserFriendsImagesScreenshotAndSignOut() throws Exception
	{
		Game game = signedIn();
		FacebookManager facebook = game.activity.m_FacebookManager;
		assertEquals("Kim Lee", facebook.getCurrentUserDisplayName());
		assertEquals("42", facebook.getCurrentUserID());
		facebook.getFriends();
		// The two friend ids from the served list arrive joined by a comma.
		update(game, "nativeProcessFriendsList 7,9");
		facebook.requestProfileImage("7", 0, 50, 50);
		facebook.requestProfileImage("8", 1, 50, 50);
		update(game, "nativeProcessImageRequest 7 0 10000 50 50");
		// The 404 for user 8 reaches native code as "null 0 0" in place of the data and sizes.
		update(game, "nativeProcessImageRequest 8 1 null 0 0");
		facebook.shareScreenshot("Top of the league");
		// The upload is matched by method, by a path ending in /me/photos (the space after it ends
		// the path in the log entry) and by the caption in its body.
		Game.until(() -> requests.stream().anyMatch(r -> r.startsWith("POST /") && r.contains("/me/photos ") && r.contains("Top of the league")));
		signOut();
		assertFalse(facebook.isSignedIn());
	}

	@Test
	public void invitedUsersReachNativeCodeWithoutEmptyIds() throws Exception
	{
		Game game = signedIn();
		game.activity.m_FacebookManager.invite("Join my league", "Invite");
		// Facebook's dialog answers with the request and whom it went to.
		Bundle sent = new Bundle();
		sent.putString("request", "r1");
		sent.putString("to[0]", "7");
		// An empty recipient among the dialog's to[] entries.
		sent.putString("to[1]", "");
		sent.putString("to[2]", "9");
		((WebDialog) ShadowDialog.getLatestDialog()).getOnCompleteListener().onComplete(sent, null);
		// Native code gets only 7 and 9; the empty entry is dropped.
		update(game, "nativeProcessInviteList 7,9");
	}

	@Test
	public void askedSignInOpensLoginAndItsResultEndsIt()
	{
		Game game = new Game();
		FacebookManager facebook = game.activity.m_FacebookManager;
		// Cleared so that the assertion below sees only the events this sign-in logs.
		AdXConnect.events.clear();
		facebook.signIn();
		assertTrue(facebook.isSigningIn());
		Intent login = shadowOf(game.activity).getNextStartedActivityForResult().intent;
		// Sign-in starts Facebook's login activity for a result.
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		assertEquals(Arrays.asList("Register  "), AdXConnect.events);
		// The user backs out of Facebook's login.
		game.activity.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
		// Signing in ends once the cancelled result has been handled on the main looper.
		Game.until(() -> !facebook.isSigningIn());
		assertFalse(facebook.isSignedIn());
		// Without the Facebook app there is no share dialog.
		facebook.sharePost("Cup won", "http://127.0.0.1/", null, null, null);
		// Facebook's helper failed to set up.
		ReflectionHelpers.setField(facebook, "mUIHelper", null);
		// With the UI helper gone, signing out must still return; the test passes only if no
		// exception escapes here or from sharePost above.
		facebook.signOut();
	}
}
