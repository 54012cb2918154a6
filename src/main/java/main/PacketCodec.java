/*
 * Inflates a zlib-packed payload into its plain bytes through one reused 1024-byte buffer, so a
 * single codec must not unpack on two threads at once.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unpacks the payload of a packed game packet. ReaderThread strips the flag byte (1 = packed)
 * and hands over the rest, which is a zlib stream of the plain payload.
 */
public final class PacketCodec {

	private final byte[] chunk = new byte[1024];

	public final byte[] unpack(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		// Twice the packed size is only the starting capacity; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		try {
			inflater.setInput(data);
			while (!inflater.finished()) {
				int n = inflater.inflate(chunk);
				// Getting no output while the inflater wants more input or a dictionary means the
				// stream ended early; without this check the loop would spin forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("packed packet is truncated");
				}
				out.write(chunk, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IOException("packed packet is corrupt: " + e.getMessage());
		} finally {
			// end releases the inflater's native resources on every path, success or failure.
			inflater.end();
		}
		return out.toByteArray();
	}
}
