package harness;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.ui.CanvasBase;
import javax.microedition.ui.ab;

import main.GameMidlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs main.GameMidlet the way a player does, from the input file named by play.input. One command a line:
 * key NAME (up down left right fire soft1 soft2 0-9 star pound back), tap X Y, type TEXT, wait MS; # starts a comment.
 * After each line the screen is saved as NN.png in play.out; the game's log goes to play.out/game.log.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaySession {
	private static final String[] KEY_NAMES = { "soft1", "soft2", "back", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
			"star", "pound", "up", "down", "left", "right", "fire" };
	private static final int[] KEY_CODES = { 1, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };

	private static final Class<?> SURFACE = surfaceClass();

	private ActivityController<GameMidlet> controller;

	private static Class<?> surfaceClass() {
		try {
			return Class.forName("javax.microedition.ui.CanvasSurface");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void play() throws Exception {
		File out = new File(System.getProperty("play.out", "target/play"));
		out.mkdirs();
		ShadowLog.stream = new PrintStream(new FileOutputStream(new File(out, "game.log")), true);
		controller = Robolectric.buildActivity(GameMidlet.class).setup();
		run(500);
		snap(new File(out, "00.png"));
		BufferedReader in = new BufferedReader(new FileReader(System.getProperty("play.input")));
		String line;
		int n = 0;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			ShadowLog.stream.println("> " + line);
			step(line);
			run(300);
			snap(new File(out, String.format("%02d.png", ++n)));
		}
		in.close();
		controller.pause().stop().destroy();
	}

	/** Lets the game's own threads run for ms milliseconds while the main looper serves them. */
	public void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			createSurfaces(controller.get().getWindow().getDecorView());
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final HashSet created = new HashSet();

	/** The host's part of a device: a canvas's surface is created once its view is laid out and shown. */
	private void createSurfaces(View v) {
		if (SURFACE.isInstance(v) && v.isShown() && v.getWidth() > 0 && created.add(v)) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(v)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : holder.getCallbacks())
				cb.surfaceCreated(holder);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				createSurfaces(((ViewGroup) v).getChildAt(i));
	}

	private void step(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		if (w[0].equals("key")) {
			key(arg);
		} else if (w[0].equals("tap")) {
			String[] xy = arg.split("\\s+");
			tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
		} else if (w[0].equals("type")) {
			EditText edit = find(top(), EditText.class);
			if (edit == null)
				throw new IllegalStateException("no text field on the screen");
			edit.setText(arg);
		} else if (w[0].equals("wait")) {
			run(Long.parseLong(arg));
		} else {
			throw new IllegalArgumentException("unknown command: " + line);
		}
	}

	private void key(String name) {
		int code = -1;
		for (int i = 0; i < KEY_NAMES.length; i++)
			if (KEY_NAMES[i].equals(name))
				code = KEY_CODES[i];
		if (code < 0)
			throw new IllegalArgumentException("unknown key: " + name);
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
		KeyEvent up = new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0);
		View surface = (View) find(top(), SURFACE);
		if (code == 4 || surface == null) {
			View root = top();
			root.dispatchKeyEvent(down);
			root.dispatchKeyEvent(up);
			if (code == 4 && surface != null) {
				controller.get().onKeyDown(code, down);
			}
		} else {
			surface.onKeyDown(code, down);
			surface.onKeyUp(code, up);
		}
	}

	private void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		View root = top();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The window on top: the latest dialog while it shows, else the activity's. */
	private View top() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			return d.getWindow().getDecorView();
		return controller.get().getWindow().getDecorView();
	}

	private static <T> T find(View v, Class<T> type) {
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

	/** Saves the activity's window, with the canvas's last frame where its surface is, and a dialog on top. */
	private void snap(File file) throws Exception {
		View root = controller.get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(shot);
		root.draw(c);
		View surface = (View) find(root, SURFACE);
		if (surface != null) {
			int[] at = new int[2];
			surface.getLocationInWindow(at);
			c.drawBitmap(frameOf(surface), at[0], at[1], null);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			c.save();
			c.translate((shot.getWidth() - dv.getWidth()) / 2, (shot.getHeight() - dv.getHeight()) / 2);
			dv.draw(c);
			c.restore();
		}
		FileOutputStream fo = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, fo);
		fo.close();
	}

	/** The screen buffer that the canvas paints each frame into (CanvasBase.background). */
	public static Bitmap frameOf(View surface) throws Exception {
		Field owner = SURFACE.getDeclaredField("owner");
		owner.setAccessible(true);
		Field bg = CanvasBase.class.getDeclaredField("background");
		bg.setAccessible(true);
		Field bitmap = ab.class.getDeclaredField("a");
		bitmap.setAccessible(true);
		return (Bitmap) bitmap.get(bg.get(owner.get(surface)));
	}
}
