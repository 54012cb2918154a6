/*
 * Draws J2ME-style on an Android Canvas through one Paint, which every call restyles (fill or
 * stroke, colour, text alignment). A canvas must be attached by setCanvas or by a subclass before
 * any draw call, because every draw method uses it without a check. applyAnchor turns a J2ME
 * anchor (20 is TOP|LEFT) into a text alignment and a baseline offset, and stores it so anchorX
 * and anchorY can turn it into image offsets. Each draw also grows the recorded extent, and clip
 * mirrors the canvas clip for the getClip methods.
 */
package javax.microedition.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class Graphics {

	/**
	 * Null until setCanvas or a subclass sets it; no draw method checks it.
	 */
	Canvas canvas;
	Paint paint;
	Paint.FontMetrics fontMetrics;

	/**
	 * Sets up only the paint and the default font; the clip mirror stays empty until setCanvas
	 * reads the canvas's bounds.
	 */
	protected Graphics() {
		initPaint();
	}

	/**
	 * Width and height keep only their low 15 bits, so they always fit a non-negative short; 40000
	 * becomes 7232.
	 */
	Graphics(int w, int h) {
		// ImageGraphics sets image after this constructor returns.
		image = null;
		maxWidth = (short) (w & 0x7fff);
		maxHeight = (short) (h & 0x7fff);
		initPaint();
		k = 0;
		j = 0;
		font = Font.getDefault();
		r = 0;
		gray = 0;
		color = 0;
		q = 0;
		// No canvas is attached during construction, so only the recorded clip rect is set here.
		if (canvas != null)
			setClip(0, 0, maxWidth, maxHeight);
		else
			clip.set(0, 0, maxWidth, maxHeight);
	}

	Image image;
	/**
	 * Reused by the round-rect and oval calls, so they allocate no RectF per draw; fillArc still
	 * makes its own.
	 */
	RectF bounds = new RectF();
	private short maxWidth;
	private short maxHeight;
	private int k;
	private int j;
	private int extentX;
	private int extentY;
	private short l[] = new short[4];
	private Font font;
	/**
	 * Kept in canvas coordinates. setClip, clipRect and setCanvas keep it in step with the canvas,
	 * and the getClip methods read only this rect.
	 */
	private Rect clip = new Rect();
	/**
	 * Only applyAnchor writes it, so it must run before anchorX or anchorY in the same draw.
	 */
	private int anchor;
	private int r;
	/**
	 * Added to y by drawString and drawChar to turn the anchor point into the baseline that
	 * Canvas.drawText expects.
	 */
	private int baselineOffset;

	/**
	 * Gray level from weights that sum to 255, so white maps to 255*255 >> 8 = 254.
	 */
	private static int toGray(int r, int g, int b) {
		// Pure red gives 255*76 >> 8 = 75, and black gives 0.
		return (r * 76 + g * 150 + b * 29) >> 8;
	}

	// horizontal offset of an image for the current anchor and transform
	private int anchorX(int w, int transform) {
		// Anchors without a case, including 0 and 20, leave the image's left edge at x. For anchor
		// 24 and transform 0, an image 30 wide gets -30, so its right edge lands on x.
		int ax = 0;
		switch (anchor) {
		default:
			break;

		case 2:
			// -w >> 1 rounds toward minus infinity, so width 5 gives -3, while -(5 >> 1) in
			// other cases gives -2.
			ax = -w >> 1;
			break;
		// Anchor 3 centres on both axes: with transform 0, a 30×20 image shifts by -15 here and by
		// -10 in anchorY.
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
		// For transforms 2 and 3 the mirrored image extends leftwards from x, so the half-width
		// shift changes sign.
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
		switch (anchor) {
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
		// Anchor 40 with transform 0 lifts a 20-high image by 20, so its bottom edge sits on y.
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
		if (extentY < y)
			extentY = y;
		if (extentX < x)
			extentX = x;
	}

	// sets the paint's text alignment and the baseline offset for an anchor
	private void applyAnchor(int anchor) {
		this.anchor = anchor;
		// Anchors not listed keep offset 0 and the alignment from the previous call.
		baselineOffset = 0;
		switch (anchor) {
		case 0:
		case 20:
			paint.setTextAlign(Paint.Align.LEFT);
			// Top anchors shift the baseline down by the font's getHeight() minus 6 pixels.
			baselineOffset = font.getHeight() - 6;
			break;
		case 17:
			paint.setTextAlign(Paint.Align.CENTER);
			baselineOffset = font.getHeight() - 6;
			break;
		case 24:
			paint.setTextAlign(Paint.Align.RIGHT);
			baselineOffset = font.getHeight() - 6;
			break;
		case 33:
			paint.setTextAlign(Paint.Align.CENTER);
			// Starting from the 0 set above, this gives -3, so bottom-anchored text is drawn 3
			// pixels above y.
			baselineOffset -= 3;
			break;
		case 36:
			paint.setTextAlign(Paint.Align.LEFT);
			baselineOffset -= 3;
			break;
		case 40:
			paint.setTextAlign(Paint.Align.RIGHT);
			baselineOffset -= 3;
			break;
		// The baseline anchors (64 plus a horizontal bit) all draw the text 4 pixels above y.
		case 65:
			paint.setTextAlign(Paint.Align.CENTER);
			baselineOffset = -4;
			break;
		case 68:
			paint.setTextAlign(Paint.Align.LEFT);
			baselineOffset = -4;
			break;
		case 72:
			paint.setTextAlign(Paint.Align.RIGHT);
			baselineOffset = -4;
			break;
		}
	}

	/**
	 * The metrics in fontMetrics come from the default paint and are not refreshed when setFont
	 * changes the font.
	 */
	private void initPaint() {
		// setColor, setFont and every draw call later change this same Paint object.
		paint = new Paint();
		paint.setAntiAlias(true);
		fontMetrics = paint.getFontMetrics();
		font = Font.getDefault();
	}

	/**
	 * Must pair with an earlier save on the same canvas; Canvas.restore throws when there is
	 * nothing left to restore.
	 */
	final void reset() {
		j = 0;
		k = 0;
		canvas.restore();
	}

	public final void drawChar(char character, int x, int y) {
		// Characters are always drawn with anchor 20, and their extent is estimated as a fixed 20
		// pixels wide.
		applyAnchor(20);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawText(new char[] { character }, 0, 1, x, (y + baselineOffset),
				paint);
		extendTo(x + 20, y + baselineOffset);
	}

	private int color;
	private int gray;
	private int q;

	public final void setColor(int colorRGB) {
		// Channels are split out for setARGB: 0x80FF8000 gives alpha 128, red 255, green 128 and
		// blue 0.
		int red = (colorRGB >> 16) & 0xFF;
		int green = (colorRGB >> 8) & 0xFF;
		int blue = colorRGB & 0xFF;
		int alpha = (colorRGB >> 24) & 0xFF;
		// A zero alpha byte counts as opaque, so 0xFF0000 and 0xFFFF0000 both draw as opaque red.
		if (alpha == 0)
			alpha = 255;
		// Only the RGB part is kept for getColor(); the alpha byte is dropped.
		color = colorRGB & 0xFFFFFF;
		gray = toGray(red, green, blue);
		q = 0;
		paint.setARGB(alpha, red, green, blue);
	}

	public final void clipRect(int x, int y, int width, int height) {
		// This intersects with the current clip; clip is then reread so getClipX() to getClipHeight()
		// report the result.
		canvas.clipRect(x, y, x + width, y + height);
		canvas.getClipBounds(clip);
	}

	public final void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		paint.setStyle(Paint.Style.STROKE);
		bounds.set(x, y, x + width, y + height);
		canvas.drawRoundRect(bounds, arcWidth, arcHeight, paint);
		extendTo(x + width, y + height);
	}

	protected final void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		// The clip mirror takes the new canvas's own bounds, so a new canvas keeps whatever clip
		// it already had.
		if (canvas != null)
			clip = canvas.getClipBounds();
	}

	public final void drawString(String str, int x, int y, int anchor) {
		applyAnchor(anchor);
		paint.setStyle(Paint.Style.STROKE);
		// If font.getHeight() is 16, anchor 20 puts the baseline at y + 10.
		canvas.drawText(str, x, y + baselineOffset, paint);
		// The extent adds the measured width to x whatever the alignment.
		extendTo((int) paint.measureText(str) + x, y + font.getHeight()
				+ baselineOffset);
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		applyAnchor(anchor);
		// Only the anchor picks the offset here (transform 0): anchor 3 on a 30×20 image at (100,
		// 50) places its top-left corner at (85, 40).
		canvas.drawBitmap(image.bitmap, x + anchorX(image.getWidth(), 0), y
				+ anchorY(image.getHeight(), 0), paint);
		extendTo(x + anchorX(image.getWidth(), 0) + image.getWidth(),
				y + anchorY(image.getHeight(), 0) + image.getHeight());
	}

	public final void drawRegion(Image image, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest,
			int anchor) {
		// The save and restore around the transform also undo the clip set below.
		canvas.save();
		applyAnchor(anchor);
		int oddW = 0;
		int oddH = 0;
		// Transforms 1 to 7 mirror or rotate the canvas about (x_dest, y_dest); 0 and any other
		// value leave it untouched.
		switch (transform) {
		case 1:
			canvas.scale(-1.0f, 1.0f, x_dest, y_dest);
			canvas.rotate(180.0f, x_dest, y_dest);
			// Mirroring or rotating about the destination point moves the region to the other side
			// of it, and oddW/oddH shift it back. With transform 2, a rect at x_dest - width ends
			// up at x_dest.
			oddH = height;
			break;
		case 2:
			canvas.scale(-1.0f, 1.0f, x_dest, y_dest);
			oddW = width;
			break;
		case 3:
			canvas.rotate(180.0f, x_dest, y_dest);
			oddH = height;
			oddW = width;
			break;
		case 4:
			canvas.scale(-1.0f, 1.0f, x_dest, y_dest);
			canvas.rotate(90.0f, x_dest, y_dest);
			break;
		case 5:
			canvas.rotate(90.0f, x_dest, y_dest);
			oddH = height;
			break;
		case 6:
			canvas.rotate(270.0f, x_dest, y_dest);
			oddW = width;
			break;
		case 7:
			canvas.scale(-1.0f, 1.0f, x_dest, y_dest);
			canvas.rotate(270.0f, x_dest, y_dest);
			oddH = height;
			oddW = width;
			break;
		}
		// The transform is passed so that the offsets point the way the turned canvas runs.
		int tmpX_dest = x_dest + anchorX(width, transform);
		int tmpY_dest = y_dest + anchorY(height, transform);
		// The clip limits drawing to the width × height source region, although the whole bitmap
		// is drawn.
		canvas.clipRect(tmpX_dest - oddW, tmpY_dest - oddH, tmpX_dest - oddW
				+ width, tmpY_dest - oddH + height);
		// Shifting the whole bitmap by -x_src and -y_src puts the region's corner on the clip's
		// corner. With transform 0, anchor 20, x_src 32 and width 16 at x_dest 100, the clip is
		// 100..116 and the bitmap starts at 68, so source columns 32..47 show.
		canvas.drawBitmap(image.bitmap, tmpX_dest - oddW - x_src, tmpY_dest
				- oddH - y_src, paint);
		extendTo(tmpX_dest - oddW - x_src + width, tmpY_dest - oddH - y_src
				+ height);
		// One restore drops both the transform and the clip, so later calls see the clip from
		// before this draw.
		canvas.restore();
	}

	public final void setFont(Font font) {
		// A null font means the default font.
		if (font == null)
			font = Font.getDefault();
		this.font = font;
		// The paint keeps this typeface and size for later drawString and drawChar calls until the
		// next setFont.
		paint.setTypeface(font.getTypeface());
		paint.setTextSize(font.getSize());
	}

	public final void drawRGBRow(int[] rgbData, int scanlength, int x,
			int y, int width) {
		// Draws exactly one row of pixels, width wide, with alpha taken into account.
		canvas.drawBitmap(rgbData, 0, scanlength, x, y, width, 1, true, paint);
		// The extent counts exactly one row.
		extendTo(x + width, y + 1);
	}

	public final int getColor() {
		return color;
	}

	private boolean n = false;

	public final void setClip(int x, int y, int width, int height) {
		// Unlike clipRect, this replaces the clip instead of intersecting it.
		clip.set(x, y, x + width, y + height);
		canvas.clipRect(clip, Region.Op.REPLACE);
	}

	public final void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		paint.setStyle(Paint.Style.FILL);
		bounds.set(x, y, x + width, y + height);
		canvas.drawRoundRect(bounds, arcWidth, arcHeight, paint);
		extendTo(x + width, y + height);
	}

	public final void setChargeColor() {
		// Sets the fixed opaque colour 0x4799F3, with its gray level and paint, in the same way
		// setColor would for that value.
		color = 0x4799F3;
		gray = toGray(0x47, 0x99, 0xf3);
		q = 0;
		paint.setARGB(255, 0x47, 0x99, 0xf3);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
		// Only the two end points extend the extent; the stroke width is not counted.
		extendTo(x1, y1);
		extendTo(x2, y2);
	}

	public final void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		// Arcs record no extent. Start 0 and arc 90 become -0 and -90, which Android sweeps from 3
		// o'clock up to 12 o'clock.
		paint.setStyle(Paint.Style.FILL);
		// useCenter is true, so a filled pie wedge is drawn; angles are in degrees, counter-clockwise
		// as in J2ME, so they are negated for Android's clockwise ones.
		canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle,
				-arcAngle, true, paint);
	}

	public final int getClipX() {
		// The getClip methods read the mirror, not the canvas.
		return clip.left;
	}

	public final void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		// Android treats right and bottom as exclusive, so fillRect(0, 0, 10, 10) covers pixels
		// 0..9.
		canvas.drawRect(x, y, x + width, y + height, paint);
		extendTo(x + width, y + height);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		paint.setStyle(Paint.Style.FILL);
		// A new Path is built per call; close() joins the third point back to the first.
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, paint);
		extendTo(x1, y1);
		extendTo(x2, y2);
		extendTo(x3, y3);
	}

	public final int getClipY() {
		return clip.top;
	}

	public final void drawRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, paint);
		extendTo(x + width, y + height);
	}

	public final int getClipWidth() {
		// Gives 0 when the clip is empty.
		return clip.right - clip.left;
	}

	public final void drawOval(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		bounds.set(x, y, x + width, y + height);
		canvas.drawOval(bounds, paint);
		extendTo(x + width, y + height);
	}

	public final int getClipHeight() {
		return clip.bottom - clip.top;
	}
}
