/*
 * Turns separator-delimited key=value text into a JSONObject in one pass, with no state kept
 * between calls.
 */
package sign;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the key=value text of a payment result.
 */
public final class Hud {

    private Hud() {
    }

    /**
     * One entry per piece of text between separators: the key is the text before the piece's
     * first '=', the value all after it, so a value may hold '=' itself (Base64 padding). For
     * example "a={1};b=x=" with ";" gives {"a":"{1}","b":"x="}. A piece without '=' throws.
     */
    public static JSONObject toJson(String text, String separator) throws JSONException {
        JSONObject json = new JSONObject();
        int start = 0;
        // The <= lets the piece after the last separator be read. start then passes the text
        // length, which ends the loop.
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0)
                end = text.length();
            String piece = text.substring(start, end);
            // Empty pieces, from doubled or trailing separators, are skipped rather than rejected.
            // A repeated key keeps its last value, because put replaces the earlier one.
            if (piece.length() > 0) {
                int eq = piece.indexOf('=');
                if (eq < 0)
                    throw new JSONException("no '=' in " + piece);
                json.put(piece.substring(0, eq), piece.substring(eq + 1));
            }
            start = end + separator.length();
        }
        return json;
    }
}
