/*
 * Base image type holding an Android Bitmap. createImage hands out a mutable BitmapCanvas for a
 * given size, or an ImmutableImage decoded from bytes. Only subclasses can give a Graphics; this
 * getGraphics always throws.
 */
package javax.microedition.ui;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public class Image {

	Image() {
	}

	/**
	 * Zero or negative sizes are rejected before anything is allocated.
	 */
	public static Image createImage(int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();
		return new BitmapCanvas(width, height);
	}

	public static Image createImage(InputStream stream) throws IOException {
		try {
			return new ImmutableImage(stream);
		} catch (IllegalArgumentException ex) {
			// A decode failure reaches the caller as an IOException, as J2ME's
			// createImage(InputStream) reports it.
			throw new IOException();
		}
	}

	public static Image createImage(byte[] buffer, int length) {
		// An empty buffer is rejected even when length is 0.
		if (buffer.length <= 0 || length < 0
				|| length > buffer.length)
			throw new ArrayIndexOutOfBoundsException();
		return new ImmutableImage(buffer, length);
	}

	protected Bitmap bitmap;

	public final void recycle() {
		// After this, getWidth() and getHeight() dereference a null bitmap.
		bitmap.recycle();
		bitmap = null;
	}

	public Graphics getGraphics() {
		throw new IllegalStateException();
	}

	int width;
	int height;

	public boolean isMutable() {
		return false;
	}

	/**
	 * The cached size is reread from the bitmap on every call.
	 */
	public final int getWidth() {
		this.width = bitmap.getWidth();
		return width;
	}

	public final int getHeight() {
		this.height = bitmap.getHeight();
		return height;
	}

}
