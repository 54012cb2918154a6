/*
 * Starts the game through the harness for each test and checks behaviour that GameMain drives
 * itself: the intro script, music through ShadowMediaPlayer, the keypad views on a keyless
 * configuration, and the exit dialogs. Private helpers walk from the server list into the world
 * and read the top form's name. They also read the connection's private sequence counters by
 * reflection and find the game's threads by their stack frames. gameThreads depends on the field
 * before, which the leaving test fills before the game starts.
 */
package main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import app.engine.ConnectionManager;
import app.engine.PacketHandler;
import app.scene.WorldMap;
import harness.Game;
import harness.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.*;

/**
 * The parts that only GameMain starts, each from the game's start: the scripted intro, the world's
 * music, the on-screen keypad, and pausing and leaving the game.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "nokeys")
public class PartsJobsTest {
	/**
	 * A new hero (the first role, level 1) finds the story in the quick row; a tap plays /intro.dat. The
	 * script runs in screen state 13 with the network gated (nothing goes out, what comes in is dropped), walks
	 * through its levels (the entry 8, 29 and 35 expiries, the hero's arrival, the 5 s and 21 s levels) and ends
	 * in state 14; a key then goes back to the login, and a new entry has the camera following the hero again.
	 */
	@Test
	public void theIntroPlaysItsLevelsWithTheNetworkGatedAndEndsInState14() throws Exception {
		Game game = Game.start();
		enterWorld(game, false);
		GameMain main = PacketHandler.getGame();
		assertTrue("no story in the quick row", game.runUntil(5000, () -> main.quickReminders.size() > 0
				&& "g:intro".equals(((Reminder) main.quickReminders.lastElement()).key)));
		// The tap lands 20 pixels in from the right edge and 45 pixels plus WorldMap.panelHeight
		// below the map's topOffset, where the story entry of the quick row is expected.
		game.tap(GameMain.screenWidth - 20, PacketHandler.getMap().topOffset + 35 + WorldMap.panelHeight + 10);
		assertTrue("the intro did not start", game.runUntil(3000, () -> GameMain.screenState == 13));
		assertTrue(GameMain.isIntroRunning());
		ConnectionManager link = PacketHandler.connection;
		// Both counters are read before the script runs. An unchanged sendSeq at the end then
		// shows nothing was sent, and a larger recvSeq shows packets still arrived while the gate
		// dropped them.
		int sent = seq(link, "sendSeq");
		int received = seq(link, "recvSeq");
		int heroX = PacketHandler.getHero().originX; // level 0 has put the hero on its start
		StringBuffer levels = new StringBuffer();
		// Each poll appends GameObjectTable.level only when it differs from the last digit
		// recorded, so the string keeps the order of the levels without repeats; levels 0 to 6
		// seen in turn give "0123456".
		assertTrue("the intro did not end", game.runUntil(60000, () -> {
			char level = (char) ('0' + GameObjectTable.level);
			if (levels.length() == 0 || levels.charAt(levels.length() - 1) != level)
				levels.append(level);
			return GameMain.screenState == 14;
		}));
		assertEquals("0123456", levels.toString());
		assertEquals(63, GameMain.introIdBase);
		int markX = main.levelObjects[3][0].targetX;
		// The hero must end within 10 pixels of the targetX of levelObjects[3][0] and must have
		// started elsewhere, so a hero that never moved cannot pass by standing on the mark.
		assertTrue("the hero did not walk to its mark", Math.abs(PacketHandler.getHero().originX - markX) <= 10 && heroX != markX);
		assertEquals("packets went out during the intro", sent, seq(link, "sendSeq"));
		assertTrue("the server went quiet", seq(link, "recvSeq") > received);
		assertFalse(GameMain.isIntroRunning());

		game.key("fire");
		assertTrue("no login after the intro", game.runUntil(3000, () -> GameMain.screenState == 0));
		assertTrue(link.isClosed());
		// After p:1 the test waits for the form named server, the same point enterWorld starts
		// from.
		main.write("p:1");
		assertTrue(game.runUntil(8000, () -> "server".equals(topName())));
		enterWorld(game, false);
		assertTrue(game.runUntil(8000, () -> GameMain.screenState == 4));
		int viewX = PacketHandler.getMap().viewX;
		game.key("right");
		game.key("right");
		// Two right presses must shift the map's viewX; if the camera still held the intro's
		// position, viewX would stay the same and the wait would time out.
		assertTrue("the camera stays where the intro left it", game.runUntil(3000, () -> PacketHandler.getMap().viewX != viewX));
		game.stop();
	}

	/**
	 * Entering the world plays the music asset (read through openFd); the
	 * activity's pause (MIDlet pauseApp()) stops it and its resume plays it again; switched off in the settings (the
	 * settings page's Music, index 0) it stops, a pause and resume leave it off, and switched on it plays.
	 */
	@Test
	public void theWorldsMusicPlaysAndStopsOnPauseAndWhenSwitchedOff() throws Exception {
		Vector<ShadowMediaPlayer> players = new Vector<ShadowMediaPlayer>();
		// The create listener collects every player's shadow in creation order, so players.size()
		// counts the players made and lastElement is the newest.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Game game = Game.start();
		assertTrue(game.runUntil(8000, () -> "server".equals(topName())));
		// openFd throws for an asset it cannot read as a descriptor, so reaching the length check
		// already shows the asset is stored readably; the length pins the file.
		android.content.res.AssetFileDescriptor fd = game.controller.get().getAssets().openFd(GameMain.MUSIC);
		assertEquals("the music is not stored so that openFd reads it", 8044, fd.getLength());
		assertTrue("music before the world", players.isEmpty());
		enterWorld(game, true);
		assertTrue("no music in the world", game.runUntil(3000, () -> playing(players)));
		ShadowMediaPlayer first = players.lastElement();

		game.controller.pause();
		game.run(300);
		// After the pause the first player must be in END, released rather than paused. The resume
		// therefore has to create a second player, which the next wait counts as size 2.
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		game.controller.resume();
		assertTrue("no music after the resume", game.runUntil(3000, () -> players.size() == 2 && playing(players)));

		switchMusic(game);
		game.run(300);
		// Switching off must release the current player. The pause and resume after it must create
		// none, so the count stays at 2, and switching on makes the third.
		assertEquals("the music plays on while switched off", ShadowMediaPlayer.State.END, players.lastElement().getState());
		game.controller.pause();
		game.controller.resume();
		game.run(500);
		assertEquals("a resume played music that is off", 2, players.size());
		switchMusic(game);
		assertTrue("switched on, no music", game.runUntil(5000, () -> players.size() == 3 && playing(players)));
		game.stop();
	}

	/** The settings page's Save with Music turned over: it sends r:0600000E and the values, the server answers them. */
	private static void switchMusic(Game game) throws Exception {
		// now holds the settings array itself, not a copy, so the wait below can only succeed when
		// the reply puts a new array in settings.
		byte[] now = PacketHandler.getGame().settings;
		StringBuffer values = new StringBuffer("r:0600000E");
		for (int i = 0; i < 6; i++)
			values.append(':').append(i == 0 ? 1 - now[0] : now[i]);
		PacketHandler.getGame().write(values.toString());
		assertTrue("the setting did not come back", game.runUntil(5000, () -> PacketHandler.getGame().settings[0] != now[0]));
	}

	/**
	 * On a phone without keys the keypad lies under the canvas, and a finger on its buttons works as the
	 * phone's keys: OK picks the server, the down arrow and OK pick the second role, and the hero is in the world.
	 */
	@Test
	public void theKeypadUnderTheCanvasActsAsThePhonesKeys() throws Exception {
		Game game = Game.start();
		View root = game.controller.get().getWindow().getDecorView();
		View ok = root.findViewById(104), down = root.findViewById(103);
		assertNotNull("no keypad", ok);
		View surface = (View) Game.find(root, Class.forName("javax.microedition.ui.CanvasSurface"));
		// ok's grandparent is taken as the keypad's container; its top in window coordinates must
		// be at or below the canvas surface's bottom edge, so the keypad lies under the canvas
		// rather than over it.
		assertTrue("the keypad is not under the canvas", top(ok.getParent().getParent()) >= top(surface) + surface.getHeight());
		assertTrue(game.runUntil(8000, () -> "server".equals(topName())));
		press(game, ok);
		assertTrue("OK did not pick the server", game.runUntil(8000, () -> GameMain.screenState == 11));
		press(game, down);
		// One down press on the role list must make selectedRole 1 before OK picks the role.
		assertEquals(1, PacketHandler.getGame().selectedRole);
		press(game, ok);
		assertTrue("OK did not pick the role", game.runUntil(8000, () -> GameMain.screenState == 4));
		game.stop();
	}

	/** A phone with keys gets no keypad: the canvas has the screen to itself. */
	@Test
	@Config(qualifiers = "qwerty")
	public void aPhoneWithKeysGetsNoKeypad() throws Exception {
		Game game = Game.start();
		View root = game.controller.get().getWindow().getDecorView();
		assertNull(root.findViewById(104));
		View surface = (View) Game.find(root, Class.forName("javax.microedition.ui.CanvasSurface"));
		// Without a keypad, the canvas must fill all but less than 100 pixels of the decor view's
		// height.
		assertTrue(surface.getHeight() > root.getHeight() - 100);
		game.stop();
	}

	/**
	 * BACK asks whether to leave, and so does cancelling a payment's message box (ActivityCancelListener);
	 * "cancel" (DismissClickListener) closes the question and the game goes on; "yes" (ExitClickListener) ends
	 * the game as destroyApp does: its loop, sound, reader and writer threads end, its connection is closed, the
	 * activity finishes and the process is killed.
	 */
	@Test
	public void leavingClosesTheGamesThreadsAndConnection() throws Exception {
		// The snapshot holds the threads alive before the start, so gameThreads ignores the
		// runner's threads and any left from earlier tests.
		before = Thread.getAllStackTraces().keySet();
		Game game = Game.start();
		enterWorld(game, true);
		// Four matches are expected in the world: the loop, the reader, the writer and the music
		// task.
		assertTrue("threads: " + gameThreads(), game.runUntil(3000, () -> gameThreads().size() == 4));

		// The MIDlet's private payHandler is reached by reflection and sent message 1 with a
		// result whose resultStatus is 6001. The message box that follows is cancelled, and the
		// cancel must raise the leave question.
		Field pay = MIDlet.class.getDeclaredField("payHandler");
		pay.setAccessible(true);
		((Handler) pay.get(game.controller.get())).obtainMessage(1, "resultStatus={6001};memo={};result={out_trade_no=\"1\"&sign_type=\"RSA\"&sign=\"AA\"}").sendToTarget();
		game.run(200);
		Dialog box = ShadowDialog.getLatestDialog();
		box.cancel();
		game.run(200);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame("cancelling the box asked nothing", box, question);
		// The negative button must close the question and leave the loop ticking and the
		// connection open.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		game.run(200);
		assertFalse(question.isShowing());
		int frame = GameMain.tickCount;
		assertTrue("the game stopped", game.runUntil(2000, () -> GameMain.tickCount > frame + 2));
		assertTrue(PacketHandler.connection.isOpen());

		game.key("back");
		question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue("BACK asked nothing", question.isShowing());
		// The connection is held before the positive click so that its closed state can still be
		// checked once the game has gone.
		ConnectionManager link = PacketHandler.connection;
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game.run(200);
		assertTrue("the process lives", ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(link.isClosed());
		assertTrue(game.controller.get().isFinishing());
		// The threads end on their own time, so the check polls for up to 3 s until no matching
		// run frame is left.
		assertTrue("threads left: " + gameThreads(), game.runUntil(3000, () -> gameThreads().isEmpty()));
	}

	/** From the server list: the first role (a new hero) or the second, into the world. */
	private static void enterWorld(Game game, boolean second) throws Exception {
		assertTrue(game.runUntil(8000, () -> "server".equals(topName())));
		game.key("fire");
		assertTrue("no role list", game.runUntil(8000, () -> GameMain.screenState == 11));
		// One down press reaches the second role; without it, fire picks the first role, which the
		// intro test uses as a new hero.
		if (second)
			game.key("down");
		game.key("fire");
		assertTrue("not in the world", game.runUntil(10000, () -> GameMain.screenState == 4));
	}

	private static String topName() {
		ui.Form top = PacketHandler.getGame().getTopScreen();
		return top != null ? top.getName() : null;
	}


	private static boolean playing(Vector<ShadowMediaPlayer> players) {
		return players.size() > 0 && players.lastElement().getState() == ShadowMediaPlayer.State.STARTED;
	}

	/**
	 * Reads the private int field called name on this ConnectionManager by reflection; a misspelt
	 * name throws NoSuchFieldException.
	 */
	private static int seq(ConnectionManager link, String name) throws Exception {
		Field f = ConnectionManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(link);
	}

	/**
	 * Returns the y of the view's top in window coordinates; it takes Object because getParent()
	 * yields a ViewParent, which is cast here.
	 */
	private static int top(Object view) {
		int[] at = new int[2];
		((View) view).getLocationInWindow(at);
		return at[1];
	}

	/** A finger on a keypad button, held for a few frames. */
	private static void press(Game game, View button) throws Exception {
		// Both events share the same down time, and the up event comes 200 ms later, matching the
		// 200 ms the game runs between them, so the button sees a held press at point (1, 1).
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		game.run(200);
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 1, 1, 0));
		game.run(300);
	}

	private java.util.Set<Thread> before;

	/** This game's own threads alive: its loop, the connection's reader and writer, the music. */
	private Vector<String> gameThreads() {
		Vector<String> found = new Vector<String>();
		// A thread counts only if it is missing from before and still alive, and it is listed once
		// for each frame named run in one of the four classes.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (!before.contains(e.getKey()))
			for (StackTraceElement frame : e.getValue())
				if (frame.getMethodName().equals("run") && (frame.getClassName().equals("main.GameMain")
						|| frame.getClassName().equals("app.engine.ReaderThread") || frame.getClassName().equals("app.engine.WriterThread")
						|| frame.getClassName().equals("main.AudioPlayerTask")) && e.getKey().isAlive())
					found.add(frame.getClassName());
		return found;
	}
}
