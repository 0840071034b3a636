/*
 * Feeds touches and accelerometer readings to the GL view and reads, from Game's log of native
 * calls, what the engine got. Positions are scaled from view pixels into the touch space
 * m_tScreenW by m_tScreenH, set when the surface changes. Fingers still down when the game is
 * interrupted are released once the surface returns.
 */
package com.quanenia.champman15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The frame loop, touches and tilt. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest
{
	/** A touch with a pointer for each id, at the x and y that follow in turn. */
	private static MotionEvent touch(int action, int[] ids, float... xy)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; ++i)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both times, meta and button state, device, edge flags, source and flags are 0; x and y
		// precision are 1.
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Puts pointer index 1 in the action bits, so POINTER_DOWN or POINTER_UP refers to the second
	 * pointer.
	 */
	private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	private static long touches(Game game)
	{
		return game.engine().stream().filter(line -> line.startsWith("nativeTouch")).count();
	}

	@Test
	public void touchesAndTiltReachNativeCodeInTouchSpace()
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric has no accelerometer unless one is added.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Game game = new Game();
		game.surface(800, 480);
		DemoGLSurfaceView view = (DemoGLSurfaceView) game.activity.mGLView;
		assertEquals(960, view.m_tScreenW);
		assertEquals(620, view.m_tScreenH);
		int w = view.getWidth(), h = view.getHeight();
		// Traced: x = w / 2 becomes 480 of 960, and (w, h) becomes 960 620; nativeTouch gives
		// action code, pointer id, x and y, with 2 for a move.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] { 0, 1 }, w / 2, 0, w, h));
		assertTrue(game.saw("nativeTouch 2 0 480 0"));
		assertTrue(game.saw("nativeTouch 2 1 960 620"));
		// With the second pointer going down, id 8 gets code 0 and id 3 is sent as a move.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | SECOND, new int[] { 3, 8 }, 0, 0, w, h));
		assertTrue(game.saw("nativeTouch 2 3 0 0"));
		assertTrue(game.saw("nativeTouch 0 8 960 620"));
		// Going up, id 8 gets code 1 at x 480, half of 960.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | SECOND, new int[] { 3, 8 }, w / 2, 0, w / 2, h));
		assertTrue(game.saw("nativeTouch 2 3 480 0"));
		assertTrue(game.saw("nativeTouch 1 8 480 620"));
		// For a 480 by 320 surface the touch space equals the surface size.
		game.surface(480, 320);
		assertEquals(480, view.m_tScreenW);
		assertEquals(320, view.m_tScreenH);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 1.5f, -2, 9.75f }).build());
		// The accelerometer values reach native code unchanged.
		assertTrue(game.saw("nativeOrientation 1.5 -2 9.75"));
	}

	@Test
	public void frameLoopRunsNativeCodeAndReleasesTouchesAfterAnInterruption()
	{
		Game game = new Game();
		game.surface(800, 480);
		DemoGLSurfaceView view = (DemoGLSurfaceView) game.activity.mGLView;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] { 0, 1 }, 0, 0, 0, 0));
		game.frames(2);
		// Each frame calls nativeProjectRun with 0 once.
		assertEquals(2, game.engine().stream().filter("nativeProjectRun 0"::equals).count());
		assertFalse(game.saw("nativeTouch 1 1 0 0"));
		game.controller.pause();
		// Across the pause and surface change, both fingers still down are released with code 1 at
		// 0 0.
		game.surface(800, 480);
		assertTrue(game.saw("nativeTouch 1 0 0 0"));
		assertTrue(game.saw("nativeTouch 1 1 0 0"));
		game.frames(1);
		assertTrue(game.saw("nativeProjectRun 0"));
		// Fingers 0 and 1 down, then 0 and 1 up: nothing is left to release.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] { 0 }, 0, 0));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | SECOND, new int[] { 0, 1 }, 0, 0, 0, 0));
		// Without index bits this lifts pointer index 0, id 0; the ACTION_UP after it lifts id 1.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, new int[] { 0, 1 }, 0, 0, 0, 0));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new int[] { 1 }, 0, 0));
		long lifted = touches(game);
		game.controller.pause();
		game.surface(800, 480);
		// No finger is held, so the interruption sends no further nativeTouch.
		assertEquals(lifted, touches(game));
	}
}
