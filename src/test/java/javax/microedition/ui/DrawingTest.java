/*
 * Draws on mutable images and decodes image bytes, then reads single pixels back to check where
 * each drawing call put its ink. Each test paints a white ground first, so any pixel that is not
 * white was touched by a call. Coordinates and anchors follow MIDP: anchor 20 is TOP|LEFT and 33
 * is HCENTER|BOTTOM. Decoding goes through real PNG bytes written by javax.imageio, and junk bytes
 * are checked to be refused by both decoding paths.
 */
package javax.microedition.ui;

import harness.GameRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/** Graphics draws on a mutable image; PNG bytes decode to an image of the right size. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
	private static int rgb(Image image, int x, int y) {
		// Drops the alpha byte, so the checks compare plain 0xRRGGBB values.
		return image.bitmap.getPixel(x, y) & 0xFFFFFF;
	}

	@Test
	public void drawsShapesTextAndImagesOnAMutableImage() {
		Image image = Image.createImage(100, 60);
		assertTrue(image.isMutable());
		assertEquals(100, image.getWidth());
		assertEquals(60, image.getHeight());
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 100, 60);

		g.setColor(0xFF0000);
		// Covers x and y from 2 to 11, so (6,6) is inside and (13,13) is outside.
		g.fillRect(2, 2, 10, 10);
		g.setColor(0x00FF00);
		g.drawLine(20, 5, 40, 5);
		g.setColor(0x0000FF);
		// A full circle bounded by 50..70 by 0..20, centred at (60,10). The centre is blue and the
		// box corner (51,1) stays white.
		g.fillArc(50, 0, 20, 20, 0, 360);
		g.setColor(0x000000);
		// The top edge of the box lies on y=2, so (85,2) is darkened, while (85,7) is inside the
		// outline and stays white.
		g.drawRoundRect(75, 2, 20, 10, 4, 4);
		g.drawString("Hi", 2, 30, 20);

		Image sprite = Image.createImage(4, 4);
		Graphics sg = sprite.getGraphics();
		sg.setColor(0xFF00FF);
		sg.fillRect(0, 0, 4, 4);
		// Anchor 20 puts the sprite's top-left at (80,40), covering 80..83 by 40..43. So (81,41)
		// is magenta and (85,45) is white.
		g.drawImage(sprite, 80, 40, 20);

		assertEquals(0xFF0000, rgb(image, 6, 6));
		assertEquals(0xFFFFFF, rgb(image, 13, 13));
		// lines are anti-aliased: a one-pixel line at y=5 tints the rows beside it
		int line = rgb(image, 30, 5);
		// Full green, with red and blue only partly covered by it. The pixel is a mix, not a pure
		// green.
		assertEquals(0xFF, (line >> 8) & 0xFF);
		assertTrue((line >> 16) < 0xC0 && (line & 0xFF) < 0xC0);
		assertEquals(0xFFFFFF, rgb(image, 30, 8));
		assertEquals(0x0000FF, rgb(image, 60, 10));
		assertEquals(0xFFFFFF, rgb(image, 51, 1));
		assertTrue(rgb(image, 85, 2) < 0xC0C0C0);
		assertEquals(0xFFFFFF, rgb(image, 85, 7));
		assertEquals(0xFF00FF, rgb(image, 81, 41));
		assertEquals(0xFFFFFF, rgb(image, 85, 45));
		// Counts non-white pixels in the 28x20 box below the string's anchor point. More than 10
		// shows that the font drew something, without depending on the glyph shapes.
		int inked = 0;
		for (int x = 2; x < 30; x++)
			for (int y = 30; y < 50; y++)
				if (rgb(image, x, y) != 0xFFFFFF)
					inked++;
		assertTrue("text left no ink", inked > 10);
	}

	@Test
	public void decodesPngBytes() throws Exception {
		BufferedImage png = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
		// Only one pixel is set, so a wrong row or column order in decoding would miss the exact
		// ARGB value checked below.
		png.setRGB(3, 2, 0xFF123456);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(png, "png", out);
		byte[] bytes = out.toByteArray();

		Image image = Image.createImage(bytes, bytes.length);
		assertEquals(7, image.getWidth());
		assertEquals(5, image.getHeight());
		// Images decoded from bytes come out immutable, unlike createImage(width, height).
		assertFalse(image.isMutable());
		assertEquals(0xFF123456, image.bitmap.getPixel(3, 2));
	}

	/**
	 * A region of an image is placed by its own size: app/scene/SceneMap.java draws the right half
	 * (8x23) of the 16x23 map icon with its bottom centre (anchor 33) on the marker.
	 */
	@Test
	public void anchorsARegionByTheRegionsSize() {
		Image icon = Image.createImage(16, 23);
		Graphics ig = icon.getGraphics();
		ig.setColor(0xFF0000);
		ig.fillRect(0, 0, 8, 23);
		ig.setColor(0x0000FF);
		ig.fillRect(8, 0, 8, 23);
		Image screen = Image.createImage(60, 60);
		Graphics g = screen.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 60, 60);

		// The region is the blue half, 8 wide and 23 high, with no transform. Anchor 33 aligns its
		// bottom centre with (30,40), so it spans x 26..33 and y 17..39. That is why (26,17) and
		// (33,39) are blue and columns 25 and 34 are white.
		g.drawRegion(icon, 8, 0, 8, 23, 0, 30, 40, 33);

		assertEquals(0x0000FF, rgb(screen, 26, 17));
		assertEquals(0x0000FF, rgb(screen, 33, 39));
		assertEquals(0xFFFFFF, rgb(screen, 25, 30));
		assertEquals(0xFFFFFF, rgb(screen, 34, 30));
	}

	/**
	 * A filled triangle is filled inside, and an arc's angles run counter-clockwise from three
	 * o'clock, as J2ME draws them (app/sprite/Hero.java's cooldown wedge starts at 0).
	 */
	@Test
	public void fillsTrianglesAndArcsCounterClockwise() {
		Image image = Image.createImage(60, 60);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 60, 60);
		g.setColor(0xFF0000);
		// The hypotenuse runs along x+y=30. (8,8) sums to 16 and is inside, while (24,24) sums to
		// 48 and is outside.
		g.fillTriangle(2, 2, 28, 2, 2, 28);
		g.setColor(0x0000FF);
		// from three o'clock up to twelve: the upper right quarter
		g.fillArc(30, 30, 20, 20, 0, 90);
		// from twelve on to nine: the upper left quarter
		g.fillArc(5, 30, 20, 20, 90, 90);

		assertEquals(0xFF0000, rgb(image, 8, 8));
		assertEquals(0xFFFFFF, rgb(image, 24, 24));
		assertEquals(0x0000FF, rgb(image, 45, 35));
		assertEquals(0xFFFFFF, rgb(image, 45, 45));
		assertEquals(0xFFFFFF, rgb(image, 35, 35));
		assertEquals(0x0000FF, rgb(image, 10, 35));
		assertEquals(0xFFFFFF, rgb(image, 10, 45));
		assertEquals(0xFFFFFF, rgb(image, 20, 35));
	}

	/** Bytes that are no image are refused, as Image.createImage(InputStream) expects of the decoder. */
	@Test
	public void refusesBytesThatAreNoImage() {
		byte[] junk = "not a picture".getBytes();
		try {
			// The byte-array path signals bad data with IllegalArgumentException, but the stream
			// path uses IOException. Each is checked with its own type.
			Image.createImage(junk, junk.length);
			fail("decoded junk bytes");
		} catch (IllegalArgumentException expected) {
		}
		try {
			Image.createImage(new ByteArrayInputStream(junk));
			fail("decoded a junk stream");
		} catch (IOException expected) {
		}
	}
}
