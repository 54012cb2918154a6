/*
 * Shows a blank canvas on a bare MIDlet, then tests two screens shown over it: the timed
 * DisplayHost alert and the DialogScreen text box. Both tests drive the main looper with
 * ShadowLooper. The alert's timeout is checked by idling just short of two seconds and then just
 * past. The text box is driven by editing its EditText and clicking its command-bar buttons. In
 * both cases the display is expected to return to the canvas.
 */
package javax.microedition.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import harness.GameRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Vector;

import javax.microedition.midlet.BareMidlet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The timed alert (DisplayHost), the text box (DialogScreen) and its command bar, shown the
 * way ui/InputField.java shows them over a canvas.
 */
@RunWith(GameRunner.class)
public class DialogsTest {
	/**
	 * A canvas that paints and updates nothing, so only the dialogs' own views matter.
	 */
	static final class Blank extends CanvasBase {
		@Override
		protected void paint(Graphics g) {
		}

		@Override
		public void update() {
		}
	}

	private Display display;
	private Blank canvas;

	@Before
	public void showCanvas() {
		BareMidlet midlet = Robolectric.buildActivity(BareMidlet.class).setup().get();
		display = Display.getInstance(midlet);
		canvas = new Blank();
		display.setCurrent(canvas);
		// Lets whatever setCurrent queued on the main looper run before each test.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search for the first EditText, shown or not, unlike Game.find.
	 */
	private static EditText findEditor(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditor(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void alertShowsOverTheCanvasAndClosesItselfAfterTwoSeconds() {
		// The alert's closing handler (DialogHandler) first loads the game's texts (main.GameUtil),
		// which the game reads from its assets through its own activity, main.GameMidlet.
		Robolectric.buildActivity(main.GameMidlet.class);
		DisplayHost alert = new DisplayHost("");
		alert.setTitle("Notice");
		alert.setText("That name is taken");
		alert.resetTimeout();
		display.showForm(alert, canvas);
		ShadowLooper.idleMainLooper();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());
		assertEquals("That name is taken", shadowOf(dialog).getMessage().toString());
		assertSame(alert, display.getCurrent());

		// 1900 ms and then 200 ms more bracket the two-second timeout: the alert still shows at
		// 1.9 s and is gone by 2.1 s.
		ShadowLooper.idleMainLooper(1900, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(dialog.isShowing());
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(dialog.isShowing());
		assertSame(canvas, display.getCurrent());
	}

	@Test
	public void textBoxTakesTextAndItsOkCommandReachesTheListener() {
		final DialogScreen editor = new DialogScreen("", "", 200);
		final Command ok = new Command("OK", 4, 0);
		final Command cancel = new Command("Cancel", 2, 5);
		final Vector got = new Vector();
		editor.setMode(0);
		editor.setMaxSize(16);
		editor.addItem(ok);
		editor.addItem(cancel);
		editor.setCommandListener(new CommandListener() {
			@Override
			public void onCommand(Command c, Displayable d) {
				// Records the command together with the text read at that moment, so the result
				// shows the edited "Tom" rather than the initial "abc".
				got.addElement((c == ok ? "ok " : "cancel ") + editor.getText());
				// The listener itself switches back to the canvas. The test then checks that the
				// dialog closed as a result.
				display.setCurrent(canvas);
			}
		});
		editor.setListener(canvas);
		editor.setText("abc");
		display.setCurrent(editor);
		ShadowLooper.idleMainLooper();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertSame(editor, display.getCurrent());
		EditText field = findEditor(dialog.getWindow().getDecorView());
		assertEquals("abc", field.getText().toString());
		// Edits the field directly, as typing would, rather than through editor.setText.
		field.setText("Tom");

		// The asserts below expect the bar's buttons in addItem order: OK first, Cancel second.
		LinearLayout bar = (LinearLayout) editor.dialog.panel.getView();
		Button okButton = (Button) bar.getChildAt(0);
		Button cancelButton = (Button) bar.getChildAt(1);
		assertEquals("OK", okButton.getText().toString());
		assertEquals("Cancel", cancelButton.getText().toString());
		okButton.performClick();
		ShadowLooper.idleMainLooper();

		// Vector.toString gives "[ok Tom]" only when exactly one command was recorded, so this
		// also checks that the listener ran once.
		assertEquals("[ok Tom]", got.toString());
		assertFalse(dialog.isShowing());
		assertSame(canvas, display.getCurrent());
	}
}
