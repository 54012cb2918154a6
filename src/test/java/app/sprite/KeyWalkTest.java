/*
 * Walks the hero with the direction keys. It checks position, camera and the server's record after
 * each phase: a step right by multiples of the step size with the view shifted by the same amount,
 * then further right until both cell coordinates change, then up into the fence. The hero's screen
 * position stays fixed because the view moves with originX.
 */
package app.sprite;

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
 * The direction keys walk the hero a step a press (the step size the server gave), walls stop it,
 * the camera follows, and once its cell has changed the hero's position goes to the server.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyWalkTest {
	@Test
	public void keysWalkTheHeroUntilAWallAndTheServerHearsWhereItIs() throws Exception {
		Game g = WorldEntry.enter(0);
		Hero hero = PacketHandler.getHero();
		WorldMap map = PacketHandler.getMap();
		assertEquals(8, hero.stepSizes[0]);
		// The starting origin and view are captured so that each later check compares deltas.
		int x = hero.originX, y = hero.originY, viewX = map.viewX, viewY = map.viewY;
		int onScreenX = hero.screenLeft(), onScreenY = hero.screenTop();

		// right: a step of 8 pixels each frame the key is down; the camera keeps the hero in place
		WorldEntry.press(g, "right", () -> hero.originX != x, 3000);
		int dx = hero.originX - x;
		// Several frames may pass while the key is down, so dx is any positive multiple of 8.
		assertTrue("moved " + dx, dx > 0 && dx % 8 == 0);
		assertEquals(y, hero.originY);
		assertEquals(viewX + dx, map.viewX);
		assertEquals(viewY, map.viewY);
		assertEquals(onScreenX, hero.screenLeft());
		assertEquals(onScreenY, hero.screenTop());
		// on until the cell changes: right raises a and lowers b (a cell is 32 pixels wide; a turns a step before b
		// where the hero passes a corner of the diamonds); then the server hears of it
		int a = hero.cellY, b = hero.cellX;
		WorldEntry.press(g, "right", () -> hero.cellY != a && hero.cellX != b, 6000);
		assertTrue(hero.cellY > a && hero.cellX < b);
		// The form where() is expected to return for this map: {0, cellY, cellX}.
		int[] cell = { 0, hero.cellY, hero.cellX };
		assertTrue("no position report", g.runUntil(3000, () -> java.util.Arrays.equals(cell, g.stands.game.where(hero.id))));

		// up toward the fence (a = 50): a step into it is refused and the code's half step slides the hero along it
		// (a stays 51, b falls), so he never crosses it
		int y1 = hero.originY, viewY1 = map.viewY;
		// At most 40 presses; after each one the hero must still stand on a walkable tile.
		for (int n = 0; n < 40 && !(hero.cellY == 51 && hero.cellX < 45); n++) {
			g.key("up");
			assertTrue("walked into a wall", map.isWalkable(hero.tileY, hero.tileX));
		}
		assertEquals(51, hero.cellY);
		assertTrue("not along the fence", hero.cellX < 45);
		// The view moved up exactly as far as the hero did.
		assertEquals(viewY1 - (y1 - hero.originY), map.viewY);
		assertTrue("no position report", g.runUntil(3000, () -> java.util.Arrays.equals(new int[] { 0, hero.cellY, hero.cellX }, g.stands.game.where(hero.id))));
		g.stop();
	}
}
