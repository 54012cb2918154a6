/*
 * A stand-in for a device maker's graphics extension, which handsets offered beside MIDP for
 * drawing flipped and rotated images and which cannot be had here. Only what the game uses is
 * given: drawImage with the manipulation codes below, carried out through the layer's Graphics.
 */
package com.device.graphics.ext;

import javax.microedition.ui.Image;

public interface ImagePainter {
    // Rotations turn clockwise; a combined code rotates first, then flips.
    int FLIP_HORIZONTAL = 1;
    int ROTATE_270 = 2;
    int FLIP_HORIZONTAL_ROTATE_270 = 3;
    int ROTATE_180 = 4;
    int ROTATE_90 = 8;
    int FLIP_VERTICAL = 16;
    int FLIP_VERTICAL_ROTATE_270 = 18;

    /**
     * Draws the whole image, manipulated, with the top-left corner of the result at x, y.
     */
    void drawImage(Image img, int x, int y, int manipulation);
}
