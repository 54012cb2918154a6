package main;

import android.graphics.Bitmap;
import app.engine.PacketHandler;
import harness.GameRunner;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import javax.microedition.ui.aa;
import javax.microedition.ui.ab;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import ui.BaseScreen;

// temporary probe (ASSETS): saves what the game paints to /tmp/assets_probe/N.png
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetsProbeTest {
	@Test
	public void probe() throws Exception {
		new java.io.File("/tmp/assets_probe").mkdirs();
		com.sun.net.httpserver.HttpServer http = null;
		if (System.getProperty("probe.stands") != null) {
			System.setProperty("game.host", "127.0.0.1");
			http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 8080), 0);
			new stand.PassportServer(http).addAccount("abc@mail.example", "123");
			http.start();
		}
		ActivityController<GameMidlet> c = Robolectric.buildActivity(GameMidlet.class).setup();
		GameMain gm = (GameMain) PacketHandler.getGame();
		gm.pause();
		ab img = ab.a(BaseScreen.screenWidth, BaseScreen.screenHeight);
		aa g = img.b();
		String keys = System.getProperty("probe.keys", "");
		String[] steps = keys.length() == 0 ? new String[0] : keys.split(",");
		for (int n = 0; n <= steps.length; n++) {
			if (n > 0) {
				String s = steps[n - 1];
				GameMain game = (GameMain) PacketHandler.getGame();
				if (s.startsWith("k")) {
					int code = Integer.parseInt(s.substring(1));
					call(game, "onKeyDown", code);
					gm.tick();
					gm.paint(g);
					call(game, "onKeyUp", code);
				} else if (s.startsWith("v")) {
					String[] kv = s.substring(1).split("=", 2);
					ui.Element e = game.getTopScreen().findByName(kv[0]);
					((ui.Form2) e).setValue(kv[1]);
				} else if (s.startsWith("x")) {
					game.loadXml(s.substring(1));
				} else if (s.startsWith("c")) {
					game.write(s.substring(1));
				} else if (s.startsWith("t")) {
					String[] xy = s.substring(1).split("x");
					call(game, "onPointerDown", Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
					gm.tick();
					gm.paint(g);
					call(game, "onPointerUp");
				}
			}
			for (int i = 0; i < 25; i++) {
				gm.tick();
				gm.paint(g);
				Thread.sleep(80);
				ShadowLooper.idleMainLooper();
			}
			Field f = ab.class.getDeclaredField("a");
			f.setAccessible(true);
			Bitmap b = (Bitmap) f.get(img);
			try (FileOutputStream out = new FileOutputStream("/tmp/assets_probe/" + n + ".png")) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		c.pause().stop().destroy();
		if (http != null) http.stop(0);
	}

	private static void call(Object o, String name, int... args) throws Exception {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass())
			for (java.lang.reflect.Method m : k.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					Object[] a = new Object[args.length];
					for (int i = 0; i < args.length; i++) a[i] = args[i];
					m.invoke(o, a);
					return;
				}
		throw new NoSuchMethodException(name);
	}
}
