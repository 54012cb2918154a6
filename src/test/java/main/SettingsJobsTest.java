/*
 * Enters the game, sees the hero's head text in the frame, and checks that the normal attack was
 * stored as a record. It then turns settings field s4 from 0 to 1 on the server's settings page
 * and sends it. Once that answer arrives, the head text's colour must be gone from the frame. A
 * fresh Game.start then proves that settings[4] was read back from what the game kept.
 */
package main;

import android.graphics.Bitmap;

import app.engine.PacketHandler;
import app.engine.WorldEntry;

import harness.Game;
import harness.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import ui.Form;
import ui.InputField;
import ui.LinkItem;

import static org.junit.Assert.*;

/**
 * The settings: the main menu's settings page (from the server) switches the head texts off; the server's
 * answer (0x0600100E) changes what the world draws, and the game keeps it for its next start.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
	/** The colour the server gives the hero's head text. */
	static final int HEAD_TEXT = 0xffd040;

	@Test
	public void switchingTheHeadTextsOffChangesWhatIsDrawnAndIsKept() throws Exception {
		Game game = WorldEntry.enter(1);
		// pixels runs inside this waiting condition, which is why it wraps the checked exceptions
		// of frame.
		assertTrue("no head text is drawn", game.runUntil(5000, () -> pixels(game, HEAD_TEXT) > 0));
		// the server names the normal attack at the entry: the game keeps it in a record it writes for the first time
		assertTrue(game.runUntil(3000, () -> PacketHandler.getHero().normalSkill != null));
		game.run(200);
		assertArrayEquals("the normal attack was not kept", "sk_attack".getBytes("UTF-8"), GameUtil.loadRecord(GameMain.bindCode));

		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "r:0600000D", () -> top() != null && top().findByName("s4") != null);
		InputField headTexts = (InputField) top().findByName("s4");
		assertEquals("0", headTexts.getValue());
		MenuDriver.moveTo(game, "down", () -> top().getFocus() == headTexts, 6000);
		WorldEntry.press(game, "fire", () -> "1".equals(headTexts.getValue()), 3000);
		MenuDriver.moveTo(game, "down", () -> top().getFocus() instanceof LinkItem, 3000);
		// The LinkItem below the field sends the page, and the press keeps trying until the
		// server's answer has set settings[4].
		WorldEntry.press(game, "fire", () -> PacketHandler.getGame().settings[4] == 1, 5000);
		WorldEntry.press(game, "soft2", () -> top() == null, 3000);
		game.run(500);
		assertEquals("the head text is still drawn", 0, pixels(game, HEAD_TEXT));

		game.stop();
		Game again = Game.start();
		// This is read straight after a new start, with no world entered, so the 1 must come from
		// what the game stored.
		assertEquals("the setting was not kept", 1, PacketHandler.getGame().settings[4]);
		again.stop();
	}

	private static Form top() {
		return MenuDriver.top();
	}

	private static int pixels(Game game, int rgb) {
		try {
			Bitmap b = game.frame();
			int n = 0;
			for (int y = 0; y < b.getHeight(); y++)
				for (int x = 0; x < b.getWidth(); x++)
					if ((b.getPixel(x, y) & 0xffffff) == rgb)
						n++;
			return n;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
