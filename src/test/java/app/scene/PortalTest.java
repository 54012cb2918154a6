/*
 * Taps the gate object until the map changes. It then checks the new map's title, the hero's
 * landing cell in both the client and the server's record, which gate objects are present, and
 * that the title box's pixels change as titleScroll advances.
 */
package app.scene;

import android.graphics.Bitmap;

import app.engine.PacketHandler;
import app.engine.WorldEntry;
import app.sprite.Hero;
import app.sprite.TargetManager;
import app.sprite.WorldObject;

import harness.Game;
import harness.GameRunner;

import main.GameMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * The gate takes the hero to the second map (a tap walks to it, the next tap sends its name,
 * 0x02000001, and the map entry follows); that map's title is wider than its box and scrolls.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortalTest {
	@Test
	public void theGateLeadsToTheHallWhoseTitleScrolls() throws Exception {
		Game g = WorldEntry.enter(0);
		Hero hero = PacketHandler.getHero();
		WorldMap map = PacketHandler.getMap();
		assertFalse(PacketHandler.getGame().scrolling);
		WorldObject gate = TargetManager.findByName("Gate to Stone Hall");
		assertNotNull(gate);
		// Up to four taps, stopping as soon as the map name leaves m1; one tap may only walk the
		// hero to the gate before a later one takes effect.
		for (int n = 0; n < 4 && "m1".equals(map.grid.mapName); n++) {
			int[] at = WorldEntry.spot(gate);
			g.tap(at[0], at[1]);
			// Each tap waits for either the map change, or the hero standing still with the gate
			// as target, ready for the next tap.
			g.runUntil(4000, () -> !"m1".equals(map.grid.mapName) || TargetManager.target == gate && hero.pathQueue.size() == 0);
		}
		assertTrue("still in " + map.grid.mapName, g.runUntil(8000, () -> "m2".equals(map.grid.mapName) && GameMain.screenState == 4 && map.ready));
		assertEquals("Stone Hall under the Grey Mountains", map.grid.title);
		assertEquals(30, hero.cellY);
		assertEquals(8, hero.cellX);
		assertArrayEquals(new int[] { 1, 30, 8 }, g.stands.game.where(hero.id));
		assertNotNull(TargetManager.findByName("Gate to Green Field"));
		assertNull(TargetManager.findByName("Gate to Stone Hall"));

		// the title runs through its box
		assertTrue(PacketHandler.getGame().scrolling);
		// The title box is maxTitleWidth wide and centred on the screen.
		int boxX = (GameMain.screenWidth - WorldMap.maxTitleWidth) / 2;
		int[] before = row(g.frame(), boxX, WorldMap.maxTitleWidth);
		int scrolled = PacketHandler.getGame().titleScroll;
		// Waits for titleScroll to grow by at least 8 so that the later frame differs from the
		// earlier one.
		assertTrue(g.runUntil(2000, () -> PacketHandler.getGame().titleScroll >= scrolled + 8));
		assertFalse(java.util.Arrays.equals(before, row(g.frame(), boxX, WorldMap.maxTitleWidth)));
		g.stop();
	}

	/** The title's pixels: the rows of its box. */
	static int[] row(Bitmap b, int x, int w) {
		int h = GameMain.fontHeight + 2;
		int[] p = new int[w * h];
		// Copies fontHeight + 2 rows from y 2 into an array with one w-wide row per line.
		b.getPixels(p, 0, w, x, 2, w, h);
		return p;
	}
}
