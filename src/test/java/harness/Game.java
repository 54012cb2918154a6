/*
 * Boots main.GameMidlet under Robolectric with the shared local servers from Stands, then drives
 * it from the test thread. run() is the heartbeat that every other action relies on. Each 20 ms
 * tick does four things: it advances the paused main looper by the real time that has passed,
 * fires surfaceCreated for canvas surfaces that have just become visible, creates any services the
 * game started, and logs new notifications. step() parses one text command and sends it to key,
 * tap, type, run, the activity controller, the push or game server, or network(). frame() and
 * snap() read the canvas's back buffer by reflection, so they only give a picture after a run has
 * let a surface be created.
 */
package harness;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import javax.microedition.ui.CanvasBase;
import javax.microedition.ui.Image;

import com.android.internal.telephony.ISms;

import main.GameMidlet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * main.GameMidlet started as the launcher starts it, with the stand-ins running, and driven as a player drives it:
 * keys, taps, typed text, time. Used by the start command (PlaySession) and by the tests of the game's jobs.
 * Run it inside a test that runs with GameRunner and @GraphicsMode(NATIVE).
 */
public final class Game {
	/**
	 * Parallel to KEY_CODES: the name at index i selects the key code at the same index, so both
	 * arrays must keep the same length and order. "back" sits at index 2 and pairs with 4, the
	 * value key() compares against KeyEvent.KEYCODE_BACK.
	 */
	private static final String[] KEY_NAMES = { "soft1", "soft2", "back", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
			"star", "pound", "up", "down", "left", "right", "fire" };
	private static final int[] KEY_CODES = { 1, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };
	/**
	 * Looked up by name once, when Game is initialised. If the class is absent, the
	 * IllegalStateException from surfaceClass fails that initialisation and Game cannot be used at
	 * all.
	 */
	private static final Class<?> SURFACE = surfaceClass();

	public final ActivityController<GameMidlet> controller;
	public final Stands stands;
	/**
	 * Surfaces already given surfaceCreated. Set.add returns false for a view already present,
	 * which keeps createSurfaces from firing the callbacks twice for the same view.
	 */
	private final HashSet<View> created = new HashSet<View>();
	private final ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Kept from construction so that network(true) can put the same object back after
	 * network(false) has cleared it.
	 */
	private final NetworkInfo networkInfo = network.getActiveNetworkInfo();
	private final NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Time up to which the main looper has been idled. passTime advances the looper by the
	 * wall-clock gap since this value, then moves it forward.
	 */
	private long clock = System.currentTimeMillis();
	/**
	 * Number of notifications already logged. logNotices starts from this index, so each
	 * notification is logged once.
	 */
	private int noticesLogged;

	private Game() {
		// The servers and the SMS service are set up before setup() runs the activity's create,
		// start and resume, so they exist during the game's startup.
		stands = Stands.shared();
		smsService();
		controller = Robolectric.buildActivity(GameMidlet.class).setup();
	}

	/**
	 * The phone's SMS service ("isms"), which Robolectric lacks: SmsManager.divideMessage asks it for the subscription
	 * before it splits the text. One that answers every question with its default (subscription 0, no IMS) lets the
	 * platform's own splitting run; it needs a binder of its own, or TelephonyManager drops it.
	 */
	public static void smsService() {
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
			public IBinder asBinder() {
				return new Binder();
			}
		}));
	}

	/** Starts the game and lets it run its first half second. */
	public static Game start() throws InterruptedException {
		// Robolectric's media player plays only what it is told the length of: the world's music is a minute long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The constructor already runs setup(). run(500) then advances the looper and creates the
		// canvas surface, so PlaySession's first snap has a frame to show.
		Game game = new Game();
		game.run(500);
		return game;
	}

	private static Class<?> surfaceClass() {
		try {
			return Class.forName("javax.microedition.ui.CanvasSurface");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Pixels of one colour in a rectangle of the frame. */
	public static int count(Bitmap b, int x, int y, int w, int h, int color) {
		// Both loop bounds are clipped to the bitmap, so a rectangle partly or wholly outside it
		// counts only in-bounds pixels, or gives 0. For example, x=-5 and w=10 scans columns 0 to
		// 4.
		int n = 0;
		for (int j = Math.max(0, y); j < Math.min(b.getHeight(), y + h); j++)
			for (int i = Math.max(0, x); i < Math.min(b.getWidth(), x + w); i++)
				if (b.getPixel(i, j) == color)
					n++;
		return n;
	}

	/**
	 * Lets the game's own threads run for ms milliseconds while the main looper serves them, its clock going on with
	 * the time that passes, as a phone's does.
	 */
	public void run(long ms) throws InterruptedException {
		// Because this is a do-while, even ms <= 0 runs one full tick, including the 20 ms sleep.
		// runUntil's run(40) therefore gives about two ticks.
		long end = System.currentTimeMillis() + ms;
		do {
			// Order within a tick: the looper catches up first so posted work runs, then surfaces
			// that this work may have shown are created, then started services and posted notices
			// are handled.
			passTime();
			createSurfaces(controller.get().getWindow().getDecorView());
			startServices();
			logNotices();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		// A last catch-up, so the time slept in the final tick also reaches the looper before
		// control returns.
		passTime();
	}

	private void passTime() {
		long now = System.currentTimeMillis();
		// Math.max keeps the duration from going negative if the wall clock steps back. For
		// example, with clock 1000 and now 1020, the looper runs everything due within the next 20
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
	}

	/** The system creates and starts each service that the game starts. */
	private void startServices() {
		Intent started;
		// getNextStartedService removes the intent it returns, so each start is handled once. A
		// service started from inside another service's startCommand is picked up by this same
		// loop.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				// An unknown class (ClassNotFoundException) or a class that is not a Service
				// (ClassCastException from asSubclass) aborts the whole run().
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				// Each intent gets a fresh service instance: create(), then startCommand with
				// flags 0 and startId 1. The controller is not kept, so this code never destroys
				// the service.
				Robolectric.buildService(type, started).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Each notification that the game posts goes to the log (the saved screens show only the game's window). */
	private void logNotices() {
		List<Notification> all = shadowOf(notices).getAllNotifications();
		// The list keeps growing as the game posts. Entries below noticesLogged were logged in
		// earlier ticks.
		for (; noticesLogged < all.size(); noticesLogged++) {
			Notification n = all.get(noticesLogged);
			// A notice without a title or text logs the string "null" in that place.
			Log.i("notice", n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	/** Runs until the condition holds, at most ms milliseconds; says whether it held. */
	public boolean runUntil(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each run(40), so a condition that already holds returns
		// true with no time passing. The deadline can be overrun by up to one run(40).
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			run(40);
		}
		return true;
	}

	/** The host's part of a device: a canvas's surface is created once its view is laid out and shown. */
	private void createSurfaces(View v) {
		// The checks must all pass in order: a CanvasSurface, shown, laid out with nonzero width,
		// and not yet in created. add comes last, so a view that is not laid out yet is not
		// recorded and gets another chance on the next tick.
		if (SURFACE.isInstance(v) && v.isShown() && v.getWidth() > 0 && created.add(v)) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : holder.getCallbacks())
				cb.surfaceCreated(holder);
		}
		// Recurses through every child, so a surface nested at any depth under the decor view is
		// reached.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				createSurfaces(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * One line of player input: key NAME, tap X Y, type TEXT, wait MS; the system's pause and resume of the game; the
	 * push service's notice TITLE|TEXT; network off and network on; drop (the game server drops the connection).
	 */
	public void step(String line) throws Exception {
		// Splits only at the first run of whitespace, so the argument keeps its inner spaces.
		// "type Tom Smith" gives "Tom Smith", and "pause" gives "".
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		if (w[0].equals("key")) {
			key(arg);
		} else if (w[0].equals("tap")) {
			String[] xy = arg.split("\\s+");
			// Needs two integers. "tap 10" throws ArrayIndexOutOfBoundsException, and a non-number
			// throws NumberFormatException.
			tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
		} else if (w[0].equals("type")) {
			type(arg);
		} else if (w[0].equals("wait")) {
			run(Long.parseLong(arg));
		} else if (w[0].equals("pause")) {
			controller.pause();
		} else if (w[0].equals("resume")) {
			controller.resume();
		} else if (w[0].equals("notice")) {
			// Splits only at the first "|". "notice Hi|a|b" publishes title "Hi" with text "a|b",
			// and with no "|" the text is empty.
			String[] notice = arg.split("\\|", 2);
			stands.push.publish(notice[0], notice.length > 1 ? notice[1] : "");
		} else if (w[0].equals("network")) {
			// Any argument other than exactly "on" turns the network off.
			network(arg.equals("on"));
		} else if (w[0].equals("drop")) {
			stands.game.dropClients();
		} else {
			// An unknown command ends the session with an exception rather than being skipped.
			throw new IllegalArgumentException("unknown command: " + line);
		}
	}

	/** Presses and releases a phone key (up down left right fire soft1 soft2 0-9 star pound back). */
	public void key(String name) {
		// -1 marks "no match", since every listed code is positive. With duplicate names, the last
		// match would win.
		int code = -1;
		for (int i = 0; i < KEY_NAMES.length; i++)
			if (KEY_NAMES[i].equals(name))
				code = KEY_CODES[i];
		if (code < 0)
			throw new IllegalArgumentException("unknown key: " + name);
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
		// Both events share the same downTime. The up event's eventTime is 200 ms later, matching
		// the run(200) between them.
		KeyEvent up = new KeyEvent(now, now + 200, KeyEvent.ACTION_UP, code, 0);
		View surface = (View) find(top(), SURFACE);
		// find searches only top(), so while a dialog shows no surface is found and both events go
		// to the dialog's window. Back always goes through window dispatch.
		if (code == KeyEvent.KEYCODE_BACK || surface == null) {
			top().dispatchKeyEvent(down);
			top().dispatchKeyEvent(up);
		} else {
			// A finger holds a key over a few frames: the game sees each press in one of its frames.
			surface.onKeyDown(code, down);
			try {
				run(200);
			} catch (InterruptedException e) {
				// The interrupt flag is restored because key() declares no checked exception. The
				// up event is still sent afterwards, so the key is never left held down.
				Thread.currentThread().interrupt();
			}
			surface.onKeyUp(code, up);
		}
	}

	/** The phone's network comes or goes: what ConnectivityManager reports. */
	public void network(boolean on) {
		// Until network(true), getActiveNetworkInfo returns null. network(true) puts back the info
		// captured at construction.
		shadowOf(network).setActiveNetworkInfo(on ? networkInfo : null);
	}

	/** A finger down and up at x, y of the screen; a dialog on top shows centred on it. */
	public void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		View root = top();
		// Taps use the coordinates of the snapped image; subtracting origin() makes them local to
		// the top window. For example, a 240x320 window with a 200x100 dialog gives origin
		// (20,110), so tap 120 160 lands at (100,50) in the dialog.
		int[] at = origin();
		x -= at[0];
		y -= at[1];
		// Dispatched to the top window's root, so a showing dialog receives the tap and the
		// activity does not.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Where the window on top stands on the saved screen: a dialog shows centred on it. */
	public int[] origin() {
		View window = controller.get().getWindow().getDecorView(), root = top();
		// Integer halves of the size differences. When no dialog shows, root is the window itself
		// and the result is (0,0).
		return new int[] { (window.getWidth() - root.getWidth()) / 2, (window.getHeight() - root.getHeight()) / 2 };
	}

	/** Types into the text field on top of the screen. */
	public void type(String text) {
		// Searches only the top window and takes the first shown EditText in child order.
		EditText edit = find(top(), EditText.class);
		if (edit == null)
			throw new IllegalStateException("no text field on the screen");
		edit.setText(text);
	}

	/** The window on top: the latest dialog while it shows, else the activity's. */
	public View top() {
		// Only the most recent dialog is checked. If that one has been dismissed, the activity's
		// window is returned even while an older dialog still shows.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			return d.getWindow().getDecorView();
		return controller.get().getWindow().getDecorView();
	}

	public static <T> T find(View v, Class<T> type) {
		// Depth-first in child order. A match must also be shown; a hidden match is skipped, but
		// its children are still searched.
		if (type.isInstance(v) && v.isShown())
			return type.cast(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = find(g.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** A copy of the last whole frame that the canvas on the screen painted (its CanvasBase.background buffer), or null. */
	public Bitmap frame() throws Exception {
		// Searches the activity's window rather than top(), so the frame is still found while a
		// dialog covers the canvas.
		View surface = (View) find(controller.get().getWindow().getDecorView(), SURFACE);
		if (surface == null)
			return null;
		// CanvasSurface.owner holds the CanvasBase whose background Image is the finished frame.
		// Both fields are read by reflection, with setAccessible.
		Field owner = SURFACE.getDeclaredField("owner");
		owner.setAccessible(true);
		Field bg = CanvasBase.class.getDeclaredField("background");
		bg.setAccessible(true);
		synchronized (surface) { // CanvasSurface.drawFrame paints a frame holding it
			// The copy is taken while holding the lock, so it cannot change halfway through. It is
			// an immutable ARGB_8888 bitmap.
			return bitmap((Image) bg.get(owner.get(surface))).copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/** The bitmap of one of the game's images. */
	public static Bitmap bitmap(Image image) throws ReflectiveOperationException {
		Field bitmap = Image.class.getDeclaredField("bitmap");
		bitmap.setAccessible(true);
		return (Bitmap) bitmap.get(image);
	}

	/** Saves the activity's window, with the canvas's last frame where its surface is, and a dialog on top. */
	public void snap(File file) throws Exception {
		View root = controller.get().getWindow().getDecorView();
		// Math.max(1, ...) is needed because createBitmap rejects a zero width or height, which
		// the decor view has before layout.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(shot);
		root.draw(c);
		View surface = (View) find(root, SURFACE);
		if (surface != null) {
			int[] at = new int[2];
			surface.getLocationInWindow(at);
			// Pastes the canvas's last frame at the surface's position in window coordinates, on
			// top of what the window drew there.
			c.drawBitmap(frame(), at[0], at[1], null);
		}
		View dv = top();
		// A dialog is drawn last and translated to origin(), so it appears where tap() assumes it
		// is.
		if (dv != root) {
			int[] at = origin();
			c.save();
			c.translate(at[0], at[1]);
			dv.draw(c);
			c.restore();
		}
		FileOutputStream fo = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect.
		shot.compress(Bitmap.CompressFormat.PNG, 100, fo);
		fo.close();
	}

	/** Closes the game as the system does: pause, stop, destroy. */
	public void stop() {
		// The controller calls are chained in lifecycle order: pause, then stop, then destroy.
		controller.pause().stop().destroy();
	}
}
