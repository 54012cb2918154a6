/*
 * Mutable off-screen image: the constructor allocates a width×height ARGB_8888 bitmap, and
 * getGraphics hands out one cached Graphics that draws into it, saving the canvas state on every
 * call.
 */
package javax.microedition.ui;

import android.graphics.Bitmap;

final class BitmapCanvas extends Image {
    Graphics cachedPainter;

    BitmapCanvas(int width, int height) {
        this.width = width;
        this.height = height;
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public final Graphics getGraphics() {
        if (this.cachedPainter == null) {
            // Since this is never null inside an instance method, the painter created here is
            // always an ImageGraphics bound to this image.
            this.cachedPainter = this == null ? new Graphics(Display.lastKeyAction, Display.lastKeyType) : new ImageGraphics(this);
            this.cachedPainter.canvas.save();
        } else {
            // Later calls reuse the same object, so all callers share one painter and each call
            // resets state left by the previous user.
            this.cachedPainter.reset();
            this.cachedPainter.canvas.save();
        }
        return this.cachedPainter;
    }

    @Override
    public final boolean isMutable() {
        return true;
    }
}
