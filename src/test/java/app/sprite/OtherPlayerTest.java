/*
 * Watches another player, id 9000, appear, leave, return and walk, then searches frames for its
 * name and head text in their colours. wanderer looks the player up anew on each call. frame wraps
 * g.frame for use inside lambdas. shades counts pixels near a colour while skipping the hero's own
 * label area.
 */
package app.sprite;

import android.graphics.Bitmap;

import app.engine.PacketHandler;
import app.engine.WorldEntry;

import harness.Game;
import harness.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import ui.BaseScreen;

import static org.junit.Assert.*;

/**
 * Another player appears (0x04001000), walks (0x04001002) and leaves (0x04001001); its name, its
 * badges (0x04001013) and its head text (0x04001014) are drawn over its head.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherPlayerTest {
	static HeadLabel wanderer() {
		WorldObject o = TargetManager.findById(9000);
		// Null when id 9000 is absent or is not a HeadLabel.
		return o instanceof HeadLabel ? (HeadLabel) o : null;
	}

	@Test
	public void anotherPlayerAppearsWalksAndLeaves() throws Exception {
		Game g = WorldEntry.enter(0);
		// a few steps down bring the wanderer's round above the bar at the bottom
		for (int n = 0; n < 6; n++) {
			int y = PacketHandler.getHero().originY;
			WorldEntry.press(g, "down", () -> PacketHandler.getHero().originY != y, 3000);
		}
		assertTrue("nobody came", g.runUntil(15000, () -> wanderer() != null));
		// it leaves after its round, and comes back for a whole new one
		assertTrue("it does not leave", g.runUntil(12000, () -> wanderer() == null));
		assertTrue("it does not come back", g.runUntil(8000, () -> wanderer() != null));
		// Fetched after the return, so it is the object listed now.
		HeadLabel other = wanderer();
		assertEquals("Wanderer", other.label);
		assertEquals("Traveller", other.title);
		assertTrue(g.runUntil(2000, () -> other.badgeIcons != null && other.pendingCommand != null));
		assertArrayEquals(new short[] { 556, 557 }, other.badgeIcons);
		assertEquals("Guild 0", other.pendingCommand);
		int a = other.cellY, b = other.cellX;
		assertTrue("it does not walk", g.runUntil(3000, () -> other.cellY != a || other.cellX != b));

		// its name in its colour over its head, its head text in yellow above the name
		assertTrue("no name drawn", g.runUntil(5000, () -> {
			Bitmap frame = frame(g);
			// The name row sits labelOffset + 18 above the foot, and the head text is searched 26
			// px higher.
			int x = other.screenLeft(), top = other.screenTop() - other.labelOffset - 18, h = BaseScreen.fontHeight;
			// screenTop under 230 keeps both labels above the bar at the bottom.
			return other.screenTop() < 230 && shades(frame, x - 40, top, 80, h + 2, 0x0058fd) > 20
					&& shades(frame, x - 50, top - 26, 100, h + 4, 0xffff00) > 20;
		}));
		g.stop();
	}

	static Bitmap frame(Game g) {
		try {
			return g.frame();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Pixels in a rectangle of the frame that are the colour at least half as bright (text is smoothed onto its black
	 * shadow, so its small letters have few pixels of the very colour), leaving out the hero's own labels, which look
	 * the same.
	 */
	static int shades(Bitmap b, int x, int y, int w, int h, int color) {
		Hero hero = PacketHandler.getHero();
		int hx = hero.screenLeft(), hy = hero.screenTop() - hero.labelOffset - 18, n = 0;
		for (int j = Math.max(0, y); j < Math.min(b.getHeight(), y + h); j++)
			for (int i = Math.max(0, x); i < Math.min(b.getWidth(), x + w); i++) {
				// Skips a band 100 px wide around the hero's own labels, from 26 px above its name
				// row to just under it.
				if (Math.abs(i - hx) < 50 && j >= hy - 26 && j < hy + BaseScreen.fontHeight + 4)
					continue;
				int p = b.getPixel(i, j), off = 0;
				// t is the pixel's brightness relative to the colour's, summing the three
				// channels; for colour 0xffff00 and pixel 0x808000, t is 256/510, about 0.5.
				double t = (double) ((p & 0xff) + (p >> 8 & 0xff) + (p >> 16 & 0xff))
						/ ((color & 0xff) + (color >> 8 & 0xff) + (color >> 16 & 0xff));
				// off is the largest channel gap between the pixel and the colour scaled by t. For
				// the pixel above, each channel matches (128 against 128, 0 against 0), so it
				// counts.
				for (int s = 0; s < 24; s += 8)
					off = Math.max(off, Math.abs((p >> s & 0xff) - (int) (t * (color >> s & 0xff))));
				if (t >= 0.5 && t <= 1.05 && off <= 16)
					n++;
			}
		return n;
	}
}
