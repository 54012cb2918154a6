/*
 * Checks that a server connection dropped mid-play returns the game from the world to the login
 * view. It enters with the first role and keeps the ConnectionManager and hero id from before the
 * drop. It then asserts that the old connection is closed and cleared from PacketHandler, that the
 * message is shown, that the logon screen exists, that the outbox is empty and that the hero is
 * gone from the server's record.
 */
package app.engine;

import harness.Game;
import harness.GameRunner;

import main.GameMain;
import main.GameUtil;
import main.MenuDriver;
import main.PaymentJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * The game server goes away; the reader finds the stream ended and ConnectionManager closes the
 * connection; the game leaves the world for the login view and says so (text 23), as it does while the role loads,
 * and sends nothing more.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LostConnectionTest {
	@Test
	public void aLostConnectionLeavesTheWorldForTheLoginView() throws Exception {
		Game g = WorldEntry.enter(0);
		// Kept before the drop because PacketHandler.connection is null afterwards.
		ConnectionManager connection = PacketHandler.connection;
		long hero = PacketHandler.getHero().id;
		assertTrue(connection.isOpen());
		g.stands.game.dropClients();
		assertTrue("still in the world", g.runUntil(3000, () -> GameMain.screenState == 0));
		assertTrue(connection.isClosed());
		assertNull(PacketHandler.connection);
		assertTrue("not told", g.runUntil(2000, () -> PaymentJobsTest.text(MenuDriver.top()).equals(GameUtil.getText(23))));
		assertNotNull(PacketHandler.getGame().findScreen("logon"));
		assertEquals(0, connection.outbox.size());
		assertNull(g.stands.game.where(hero));
		g.stop();
	}
}
