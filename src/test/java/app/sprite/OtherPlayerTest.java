package app.sprite;

import android.graphics.Bitmap;

import app.engine.PacketHandler;
import app.engine.WorldEntry;

import harness.Game;
import harness.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * Issue 7, job 5: another player appears (0x04001000), walks (0x04001002) and leaves (0x04001001); its name, its
 * badges (0x04001013) and its head text (0x04001014) are drawn over its head.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherPlayerTest {
	static HeadLabel wanderer() {
		WorldObject o = TargetManager.findById(9000);
		return o instanceof HeadLabel ? (HeadLabel) o : null;
	}

	@Test
	public void anotherPlayerAppearsWalksAndLeaves() throws Exception {
		Game g = WorldEntry.enter(0);
		// a few steps down bring the wanderer's round above the bar at the bottom
		for (int n = 0; n < 6; n++) {
			int y = PacketHandler.getWorld().originY;
			WorldEntry.press(g, "down", () -> PacketHandler.getWorld().originY != y, 3000);
		}
		assertTrue("nobody came", g.runUntil(15000, () -> wanderer() != null));
		HeadLabel other = wanderer();
		assertEquals("Wanderer", other.label);
		assertEquals("Traveller", other.title);
		assertTrue(g.runUntil(2000, () -> other.pathBuffer != null && other.pendingCommand != null));
		assertArrayEquals(new short[] { 556, 557 }, other.pathBuffer);
		assertEquals("Guild 0", other.pendingCommand);
		int a = other.cellY, b = other.cellX;
		assertTrue("it does not walk", g.runUntil(3000, () -> other.cellY != a || other.cellX != b));

		// its name in its colour over its head, its head text in yellow
		assertTrue("no name drawn", g.runUntil(5000, () -> {
			Bitmap frame = frame(g);
			return other.screenTop() < 230 && count(frame, other.screenLeft() - 50, other.screenTop() - 90, 100, 80, 0xff0058fd) > 20
					&& count(frame, other.screenLeft() - 50, other.screenTop() - 110, 100, 100, 0xffffff00) > 20;
		}));

		// it leaves after its round, and comes back
		assertTrue("it does not leave", g.runUntil(12000, () -> wanderer() == null));
		assertFalse(TargetManager.fighters.contains(other));
		assertTrue("it does not come back", g.runUntil(8000, () -> wanderer() != null && wanderer() != other));
		g.stop();
	}

	static Bitmap frame(Game g) {
		try {
			return g.frame();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Pixels of one colour in a rectangle of the frame. */
	static int count(Bitmap b, int x, int y, int w, int h, int color) {
		int n = 0;
		for (int j = Math.max(0, y); j < Math.min(b.getHeight(), y + h); j++)
			for (int i = Math.max(0, x); i < Math.min(b.getWidth(), x + w); i++)
				if (b.getPixel(i, j) == color)
					n++;
		return n;
	}
}
