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
 * Issue 7, job 3: the direction keys walk the hero a step a press (the step size the server gave), walls stop it,
 * the camera follows, and once its cell has changed the hero's position goes to the server.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyWalkTest {
	@Test
	public void keysWalkTheHeroUntilAWallAndTheServerHearsWhereItIs() throws Exception {
		Game g = WorldEntry.enter(0);
		Hero hero = PacketHandler.getWorld();
		WorldMap map = PacketHandler.getPlayer();
		assertEquals(8, hero.stepSizes[0]);
		int x = hero.originX, y = hero.originY, viewX = map.viewX, viewY = map.viewY;
		int onScreenX = hero.screenLeft(), onScreenY = hero.screenTop();

		// four presses right: four steps of 8 pixels, one cell's width; the camera keeps the hero in place
		for (int n = 1; n <= 4; n++) {
			int step = n;
			System.out.println("PROBE before press " + n + " x " + (hero.originX - x) + " state " + hero.colorCode + " screen " + PacketHandler.getGame().getCurrentScreen() + " ready " + PacketHandler.getGame().isReady());
			WorldEntry.press(g, "right", () -> hero.originX == x + 8 * step, 3000);
		}
		assertEquals(y, hero.originY);
		assertEquals(viewX + 32, map.viewX);
		assertEquals(viewY, map.viewY);
		assertEquals(onScreenX, hero.screenLeft());
		assertEquals(onScreenY, hero.screenTop());
		assertEquals(57, hero.cellY);
		assertEquals(55, hero.cellX);
		assertTrue("no position report", g.runUntil(3000, () -> java.util.Arrays.equals(new int[] { 0, 57, 55 }, g.stands.game.where(hero.id))));

		// up toward the fence (a = 50): the hero stops on the cell before it
		int y1 = hero.originY;
		for (int n = 0; n < 16; n++) {
			int before = hero.originY;
			g.key("up");
			g.runUntil(500, () -> hero.originY != before);
			assertTrue("walked into a wall", map.isWalkable(hero.tileY, hero.tileX));
		}
		assertTrue(hero.originY < y1);
		assertEquals(51, hero.cellY);
		int stopped = hero.originY;
		g.key("up");
		g.run(400);
		assertEquals(stopped, hero.originY);
		assertEquals(viewY - (y1 - stopped), map.viewY);
		assertTrue("no position report", g.runUntil(3000, () -> java.util.Arrays.equals(new int[] { 0, hero.cellY, hero.cellX }, g.stands.game.where(hero.id))));
		g.stop();
	}
}
