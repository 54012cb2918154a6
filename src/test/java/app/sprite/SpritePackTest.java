/*
 * Checks that the packs received during world entry land in two stores indexed by kind:
 * PageLoader.bankPages holds the raw pages, and SpriteLoader holds the decoded images, tiles,
 * motions and sorts. It then clears a decoded hero picture and waits for it to be rebuilt from its
 * page while frames run. Finally it counts pixels of a known colour around the hero and around a
 * slime in a rendered frame.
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

import ui.PageLoader;

import javax.microedition.ui.Image;

import static org.junit.Assert.*;

/**
 * The sprite packs the server sends (0x0200100C, and kind 11's tables, 0x0200100D) are kept by
 * SpriteLoader, a picture not decoded is decoded in the background by PageLoader when it is drawn, and the actors
 * draw with the server's pictures.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpritePackTest {
	/** The stand-in's figures: kind 0 (the first role) and kind 11 (the slimes, whose tables the server sends too). */
	static final int HERO = 0xff3060c0, SLIME = 0xff50c050;

	@Test
	public void theServersPacksAreKeptDecodedAndDrawn() throws Exception {
		Game g = WorldEntry.enter(0);
		// a pack a kind, 0 to 11: the PNG kept as a page and decoded
		assertEquals(12, PageLoader.bankPages.size());
		assertEquals(12, SpriteLoader.sprites.size());
		// Each kind from 0 to 11 must have exactly one page and a 32 by 48 image.
		for (short kind = 0; kind < 12; kind++) {
			byte[][] pages = (byte[][]) PageLoader.bankPages.elementAt(kind);
			Image[] pictures = SpriteLoader.getSprites(kind);
			assertEquals(1, pages.length);
			assertEquals(32, pictures[0].getWidth());
			assertEquals(48, pictures[0].getHeight());
		}
		// Only kind 11 is checked for tables.
		short[][] tiles = SpriteLoader.getTiles((short) 11);
		assertEquals(1, tiles.length);
		assertNotNull(SpriteLoader.getMotions((short) 11));
		assertNotNull(SpriteLoader.getSorts((short) 11));

		// the hero's picture gone: the next frames have PageLoader decode it again from its page
		Hero hero = PacketHandler.getHero();
		Image[] heroPictures = SpriteLoader.getSprites(hero.kindId);
		assertEquals(0, hero.kindId);
		// The wait below can only pass if the array getSprites returned is the same one that gets
		// refilled during drawing.
		heroPictures[0] = null;
		assertTrue("not decoded again", g.runUntil(3000, () -> heroPictures[0] != null));
		assertNotNull(PacketHandler.getInstance().loader);
		g.run(300);
		Bitmap frame = g.frame();
		// The box is 32 by 50 pixels, starting 16 left of and 48 above the hero's screen corner;
		// more than 100 pixels of the colour must be in it.
		assertTrue("no hero", Game.count(frame, hero.screenLeft() - 16, hero.screenTop() - 48, 32, 50, HERO) > 100);

		// to the slimes behind the fence (a tap on the gap itself would pick the Smith below it): drawn with kind 11's picture
		WorldEntry.walkTo(g, 53, 58);
		// The walk to the slimes takes three legs.
		WorldEntry.walkTo(g, 49, 57);
		WorldEntry.walkTo(g, 47, 62);
		WorldObject slime = TargetManager.findById(20001);
		assertEquals(11, slime.kindId);
		g.run(300);
		frame = g.frame();
		assertTrue("no slime", Game.count(frame, slime.screenLeft() - 16, slime.screenTop() - 48, 32, 50, SLIME) > 100);
		g.stop();
	}
}
