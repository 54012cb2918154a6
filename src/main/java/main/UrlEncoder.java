/*
 * Percent-encodes a string with a fixed set of safe characters and keeps no state between calls.
 */
package main;

/**
 * Encodes a password for the query string of the name-and-password login (passport request 28).
 * The password goes into the URL as a parameter value, so its UTF-8 bytes are percent-encoded:
 * letters, digits and "-_.*" stay as they are, and every other byte becomes %XX. For example
 * "a b&c" gives "a%20b%26c". Spaces are encoded too, because PassportTask strips spaces from the
 * finished URL.
 */
public final class UrlEncoder {

	private static final String HEX = "0123456789ABCDEF";

	public static String encode(String text) {
		if (text == null) {
			// Null encodes to the empty string, so a missing password adds nothing to the query.
			return "";
		}
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			// Masking to 0..255 keeps non-ASCII bytes positive. A byte such as 0xE4 becomes %E4
			// instead of giving a negative index into HEX.
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				sb.append((char) b);
			} else {
				sb.append('%');
				sb.append(HEX.charAt(b >> 4));
				sb.append(HEX.charAt(b & 0x0f));
			}
		}
		return sb.toString();
	}
}
