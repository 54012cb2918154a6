package javax.microedition.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class Graphics {

	Canvas a;
	Paint b;
	Paint.FontMetrics c;

	protected Graphics() {
		initPaint();
	}

	/**
	 * Width and height keep only their low 15 bits, so they always fit a non-negative short; 40000
	 * becomes 7232.
	 */
	Graphics(int w, int h) {
		e = null;
		t = (short) (w & 0x7fff);
		u = (short) (h & 0x7fff);
		initPaint();
		int width = t, height = u;
		k = 0;
		j = 0;
		s = Font.getDefault();
		r = 0;
		p = 0;
		o = 0;
		q = 0;
		// No canvas is attached during construction, so only the recorded clip rect m is set here.
		if (a != null)
			setClip(0, 0, width, height);
		else
			m.set(0, 0, width + 0, height + 0);
	}

	Image e;
	RectF d = new RectF();
	private short t;
	private short u;
	private int k;
	private int j;
	private int g;
	private int h;
	private short l[] = new short[4];
	private Font s;
	private Rect m = new Rect();
	private int f;
	private int r;
	private int i;

	/**
	 * Gray level from weights that sum to 255, so white maps to 255*255 >> 8 = 254.
	 */
	private static int toGray(int r, int g, int b) {
		return (r * 76 + g * 150 + b * 29) >> 8;
	}

	// horizontal offset of an image for the current anchor and transform
	private int anchorX(int w, int transform) {
		int ax = 0;
		switch (f) {
		default:
			break;

		case 2:
			// -w >> 1 rounds toward minus infinity, so width 5 gives -3, while -(5 >> 1) in
			// other cases gives -2.
			ax = -w >> 1;
			break;
		case 3:
			if (transform == 0 || transform == 1 || transform == 4 || transform == 5) {
				ax = -(w >> 1);
			} else if (transform == 2 || transform == 3 || transform == 6 || transform == 7) {
				ax = w >> 1;
			}
			break;
		case 6:
			if (transform == 6 || transform == 7) {
				ax = w >> 1;
			} else if (transform != 0 && transform != 1 && transform != 2 && transform != 3) {
				ax = -w >> 1;
			}
			break;
		case 10:
			if (transform == 0 || transform == 1) {
				ax = -w;
			} else if (transform == 2 || transform == 3) {
				ax = w;
			} else if (transform == 4 || transform == 5) {
				ax = -(w >> 1);
			} else if (transform == 6 || transform == 7) {
				ax = w >> 1;
			}
			break;
		case 17:
			if (transform == 0 || transform == 1) {
				ax = -(w >> 1);
			} else if (transform == 2 || transform == 3) {
				ax = w >> 1;
			}
			break;
		case 24:
			if (transform == 0 || transform == 1) {
				ax = -w;
			} else if (transform == 2 || transform == 3) {
				ax = w;
			}
			break;
		case 33:
			if (transform == 0 || transform == 1) {
				ax = -(w >> 1);
			} else if (transform == 2 || transform == 3) {
				ax = w >> 1;
			} else if (transform == 4 || transform == 5) {
				ax = -w;
			} else if (transform == 6 || transform == 7) {
				ax = w;
			}
			break;
		case 36:
			if (transform == 4 || transform == 5) {
				ax = -w;
			} else if (transform == 6 || transform == 7) {
				ax = w;
			} else if (transform != 0 && transform != 1 && transform != 2 && transform != 3) {
				ax = -w >> 1;
			}
			break;
		case 40:
			if (transform == 0 || transform == 1 || transform == 4 || transform == 5) {
				ax = -w;
			} else if (transform == 2 || transform == 3 || transform == 6 || transform == 7) {
				ax = w;
			}
			break;
		}
		return ax;
	}

	// vertical offset of an image for the current anchor and transform
	private int anchorY(int h, int transform) {
		int ay = 0;
		// Cases that don't appear, including anchors 2 and 20, give no vertical shift.
		switch (f) {
		case 3:
			if (transform == 0 || transform == 2 || transform == 4 || transform == 6) {
				ay = -(h >> 1);
			} else if (transform == 1 || transform == 3 || transform == 5 || transform == 7) {
				ay = h >> 1;
			}
			break;
		case 6:
			if (transform == 0 || transform == 2) {
				ay = -(h >> 1);
			} else if (transform == 1 || transform == 3) {
				ay = h >> 1;
			}
			break;
		case 10:
			if (transform == 0) {
				ay = -(h >> 1);
			} else if (transform == 2) {
				ay = -h >> 1;
			} else if (transform == 1 || transform == 3) {
				ay = h >> 1;
			} else if (transform == 4 || transform == 6) {
				ay = -h;
			} else if (transform == 5 || transform == 7) {
				ay = h;
			}
			break;
		case 17:
			if (transform == 4 || transform == 6) {
				ay = -(h >> 1);
			} else if (transform == 5 || transform == 7) {
				ay = h >> 1;
			}
			break;
		case 24:
			if (transform == 4 || transform == 6) {
				ay = -h;
			} else if (transform == 5 || transform == 7) {
				ay = h;
			}
			break;
		case 33:
			if (transform == 0 || transform == 2) {
				ay = -h;
			} else if (transform == 1 || transform == 3) {
				ay = h;
			} else if (transform == 4 || transform == 6) {
				ay = -(h >> 1);
			} else if (transform == 5 || transform == 7) {
				ay = h >> 1;
			}
			break;
		case 36:
			if (transform == 0 || transform == 2) {
				ay = -h;
			} else if (transform == 1 || transform == 3) {
				ay = h;
			}
			break;
		case 40:
			if (transform == 0 || transform == 2 || transform == 4 || transform == 6) {
				ay = -h;
			} else if (transform == 1 || transform == 3 || transform == 5 || transform == 7) {
				ay = h;
			}
			break;
		}
		return ay;
	}

	/**
	 * Keeps the largest x and y reached by any draw call; the values only grow.
	 */
	private void extendTo(int x, int y) {
		if (h < y)
			h = y;
		if (g < x)
			g = x;
	}

	// sets the paint's text alignment and the baseline offset for an anchor
	private void applyAnchor(int anchor) {
		f = anchor;
		// Anchors not listed keep offset 0 and the alignment from the previous call.
		i = 0;
		switch (f) {
		case 0:
		case 20:
			b.setTextAlign(Paint.Align.LEFT);
			// Top anchors shift the baseline down by the font's getHeight() minus 6 pixels.
			i = s.getHeight() - 6;
			break;
		case 17:
			b.setTextAlign(Paint.Align.CENTER);
			i = s.getHeight() - 6;
			break;
		case 24:
			b.setTextAlign(Paint.Align.RIGHT);
			i = s.getHeight() - 6;
			break;
		case 33:
			b.setTextAlign(Paint.Align.CENTER);
			i -= 3;
			break;
		case 36:
			b.setTextAlign(Paint.Align.LEFT);
			i -= 3;
			break;
		case 40:
			b.setTextAlign(Paint.Align.RIGHT);
			i -= 3;
			break;
		case 65:
			b.setTextAlign(Paint.Align.CENTER);
			i = -4;
			break;
		case 68:
			b.setTextAlign(Paint.Align.LEFT);
			i = -4;
			break;
		case 72:
			b.setTextAlign(Paint.Align.RIGHT);
			i = -4;
			break;
		}
	}

	/**
	 * The metrics in c come from the default paint and are not refreshed when setFont changes the
	 * font.
	 */
	private void initPaint() {
		b = new Paint();
		b.setAntiAlias(true);
		c = b.getFontMetrics();
		s = Font.getDefault();
	}

	/**
	 * Must pair with an earlier save on the same canvas; Canvas.restore throws when there is
	 * nothing left to restore.
	 */
	final void reset() {
		j = 0;
		k = 0;
		a.restore();
	}

	public final void drawChar(char character, int x, int y) {
		// Characters are always drawn with anchor 20, and their extent is estimated as a fixed 20
		// pixels wide.
		applyAnchor(20);
		b.setStyle(Paint.Style.STROKE);
		a.drawText(new char[] { character }, 0, 1, x, (y + i),
				b);
		extendTo(x + 20, y + i);
	}

	private int o;
	private int p;
	private int q;

	public final void setColor(int colorRGB) {
		int red = (colorRGB >> 16) & 0xFF;
		int green = (colorRGB >> 8) & 0xFF;
		int blue = colorRGB & 0xFF;
		int alpha = (colorRGB >> 24) & 0xFF;
		// A zero alpha byte counts as opaque, so 0xFF0000 and 0xFFFF0000 both draw as opaque red.
		if (alpha == 0)
			alpha = 255;
		// Only the RGB part is kept for getColor(); the alpha byte is dropped.
		o = colorRGB & 0xFFFFFF;
		p = toGray(red, green, blue);
		q = 0;
		b.setARGB(alpha, red, green, blue);
	}

	public final void clipRect(int x, int y, int width, int height) {
		// This intersects with the current clip; m is then reread so getClipX() to getClipHeight()
		// report the result.
		a.clipRect(x, y, x + width, y + height);
		a.getClipBounds(m);
	}

	public final void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		b.setStyle(Paint.Style.STROKE);
		d.set(x, y, x + width, y + height);
		a.drawRoundRect(d, arcWidth, arcHeight, b);
		extendTo(x + width, y + height);
	}

	protected final void setCanvas(Canvas canvas) {
		this.a = canvas;
		if (canvas != null)
			m = canvas.getClipBounds();
	}

	public final void drawString(String str, int x, int y, int anchor) {
		applyAnchor(anchor);
		b.setStyle(Paint.Style.STROKE);
		a.drawText(str, x, y + i, b);
		// The extent adds the measured width to x whatever the alignment.
		extendTo((int) b.measureText(str) + x, y + s.getHeight()
				+ i);
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		applyAnchor(anchor);
		a.drawBitmap(image.a, x + anchorX(image.getWidth(), 0), y
				+ anchorY(image.getHeight(), 0), b);
		extendTo(x + anchorX(image.getWidth(), 0) + image.getWidth(),
				y + anchorY(image.getHeight(), 0) + image.getHeight());
	}

	public final void drawRegion(Image image, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest,
			int anchor) {
		// The save and restore around the transform also undo the clip set below.
		a.save();
		applyAnchor(anchor);
		int oddW = 0;
		int oddH = 0;
		switch (transform) {
		case 1:
			a.scale(-1.0f, 1.0f, x_dest, y_dest);
			a.rotate(180.0f, x_dest, y_dest);
			// Mirroring or rotating about the destination point moves the region to the other side
			// of it, and oddW/oddH shift it back. With transform 2, a rect at x_dest - width ends
			// up at x_dest.
			oddH = height;
			break;
		case 2:
			a.scale(-1.0f, 1.0f, x_dest, y_dest);
			oddW = width;
			break;
		case 3:
			a.rotate(180.0f, x_dest, y_dest);
			oddH = height;
			oddW = width;
			break;
		case 4:
			a.scale(-1.0f, 1.0f, x_dest, y_dest);
			a.rotate(90.0f, x_dest, y_dest);
			break;
		case 5:
			a.rotate(90.0f, x_dest, y_dest);
			oddH = height;
			break;
		case 6:
			a.rotate(270.0f, x_dest, y_dest);
			oddW = width;
			break;
		case 7:
			a.scale(-1.0f, 1.0f, x_dest, y_dest);
			a.rotate(270.0f, x_dest, y_dest);
			oddH = height;
			oddW = width;
			break;
		}
		int tmpX_dest = x_dest + anchorX(width, transform);
		int tmpY_dest = y_dest + anchorY(height, transform);
		// The clip limits drawing to the width × height source region, although the whole bitmap
		// is drawn.
		a.clipRect(tmpX_dest - oddW, tmpY_dest - oddH, tmpX_dest - oddW
				+ width, tmpY_dest - oddH + height);
		a.drawBitmap(image.a, tmpX_dest - oddW - x_src, tmpY_dest
				- oddH - y_src, b);
		extendTo(tmpX_dest - oddW - x_src + width, tmpY_dest - oddH - y_src
				+ height);
		a.restore();
	}

	public final void setFont(Font font) {
		// A null font means the default font.
		if (font == null)
			font = Font.getDefault();
		s = font;
		b.setTypeface(s.getTypeface());
		b.setTextSize(s.getSize());
	}

	public final void drawRGBRow(int[] rgbData, int scanlength, int x,
			int y, int width) {
		// Draws exactly one row of pixels, width wide, with alpha taken into account.
		a.drawBitmap(rgbData, 0, scanlength, x, y, width, 1, true, b);
		extendTo(x + width, y + 1);
	}

	public final int getColor() {
		return o;
	}

	private boolean n = false;

	public final void setClip(int x, int y, int width, int height) {
		// Unlike clipRect, this replaces the clip instead of intersecting it.
		m.set(x, y, x + width, y + height);
		a.clipRect(m, Region.Op.REPLACE);
	}

	public final void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		b.setStyle(Paint.Style.FILL);
		d.set(x, y, x + width, y + height);
		a.drawRoundRect(d, arcWidth, arcHeight, b);
		extendTo(x + width, y + height);
	}

	public final void setChargeColor() {
		o = 0x4799F3;
		p = toGray(0x47, 0x99, 0xf3);
		q = 0;
		b.setARGB(255, 0x47, 0x99, 0xf3);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		b.setStyle(Paint.Style.STROKE);
		a.drawLine(x1, y1, x2, y2, b);
		extendTo(x1, y1);
		extendTo(x2, y2);
	}

	public final void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		b.setStyle(Paint.Style.FILL);
		// useCenter is true, so a filled pie wedge is drawn; angles are in degrees, counter-clockwise
		// as in J2ME, so they are negated for Android's clockwise ones.
		a.drawArc(new RectF(x, y, x + width, y + height), -startAngle,
				-arcAngle, true, b);
	}

	public final int getClipX() {
		return m.left;
	}

	public final void fillRect(int x, int y, int width, int height) {
		b.setStyle(Paint.Style.FILL);
		a.drawRect(x, y, x + width, y + height, b);
		extendTo(x + width, y + height);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		b.setStyle(Paint.Style.FILL);
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		a.drawPath(path, b);
		extendTo(x1, y1);
		extendTo(x2, y2);
		extendTo(x3, y3);
	}

	public final int getClipY() {
		return m.top;
	}

	public final void drawRect(int x, int y, int width, int height) {
		b.setStyle(Paint.Style.STROKE);
		a.drawRect(x, y, x + width, y + height, b);
		extendTo(x + width, y + height);
	}

	public final int getClipWidth() {
		return m.right - m.left;
	}

	public final void drawOval(int x, int y, int width, int height) {
		b.setStyle(Paint.Style.STROKE);
		d.set(x, y, x + width, y + height);
		a.drawOval(d, b);
		extendTo(x + width, y + height);
	}

	public final int getClipHeight() {
		return m.bottom - m.top;
	}
}
