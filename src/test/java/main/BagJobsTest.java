/*
 * Checks the bag view against the items the world's server sends, from opening the bag through
 * using, wearing and taking off. Items are found by element name, which is their cell index on the
 * page shown. The test waits on the bag form and on InventoryView's static bagGrid and slots
 * arrays, since the server's answers arrive asynchronously. WorldEntry.press sends a key and waits
 * for a condition with a timeout.
 */
package main;

import app.engine.PacketHandler;
import app.engine.WorldEntry;

import harness.Game;
import harness.GameRunner;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import ui.Element;
import ui.Form;
import ui.LinkItem;

import static org.junit.Assert.*;

/**
 * The bag: the HUD's bag button asks the server for it and the view shows each item with its count, name,
 * colour and icon; an item's menu uses it, a wearable one goes to its equipment slot, and the slot's menu
 * takes it off again.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BagJobsTest {
	@Test
	public void theBagShowsItsItemsWhichAreUsedWornAndTakenOff() throws Exception {
		// Enters the world with the harness's game. The bag contents come from the server it talks
		// to.
		Game game = WorldEntry.enter(1);
		game.tap(GameMain.bagIconX + 10, GameMain.bagIconY + 10);
		// cell returns null until the bag form is open on page 0. The wait also needs cell 0 to
		// have the potion's cover, 223.
		assertTrue("the bag did not open", game.runUntil(5000, () -> cell(0) != null && cell(0).getCover() == 223));
		LinkItem potion = cell(0);
		assertEquals(5, potion.getCount());
		assertEquals("HP Potion", potion.getText());
		// The colour is a private field of LinkItem, read by reflection.
		assertEquals(0xe1e1e1, colour(potion));
		LinkItem sword = cell(2);
		assertEquals("Wooden Sword", sword.getText());
		assertEquals(0x37ff00, colour(sword));
		assertEquals(200, sword.getCover());

		// use the potion: its menu, then its first entry
		WorldEntry.press(game, "fire", () -> "item".equals(top().getName()), 4000);
		WorldEntry.press(game, "fire", () -> "pkg".equals(top().getName()), 4000);
		// Using a potion costs one, so the count goes from 5 to 4.
		assertTrue("the potion was not used", game.runUntil(5000, () -> cell(0).getCount() == 4));

		// wear the sword: it leaves the bag for the first equipment slot
		focus(game, "2");
		WorldEntry.press(game, "fire", () -> "item".equals(top().getName()), 4000);
		WorldEntry.press(game, "fire", () -> "pkg".equals(top().getName()), 4000);
		// Wearing takes effect only when the bag cell is empty and the name is in slot row 0,
		// column 2.
		assertTrue("the sword was not worn", game.runUntil(5000, () -> InventoryView.bagGrid[2] == null
				&& "Wooden Sword".equals(InventoryView.slots[0][2].toString())));
		// The emptied cell is still an element but shows no cover, -1.
		assertEquals(-1, cell(2).getCover());

		// the equipment tab shows it; its menu takes it off into the bag again
		WorldEntry.press(game, "star", () -> pkg().selectedIndex == 1, 3000);
		assertEquals("Wooden Sword", ((LinkItem) pkg().findByName("0")).getText());
		WorldEntry.press(game, "fire", () -> "wear".equals(top().getName()), 4000);
		WorldEntry.press(game, "fire", () -> "pkg".equals(top().getName()), 4000);
		// Taking off puts the item back in bag cell 2 and leaves an empty string in the slot.
		assertTrue("the sword was not taken off", game.runUntil(5000, () -> InventoryView.bagGrid[2] != null
				&& InventoryView.slots[0][2].length() == 0));
		// A null text is treated as empty, so this passes whether the emptied slot element has no
		// text or an empty one.
		assertEquals("", ((LinkItem) pkg().findByName("0")).getText() == null ? "" : ((LinkItem) pkg().findByName("0")).getText());
	}

	private static Form pkg() {
		return PacketHandler.getGame().findScreen("pkg");
	}

	private static Form top() {
		return PacketHandler.getGame().getTopScreen();
	}

	/** The element of bag cell index in the page on show (page 0). */
	private static LinkItem cell(int index) {
		Form pkg = pkg();
		// Returns null when the bag is closed or another tab is shown, so the waits keep polling
		// and no error is raised.
		if (pkg == null || pkg.selectedIndex != 0)
			return null;
		Element e = pkg.findByName("" + index);
		return e instanceof LinkItem ? (LinkItem) e : null;
	}

	private static void focus(Game game, String name) throws Exception {
		// Moves the focus down until the focused element's name matches.
		WorldEntry.press(game, "down", () -> pkg().getFocus() != null && name.equals(pkg().getFocus().getName()), 5000);
	}

	private static int colour(LinkItem item) throws Exception {
		Field f = LinkItem.class.getDeclaredField("color");
		f.setAccessible(true);
		return f.getInt(item);
	}
}
