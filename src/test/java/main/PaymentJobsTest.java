package main;

import app.engine.PacketHandler;
import harness.Game;
import harness.GameRunner;
import ui.Element;
import ui.Form;
import ui.HtmlContainer;
import ui.MenuItem2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** Issue 10: payments, platform logins and reports, from the game's start. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentJobsTest {

	@Test
	public void explore() throws Exception {
		Game game = signedIn();
		GameMain main = PacketHandler.getGame();
		String user = GameMain.fullUserName;
		main.write("p:12");
		assertTrue(game.runUntil(5000, () -> top() != null && "point".equals(top().getName())));
		choose(game, "p:11:10");
		assertTrue(game.runUntil(5000, () -> text(top()).contains("not paid")));
		System.out.println("A top " + top().getName() + " text " + text(top()));
		game.key("soft2");
		game.run(200);
		System.out.println("B top " + top().getName());
		choose(game, "p:6:0");
		game.run(1500);
		System.out.println("C top " + top().getName() + " text " + text(top()));
		game.key("soft2");
		game.run(200);
		for (int i = 1; i <= 150; i++)
			game.stands.passport.setBalance(user, i);
		choose(game, "p:11:10");
		game.run(1500);
		System.out.println("D top " + top().getName() + " text " + text(top()));
		game.key("soft2");
		game.run(200);
		System.out.println("E top " + (top() == null ? null : top().getName()));
		main.write("p:12");
		game.run(500);
		choose(game, "p:8:A");
		game.run(1500);
		System.out.println("F top " + top().getName() + " text " + text(top()));
		choose(game, "p:8:A:next");
		game.run(1500);
		System.out.println("G top " + top().getName() + " text " + text(top()));
		game.key("soft2");
		game.run(200);
		main.write("p:3:5");
		game.run(1500);
		System.out.println("H top " + top().getName() + " text " + text(top()));
		game.stop();
	}

	static Form top() {
		return PacketHandler.getGame().getTopScreen();
	}

	/** The game started, registered its phone number and shows the server list. */
	static Game signedIn() throws Exception {
		Game game = Game.start();
		assertTrue("no server list", game.runUntil(10000, () -> top() != null && "server".equals(top().getName())));
		return game;
	}

	/** Moves the focus with the down key to the item that sends cmd, and presses fire on it. */
	static void choose(Game game, String cmd) throws Exception {
		for (int i = 0; i < 30; i++) {
			Element f = top().getFocus();
			if (f instanceof MenuItem2 && cmd.equals(((MenuItem2) f).getCommand())) {
				game.key("fire");
				game.run(100);
				return;
			}
			game.key("down");
			game.run(60);
		}
		fail("no item sends " + cmd + " on " + top().getName());
	}

	/** The texts a form shows, one after another. */
	static String text(Element e) {
		StringBuffer b = new StringBuffer();
		if (e.getText() != null && !(e instanceof Form))
			b.append(e.getText());
		if (e instanceof HtmlContainer) {
			HtmlContainer c = (HtmlContainer) e;
			for (int i = 0; i < c.childCount; i++)
				b.append(text(c.children[i]));
		}
		return b.toString();
	}
}
