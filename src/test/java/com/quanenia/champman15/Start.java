package com.quanenia.champman15;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game as a user would, under Robolectric: DemoActivity from its launcher intent, then
 * the GL thread's part (surface created, surface changed to 800x480, three frames), pause and
 * destroy. The engine stand-in prints what reached native code; Facebook's requests go to a
 * server on this machine (Game).
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		Game game = new Game();
		game.surface(800, 480);
		game.frames(3);
		game.controller.pause().stop().destroy();
	}
}
