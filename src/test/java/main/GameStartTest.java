/*
 * Checks that the game is alive when started through the test harness. The first test waits for a
 * frame with more than three colours, then waits for a key to change its pixels. The second counts
 * GameMain.tickCount across the activity controller's pause, resume and destroy. The private
 * helpers turn the harness's current bitmap into a pixel array and a count of distinct colours.
 */
package main;

import android.graphics.Bitmap;

import harness.Game;
import harness.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** The game starts as the launcher starts it: its first screen is drawn, and it answers a key. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {
	@Test
	public void firstScreenIsDrawnAndAnswersAKey() throws Exception {
		Game game = Game.start();
		// More than three distinct colours counts as a painted screen, so a blank or single-colour
		// bitmap keeps the wait polling; frame() wraps the checked exception so it can be called
		// inside the lambda.
		assertTrue("no frame painted", game.runUntil(5000, () -> colours(frame(game)) > 3));
		int[] before = pixels(game.frame());
		game.key("down");
		assertTrue("the key changed nothing", game.runUntil(3000, () -> !java.util.Arrays.equals(before, pixels(frame(game)))));
		game.stop();
	}

	/** The activity's life cycle runs the MIDlet's startApp() (the loop starts), pauseApp() (it pauses) and destroyApp() (the game ends). */
	@Test
	public void pausingStopsTheLoopAndResumingRestartsIt() throws Exception {
		Game game = Game.start();
		int t = GameMain.tickCount;
		assertTrue("the loop does not run", game.runUntil(2000, () -> GameMain.tickCount > t + 2));
		game.controller.pause();
		game.run(200);
		int paused = GameMain.tickCount;
		// A further 400 ms with an unchanged count shows that no tick ran while paused, not only
		// that the count was read too soon.
		game.run(400);
		assertEquals("the loop ran while paused", paused, GameMain.tickCount);
		game.controller.resume();
		assertTrue("the loop did not resume", game.runUntil(2000, () -> GameMain.tickCount > paused + 2));
		game.controller.pause().stop().destroy();
		assertTrue(game.controller.get().isFinishing());
	}

	private static Bitmap frame(Game game) {
		try {
			return game.frame();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	private static int colours(Bitmap b) {
		// A missing bitmap counts as zero colours, so the wait keeps polling instead of throwing.
		if (b == null)
			return 0;
		java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
		for (int p : pixels(b))
			seen.add(p);
		return seen.size();
	}
}
