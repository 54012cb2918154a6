/*
 * Wraps an Android Paint and Typeface to provide text fonts with measurements in whole pixels.
 * getFont checks the face and style, then returns a cached Font or builds one; the constructor
 * sizes the Paint, derives the line height from its metrics and picks a typeface for the face and
 * style. The default font is built once at class load and is not put in the cache.
 */
package javax.microedition.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.FloatMath;

import java.util.Hashtable;

public final class Font {

    public static Font getDefault() {
        return DEFAULT_FONT;
    }

    // Faces 0, 32 and 64 map to the default, monospace and serif typefaces
    public static Font getFont(final int face, final int style, final int minHeight) {
        if ((face != 0) && (face != 32) && (face != 64)) {
            throw new IllegalArgumentException("Unsupported face");
        }

        // Only bits 1, 2 and 4 may be set, so style 3 passes and 8 is rejected.
        if ((style & 7) != style) {
            throw new IllegalArgumentException("Illegal style");
        }
        synchronized (Display.displayLock) {
            // The key ORs the three values together; for example face 32, style 1 and height 8
            // give 32|1|8 = 41.
            Integer key = face | style | minHeight;

            Font font = (Font) fontCache.get(key);
            if (font == null) {
                font = new Font(face, style, minHeight);
                fontCache.put(key, font);
            }
            return font;
        }
    }

	public final int charWidth(char ch) {
        // Each width is the Paint measurement truncated to an int.
        return (int)paint.measureText(new char[] {ch}, 0, 1);
    }
	
    public final int stringWidth(String str) {
    	return (int)paint.measureText(str);
    }

    public final int charsWidth(char[] ch, int length) {
    	return (int)paint.measureText(ch, 0, length);
    }

    public final int getHeight() {
    	return height;
    }

	public final int getSize() {
		return size;
	}

	public final int getFace() {
		return face;
	}

    protected final Typeface getTypeface() {
    	return typeface;
    }

    private Font(int face, int style, int size) {
        this.face = face;
        this.style = style;
        // The text size is the requested height plus 9, and it is set before the metrics are read
        // so the height reflects that size. For the default font, 12 becomes a text size of 21.
        this.size = size + 9;

        paint.setTextSize(this.size);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        this.height = (int)FloatMath.ceil(metrics.descent - metrics.top) + 2;

    	// Style 4 maps to the normal style, and style values with more than one bit set, such as
    	// 3, match no case and leave typeface null.
    	switch (face) {
    	case 0:
    		switch (style) {
    		case 0:
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				break;
    		case 1:
    			typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    			break;
    		case 2:
    			typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
    			break;
    		case 4:
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    			break;
    		}
    		break;
    	case 32:
    		switch (style) {
    		case 0:
				typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
				break;
    		case 1:
    			typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    			break;
    		case 2:
    			typeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
    			break;
    		case 4:
				typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    			break;
    		}
    		break;
    	case 64:
    		switch (style) {
    		case 0:
				typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
				break;
    		case 1:
    			typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD);
    			break;
    		case 2:
    			typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
    			break;
    		case 4:
				typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    			break;
    		}
    		break;
    	}
    }

    private Paint paint = new Paint();
    private int size, height, face, style;
    private Typeface typeface;

    private static final Font DEFAULT_FONT = new Font(0, 0, 12);
    private static Hashtable fontCache    = new Hashtable(4);
}
