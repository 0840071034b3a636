package com.quanenia.champman15;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The game's GL view. Touches are scaled from the view's size into the touch space
 * (m_tScreenW x m_tScreenH) that the renderer chooses, and passed to native code with the
 * accelerometer values.
 */
public class DemoGLSurfaceView extends GLSurfaceView
{
	public DemoRenderer mRenderer;
	public int m_tScreenW;
	public int m_tScreenH;

	/**
	 * Each pointer that is down as {id, x, y} in touch space, else null, so that a touch still
	 * down when the game is interrupted can be released.
	 */
	private int[][] m_touches = new int[2][];

	public DemoGLSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mRenderer = new DemoRenderer();
		setRenderer(mRenderer);
	}

	public void setActivity(DemoActivity activity)
	{
		mRenderer.m_main = activity;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		final int action = event.getActionMasked();
		final int count = EclairMethods.getPointerCount(event);
		for (int i = 0; i < count; ++i)
		{
			int[] touch = { EclairMethods.getPointerId(event, i),
					EclairMethods.getX(event, i) * m_tScreenW / getWidth(),
					EclairMethods.getY(event, i) * m_tScreenH / getHeight() };
			// A second finger going down or up is that pointer's own down or up; the other moves.
			int own = action;
			if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
				own = i != event.getActionIndex() ? MotionEvent.ACTION_MOVE
						: action == MotionEvent.ACTION_POINTER_DOWN ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
			m_touches[i] = own == MotionEvent.ACTION_UP || own == MotionEvent.ACTION_CANCEL ? null : touch;
			nativeTouch(own, touch[0], touch[1], touch[2]);
		}
		for (int i = count; i < m_touches.length; ++i)
			m_touches[i] = null;
		return true;
	}

	public void setOrientation(float x, float y, float z)
	{
		nativeOrientation(x, y, z);
	}

	/**
	 * Releases each pointer still down and clears the touch state.
	 */
	public void initTouchVars()
	{
		for (int i = 0; i < m_touches.length; ++i)
		{
			if (m_touches[i] != null)
				nativeTouch(MotionEvent.ACTION_UP, m_touches[i][0], m_touches[i][1], m_touches[i][2]);
			m_touches[i] = null;
		}
	}

	private native void nativeTouch(int action, int id, int x, int y);

	private native void nativeOrientation(float x, float y, float z);
}
