/*
 * Draws into an image's own bitmap: the Graphics takes the image's size, and its canvas wraps that
 * bitmap.
 */
package javax.microedition.ui;

import android.graphics.Canvas;

final class ImageGraphics extends Graphics {

	ImageGraphics(Image image) {
		// The canvas is attached after super returns, so the superclass sets only its clip rect.
		super(image.getWidth(), image.getHeight());
		this.image = image;
		canvas = new Canvas(this.image.bitmap);
	}
}
