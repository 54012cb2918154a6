package app.engine;

import app.sprite.Hero;

import harness.Game;
import harness.GameRunner;

import main.GameMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * Issue 7, job 8: the game server goes away; the reader finds the stream ended and ConnectionManager closes the
 * connection; the game goes on without it (the loop runs, the hero answers keys) and sends nothing more.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LostConnectionTest {
	@Test
	public void aLostConnectionClosesAndTheGameGoesOn() throws Exception {
		Game g = WorldEntry.enter(0);
		ConnectionManager connection = PacketHandler.connection;
		assertTrue(connection.isOpen());
		g.stands.game.dropClients();
		assertTrue("still open", g.runUntil(3000, () -> connection.isClosed()));
		assertSame(connection, PacketHandler.connection);
		assertEquals(4, GameMain.screenState);

		// the loop goes on; the hero walks; nothing is queued for the closed connection
		int ticks = GameMain.savedWidth;
		assertTrue(g.runUntil(2000, () -> GameMain.savedWidth > ticks + 5));
		Hero hero = PacketHandler.getWorld();
		int x = hero.originX;
		WorldEntry.press(g, "right", () -> hero.originX != x, 3000);
		assertTrue(g.runUntil(3000, () -> hero.cellY != 56 || hero.cellX != 56 ? true : pressRight(g)));
		g.run(1500);
		assertTrue(connection.isClosed());
		assertEquals(0, connection.outbox.size());
		assertNull(g.stands.game.where(hero.id));
		g.stop();
	}

	private static boolean pressRight(Game g) {
		g.key("right");
		return false;
	}
}
