/*
 * Drives the engine's sound calls through Game's renderer and controller, then reads
 * DemoActivity's static pool, ambience player and sound store by reflection to check the effect.
 * The Volumes shadow in @Config records each volume set on a pool stream.
 */
package com.quanenia.champman15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.AdX.tag.AdXConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** Sounds, as the engine plays them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Volumes.class)
public class SoundTest
{
	/** Keeps the volume last set on each pool stream. */
	@Implements(SoundPool.class)
	public static class Volumes extends ShadowSoundPool
	{
		/**
		 * Keyed by pool stream id; holds only the left volume.
		 */
		static final Map<Integer, Float> set = new HashMap<Integer, Float>();

		/**
		 * Replaces SoundPool's _setVolume on every pool in the test, so a volume set through the
		 * pool lands in this map.
		 */
		@Implementation
		protected void _setVolume(int stream, float left, float right)
		{
			set.put(stream, left);
		}
	}

	@Test
	public void soundsLoadPlayPauseResumeAndStop()
	{
		// The ambience's media info, which a device reads from the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.quanenia.champman15/" + R.raw.ambience_medium),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		Game game = new Game();
		// Before any sound is loaded there is no music to stop.
		game.renderer.javaSoundStop(0);
		// Creates the pool and the ambience player that the next lines read from DemoActivity's
		// static fields.
		game.renderer.javaLoadSound();
		// AdXConnect.events holds each event as its name, a space, then its values joined by
		// spaces.
		assertTrue(AdXConnect.events.contains("Launch  "));
		SoundPool pool = ReflectionHelpers.getStaticField(DemoActivity.class, "m_soundPool");
		MediaPlayer ambience = ReflectionHelpers.getStaticField(DemoActivity.class, "m_mediaPlayer");
		// By the asserts below, ids 2 and 15 play goal1 and substitution on the pool.
		game.renderer.javaPlaySound(2, 50, 0, 0);
		game.renderer.javaPlaySound(15, 80, 0, 0);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.goal1));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.substitution));
		// Id 0 plays the ambience on the media player, not the pool.
		game.renderer.javaPlaySound(0, 128, 0, 0);
		assertTrue(ambience.isPlaying());
		game.renderer.javaSoundVol(2, 20);
		AudioManager audio = (AudioManager) game.activity.getSystemService(Context.AUDIO_SERVICE);
		// The system stream is set to 5 of a maximum 10 before GloabalVol runs.
		shadowOf(audio).setStreamMaxVolume(10);
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
		DemoActivity.GloabalVol(2);
		int[] store = ReflectionHelpers.getStaticField(DemoActivity.class, "m_soundStore");
		// Entry 2 * 4 + 1 = 9 of the store is used as sound 2's stream id.
		assertEquals(0.6f, Volumes.set.get(store[2 * 4 + 1]), 0.001f);
		game.renderer.javaPauseAudio();
		assertFalse(ambience.isPlaying());
		game.controller.pause().stop().restart().resume();
		assertTrue(ambience.isPlaying());
		// The same call made before loading now stops the music.
		game.renderer.javaSoundStop(0);
		assertFalse(ambience.isPlaying());
		game.renderer.javaSoundStopAll();
		game.controller.start().resume().destroy();
		// After destroy the static pool field is null.
		assertNull(ReflectionHelpers.getStaticField(DemoActivity.class, "m_soundPool"));
	}
}
