/*
 * Wraps the platform Base64 decoder in one static call; the private constructor keeps the class
 * from being instantiated.
 */
package sign;

import android.util.Base64;

/**
 * Base64 text of keys and signatures.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    /** The bytes of Base64 text; line breaks are skipped. Text that is not Base64 throws. */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
