package main;

import harness.Game;
import harness.GameRunner;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.engine.PacketHandler;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundDebugTest {
	@Test
	public void sound() throws Exception {
		Vector<ShadowMediaPlayer> players = new Vector<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { System.out.println("ds " + ds); return new ShadowMediaPlayer.MediaInfo(60000, 0); });
		ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(sp));
		Game game = Game.start();
		android.content.res.AssetFileDescriptor fd = game.controller.get().getAssets().openFd("res/music.wav");
		System.out.println("fd length " + fd.getLength() + " off " + fd.getStartOffset());
		game.run(2000);
		game.key("fire");
		System.out.println("roles " + game.runUntil(8000, () -> GameMain.screenState == 11));
		game.run(500);
		game.key("down");
		game.key("fire");
		game.runUntil(8000, () -> GameMain.screenState == 4);
		game.run(1000);
		System.out.println("players " + players.size() + " " + (players.size() > 0 ? players.lastElement().getState() : null));
		game.controller.pause();
		game.run(500);
		System.out.println("paused players " + players.size() + " " + (players.size() > 0 ? players.lastElement().getState() : null));
		game.controller.resume();
		game.run(1000);
		System.out.println("resumed players " + players.size() + " " + (players.size() > 0 ? players.lastElement().getState() : null));
		PacketHandler.getGame().write("r:0600000D:");
		game.run(1000);
		System.out.println("top " + PacketHandler.getGame().getTopScreen());
		game.key("fire");
		game.run(300);
		game.tap(33, 258);
		game.run(1000);
		game.snap(new java.io.File("/tmp/issue11/settings.png"));
		System.out.println("settings " + PacketHandler.getGame().settings[0] + " players " + players.size() + " " + (players.size() > 0 ? players.lastElement().getState() : null));
		game.stop();
	}
}
