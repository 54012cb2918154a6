/*
 * Turns auto battle on from the shortcut bar and checks the HP rules the server sent. It then
 * edits the rules on the auto-battle page and watches the potion count through PlayJobsTest.count.
 * No potion may be used while health stays above the sent thresholds. Once both thresholds are
 * raised to 100, the count must drop by one.
 */
package app.sprite;

import app.engine.PacketHandler;
import app.engine.WorldEntry;

import harness.Game;
import harness.GameRunner;

import main.MenuDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import ui.InputField;
import ui.LinkItem;

import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * Auto battle: the shortcut bar's auto-battle key turns it on (the server sends its rules, group 0x2C), and the
 * HP thresholds the player types in the auto-battle page decide when the hero drinks its potions.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoBattleJobsTest {
	@Test
	public void theThresholdsThePlayerSetsDecideWhenTheHeroDrinks() throws Exception {
		Game game = WorldEntry.enter(1);
		Hero hero = PacketHandler.getHero();
		// the third row of the bar (key 9 twice), its fifth slot: auto battle on
		WorldEntry.press(game, "9", () -> hero.rowIndex == 1, 4000);
		WorldEntry.press(game, "9", () -> hero.rowIndex == 2, 4000);
		game.run(500);
		// isTeamMode is the flag that the fifth slot's key is expected to set here.
		WorldEntry.press(game, "5", () -> hero.isTeamMode, 4000);
		// the server's answer comes with a page saying so
		assertTrue(game.runUntil(3000, () -> MenuDriver.top() != null));
		WorldEntry.press(game, "soft2", () -> MenuDriver.top() == null, 3000);
		// hpRules holds the thresholds as strings.
		assertEquals("70", hero.hpRules[0]);
		assertEquals("50", hero.hpRules[3]);
		// at full health above the thresholds nothing is drunk
		int potions = PlayJobsTest.count("po_hppotion1B");
		game.run(2000);
		assertEquals(potions, PlayJobsTest.count("po_hppotion1B"));

		// the auto-battle page: HP high and mid to 100 (a number above 100 is held at 100), then save
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "r:2C000002", () -> MenuDriver.top() != null && MenuDriver.top().findByName("hh") != null);
		InputField high = (InputField) MenuDriver.top().findByName("hh");
		InputField mid = (InputField) MenuDriver.top().findByName("hm");
		// Typing 150 must leave 100 shown, since the field holds its value at 100.
		type(game, high, "150", "100");
		MenuDriver.moveTo(game, "down", () -> MenuDriver.top().getFocus() == mid, 4000);
		type(game, mid, "100", "100");
		MenuDriver.moveTo(game, "down", () -> MenuDriver.top().getFocus() instanceof LinkItem, 6000);
		// Fire on the save link; the wait ends only once the hero's rules hold the new value.
		WorldEntry.press(game, "fire", () -> "100".equals(hero.hpRules[3]), 5000);
		assertEquals("100", hero.hpRules[0]);
		WorldEntry.press(game, "soft2", () -> MenuDriver.top() == null, 3000);

		// now the full health lies in the mid band: the hero drinks the band's potion
		assertTrue("the hero did not drink", game.runUntil(5000, () -> PlayJobsTest.count("po_hppotion1B") == potions - 1));
	}

	/** Empties a number field with the right soft key, then types digits; shown is what it holds after. */
	private static void type(Game game, InputField field, String digits, String shown) throws Exception {
		MenuDriver.moveTo(game, "down", () -> MenuDriver.top().getFocus() == field, 4000);
		// soft2 empties the field to 0. Each digit press then waits for the value to change, so a
		// lost press is repeated and never skipped.
		WorldEntry.press(game, "soft2", () -> "0".equals(field.getValue()), 4000);
		for (int i = 0; i < digits.length(); i++) {
			String before = field.getValue();
			WorldEntry.press(game, digits.substring(i, i + 1), () -> !field.getValue().equals(before), 3000);
		}
		assertEquals(shown, field.getValue());
	}
}
