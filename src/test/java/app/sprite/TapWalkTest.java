/*
 * Checks the hero's pathing three ways. A tap behind the fence is followed cell by cell, and the
 * visited cells are compared with the fence's closed span. A tap on the fence must leave the hero
 * in place and put a notice first in GameMain's private log. A walk in the second map to a far
 * cell must yield a queue of waypoints that the hero reaches in order. Cells are (row, column)
 * pairs read from cellY and cellX.
 */
package app.sprite;

import app.engine.PacketHandler;
import app.engine.WorldEntry;
import app.scene.WorldMap;

import harness.Game;
import harness.GameRunner;

import java.lang.reflect.Field;
import java.util.Vector;

import main.GameMain;
import main.GameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * A tap on the ground walks the hero there on the path A* finds round the walls; a tap on a wall is
 * refused with the code's notice; a walk to a cell outside the blocks the client holds asks the server for a route
 * (0x03000009) and follows the waypoints it answers (0x0300100A).
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TapWalkTest {
	@Test
	public void aTapWalksRoundWallsAWallIsRefusedAndAFarCellTakesTheServersRoute() throws Exception {
		Game g = WorldEntry.enter(1);
		Hero hero = PacketHandler.getHero();
		WorldMap map = PacketHandler.getMap();

		// (47, 52) lies behind the fence (a = 50, open only for b 58 to 62)
		int[] p = WorldEntry.point(47, 52);
		assertTrue(p[1] > 20);
		g.tap(p[0], p[1]);
		Vector cells = new Vector();
		// A cell is recorded only when it differs from the last one recorded, so cells becomes the
		// path without repeats.
		assertTrue("not there", g.runUntil(15000, () -> {
			int[] c = { hero.cellY, hero.cellX };
			if (cells.isEmpty() || !java.util.Arrays.equals((int[]) cells.lastElement(), c))
				cells.addElement(c);
			return hero.cellY == 47 && hero.cellX == 52 && hero.pathQueue.size() == 0;
		}));
		for (int n = 0; n < cells.size(); n++) {
			int[] c = (int[]) cells.elementAt(n);
			// Row 50 is closed outside columns 58 to 62: a visit to (50, 57) fails, and (50, 60)
			// passes.
			assertFalse("through the fence at " + c[0] + "," + c[1], c[0] == 50 && (c[1] < 58 || c[1] > 62));
		}

		// a tap on the fence: refused, the hero stays
		p = WorldEntry.point(50, 50);
		int x = hero.originX, y = hero.originY;
		g.tap(p[0], p[1]);
		g.run(1000);
		assertEquals(x, hero.originX);
		assertEquals(y, hero.originY);
		// Entry 0 of GameMain's private static logTexts is read by reflection and must equal
		// texts[82].
		Field log = GameMain.class.getDeclaredField("logTexts");
		log.setAccessible(true);
		assertEquals(GameUtil.texts[82], ((String[]) log.get(null))[0]);

		// back through the gap to the gate to the three-block hall; from its west end the east block is not held
		WorldEntry.walkTo(g, 51, 53);
		WorldEntry.walkTo(g, 56, 56);
		WorldObject gate = TargetManager.findByName("Gate to Stone Hall");
		// Up to four taps on the gate while the map is still m1. Each tap waits until the map
		// changes, or until the gate is the target and the path queue is empty.
		for (int n = 0; n < 4 && "m1".equals(map.grid.mapName); n++) {
			int[] at = WorldEntry.spot(gate);
			g.tap(at[0], at[1]);
			g.runUntil(4000, () -> !"m1".equals(map.grid.mapName) || TargetManager.target == gate && hero.pathQueue.size() == 0);
		}
		// Arrival needs the map name m2, screenState 4 and a ready map.
		assertTrue(g.runUntil(8000, () -> "m2".equals(map.grid.mapName) && GameMain.screenState == 4 && map.ready));
		g.run(500);
		assertEquals(30, hero.cellY);
		assertEquals(8, hero.cellX);
		// walk to world cell (30, 135), as the server's own walk order (0x03001001) does
		hero.moveToCell(map.grid.originXOf(30, 135), map.grid.originYOf(30, 135));
		// More than two commands are needed so that two waypoints can be tracked before the last
		// one.
		assertTrue("no route", g.runUntil(3000, () -> hero.commandQueue.size() > 2));
		int waypoints = hero.commandQueue.size();
		// The first two entries are cloned because the queue is consumed as the hero walks.
		short[] first = (short[]) ((short[]) hero.commandQueue.elementAt(0)).clone();
		short[] second = (short[]) ((short[]) hero.commandQueue.elementAt(1)).clone();
		short[] last = (short[]) hero.commandQueue.lastElement();
		assertEquals(30, last[0]);
		assertEquals(135, last[1]);
		assertTrue("first waypoint not reached", g.runUntil(8000, () -> hero.cellY == first[0] && hero.cellX == first[1]));
		assertTrue("second waypoint not reached", g.runUntil(8000, () -> hero.cellY == second[0] && hero.cellX == second[1]));
		// At least two waypoints must have been removed from the queue.
		assertTrue(hero.commandQueue.size() <= waypoints - 2);
		g.stop();
	}
}
