package javax.microedition.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import harness.GameRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Vector;

import javax.microedition.midlet.BareMidlet;

import static org.junit.Assert.*;

/** Job 2: Display shows a canvas and hands it key presses and taps. */
@RunWith(GameRunner.class)
public class DisplayCanvasTest {
	static final class Recorder extends CanvasBase {
		final Vector events = new Vector();

		@Override
		protected void paint(aa g) {
		}

		@Override
		public void update() {
		}

		@Override
		protected void keyPressed(int keyCode) {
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
		BareMidlet midlet = Robolectric.buildActivity(BareMidlet.class).setup().get();
		Recorder canvas = new Recorder();
		Display display = Display.getInstance(midlet);
		display.setCurrent(canvas);
		ShadowLooper.idleMainLooper();

		assertSame(canvas, display.getCurrent());
		ViewGroup content = midlet.findViewById(android.R.id.content);
		assertSame(canvas.getView(), content.getChildAt(0));
		assertTrue(canvas.isActive());

		canvas.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		canvas.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		canvas.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		canvas.surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
		canvas.surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 35, 45, 0));

		assertEquals("[press 1 action 1, release 1, press 53 action 8, tap 30,40, drag 35,45]",
				canvas.events.toString());
	}
}
