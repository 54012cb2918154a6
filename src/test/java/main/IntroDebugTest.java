package main;

import harness.Game;
import harness.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import app.engine.PacketHandler;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroDebugTest {
	@Test
	public void intro() throws Exception {
		Game game = Game.start();
		game.run(2000);
		game.key("fire");
		System.out.println("roles " + game.runUntil(8000, () -> GameMain.screenState == 11));
		game.run(500);
		game.key("fire");
		game.runUntil(8000, () -> GameMain.screenState == 4 && PacketHandler.getGame().listItems.size() > 0);
		System.out.println("world: state " + GameMain.screenState + " items " + PacketHandler.getGame().listItems.size());
		PacketHandler.getGame().write("g:intro");
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 50; i++) {
			game.run(1000);
			app.sprite.Hero h = PacketHandler.getWorld();
			System.out.println((System.currentTimeMillis() - t0) + " state " + GameMain.screenState + " level " + GameObjectTable.level + " fc " + GameMain.frameCount
					+ " ids " + GameObjectTable.removedIds + " hero " + h.originX + "," + h.originY + " cell " + h.cellCol + "," + h.cellRow + " special " + GameMain.isSpecialMode());
			if (GameMain.screenState == 14)
				break;
		}
		game.run(500);
		game.key("fire");
		game.run(1500);
		System.out.println("after key: state " + GameMain.screenState + " conn " + PacketHandler.connection + " top " + (PacketHandler.getGame().getTopScreen() == null ? null : PacketHandler.getGame().getTopScreen().getName()));
		game.stop();
	}
}
