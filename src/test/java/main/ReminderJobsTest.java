/*
 * Enters a game, opens the main menu and starts the slime race, then checks the race's counters
 * and text on GameMain. It proves the timer and the notice are drawn by counting frame pixels near
 * their colours against counts taken before the race. It then waits for the race's reminder to
 * reach the quick row, taps it to show its text, and tries to start the race a second time. near
 * and pixels share no state, and each pixels call reads and scans one whole frame.
 */
package main;

import android.graphics.Bitmap;

import app.engine.PacketHandler;
import app.engine.WorldEntry;
import app.scene.WorldMap;

import harness.Game;
import harness.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * Reminders and counters: the main menu's activity (the slime race) brings the countdown, the counters, the
 * progress bar, the bonus and the notice, drawn over the world from their packets; the race's reminder shows
 * in the quick row when its time comes, and a tap on it shows what it says. Joining again is refused.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReminderJobsTest {
	@Test
	public void theRaceDrawsItsCountersAndItsReminderShowsAtItsTime() throws Exception {
		Game game = WorldEntry.enter(1);
		// These counts are taken before the menu opens, so the later checks only need more
		// matching pixels than this and colours already in the world cannot fail them.
		int timerBefore = pixels(game, 0x00ff00), noticeBefore = pixels(game, 0xff8000);
		GameMain main = PacketHandler.getGame();

		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "r:0B000015", () -> GameMain.countdownOn);
		assertTrue("no overlays", game.runUntil(3000, () -> main.scoreVisible && GameMain.barVisible && GameMain.bonusCount == 2
				&& GameMain.noticeVisible && main.minutesLeft + main.secondsLeft > 0));
		assertEquals(0, GameMain.currentCount);
		assertEquals(3, GameMain.countdownMax);
		assertEquals(3, GameMain.barMax);
		assertEquals("Slime race", GameMain.statusText);
		assertEquals(4, main.scoreMax);
		game.run(1200);
		assertTrue("the timer is not drawn", pixels(game, 0x00ff00) > timerBefore);
		assertTrue("the notice is not drawn", pixels(game, 0xff8000) > noticeBefore);
		// This is the time left in seconds, for example 1 minute 20 giving 80; after 2100 more,
		// the same sum must be smaller.
		int seconds = main.minutesLeft * 60 + main.secondsLeft;
		game.run(2100);
		assertTrue("the countdown does not run", main.minutesLeft * 60 + main.secondsLeft < seconds);

		// the race's reminder (kind 6) waits; the one the server marks due comes into the quick row
		assertTrue(main.reminders.size() > 0);
		assertTrue("the reminder did not come at its time", game.runUntil(8000, () -> main.quickReminders.size() > 0
				&& ((Reminder) main.quickReminders.lastElement()).label.startsWith("Slime Race")));
		// The tap point comes from the map's top offset and panelHeight, 5 pixels inside the quick
		// row's slot, so any change to that layout must move this point too.
		int y = PacketHandler.getMap().topOffset + 35 + WorldMap.panelHeight + 5;
		game.tap(GameMain.screenWidth - WorldMap.panelHeight + 5, y);
		assertTrue("the reminder's text is not shown", game.runUntil(3000, () -> MenuDriver.top() != null
				&& "msg".equals(MenuDriver.top().kind)));
		// Showing the reminder's text takes it out of the quick row.
		assertEquals(0, main.quickReminders.size());
		WorldEntry.press(game, "soft2", () -> MenuDriver.top() == null, 3000);

		// a second start while the race runs is refused
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "r:0B000015", () -> MenuDriver.logHas("The race is on"));
	}

	/** The colour, or one the text's smoothing made of it. */
	private static boolean near(int pixel, int rgb) {
		// The loop compares blue, green and red (shifts 0, 8, 16) and never reads alpha; each may
		// differ by up to 40, so 0xe89a20 still counts as 0xff8000 (differences 23, 26, 32).
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((pixel >> shift & 0xff) - (rgb >> shift & 0xff)) > 40)
				return false;
		return true;
	}

	private static int pixels(Game game, int rgb) {
		try {
			Bitmap b = game.frame();
			int n = 0;
			for (int y = 0; y < b.getHeight(); y++)
				for (int x = 0; x < b.getWidth(); x++)
					if (near(b.getPixel(x, y), rgb))
						n++;
			return n;
		} catch (Exception e) {
			// Any failure to get the frame ends the test as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
