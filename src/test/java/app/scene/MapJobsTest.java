/*
 * Drives the scene map and world map screens through the menu and key presses. After each step it
 * checks GameMain's screenState, its SceneMap and WorldMapScreen, and the current map's name. The
 * first test depends on its order: the scene map is opened before its NPC list, the world map's
 * selection persists between openings, and a refused teleport leaves the hero on m1 before the
 * allowed one to m2. The second test measures the drawn name in a frame against the font's own
 * width.
 */
package app.scene;

import app.engine.PacketHandler;
import app.engine.WorldEntry;
import app.sprite.Hero;

import harness.Game;
import harness.GameRunner;


import main.GameMain;
import main.GameUtil;
import main.MenuDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * The maps: the scene map (state 7) shows the map with its NPCs, its NPC list picks one and the path there walks
 * the hero to it; the world map (state 6) teleports to a place chosen on it, refuses a place no road leads to,
 * and its right soft key goes back to play. On a phone wide enough for it, the scene map's name stands centred.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {
	@Test
	public void theSceneMapWalksTheHeroToAnNpcAndTheWorldMapTeleports() throws Exception {
		Game game = WorldEntry.enter(1);
		GameMain main = PacketHandler.getGame();
		SceneMap scene = main.sceneMap;

		// the scene map of the map, the first time asked of the server, with its NPCs; the menu is closed
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "g:scene", () -> GameMain.screenState == 7);
		assertNull("the menu stays on top", MenuDriver.top());
		assertNotNull(scene.sceneImage);
		assertTrue("the Elder is not on the scene map", node(scene, "Elder") >= 0);

		// its menu: the NPC list, the Elder's row
		WorldEntry.press(game, "soft1", () -> MenuDriver.top() != null && "scenePop".equals(MenuDriver.top().getName()), 4000);
		MenuDriver.choose(game, "g:npcList", () -> MenuDriver.top() != null && "findPathNpc".equals(MenuDriver.top().getName()));
		// This choice carries 50,60, while the walk check below tests cellY near 60 and cellX near
		// 50, with 2 cells of slack either way.
		MenuDriver.choose(game, "g:lookNpc:50,60", () -> MenuDriver.top() == null);
		assertEquals("Elder", scene.selectedNode.name);
		assertEquals(7, GameMain.screenState);

		// fire asks to find the path there; yes walks the hero to the Elder
		WorldEntry.press(game, "fire", () -> MenuDriver.top() != null && "sceneToPop".equals(MenuDriver.top().getName()), 4000);
		MenuDriver.choose(game, "g:path", () -> GameMain.screenState == 4);
		Hero hero = PacketHandler.getHero();
		assertTrue("the hero did not walk to the Elder (" + hero.cellY + "," + hero.cellX + ")", game.runUntil(25000,
				() -> Math.abs(hero.cellY - 60) <= 2 && Math.abs(hero.cellX - 50) <= 2));

		// the world map: the current place is chosen; a place no road leads to is refused
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "g:world", () -> GameMain.screenState == 6);
		WorldMapScreen world = main.worldMap;
		// The world map opens with the current map's place selected.
		assertEquals("m1", world.spotKeys[world.selected]);
		choosePlace(game, world, "left", "m5");
		WorldEntry.press(game, "fire", () -> MenuDriver.top() != null && "worldPop".equals(MenuDriver.top().getName()), 4000);
		// The refusal shows only in the log; the map name check after it proves no teleport
		// happened.
		MenuDriver.choose(game, "g:fly", () -> MenuDriver.logHas("No road leads there"));
		assertEquals("m1", PacketHandler.getMap().grid.mapName);

		// the hall above the field: the hero goes there
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "g:world", () -> GameMain.screenState == 6);
		choosePlace(game, world, "up", "m2");
		WorldEntry.press(game, "fire", () -> MenuDriver.top() != null && "worldPop".equals(MenuDriver.top().getName()), 4000);
		// The map name changes before the new map is ready, hence the second wait for state 4 and
		// ready.
		MenuDriver.choose(game, "g:fly", () -> "m2".equals(PacketHandler.getMap().grid.mapName));
		assertTrue("not in the hall", game.runUntil(15000, () -> GameMain.screenState == 4 && PacketHandler.getMap().ready));

		// the world map's right soft key goes back to play
		WorldEntry.press(game, "soft2", () -> MenuDriver.top() == null, 3000);
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "g:world", () -> GameMain.screenState == 6);
		// The selection now starts on m2, the place reached, and not on the one chosen before.
		assertEquals("m2", world.spotKeys[world.selected]);
		WorldEntry.press(game, "soft2", () -> GameMain.screenState == 4, 3000);
		game.stop();
	}

	/** On a phone wide enough for the scene map's name, the name stands still, centred between the margins. */
	@Test
	@Config(qualifiers = "w360dp")
	public void onAWideScreenTheSceneMapsNameIsCentred() throws Exception {
		Game game = WorldEntry.enter(1);
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "g:scene", () -> GameMain.screenState == 7);
		game.run(500);
		// Searches the bottom 36 rows for the name's yellow; name[0] is the leftmost column found
		// and name[1] the rightmost.
		int[] name = yellowSpan(game.frame(), GameMain.screenHeight - 36, 36);
		assertTrue("no name", name[1] > name[0]);
		// the name starts where its width, as the game measures it, is centred
		int width = GameMain.font.stringWidth(GameUtil.texts[129]);
		// The name must fit between the 62 px margins on each side; w360dp makes the screen wide
		// enough.
		assertTrue(width <= GameMain.screenWidth - 62 * 2);
		// Centred means start + width + start equals the screen width, within 6 px for the
		// smoothed edges. For example, a 360 px screen and a 100 px name expect a start near 130.
		assertEquals("the name starts at " + name[0], GameMain.screenWidth, name[0] * 2 + width, 6);
		game.stop();
	}

	private static void choosePlace(Game game, WorldMapScreen world, String key, String place) throws Exception {
		WorldEntry.press(game, key, () -> place.equals(world.spotKeys[world.selected]), 6000);
	}

	/** The first and last column of yellow (the name's colour, smoothed at its edges) in h rows from y. */
	private static int[] yellowSpan(android.graphics.Bitmap b, int y, int h) {
		// Starts inverted, first at the width and last at -1, so with no yellow pixel the span
		// stays empty and name[1] > name[0] fails.
		int[] span = { b.getWidth(), -1 };
		for (int j = y; j < Math.min(b.getHeight(), y + h); j++)
			for (int i = 0; i < b.getWidth(); i++)
				if ((b.getPixel(i, j) & 0xc0c0c0) == 0xc0c000) {
					span[0] = Math.min(span[0], i);
					span[1] = Math.max(span[1], i);
				}
		return span;
	}

	/**
	 * Index of the first path node with that name, or -1; pathNodes is read as a list of MapUnit
	 * entries.
	 */
	private static int node(SceneMap scene, String name) {
		for (int i = 0; i < scene.pathNodes.size(); i++)
			if (name.equals(((MapUnit) scene.pathNodes.elementAt(i)).name))
				return i;
		return -1;
	}
}
