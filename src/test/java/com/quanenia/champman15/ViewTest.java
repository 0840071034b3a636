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

/** Jobs 3 and 4: the frame loop, touches and tilt. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest
{
	private static MotionEvent twoPointers(int action, float x0, float y0, float x1, float y1)
	{
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		properties[1].id = 1;
		properties[0].id = 0;
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesAndTiltReachNativeCodeInTouchSpace()
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Game game = new Game();
		game.surface(800, 480);
		DemoGLSurfaceView view = (DemoGLSurfaceView) game.activity.mGLView;
		assertEquals(960, view.m_tScreenW);
		assertEquals(620, view.m_tScreenH);
		int w = view.getWidth(), h = view.getHeight();
		view.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_MOVE, w / 2, 0, w, h));
		assertTrue(game.saw("nativeTouch 2 0 480 0"));
		assertTrue(game.saw("nativeTouch 2 1 960 620"));
		game.surface(480, 320);
		assertEquals(480, view.m_tScreenW);
		assertEquals(320, view.m_tScreenH);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 1.5f, -2, 9.75f }).build());
		assertTrue(game.saw("nativeOrientation 1.5 -2 9.75"));
	}

	@Test
	public void frameLoopRunsNativeCodeAndReleasesTouchesAfterAnInterruption()
	{
		Game game = new Game();
		game.surface(800, 480);
		DemoGLSurfaceView view = (DemoGLSurfaceView) game.activity.mGLView;
		view.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_DOWN, 0, 0, 0, 0));
		game.frames(2);
		assertEquals(2, game.engine().stream().filter("nativeProjectRun 0"::equals).count());
		assertFalse(game.saw("nativeTouch 1 1 0 0"));
		game.controller.pause();
		game.surface(800, 480);
		assertTrue(game.saw("nativeTouch 1 0 0 0"));
		assertTrue(game.saw("nativeTouch 1 1 0 0"));
		game.frames(1);
		assertTrue(game.saw("nativeProjectRun 0"));
	}
}
