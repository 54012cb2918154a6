/*
 * An image whose bitmap comes from decoding bytes (from a stream or an array) or from another
 * image; its inherited getGraphics throws.
 */
package javax.microedition.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

final class ImmutableImage extends Image {

	private ImmutableImage() {
	}

	ImmutableImage(InputStream stream) throws IOException {
		if (stream == null)
			throw new IOException();
		// The buffer has one spare byte, so a stream that reports its full size ends without
		// growing it; after 100 reported bytes, the 101-slot buffer still has room.
		byte bytes[] = new byte[stream.available() + 1];
		int index = 0;
		try {
			while (true) {
				int count = stream.read(bytes, index, bytes.length - index);
				if (count == -1) {
					// At end of stream, only the index bytes actually read are decoded, so the
					// spare slots are ignored.
					decode(bytes, index);
					return;
				}
				index += count;
				if (index == bytes.length) {
					// Grows in 4096-byte steps whenever the buffer fills.
					byte newBytes[] = new byte[bytes.length + 0x1000];
					System.arraycopy(bytes, 0, newBytes, 0, index);
					bytes = newBytes;
				}
			}
		} finally {
			// The stream is closed on every path, including a decode failure.
			stream.close();
		}
	}

	ImmutableImage(Image source) {
		this.width = source.getWidth();
		this.height = source.getHeight();
		// The whole source bitmap goes to Bitmap.createBitmap, whose result is immutable.
		this.bitmap = Bitmap.createBitmap(source.bitmap, 0, 0, this.width,
				this.height);
	}

	ImmutableImage(byte[] bytes, int length) {
		decode(bytes, length);
	}

	private void decode(byte[] buffer, int length) {
		bitmap = BitmapFactory.decodeByteArray(buffer, 0, length);
		// BitmapFactory returns null for undecodable data: refused as J2ME's createImage does.
		if (bitmap == null)
			throw new IllegalArgumentException();
	}
}
