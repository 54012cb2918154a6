/*
 * Checks that Display puts a canvas on screen and relays input to it. The Recorder canvas logs
 * each key and pointer callback into one Vector, in arrival order, and counts its paints. The
 * first test drives key events and touches on the canvas surface and taps on the keypad toolbar,
 * then compares the whole log. The "nokeys" qualifier gives the keypad toolbar. The second test
 * calls the surface's creation callbacks by hand and counts frames.
 */
package javax.microedition.ui;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import harness.GameRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowLooper;

import java.util.Vector;

import javax.microedition.midlet.BareMidlet;

import static org.junit.Assert.*;

/**
 * Display shows a canvas and hands it key presses and taps: keys and touches on its
 * surface, and taps on the on-screen keypad that a phone without keys gets.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "nokeys")
public class DisplayCanvasTest {
	/**
	 * Each callback appends one line of text, so a single toString of events shows both the order
	 * and the values of every input the canvas got.
	 */
	static final class Recorder extends CanvasBase {
		final Vector events = new Vector();

		/**
		 * Incremented by every paint, whether a surface callback or a repaint caused it.
		 */
		int frames;

		@Override
		protected void paint(Graphics g) {
			frames++;
			// Red over the top-left 10x10 pixels, so the second test can read pixel (5,5) back
			// from the background bitmap.
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 10, 10);
		}

		@Override
		public void update() {
		}

		@Override
		protected void keyPressed(int keyCode) {
			// Logs the game action beside the key code, so the test checks the key mapping and the
			// game-action lookup together.
			events.addElement("press " + keyCode + " action " + getGameAction(keyCode));
		}

		@Override
		protected void keyReleased(int keyCode) {
			events.addElement("release " + keyCode);
		}

		@Override
		protected void pointerPressed(int x, int y) {
			events.addElement("tap " + x + "," + y);
		}

		@Override
		protected void pointerMoved(int x, int y) {
			events.addElement("drag " + x + "," + y);
		}
	}

	@Test
	public void showsCanvasAndPassesKeysAndTaps() {
		// setup() takes the activity through its start, so Display has a live activity whose
		// content view it can replace.
		BareMidlet midlet = Robolectric.buildActivity(BareMidlet.class).setup().get();
		Recorder canvas = new Recorder();
		Display display = Display.getInstance(midlet);
		display.setCurrent(canvas);
		// Runs any work queued on the main looper, so anything setCurrent posts is done before the
		// checks.
		ShadowLooper.idleMainLooper();

		assertSame(canvas, display.getCurrent());
		ViewGroup content = midlet.findViewById(android.R.id.content);
		// The canvas view must be the first child of the activity's content frame, not just
		// attached somewhere.
		assertSame(canvas.getView(), content.getChildAt(0));
		assertTrue(canvas.isActive());

		canvas.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		canvas.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		// Only a down is sent for the surface's digit 5, so the log has a press for it and no
		// release.
		canvas.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		canvas.surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
		canvas.surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 35, 45, 0));
		// The keypad's digit buttons are found by view id; id 5 is the 5 key.
		View keypadFive = canvas.toolbar.getLayout().findViewById(5);
		// On the keypad, a touch down gives a key press and a touch up gives a key release, the
		// same as the hardware key gives.
		keypadFive.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 1, 1, 0));
		keypadFive.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 1, 1, 0));

		// The d-pad up arrives as key code 1 with game action 1, and digit 5 as 53 with action 8,
		// whether it comes from the surface or from the keypad. These are MIDP's UP, KEY_NUM5 and
		// FIRE values. Touch coordinates pass through unscaled: the touches at 30,40 and 35,45
		// come out as the same numbers.
		assertEquals("[press 1 action 1, release 1, press 53 action 8, tap 30,40, drag 35,45, press 53 action 8, release 53]",
				canvas.events.toString());
	}

	/**
	 * The frame is painted once the surface exists and again on each repaint, even when the
	 * surface gives no canvas to post it to (lockCanvas returns null, as it always does under
	 * Robolectric): CanvasSurface.drawFrame says the paint still runs then.
	 */
	@Test
	public void paintsFramesOnceTheSurfaceIsCreated() {
		BareMidlet midlet = Robolectric.buildActivity(BareMidlet.class).setup().get();
		Recorder canvas = new Recorder();
		Display.getInstance(midlet).setCurrent(canvas);
		ShadowLooper.idleMainLooper();
		// The fake holder of Robolectric's shadow keeps the callbacks the canvas registered.
		// Calling them stands in for the system creating the surface.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(canvas.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// Creating the surface paints one frame on its own, without a repaint.
		assertEquals(1, canvas.frames);

		canvas.repaint();
		// serviceRepaints makes the queued repaint finish before the count is read.
		canvas.serviceRepaints();
		assertEquals(2, canvas.frames);
		// The paint reached the background bitmap as opaque red (alpha 0xFF), although no canvas
		// was posted.
		assertEquals(0xFFFF0000, canvas.background.bitmap.getPixel(5, 5));
	}
}
