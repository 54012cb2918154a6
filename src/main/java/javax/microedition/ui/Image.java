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
	public static Image a(int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();
		return new BitmapCanvas(width, height);
	}

	public static Image a(InputStream stream) throws IOException {
		try {
			Image image = new ImmutableImage(stream);
			return image;
		} catch (IllegalArgumentException ex) {
			throw new IOException();
		}
	}

	public static Image a(byte[] buffer, int length) {
		// An empty buffer is rejected even when length is 0.
		if (buffer.length <= 0 || length < 0
				|| (length + 0) > buffer.length)
			throw new ArrayIndexOutOfBoundsException();
		return new ImmutableImage(buffer, length);
	}

	protected Bitmap a;

	public final void a() {
		// After this, c() and d() dereference a null bitmap.
		a.recycle();
		a = null;
	}

	public Graphics b() {
		throw new IllegalStateException();
	}

	int b;
	int c;

	public boolean e() {
		return false;
	}

	/**
	 * The cached size is reread from the bitmap on every call.
	 */
	public final int c() {
		this.b = a.getWidth();
		return b;
	}

	public final int d() {
		this.c = a.getHeight();
		return c;
	}

	/** Same as c(). */
	public final int getWidth() {
		return c();
	}

	/** Same as d(). */
	public final int getHeight() {
		return d();
	}

	/** Same as e(). */
	public final boolean isMutable() {
		return e();
	}
}
