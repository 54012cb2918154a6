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
		h();
	}

	/**
	 * Width and height keep only their low 15 bits, so they always fit a non-negative short; 40000
	 * becomes 7232.
	 */
	Graphics(int w, int h) {
		e = null;
		t = (short) (w & 0x7fff);
		u = (short) (h & 0x7fff);
		h();
		int width = t, height = u;
		k = 0;
		j = 0;
		s = Font.a();
		r = 0;
		p = 0;
		o = 0;
		q = 0;
		// No canvas is attached during construction, so only the recorded clip rect m is set here.
		if (a != null)
			b(0, 0, width, height);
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
	private static int a(int r, int g, int b) {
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
	private void a(int x, int y) {
		if (h < y)
			h = y;
		if (g < x)
			g = x;
	}

	// sets the paint's text alignment and the baseline offset for an anchor
	private void b(int anchor) {
		f = anchor;
		// Anchors not listed keep offset 0 and the alignment from the previous call.
		i = 0;
		switch (f) {
		case 0:
		case 20:
			b.setTextAlign(Paint.Align.LEFT);
			// Top anchors shift the baseline down by the font's d() minus 6 pixels.
			i = s.d() - 6;
			break;
		case 17:
			b.setTextAlign(Paint.Align.CENTER);
			i = s.d() - 6;
			break;
		case 24:
			b.setTextAlign(Paint.Align.RIGHT);
			i = s.d() - 6;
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
	 * The metrics in c come from the default paint and are not refreshed when a(y) changes the
	 * font.
	 */
	private void h() {
		b = new Paint();
		b.setAntiAlias(true);
		c = b.getFontMetrics();
		s = Font.a();
	}

	/**
	 * Must pair with an earlier save on the same canvas; Canvas.restore throws when there is
	 * nothing left to restore.
	 */
	final void a() {
		j = 0;
		k = 0;
		a.restore();
	}

	public final void a(char character, int x, int y) {
		// Characters are always drawn with anchor 20, and their extent is estimated as a fixed 20
		// pixels wide.
		b(20);
		b.setStyle(Paint.Style.STROKE);
		a.drawText(new char[] { character }, 0, 1, x, (y + i),
				b);
		a(x + 20, y + i);
	}

	private int o;
	private int p;
	private int q;

	public final void a(int colorRGB) {
		int red = (colorRGB >> 16) & 0xFF;
		int green = (colorRGB >> 8) & 0xFF;
		int blue = colorRGB & 0xFF;
		int alpha = (colorRGB >> 24) & 0xFF;
		// A zero alpha byte counts as opaque, so 0xFF0000 and 0xFFFF0000 both draw as opaque red.
		if (alpha == 0)
			alpha = 255;
		// Only the RGB part is kept for b(); the alpha byte is dropped.
		o = colorRGB & 0xFFFFFF;
		p = a(red, green, blue);
		q = 0;
		b.setARGB(alpha, red, green, blue);
	}

	public final void a(int x, int y, int width, int height) {
		// This intersects with the current clip; m is then reread so d() to g() report the result.
		a.clipRect(x, y, x + width, y + height);
		a.getClipBounds(m);
	}

	public final void a(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		b.setStyle(Paint.Style.STROKE);
		d.set(x, y, x + width, y + height);
		a.drawRoundRect(d, arcWidth, arcHeight, b);
		a(x + width, y + height);
	}

	protected final void a(Canvas canvas) {
		this.a = canvas;
		if (canvas != null)
			m = canvas.getClipBounds();
	}

	public final void a(String str, int x, int y, int anchor) {
		b(anchor);
		b.setStyle(Paint.Style.STROKE);
		a.drawText(str, x, y + i, b);
		// The extent adds the measured width to x whatever the alignment.
		a((int) b.measureText(str) + x, y + s.d()
				+ i);
	}

	public final void a(Image image, int x, int y, int anchor) {
		b(anchor);
		a.drawBitmap(image.a, x + anchorX(image.c(), 0), y
				+ anchorY(image.d(), 0), b);
		a(x + anchorX(image.c(), 0) + image.c(),
				y + anchorY(image.d(), 0) + image.d());
	}

	public final void a(Image image, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest,
			int anchor) {
		// The save and restore around the transform also undo the clip set below.
		a.save();
		b(anchor);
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
		a(tmpX_dest - oddW - x_src + width, tmpY_dest - oddH - y_src
				+ height);
		a.restore();
	}

	public final void a(Font font) {
		// A null font means the default font.
		if (font == null)
			font = Font.a();
		s = font;
		b.setTypeface(s.e());
		b.setTextSize(s.b());
	}

	public final void a(int[] rgbData, int scanlength, int x,
			int y, int width) {
		// Draws exactly one row of pixels, width wide, with alpha taken into account.
		a.drawBitmap(rgbData, 0, scanlength, x, y, width, 1, true, b);
		a(x + width, y + 1);
	}

	public final int b() {
		return o;
	}

	private boolean n = false;

	public final void b(int x, int y, int width, int height) {
		// Unlike a(int,int,int,int), this replaces the clip instead of intersecting it.
		m.set(x, y, x + width, y + height);
		a.clipRect(m, Region.Op.REPLACE);
	}

	public final void b(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		b.setStyle(Paint.Style.FILL);
		d.set(x, y, x + width, y + height);
		a.drawRoundRect(d, arcWidth, arcHeight, b);
		a(x + width, y + height);
	}

	public final void c() {
		o = 0x4799F3;
		p = a(0x47, 0x99, 0xf3);
		q = 0;
		b.setARGB(255, 0x47, 0x99, 0xf3);
	}

	public final void c(int x1, int y1, int x2, int y2) {
		b.setStyle(Paint.Style.STROKE);
		a.drawLine(x1, y1, x2, y2, b);
		a(x1, y1);
		a(x2, y2);
	}

	public final void c(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		b.setStyle(Paint.Style.FILL);
		// useCenter is true, so a filled pie wedge is drawn; angles are in degrees, counter-clockwise
		// as in J2ME, so they are negated for Android's clockwise ones.
		a.drawArc(new RectF(x, y, x + width, y + height), -startAngle,
				-arcAngle, true, b);
	}

	public final int d() {
		return m.left;
	}

	public final void d(int x, int y, int width, int height) {
		b.setStyle(Paint.Style.FILL);
		a.drawRect(x, y, x + width, y + height, b);
		a(x + width, y + height);
	}

	public final void d(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		b.setStyle(Paint.Style.FILL);
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		a.drawPath(path, b);
		a(x1, y1);
		a(x2, y2);
		a(x3, y3);
	}

	public final int e() {
		return m.top;
	}

	public final void e(int x, int y, int width, int height) {
		b.setStyle(Paint.Style.STROKE);
		a.drawRect(x, y, x + width, y + height, b);
		a(x + width, y + height);
	}

	public final int f() {
		return m.right - m.left;
	}

	public final void f(int x, int y, int width, int height) {
		b.setStyle(Paint.Style.STROKE);
		d.set(x, y, x + width, y + height);
		a.drawOval(d, b);
		a(x + width, y + height);
	}

	public final int g() {
		return m.bottom - m.top;
	}

	// The J2ME Graphics names of the calls above; each one only calls its short-named twin.

	protected final void setCanvas(Canvas canvas) {
		a(canvas);
	}

	final void reset() {
		a();
	}

	public final void setColor(int colorRGB) {
		a(colorRGB);
	}

	public final int getColor() {
		return b();
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		c(x1, y1, x2, y2);
	}

	public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		a(x, y, width, height, arcWidth, arcHeight);
	}

	public final void drawString(String str, int x, int y, int anchor) {
		a(str, x, y, anchor);
	}

	public final void drawChar(char character, int x, int y) {
		a(character, x, y);
	}

	public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		c(x, y, width, height, startAngle, arcAngle);
	}

	public final void fillRect(int x, int y, int width, int height) {
		d(x, y, width, height);
	}

	public final int getClipX() {
		return d();
	}

	public final int getClipY() {
		return e();
	}

	public final int getClipWidth() {
		return f();
	}

	public final int getClipHeight() {
		return g();
	}

	/**
	 * Replaces the clip, as b(int,int,int,int) does.
	 */
	public final void setClip(int x, int y, int width, int height) {
		b(x, y, width, height);
	}

	/**
	 * Also replaces the clip: callers restore a saved, larger clip with it.
	 */
	public final void setClipRect(int x, int y, int width, int height) {
		b(x, y, width, height);
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		a(image, x, y, anchor);
	}
}
