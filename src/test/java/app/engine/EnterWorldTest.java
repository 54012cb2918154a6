/*
 * Drives a started game by key presses through the server list and role choice, then checks the
 * hero and map and that shutdown prints no error traces. A watcher thread records each change of
 * GameMain.screenState so the path of states can be matched afterwards. The server side's record
 * of the hero is read through g.stands.game. System.err is captured around stop so that exceptions
 * from the closing connection show up in a pattern check.
 */
package app.engine;

import app.sprite.Hero;

import harness.Game;
import harness.GameRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import main.GameMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * The server list's row connects to the game server, the login brings the role list (state 11), a
 * role is chosen (12) and the map entered (3, then 4). When the game ends its connection closes without a trace.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnterWorldTest {
	@Test
	public void aServerAndARoleLeadIntoTheMap() throws Exception {
		Game g = Game.start();
		assertTrue("no server list", g.runUntil(10000, () -> PacketHandler.getGame().findScreen("server") != null));
		StringBuffer states = new StringBuffer();
		// Polls every millisecond so short-lived states are not missed; an interrupt ends it.
		Thread watch = new Thread(() -> {
			int last = -1;
			while (!Thread.currentThread().isInterrupted()) {
				if (GameMain.screenState != last)
					states.append(last = GameMain.screenState).append(' ');
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		watch.start();
		GameMain game = PacketHandler.getGame();
		WorldEntry.press(g, "fire", () -> GameMain.screenState == 11, 8000);
		assertTrue(PacketHandler.connection.isOpen());
		// the stand-in's two roles, first one chosen
		assertEquals(2, game.roleCount);
		assertTrue(game.roleNames[1], game.roleNames[1].startsWith("Bren"));
		assertEquals(3, game.roleLevels[1]);
		assertEquals(0, game.selectedRole);
		WorldEntry.press(g, "down", () -> game.selectedRole == 1, 3000);
		WorldEntry.press(g, "fire", () -> GameMain.screenState != 11, 8000);
		assertTrue(g.runUntil(15000, () -> GameMain.screenState == 4 && PacketHandler.getMap().ready));
		watch.interrupt();
		watch.join();
		// State 0 may repeat, and 12 may show again between 11 and 3.
		assertTrue("states " + states, states.toString().matches("0 (0 )*12 11 (12 )?3 4 "));
		Hero hero = PacketHandler.getHero();
		assertEquals(game.roleNames[1], hero.name);
		assertEquals(3, hero.speedValue);
		assertEquals("m1", PacketHandler.getMap().grid.mapName);
		assertEquals(56, hero.cellY);
		assertEquals(56, hero.cellX);
		int[] there = g.stands.game.where(hero.id);
		// The server's record for the hero has three ints, the last two equal to its cells.
		assertArrayEquals(new int[] { 0, 56, 56 }, there);

		// the game ends: its loop stops, the connection closes and the reader goes quietly
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			g.stop();
			assertTrue(PacketHandler.connection.isClosed());
			g.run(500);
			// After stop, the server drops the hero within two seconds.
			assertTrue("the server still has the hero", g.runUntil(2000, () -> g.stands.game.where(hero.id) == null));
		} finally {
			System.setErr(old);
		}
		// An EOFException, a SocketException or any app.engine name printed during shutdown fails
		// the test; (?s) lets .* cross lines.
		assertFalse(err.toString(), err.toString().matches("(?s).*(EOFException|SocketException|app\\.engine\\.).*"));
	}
}
