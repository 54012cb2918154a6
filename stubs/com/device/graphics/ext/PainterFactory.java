/*
 * A stand-in for a device maker's graphics extension (see ImagePainter): hands out the painter
 * for a Graphics.
 */
package com.device.graphics.ext;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

public final class PainterFactory {

    public static ImagePainter create(final Graphics g) {
        return new ImagePainter() {
            public void drawImage(Image img, int x, int y, int manipulation) {
                // The layer's drawRegion with the matching MIDP transform, anchored top-left.
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, 20);
            }
        };
    }

    /**
     * Maps a manipulation code to the MIDP Sprite transform that moves pixels the same way.
     * Unknown codes draw the image as it is.
     */
    static int toTransform(int manipulation) {
        switch (manipulation) {
            case ImagePainter.FLIP_HORIZONTAL:
                return 2; // TRANS_MIRROR
            case ImagePainter.FLIP_VERTICAL:
                return 1; // TRANS_MIRROR_ROT180
            case ImagePainter.ROTATE_180:
                return 3; // TRANS_ROT180
            case ImagePainter.ROTATE_90:
                return 5; // TRANS_ROT90
            case ImagePainter.ROTATE_270:
                return 6; // TRANS_ROT270
            case ImagePainter.FLIP_HORIZONTAL_ROTATE_270:
                return 7; // TRANS_MIRROR_ROT90
            case ImagePainter.FLIP_VERTICAL_ROTATE_270:
                return 4; // TRANS_MIRROR_ROT270
            default:
                return 0; // TRANS_NONE
        }
    }
}
