/*
 * Bridges an Android Activity to the J2ME life cycle that the rest of the layer expects. onCreate
 * finishes all of its setup (window flags, AppContextHolder, both handlers and nextScreen) before
 * startApp runs, so the game's first calls find everything in place. Screen changes from any
 * thread are posted as messages to contentHandler rather than touching views directly. The order
 * fields secret, sessionId and sessionKey are shared with the payment flow, and clearSession
 * empties the session pair together.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.microedition.AppContextHolder;
import javax.microedition.ui.DialogScreen;
import javax.microedition.ui.Display;
import javax.microedition.ui.DisplayHost;
import javax.microedition.ui.Displayable;

/**
 * The application: an Activity that runs the J2ME life cycle. onCreate sets up the layer and runs
 * startApp, onPause runs pauseApp and onDestroy runs destroyApp. Views, alerts and text
 * boxes that Display hands over from any thread are shown on the main thread through
 * ContentViewHandler.
 */
public abstract class MIDlet extends Activity {

	/** Log tag of the layer. */
	public static String TAG = "MIDlet";

	/** Made in onCreate, on the main thread: what 1 sets the content view, 3 shows an alert, 4 a text box. */
	Handler contentHandler;

	/** Receives a payment result (what 1, obj the result text) on the main thread. */
	Handler payHandler;

	/** The charge that the next order request carries (what is bought and for how much). */
	public String secret = "";

	/** Session of the order that the passport server made (PassportTask, request 31). */
	public String sessionId;
	public String sessionKey;

	/** The screen shown once an order is made (RefreshTask): the payment client, here its stand-in. */
	public Displayable nextScreen;

	protected MIDlet() {
		super();
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp();

	/**
	 * True when the on-screen keypad is wanted: the device has no hardware keyboard.
	 */
	public static boolean needsKeypad() {
		// AppContextHolder.resources must already be set. KEYBOARD_NOKEYS is the configuration
		// value for a device without a keyboard, so a device with a 12-key or QWERTY keyboard
		// returns false.
		Configuration config = AppContextHolder.resources.getConfiguration();
		return config.keyboard == Configuration.KEYBOARD_NOKEYS;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The game draws its own title and bars, so the window has none and the whole screen is
		// the game's.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before any content is added, so both flags are set
		// here, before startApp can call setView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The activity and the display's full pixel size go in first, so everything built after
		// this line, including the payment screen and startApp, finds the context already set.
		AppContextHolder.init(this, metrics.widthPixels, metrics.heightPixels);
		// Both handlers exist before startApp; setView, showHost and showDisplayable post to
		// contentHandler and would fail on a null handler if they were called earlier.
		contentHandler = new ContentViewHandler(this);
		payHandler = new PayResultHandler(this);
		nextScreen = new stand.PaymentClient(this, payHandler);
		// Runs last, once every field the game may use is set.
		startApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseApp();
	}

	@Override
	protected void onDestroy() {
		destroyApp();
		super.onDestroy();
	}

	/**
	 * BACK asks whether to quit: yes ends the process (ExitClickListener), no closes the question
	 * (DismissClickListener). A cancelled dialog passes BACK here with no event
	 * (ActivityCancelListener), so the event is not read.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("确定要退出游戏吗？")
					.setPositiveButton("确定", new ExitClickListener(this))
					.setNegativeButton("取消", new DismissClickListener(this))
					.show();
			// Consuming BACK stops the default finish, so only the dialog's buttons decide whether
			// the game ends.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Makes view the content view, on the main thread. */
	public final void setView(View view) {
		// The view travels as the message's obj. sendToTarget only queues it, so the content
		// changes on a later turn of the main loop, not before this method returns.
		contentHandler.obtainMessage(1, view).sendToTarget();
	}

	/** Shows an alert, on the main thread (showHostNow). */
	public final void showHost(DisplayHost host) {
		contentHandler.obtainMessage(3, host).sendToTarget();
	}

	/** Shows a text box, on the main thread (showScreenNow). */
	public final void showDisplayable(Displayable displayable) {
		contentHandler.obtainMessage(4, displayable).sendToTarget();
	}

	final void showHostNow(DisplayHost host) {
		host.show();
	}

	final void showScreenNow(DialogScreen screen) {
		screen.show();
	}

	/**
	 * A payment result arrived (PayResultHandler): the order's session is spent.
	 */
	final void clearSession() {
		// Both go null together, so the next order needs a fresh session from the passport server.
		sessionId = null;
		sessionKey = null;
	}

	/** Makes screen current; with none, the current screen stays. */
	public final void show(Displayable screen) {
		if (screen != null)
			Display.getInstance(this).setCurrent(screen);
	}

	/**
	 * The query part that carries text in an order request: "data=" and the text's UTF-8 bytes
	 * in URL-safe Base64.
	 */
	public final String encrypt(String text) {
		// With URL_SAFE and NO_PADDING the result holds only letters, digits, '-' and '_', so it
		// fits a query unescaped. For example, "ab" becomes "data=YWI".
		return "data=" + Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * One of the game's files, from the APK's assets: name is a path such as "res/ui.pak".
	 */
	public final InputStream openStream(String name) throws IOException {
		// Asset paths have no leading slash. AssetManager.open throws IOException when the name is
		// not in the APK.
		return getAssets().open(name);
	}
}
