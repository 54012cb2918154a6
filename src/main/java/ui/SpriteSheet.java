/*
 * Wraps an image cut into equal frames on a grid and draws a chosen frame. Frames are numbered row
 * by row: frame n sits at column n % columns and row n / columns.
 */
package ui;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

public final class SpriteSheet {

    public short frameWidth = 0;
    public short frameHeight = 0;
    public byte columns = 0;
    public byte rows = 0;
    public byte frameCount = 0;
    public Image image;

    /**
     * Single-frame sheet sized to the whole image.
     */
    public SpriteSheet(String imgName) {
        image = GameUi.loadImageResource(imgName);
        frameWidth = (short) image.getWidth();
        frameHeight = (short) image.getHeight();
        columns = rows = frameCount = 1;
    }

    public SpriteSheet(String imgName, int width, int height) {
        // A zero width or height leaves image null and all counts 0, so the draw methods do
        // nothing.
        if (width == 0 || height == 0) return;
        frameWidth = (short) width;
        frameHeight = (short) height;
        image = GameUi.loadImageByName(imgName);
        // Example: a 64x32 image with 16x16 frames gives 4 columns, 2 rows and 8 frames; frame 5
        // is drawn from (16,16).
        columns = (byte) (image.getWidth() / frameWidth);
        rows = (byte) (image.getHeight() / frameHeight);
        frameCount = (byte) (columns * rows);
    }

    public final void drawFrame(Graphics graphics, int x, int y, int frame, int transform) {
        if (image != null) {
            GameUi.drawTransformedImage(graphics, image,
                    (frame % columns * frameWidth),
                    (frame / columns * frameHeight),
                    frameWidth, frameHeight, transform, x, y);
        }
    }

    /**
     * Draws an 8x21 region at srcX on the image's top edge, ignoring the frame grid.
     */
    public final void drawImage(Graphics graphics, int srcX, int transform, int x, int y) {
        if (image != null) {
            GameUi.drawTransformedImage(graphics, image, srcX, 0, 8, 21, transform, x, y);
        }
    }
}
