/*
 * Enters the world, puts the HP potion and the fireball skill into the hero's shortcut row 0
 * through the bag's item menu and the skills view, and uses slot 0 with key 1. It then stops and
 * re-enters the game to compare the row. Slots are colon-separated strings in hero.menuTable[0].
 * The potion must take slot 0 and the skill the next free slot, 1.
 */
package app.sprite;

import app.engine.PacketHandler;
import app.engine.WorldEntry;

import harness.Game;
import harness.GameRunner;

import main.GameMain;
import main.InventoryView;
import main.MenuDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import ui.Form;

import static org.junit.Assert.*;

/**
 * The shortcut bar: an item of the bag and a skill of the skills view are put on the bar (they fly into the
 * first free slots of the row shown), a digit key uses the slot, and the bar is the same after a restart.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutJobsTest {
	@Test
	public void anItemAndASkillPutOnTheBarAreUsedByTheirKeysAndKeptAcrossARestart() throws Exception {
		Game game = WorldEntry.enter(1);
		Hero hero = PacketHandler.getHero();
		// "-1:-1:-1:-1" is an empty slot; slot 0 must start empty for the potion to land there.
		assertEquals("-1:-1:-1:-1", hero.menuTable[0][0]);

		// the HP potion's menu in the bag: "put on the shortcut bar"
		game.tap(GameMain.bagIconX + 10, GameMain.bagIconY + 10);
		assertTrue("the bag did not open", game.runUntil(5000, () -> InventoryView.bagGrid.length > 0 && top() != null
				&& "pkg".equals(top().getName())));
		// Fire opens the potion's item menu, "k" puts it on the bar and returns to the bag, and
		// soft2 closes the bag.
		WorldEntry.press(game, "fire", () -> "item".equals(top().getName()), 4000);
		MenuDriver.choose(game, "k", () -> "pkg".equals(top().getName()));
		WorldEntry.press(game, "soft2", () -> top() == null, 4000);
		assertTrue("the potion did not land on the bar", game.runUntil(10000, () -> hero.menuTable[0][0].startsWith("3:po_hppotion1B:223:")));

		// the skills view: a skill's row puts it on the next free slot
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "g:skills", () -> top() != null && "skills".equals(top().getName()));
		MenuDriver.choose(game, "k:s:sk_fire", () -> top() == null);
		assertTrue("the skill did not land on the bar", game.runUntil(10000, () -> hero.menuTable[0][1].contains(":sk_fire:")));

		// key 1 uses the potion on the slot
		int before = PlayJobsTest.count("po_hppotion1B");
		// Key 1 uses slot 0; the wait passes once the bag holds one potion fewer.
		WorldEntry.press(game, "1", () -> PlayJobsTest.count("po_hppotion1B") == before - 1, 5000);

		// after a restart the hero finds its bar as it left it
		String[] row = (String[]) hero.menuTable[0].clone();
		game.stop();
		game = WorldEntry.enter(1);
		Hero again = PacketHandler.getHero();
		assertEquals(row[0], again.menuTable[0][0]);
		assertEquals(row[1], again.menuTable[0][1]);
		// Slot 7 must hold this exact entry, whose last field is texts[242].
		assertEquals("2:50:173:" + main.GameUtil.texts[242], again.menuTable[0][7]);
	}

	/**
	 * The game's top screen, or null when none is open.
	 */
	private static Form top() {
		return PacketHandler.getGame().getTopScreen();
	}
}
