/*
 * Steers the game's forms the way a player does. top and focused read the form on top and its
 * focused LinkItem's command. openMenu taps the HUD and waits for the form named mainMenu. moveTo
 * presses a key until a condition holds, and choose combines moveTo with WorldEntry.press on fire.
 * logHas scans GameMain.logTexts for a substring and skips empty slots.
 */
package main;

import app.engine.PacketHandler;
import app.engine.WorldEntry;

import harness.Game;

import java.util.function.BooleanSupplier;

import ui.Element;
import ui.Form;
import ui.LinkItem;

/**
 * The player's way through the forms for the job tests: the main menu from the HUD, the focus moved key by key
 * to an item, fire on it.
 */
public final class MenuDriver {
	private MenuDriver() {
	}

	/** The form on top, or null. */
	public static Form top() {
		return PacketHandler.getGame().getTopScreen();
	}

	/** The command of the focused item of the form on top, or null. */
	public static String focused() {
		Form f = top();
		return f != null && f.getFocus() instanceof LinkItem ? ((LinkItem) f.getFocus()).command : null;
	}

	/** Whether a line of the game's message log (GameMain.addLogEntry, the server's 0x01001003) holds part. */
	public static boolean logHas(String part) {
		for (int i = 0; i < GameMain.logTexts.length; i++)
			if (GameMain.logTexts[i] != null && GameMain.logTexts[i].contains(part))
				return true;
		return false;
	}

	/** The main menu, by its button at the left of the HUD's bar. */
	public static void openMenu(Game g) throws Exception {
		g.tap(20, GameMain.screenHeight - 10);
		if (!g.runUntil(3000, () -> top() != null && "mainMenu".equals(top().getName())))
			throw new AssertionError("no main menu");
	}

	/** Presses key until the focus of the form on top is there (each press waits for the focus to move). */
	public static void moveTo(Game g, String key, BooleanSupplier there, long ms) throws Exception {
		// The deadline is checked before every press, so a focus that never gets there ends in an
		// AssertionError after ms instead of looping forever; a condition that already holds
		// returns without a key.
		long end = System.currentTimeMillis() + ms;
		while (!there.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the focus did not get there with " + key);
			Element before = top() != null ? top().getFocus() : null;
			g.key(key);
			// Waiting until the focus object changes, or the form closes, stops presses from
			// piling up faster than the game moves the focus; the 400 ms wait ends quietly if
			// nothing moves.
			g.runUntil(400, () -> top() == null || top().getFocus() != before);
		}
	}

	/** Moves down to the item whose command is cmd and fires it until done holds. */
	public static void choose(Game g, String cmd, BooleanSupplier done) throws Exception {
		moveTo(g, "down", () -> cmd.equals(focused()), 20000);
		WorldEntry.press(g, "fire", done, 6000);
	}
}
