package javax.microedition.ui;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public class ab {

	ab() {
	}

	/**
	 * Zero or negative sizes are rejected before anything is allocated.
	 */
	public static ab a(int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();
		return new BitmapCanvas(width, height);
	}

	public static ab a(InputStream stream) throws IOException {
		try {
			ab image = new ad(stream);
			return image;
		} catch (IllegalArgumentException ex) {
			throw new IOException();
		}
	}

	public static ab a(byte[] buffer, int length) {
		// An empty buffer is rejected even when length is 0.
		if (buffer.length <= 0 || length < 0
				|| (length + 0) > buffer.length)
			throw new ArrayIndexOutOfBoundsException();
		return new ad(buffer, length);
	}

	protected Bitmap a;

	public final void a() {
		// After this, c() and d() dereference a null bitmap.
		a.recycle();
		a = null;
	}

	public aa b() {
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
