/*
 * Enters the world and checks the map the client built from the server's blocks. It looks at which
 * sectors are loaded, the walk flags of tiles, the colours drawn for floor, wall, hero and smith,
 * the slimes' cells and the title. It then moves the hero with moveToCell across blocks to see the
 * sector grid recentre, and checks that block 3's wall flag and top-layer arch survive the shift.
 */
package app.scene;

import android.graphics.Bitmap;

import app.engine.PacketHandler;
import app.engine.WorldEntry;
import app.sprite.Hero;
import app.sprite.Monster;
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
 * MapSyncThread fetches the blocks around the hero and WorldMap draws their tiles (the pictures the
 * server sent), with the hero, the NPCs and the monsters on them, and the map's title at the top.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldMapViewTest {
	/** The stand-in's floor, second floor, wall and water pictures; the figures of kinds 0 (the hero) and 6 (the smith). */
	static final int FLOOR = 0xff5a8a3c, FLOOR2 = 0xff4f7d35, WALL = 0xff8a8a8a, HERO = 0xff3060c0, SMITH = 0xff309090;

	@Test
	public void theBlocksAroundTheHeroAreDrawnWithWhoStandsOnThem() throws Exception {
		Game g = WorldEntry.enter(0);
		WorldMap map = PacketHandler.getMap();
		Hero hero = PacketHandler.getHero();
		// the first map is two blocks by two, all in the grid around the hero's block
		for (short block = 0; block < 4; block++)
			assertTrue("block " + block, map.sectors.indexOf(block) >= 0);
		assertEquals(-1, map.sectors.indexOf((short) 4));
		// the hero's cell (56, 56) is floor, the fence cell (50, 56) a wall, as the server's blocks say
		assertEquals(1, map.tileFlags[hero.tileY][hero.tileX]);
		assertTrue(map.isWalkable(hero.tileY, hero.tileX));
		assertEquals(3, map.tileFlags[hero.tileY - 6][hero.tileX]);
		assertFalse(map.isWalkable((short) (hero.tileY - 6), hero.tileX));

		// a step toward the smith, then the screen
		WorldEntry.walkTo(g, 53, 58);
		WorldObject smith = TargetManager.findByName("Smith");
		assertTrue(smith instanceof Monster);
		g.run(300);
		Bitmap frame = g.frame();
		// Counts are taken over the play area from y 20 to 220; the thresholds only require each
		// colour to be widely present.
		assertTrue(Game.count(frame, 0, 20, GameMain.screenWidth, 200, FLOOR) > 2000);
		assertTrue(Game.count(frame, 0, 20, GameMain.screenWidth, 200, FLOOR2) > 2000);
		assertTrue("no fence", Game.count(frame, 0, 20, GameMain.screenWidth, 200, WALL) > 200);
		// Each figure is sought in a 32 by 50 box around and above its object's foot point.
		assertTrue("no hero", Game.count(frame, hero.screenLeft() - 16, hero.screenTop() - 48, 32, 50, HERO) > 100);
		assertTrue("no smith", Game.count(frame, smith.screenLeft() - 16, smith.screenTop() - 48, 32, 50, SMITH) > 100);
		// the monsters of the map stand on it, their cells taken
		int slimes = 0;
		for (int n = 0; n < TargetManager.fighters.size(); n++) {
			WorldObject o = (WorldObject) TargetManager.fighters.elementAt(n);
			if ("Slime".equals(o.label)) {
				slimes++;
				// A slime's cellCol and cellRow must equal its cell shifted by the same offset
				// that separates the hero's tile from its cell.
				assertEquals(hero.tileY + o.cellY - hero.cellY, o.cellCol);
				assertEquals(hero.tileX + o.cellX - hero.cellX, o.cellRow);
			}
		}
		assertEquals(4, slimes);
		// the title, centred at the top, does not scroll
		assertEquals("Green Field", map.grid.title);
		assertFalse(PacketHandler.getGame().scrolling);
		// More than 20 light pixels in the 80 px strip at the top centre show the title drawn
		// there.
		assertTrue(light(frame, GameMain.screenWidth / 2 - 40, 2, 80, GameMain.fontHeight) > 20);

		// down to the far block (3), then back through the fence's gap and up block 0's diagonal: the grid moves
		// up and left at once, and block 3 keeps its own cells, its corner wall (119, 100) and its arch (100, 99)
		walk(g, 96, 94);
		// neighborIds[4] is read as the grid's centre block; reaching (96, 94) must make it block
		// 3.
		assertTrue(g.runUntil(3000, () -> map.sectors.neighborIds[4] == 3));
		walk(g, 34, 34);
		assertEquals(3, map.sectors.neighborIds[4]);
		walk(g, 27, 27);
		assertTrue(g.runUntil(3000, () -> map.sectors.neighborIds[4] == 0));
		// Block 3's corner wall (119, 100) is read at [179][160], 60 tiles further on in each
		// direction.
		assertEquals(3, map.tileFlags[119 + 60][100 + 60]);
		boolean arch = false;
		// topLayer is stepped in records of 6 bytes whose first two hold the tile's coordinates;
		// the arch must still be listed at (160, 159).
		for (int n = 0; n < map.topLayer.length; n += 6)
			arch |= (map.topLayer[n] & 0xff) == 100 + 60 && (map.topLayer[n + 1] & 0xff) == 99 + 60;
		assertTrue("block 3's arch is gone", arch);
		g.stop();
	}

	/** Walks the hero to world cell (a, b) as the server's walk order does, and waits until he stands there. */
	static void walk(Game g, int a, int b) throws Exception {
		Hero hero = PacketHandler.getHero();
		WorldMap map = PacketHandler.getMap();
		// Moves by the grid's origin pixels of the cell, as a server walk order would, instead of
		// by a tap.
		hero.moveToCell(map.grid.originXOf(a, b), map.grid.originYOf(a, b));
		assertTrue("the hero did not get to " + a + "," + b,
				g.runUntil(30000, () -> hero.cellY == a && hero.cellX == b && hero.pathQueue.size() == 0));
	}

	/** Pixels near white (white letters, smoothed at their edges) in a rectangle of the frame. */
	static int light(Bitmap b, int x, int y, int w, int h) {
		int n = 0;
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if ((b.getPixel(i, j) & 0xc0c0c0) == 0xc0c0c0)
					n++;
		return n;
	}
}
