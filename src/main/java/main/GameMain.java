/*
 * The client's central screen and controller. run() drives a fixed-rate loop that calls tick() for
 * the logic and then repaints. Forms, scripts and the server reach it through write(), whose
 * colon-separated commands fan out to network requests, passport steps, views and local actions.
 * Most state lives in static fields shared with the other game classes, and screenState decides
 * what tick, the key and touch handlers and the painters do. init() must run before start(),
 * because start's account steps and the loop rely on the parts init builds.
 */
package main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import app.engine.ConnectionManager;
import app.engine.PacketHandler;
import app.scene.SceneMap;
import app.scene.WorldMap;
import app.scene.WorldMapScreen;
import app.sprite.HeadLabel;
import app.sprite.Hero;
import app.sprite.SpriteLoader;
import app.sprite.TargetManager;

import game.EffectManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.ui.Graphics;

import ui.BaseScreen;
import ui.Element;
import ui.Form;
import ui.GameUi;
import ui.InputField;
import ui.StringSink;

/**
 * The game screen, slot 0 of PacketHandler. It owns the game loop, the screen state (3 map
 * loading, 4 play, 6 world map, 7 scene map, 11 role list, 12 role loading, 13 the scripted intro,
 * 14 end of the intro;
 * 0 is the account screen before any of them), the account settings that PassportTask reads, and
 * the command sink that forms and scripts send their actions to.
 */
public class GameMain extends BaseScreen implements StringSink, Runnable {

	/** Milliseconds per frame of the game loop. */
	static final int FRAME_MILLIS = 80;

	/** The world's music, an asset stored uncompressed (AudioPlayerTask opens it with openFd). */
	static final String MUSIC = "res/music.wav";

	// ---------------- account and passport settings ----------------

	public static String userName = "";
	/**
	 * Stays as typed; showLogin puts it back into the login form.
	 */
	public static String password = "";
	public static String fullUserName = "";
	public static String[] mailDomains = { "@mail.example" };
	/**
	 * fullUserName is userName plus this suffix, rebuilt by init and by passport().
	 */
	public static String domainSuffix = mailDomains[0];
	/** New password typed in the change-password form. */
	public static String newPassword = "";
	/** Invitation code typed in the activation form. */
	public static String inviteCode = "";
	/** Value stored in the account record. */
	public static String account = "";
	/** Record-store names. */
	public static String accountRecordName = "account";
	public static String dataFileName = "data";
	public static String bindCode = "bind";
	public static String bindInfo = "bindInfo";
	public static String lastMessage = "";
	/** Billing platform: 1 mobile points, 3 telecom points, 6 gateway header, 7 lx register. */
	public static byte billingPlatform = 1;
	/** game=, subgame= (a number, also sent in the gateway header), chanId=, userua=, phoneType=, version=. */
	public static String gameId = "1";
	public static String subgame = "1";
	public static String channelId = "1";
	public static String phoneModel = "";
	public static String phoneType = "";
	public static String versionMajor = "1.0";
	public static String buildSuffix = ".0";
	/**
	 * A detected number, saved with lastDailyCheck in the data record; getPhoneNumber returns it
	 * whenever it is not empty.
	 */
	public static String phoneNumber = "";
	/** The handset's own number as the system reports it; it wins over a detected one. */
	public static String lineNumber = null;
	/**
	 * Milliseconds of the last phone-number step. start() queues a new one when more than 86400000
	 * ms (one day) have passed.
	 */
	public static long lastDailyCheck = 0L;
	/** Text of the point-payment messages (SmsSender sends it to SmsSender.shortCode). */
	public static String smsText = "YOUR_SMS_TEXT";
	public static boolean compactMode = false;
	/** Set when the player goes back to the account screen; a failed connect then logs in again. */
	public static boolean accountSwitched = false;

	/** userId= and key= of the passport requests, from the platform login reply. */
	public String userId = "";
	public String userKey = "";
	/** HTTP mode: 0 through the CMWAP proxy, 1 direct. */
	public byte fetchMode = 1;
	/** Points bought with the last purchase. */
	public int boughtPoints = 0;
	/** 0 shows the balance form "cxye", anything else "cxmx". */
	public byte balanceView = 0;
	/** Set by the logout reply: the loop ends the application once it has stopped. */
	public boolean exitOnStop = false;

	// ---------------- screen state, clocks and counters ----------------

	public static byte screenState = 0;
	/**
	 * Frame counters, each increased once per tick.
	 */
	public static int animTick = 0;
	public static int flashTick = 0;
	public static int flashCounter = 0;
	public static int loadingOffsetX = 0;
	public static int loadingOffsetY = 0;
	/** Display mode 0..3: what the world shows of other players, labels and chat. */
	public static byte displayMode = 0;
	/** Non-zero stops actor movement and animation. */
	public static int pauseState = 0;
	/** Entries in the intro levels already played; GameObjectTable subtracts it from entry ids. */
	public static int introIdBase = 0;

	/**
	 * The GameUtil that init builds and hands to setCanvas.
	 */
	public static GameUtil resources;

	public WorldMapScreen worldMap;
	public SceneMap sceneMap;

	// ---------------- HUD layout and touch ----------------

	public static boolean compactLayout = false;
	public int panelRight = 0;
	public static int bagIconX, bagIconY, taskIconX, taskIconY;
	public static boolean bagTipVisible = false;
	public static boolean taskTipVisible = false;
	public static int touchX = -1, touchY = -1;
	/**
	 * The last move position. tick resets both to -1 when no move has come for more than 2 frames.
	 */
	public static int dragX = -1, dragY = -1;
	/** Touch d-pad: set by Hero.onTouch, turned into one step by the loop. */
	public static boolean padPressed, padUp, padDown, padLeft, padRight;
	/**
	 * tickCount at the last pointer move.
	 */
	private int dragFrame = 0;

	// ---------------- overlays fed by packets ----------------

	public static int barValue = 0, barMax = 0;
	public static boolean barVisible = false;
	public static int bonusCount = 0, bonusSteps = 0;
	public static long bonusNow = 0L, bonusStart = 0L;
	public static boolean countdownOn = false;
	public static short currentCount = 0, countdownMax = 0;
	/**
	 * A countdown that countDownSecond lowers once a second and paintEvents shows as h:mm:ss.
	 */
	public int hoursLeft = 0, minutesLeft = 0, secondsLeft = 0;
	public short playerCount = 0, opponentCount = 0, scoreMax = 0;
	public boolean scoreVisible = false;
	public static boolean noticeVisible = false;
	public static boolean noticeClosed = false;
	public static String statusText = null;
	public static int duration = 0;
	public static long elapsedTime = 0L;
	public static int adState = 0;
	public static String adText = null;
	public static String[] loadingTips = null;
	public static String firstRoleName = null;
	public static String loadingTip = null;
	public static Form loadingMenu = null;
	public boolean scrolling = false;
	public int scrollX = 0;
	public int titleScroll = 0;
	public boolean teamModeChanged = false;
	public int teamModeTimer = 0;
	/**
	 * clockMillis at the last one-second step.
	 */
	private long secondMark = 0L;

	// ---------------- messages, dialogue, reminders ----------------

	/** The newest log line is at index 0. */
	static String[] logTexts = new String[4];
	static int[] logColors = new int[4];
	static long[] logTimes = new long[4];
	/**
	 * Colour per log kind; addLogEntry uses index 0 for a kind outside the table.
	 */
	static final int[] LOG_COLORS = { 0xffffff, 0x00ff00, 0xffff00, 0xff8000, 0xff0000, 0x00ffff };
	public String[] talkLines = null;
	public int talkIndex = 0;
	/** The reminders, one per kind, kind 6 first. */
	public Vector reminders = new Vector();
	/** Reminders waiting in the quick row under the map panel; a tap runs the newest one. */
	public Vector quickReminders = new Vector();
	/** Scene maps received in this map, each {name, data}. */
	Vector subScenes = new Vector();
	public boolean idle = false;
	/** Chat text or target that ChatManager.sendChannel sends. */
	public String chatText = "";

	// ---------------- role list ----------------

	public byte roleCount = 0;
	public byte[] roleIds = null;
	public short[] roleLevels = null;
	public String[][] roleCommands = null;
	public String[] roleNames = null;
	public int selectedRole = 0;

	// ---------------- settings ----------------

	/**
	 * Game settings from the server (0x0600100E). Like the others, 0 is on: [0] the world's music,
	 * [2] monsters in display mode 3, [4] the head texts.
	 */
	public byte[] settings = new byte[6];
	/**
	 * A copy made in init, so changes here leave GameUtil.slotIds untouched.
	 */
	public short[] slotIds = null;

	// ---------------- scripted intro ----------------

	public IntroEntry[][] levelObjects = null;
	public String[] actorAnimations = null;
	public String[] heroMounts = null;
	public String[] skin2Mounts = null;
	public String[] skin7Mounts = null;
	/**
	 * The running intro level's table; paintWorld draws it, and state 14 drops it.
	 */
	GameObjectTable introTable = null;
	static boolean introRunning = false;

	/**
	 * The thread that run() keeps looping on. Setting the field to null or to another thread ends
	 * the old loop after its current frame.
	 */
	private Thread loopThread = null;
	/**
	 * Set by the first start(), so the account screen and its steps are set up once per object.
	 */
	private boolean accountStarted = false;

	public GameMain(MIDlet m) {
		super(m);
	}

	// =====================================================================
	// life cycle
	// =====================================================================

	/**
	 * Builds the game's parts. Slot 0 already holds this screen, so the parts may reach it through
	 * PacketHandler.getGame().
	 */
	public void init() {
		resources = new GameUtil();
		setCanvas(resources);
		// The ui images: the pak's sprite sheets, then the loose pictures.
		try {
			// Each part loads in its own try, so a failure only prints its trace and init goes on;
			// a worldMap or sceneMap that failed stays null, which setState and paintContent
			// check.
			GameUi.initImages("ui", (byte) 0);
			GameUi.initImages(null, (byte) 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SpriteLoader.loadAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The icon positions depend on screenWidth and screenHeight, which must be known by this
		// point.
		layoutHud();
		// Hero and WorldMap take their PacketHandler slots before anything calls getHero() or
		// getMap().
		PacketHandler.setSlot(new Hero(), PacketHandler.HERO_SLOT);
		PacketHandler.setSlot(new WorldMap(), PacketHandler.MAP_SLOT);
		try {
			worldMap = new WorldMapScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			sceneMap = new SceneMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ChatManager.init();
		slotIds = new short[GameUtil.slotIds.length];
		System.arraycopy(GameUtil.slotIds, 0, slotIds, 0, slotIds.length);
		// Saved settings, the detected phone number and the account record.
		String[] saved = GameUtil.loadStrings("settings", 1);
		// The settings record is one ':'-separated string. When it is absent, settings stays all
		// zero, which means every option is on.
		if (saved != null && saved[0] != null)
			applySettings(saved[0]);
		// The data record holds two strings, the last check time and the phone number. A time that
		// is not a number counts as 0, so start() runs the check again.
		saved = GameUtil.loadStrings(dataFileName, 2);
		if (saved != null && saved[0] != null && saved[1] != null) {
			try {
				lastDailyCheck = Long.parseLong(saved[0]);
			} catch (NumberFormatException e) {
				lastDailyCheck = 0L;
			}
			phoneNumber = saved[1];
		}
		saved = GameUtil.loadStrings("user", 2);
		if (saved != null && saved[0] != null && saved[1] != null) {
			userName = saved[0];
			password = saved[1];
			// fullUserName is rebuilt only when both user strings were stored.
			fullUserName = userName + domainSuffix;
		}
		saved = GameUtil.loadStrings(accountRecordName, 1);
		if (saved != null && saved[0] != null)
			account = saved[0];
		try {
			// getLine1Number may return null, or throw a SecurityException without the phone
			// permission; either way lineNumber ends up null or holds the reported value.
			lineNumber = ((TelephonyManager) midlet.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (Exception e) {
			lineNumber = null;
		}
		phoneModel = android.os.Build.MODEL;
		// For example, "480*800".
		phoneType = screenWidth + "*" + screenHeight;
		// The push service reads these back.
		try {
			// Mode 0 is MODE_PRIVATE, and commit writes the values before it returns.
			SharedPreferences.Editor editor = midlet.getSharedPreferences("serviceRecord", 0).edit();
			editor.putString("chanid", channelId);
			editor.putString("game", gameId);
			editor.putString("version", versionMajor + buildSuffix);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		clockMillis = System.currentTimeMillis();
	}

	/**
	 * Starts the game loop if it is not running. The first call also opens the account screen and
	 * queues the first account steps: the phone number (once a day, or while it is unknown), then
	 * the automatic login or registration.
	 */
	public void start() {
		if (!accountStarted) {
			accountStarted = true;
			showLogin();
			long now = System.currentTimeMillis();
			// With the last check 90000000 ms ago, 90000000 > 86400000, so step 0 is queued again;
			// with a known number and a check 1000 ms ago, nothing is queued.
			if (phoneNumber == null || phoneNumber.length() == 0 || now - lastDailyCheck > 86400000L) {
				lastDailyCheck = now;
				TaskQueue.enqueue(new PassportTask((byte) 0));
			}
			// Queued every time the account screen first opens, after step 0 when that step was
			// queued.
			TaskQueue.enqueue(new PassportTask((byte) 27));
		}
		// A null loopThread means no loop is running: after pause or stopTimer, or on a fresh
		// object.
		if (loopThread == null) {
			setPauseState((byte) 0);
			loopThread = new Thread(this);
			loopThread.start();
			// Music resumes only in play; every other state starts silent.
			if (screenState == 4)
				music(true);
		}
	}

	/**
	 * Stops the game loop. start() resumes it.
	 */
	public void pause() {
		// The field is cleared before the interrupt, so the loop sees it no longer owns the field
		// and leaves after its current frame.
		Thread t = loopThread;
		loopThread = null;
		music(false);
		idle = true;
		setPauseState((byte) 1);
		// A thread never joins itself: when called from the loop, the loop ends on its own at its
		// next check.
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				// Waits at most four frames, 320 ms; a frame still running after that finishes on
				// its own.
				t.join(FRAME_MILLIS * 4);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Stops the loop, closes the game connection and finishes the application.
	 */
	public void exit() {
		// pause stops the loop first, so no frame uses the connection while it closes.
		pause();
		if (PacketHandler.connection != null)
			PacketHandler.connection.close();
		((GameMidlet) midlet).exitApp();
	}

	/**
	 * Stops the loop (the logout reply); with exitOnStop set the loop then ends the application.
	 */
	public void stopTimer() {
		loopThread = null;
	}

	public final void run() {
		Thread me = Thread.currentThread();
		// The loop ends once loopThread changes; start() always makes a new thread, so an old loop
		// never takes over again.
		while (loopThread == me) {
			long begin = System.currentTimeMillis();
			// An exception in one frame is printed, and the next frame runs anyway.
			try {
				tick();
				repaint();
				serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			long used = System.currentTimeMillis() - begin;
			// A frame that took 30 ms sleeps 50 more, keeping 80 ms per frame; a frame that took
			// longer than 80 ms starts the next one at once.
			if (used < FRAME_MILLIS) {
				try {
					Thread.sleep(FRAME_MILLIS - used);
				} catch (InterruptedException e) {
				}
			}
		}
		// exit() here runs on the loop thread, and its pause() skips the join for that reason.
		if (exitOnStop)
			exit();
	}

	/**
	 * One frame of game logic: clocks and counters, network messages, the passport queue, chat,
	 * the open form (or onIdle) and the world.
	 */
	void tick() {
		// Read once per frame, so every timer in this frame compares against the same value.
		clockMillis = System.currentTimeMillis();
		tickCount++;
		animTick++;
		flashTick++;
		flashCounter++;
		idleTicks++;
		// Network messages and the map update run only while a game connection exists.
		if (PacketHandler.connection != null) {
			try {
				PacketHandler.processMessages();
			} catch (IOException e) {
				e.printStackTrace();
			}
			PacketHandler.getMap().update();
		}
		TaskQueue.process();
		ChatManager.tick();
		update();
		// A move at frame 100 keeps dragX through frame 102; at frame 103 the difference is 3 and
		// the drag is dropped.
		if (tickCount - dragFrame > 2)
			dragX = dragY = -1;
		// The mode caption stays for 21 frames, about 1.7 s at 80 ms each.
		if (teamModeChanged && ++teamModeTimer > 20) {
			teamModeChanged = false;
			teamModeTimer = 0;
		}
		// At most one second step per frame, so a long stall counts as a single second rather than
		// all the missed ones.
		if (clockMillis - secondMark >= 1000L) {
			secondMark = clockMillis;
			countDownSecond();
		}
		switch (screenState) {
		case 4:
		case 13:
		case 14:
			if (padPressed) {
				// Up wins over down, and down over left; right, or no direction flag at all, gives
				// 3.
				byte dir = padUp ? (byte) 0 : padDown ? (byte) 1 : padLeft ? (byte) 2 : (byte) 3;
				// All pad flags are cleared, so one press makes exactly one step.
				padPressed = padUp = padDown = padLeft = padRight = false;
				PacketHandler.getHero().moveDirection(dir);
			}
			TargetManager.updateAll();
			PacketHandler.getHero().updateTeam();
			break;
		case 6:
		case 7:
			PacketHandler.getHero().updateTeam();
			break;
		}
		// The game server went away, while the role loaded or in the world.
		if (PacketHandler.connection != null && PacketHandler.connection.isClosed()) {
			// The connection is cleared first, so the resetGame call inside showLogin does not
			// close it a second time.
			PacketHandler.connection = null;
			showLogin();
			showMessage(GameUtil.getText(23));
		}
	}

	private void countDownSecond() {
		// 0:00:00 stays as it is; 1:00:00 becomes 0:59:59.
		if (hoursLeft > 0 || minutesLeft > 0 || secondsLeft > 0) {
			if (--secondsLeft < 0) {
				secondsLeft = 59;
				if (--minutesLeft < 0) {
					minutesLeft = 59;
					hoursLeft--;
				}
			}
		}
		// The notice hides once duration whole seconds have passed since elapsedTime; a duration
		// of 0 keeps it showing.
		if (noticeVisible && duration > 0 && (clockMillis - elapsedTime) / 1000L >= duration)
			noticeVisible = false;
	}

	private void layoutHud() {
		// Screens lower than 541 pixels use the compact layout, which hides the direction icon.
		compactLayout = screenHeight < 541;
		panelRight = screenWidth - 95;
		// On a 480×800 screen the bag icon sits at (430, 266) and the task icon at (400, 316).
		bagIconX = screenWidth - 50;
		bagIconY = screenHeight / 3;
		taskIconX = screenWidth - 80;
		taskIconY = bagIconY + 50;
	}

	/**
	 * Changes the screen state and prepares what that state shows.
	 */
	public void setState(byte state) {
		// previous lets state 4 tell a fresh arrival from loading apart from a return from a map.
		byte previous = screenState;
		screenState = state;
		switch (state) {
		case 3:
			// The loading menu the server sent with the map (0x0200100F kind 3) shows while it loads.
			if (loadingMenu != null) {
				accept(loadingMenu);
				loadingMenu = null;
			}
			break;
		case 4:
			// Coming from loading: the hero is new in this world.
			if (previous == 3 || previous == 12) {
				loadShortcuts();
				bagTipVisible = taskTipVisible = true;
				// The end of the intro holds the camera; in a new world it follows the hero again.
				PacketHandler.getMap().camera.reset();
				music(true);
			}
			clearKeys();
			setInactive(true);
			break;
		case 6:
			if (worldMap != null) {
				worldMap.updateLayout();
				worldMap.findCurrentSpot();
			}
			clearKeys();
			break;
		case 7:
			if (sceneMap != null) {
				sceneMap.updateNameLayout();
				sceneMap.syncPlayerNode();
			}
			clearKeys();
			break;
		case 11:
			// A selection out of range, for example after the list shrank, goes back to the first
			// role.
			if (selectedRole < 0 || selectedRole >= roleCount)
				selectedRole = 0;
			clearKeys();
			break;
		case 14:
			// The intro's table stops being drawn, and isIntroRunning turns false.
			introTable = null;
			introRunning = false;
			clearKeys();
			break;
		}
	}

	/**
	 * The map has its centre blocks: state 3 (or the role still loading) turns into play.
	 */
	public void setActive(boolean active) {
		// Only the loading states move on to play; every other state ignores the call.
		if (active && (screenState == 3 || screenState == 12))
			setState((byte) 4);
	}

	/**
	 * Back to the state after the account screen: drops the world, the messages and the overlays.
	 * Level 0 also closes the game connection.
	 */
	public void resetGame(byte level) {
		accept(null);
		ChatManager.reset();
		talkLines = null;
		reminders.removeAllElements();
		quickReminders.removeAllElements();
		subScenes.removeAllElements();
		barVisible = countdownOn = noticeVisible = scoreVisible = false;
		bonusCount = 0;
		hoursLeft = minutesLeft = secondsLeft = 0;
		adState = 0;
		// Only the texts are nulled; the colours and times stay in place until addLogEntry
		// overwrites them.
		for (int i = 0; i < logTexts.length; i++)
			logTexts[i] = null;
		// Level 0 also stops the music and forgets the role list.
		if (level == 0) {
			music(false);
			if (PacketHandler.connection != null)
				PacketHandler.connection.close();
			PacketHandler.connection = null;
			roleCount = 0;
			roleNames = null;
		}
	}

	public static boolean isIntroRunning() {
		return introRunning;
	}

	public static void setPauseState(byte status) {
		pauseState = status;
	}

	// =====================================================================
	// account
	// =====================================================================

	public String getPhoneNumber() {
		// The stored phoneNumber is returned when it is not empty, lineNumber only otherwise, and
		// an empty string when both are missing.
		if (phoneNumber != null && phoneNumber.length() > 0)
			return phoneNumber;
		return lineNumber != null ? lineNumber : "";
	}

	/**
	 * The gateway's reply arrives URL-encoded: "%xx" is one byte and '+' a space.
	 */
	public static String unscramble(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// i + 2 < length makes sure both hex digits exist: "a%20b+c" gives "a b c", while a
			// trailing "%4" or an invalid "%zz" is copied as it stands.
			if (c == '%' && i + 2 < text.length()) {
				try {
					// Each escape makes one char from 0 to 255, so a multi-byte UTF-8 sequence
					// comes out as separate chars.
					out.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			out.append(c == '+' ? ' ' : c);
		}
		return out.toString();
	}

	/**
	 * The platform login reply holds "name=value" pairs separated by '&' (or line breaks):
	 * its userId and key are kept in userId and userKey. A missing userId leaves userId "null".
	 */
	public void parseUserInfo(String reply) {
		String user = null;
		String key = null;
		// Line breaks become separators, so "userId=7\nkey=ab" parses like "userId=7&key=ab".
		String[] pairs = GameUtil.split(reply.replace('\n', '&').replace('\r', '&'), '&');
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			// eq > 0 skips pairs that have no '=' or an empty name; a later pair with the same
			// name overwrites an earlier one.
			if (eq > 0) {
				String name = pairs[i].substring(0, eq);
				if (name.equals("userId"))
					user = pairs[i].substring(eq + 1);
				else if (name.equals("key"))
					key = pairs[i].substring(eq + 1);
			}
		}
		userId = String.valueOf(user);
		// A reply without key leaves the previous userKey in place.
		if (key != null)
			userKey = key;
	}

	/**
	 * Opens url in the browser; with exit the game ends afterwards.
	 */
	public void openUrl(String url, boolean exit) {
		// A failed start, for example with no browser, is printed; exit still follows when it was
		// asked for.
		try {
			midlet.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (exit)
			exit();
	}

	/**
	 * Back to the account screen: the game connection is closed and the login form is shown. A
	 * later failed connect logs in again.
	 */
	public void showLogin() {
		// Set only when leaving another state, not on the first show from start(), which runs in
		// state 0.
		if (screenState != 0)
			accountSwitched = true;
		resetGame((byte) 0);
		screenState = 0;
		// Set without setState, so none of setState's preparation runs for state 0.
		loadXml("/xml/login.xml");
		Form logon = findScreen("logon");
		if (logon != null) {
			Element name = logon.findByName("name");
			Element pass = logon.findByName("password");
			if (name instanceof InputField)
				((InputField) name).setText(userName);
			if (pass instanceof InputField) {
				((InputField) pass).setText(InputField.maskString(password));
				((InputField) pass).setValue(password);
			}
		}
	}

	// =====================================================================
	// game server
	// =====================================================================

	/**
	 * Sends packet pid with arg as its one string (no string for null).
	 */
	public void submitRequest(int pid, String arg) {
		DataBuffer buffer = new DataBuffer();
		// Packet layout: the 4-byte id, then arg written with writeUTF when one is given.
		buffer.writeInt(pid);
		if (arg != null)
			buffer.writeUTF(arg);
		PacketHandler.sendBytes(buffer.toByteArray());
		// Released once sendBytes has its byte array.
		buffer.release();
	}

	/**
	 * The chat panel follows the hero: another hero starts with an empty chat.
	 */
	public static void followHero(long heroId) {
		if (ChatManager.lastId != heroId) {
			ChatManager.reset();
			ChatManager.lastId = heroId;
		}
	}

	/**
	 * The game-server session, or null before a server was chosen.
	 */
	public ConnectionManager getSession() {
		return PacketHandler.connection;
	}

	// =====================================================================
	// forms
	// =====================================================================

	/**
	 * Parses one form document; null when it cannot be read.
	 */
	public Form loadForm(InputStream in) {
		Form form = new Form(this, this);
		try {
			// A parse error makes the whole form null, so callers show nothing instead of a
			// partial form.
			form.parseDocument(in, "form");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return form;
	}

	/**
	 * Shows the form read from in on top of the open ones. The form takes the input, and the play
	 * that asked for it (setInactive(false) while the server answers) goes on under it.
	 */
	public void loadStream(InputStream in) {
		Form form = loadForm(in);
		// A null form from an unreadable document leaves the screen as it was.
		if (form != null) {
			showForm(form);
			setInactive(true);
		}
	}

	/**
	 * Shows the encoded view at path (read with GameUtil.readText).
	 */
	public void loadXml(String path) {
		loadStream(GameUi.utf8Stream(GameUtil.readText(path)));
	}

	/**
	 * The skills view; its list gets a row per skill of the hero, which puts that skill on the
	 * shortcut bar (k:s:name).
	 */
	public void showSkills(String path) {
		loadXml(path);
		app.sprite.UnitStats[] skills = PacketHandler.getHero().taskList;
		StringBuffer rows = new StringBuffer("<tb nm='list' ln='n' w='100%'>");
		// Each row's cmd is k:s:name, which write() passes to addShortcut; the skill's power
		// serves as its picture, and the texts are escaped for the markup.
		for (int i = 0; skills != null && i < skills.length; i++)
			rows.append("<tr><td><a pic='").append(skills[i].power).append("' cmd='k:s:").append(escape(skills[i].name))
					.append("' oc='cancelAll()'>").append(escape(skills[i].description)).append("</a></td></tr>");
		// Kind 2 replaces the node named list in the top form with these rows, or adds it when
		// there is none.
		applyDataAction((byte) 2, "list", rows.append("</tb>").toString());
	}

	/**
	 * Opens the view named by name ("/xml/" + name + ".xml").
	 */
	public void openView(StringBuffer name) {
		boolean bag = name.toString().equals("bag");
		// insert and append change the caller's buffer, turning "bag" into "/xml/bag.xml"; the bag
		// check was made before that.
		loadXml(name.insert(0, "/xml/").append(".xml").toString());
		// The bag view shows what InventoryView holds.
		if (bag)
			InventoryView.renderBag();
	}

	private void showForm(Form form) {
		Form top = getTopScreen();
		// With no form open, the new form becomes the base; otherwise it is stacked on the top
		// form.
		if (top == null)
			accept(form);
		else
			top.accept(form);
		clearKeys();
	}

	/**
	 * Replaces every open form with form (none for null), and play that waited for the server's
	 * answer (setInactive(false)) goes on.
	 */
	public void setForm(Form form) {
		Form current = getCurrentScreen();
		if (current != null)
			current.reset();
		accept(form);
		setInactive(true);
	}

	public void openChat() {
		ChatManager.init();
		if (ChatManager.chatForm != null) {
			ChatManager.selectChannel(ChatManager.activeChannel);
			showForm(ChatManager.chatForm);
		}
	}

	/**
	 * Looks for a named element in the open forms; a match in a higher form wins.
	 */
	public Element findNode(String name) {
		Element found = null;
		// Walks upward from the current screen through getAbove, so the last match found, in the
		// highest form, is the one kept.
		for (Form f = getCurrentScreen(); f != null; f = f.getAbove()) {
			Element e = f.findByName(name);
			if (e != null)
				found = e;
		}
		return found;
	}

	public Element getFocusedNode() {
		Form top = getTopScreen();
		return top != null ? top.getFocus() : null;
	}

	/**
	 * Applies server data to an open form. key is "form.page:node" ("pkg.0:5"), "form.node" or
	 * just "node"; kind 0 sets the node's text, 1 removes it, any other kind replaces it with the
	 * element parsed from html (or adds it when no node has that name).
	 */
	public void applyDataAction(byte kind, String key, String html) {
		Form form = getTopScreen();
		String nodeName = key;
		int dot = key.indexOf('.');
		if (dot > 0) {
			// For "pkg.0:5", the form "pkg" is looked up first as an item and then as a screen,
			// and nodeName becomes "0:5".
			form = findItem(key.substring(0, dot));
			if (form == null)
				form = findScreen(key.substring(0, dot));
			nodeName = key.substring(dot + 1);
		}
		if (form == null)
			return;
		int colon = nodeName.indexOf(':');
		// The tab form showing the page changed, if it shows it: it gets the page's new children.
		Form shown = null;
		if (colon >= 0) {
			String pageName = nodeName.substring(0, colon);
			Form page = form.findHiddenChild(pageName);
			if (page == null)
				page = form.findChild(pageName);
			if (page != null) {
				// The form counts as showing the page when it has tabs and children and its
				// selectedIndex, as text, equals the page name: page "0" with selectedIndex 0.
				if (form.labelCount > 0 && form.childCount > 0 && pageName.equals(String.valueOf(form.selectedIndex)))
					shown = form;
				form = page;
			}
			nodeName = nodeName.substring(colon + 1);
		}
		Element node = form.findByName(nodeName);
		switch (kind) {
		case 0:
			if (node != null)
				node.setText(html);
			break;
		case 1:
			if (node != null)
				form.removeChild(node);
			break;
		default:
			Element fresh = Element.parseNode(GameUi.utf8Stream(html), this, this);
			// replaceChild returns false when no node has that name, and the new element is then
			// appended.
			if (fresh != null && !form.replaceChild(nodeName, fresh))
				form.addChild(fresh);
			break;
		}
		// Relayout runs for every kind, even when no node matched.
		form.relayout();
		if (shown != null)
			shown.copyFrom(form);
	}

	/**
	 * A message box with the text; it closes with a soft key.
	 */
	public void showMessage(String text) {
		showMessageForm(text, null);
	}

	private void showMessageForm(String text, String onClose) {
		// showMessageForm("a<b", "x") builds <form type='msg' ob='x'><a>a&lt;b</a></form>; the
		// close action is inserted unescaped.
		StringBuffer xml = new StringBuffer("<form type='msg'");
		if (onClose != null)
			xml.append(" ob='").append(onClose).append('\'');
		xml.append("><a>").append(escape(text)).append("</a></form>");
		loadStream(GameUi.utf8Stream(xml.toString()));
		setInactive(true);
	}

	private static String escape(String text) {
		StringBuffer out = new StringBuffer();
		// Each '&' is escaped on its own, so existing entities are escaped again: "&lt;" becomes
		// "&amp;lt;".
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<')
				out.append("&lt;");
			else if (c == '>')
				out.append("&gt;");
			else if (c == '&')
				out.append("&amp;");
			else if (c == '\'')
				out.append("&apos;");
			else
				out.append(c);
		}
		return out.toString();
	}

	/**
	 * The next line of NPC dialogue; closing it shows the one after.
	 */
	public void showNextTalk() {
		if (talkLines != null && talkIndex < talkLines.length) {
			String line = talkLines[talkIndex++];
			// Closing the box runs g:talk, which calls this method again, so lines follow one
			// another until the list runs out and talkLines is cleared.
			showMessageForm(line, "action(\"g:talk\")");
		} else {
			talkLines = null;
		}
	}

	/**
	 * Mode 1 puts reminder index in the quick row and logs its text.
	 */
	public void showReminder(byte mode, byte index) {
		if (index < 0 || index >= reminders.size())
			return;
		Reminder record = (Reminder) reminders.elementAt(index);
		if (mode == 1) {
			// Removing first moves an existing entry to the end, so the quick row holds each
			// reminder once, with the newest last.
			quickReminders.removeElement(record);
			quickReminders.addElement(record);
			addLogEntry(record.label + record.text, 2);
		}
	}

	/**
	 * A tap on the quick row: runs the newest reminder in first..last and drops it.
	 */
	public boolean handleListTap(byte first, byte last) {
		// first only bounds the range from below; the reminder that runs is the one at index last.
		if (last < first || last >= quickReminders.size())
			return false;
		Reminder record = (Reminder) quickReminders.elementAt(last);
		quickReminders.removeElementAt(last);
		reminders.removeElement(record);
		// A reminder with a key runs that key as a command through write; one without shows its
		// texts joined by backticks.
		if (record.key != null && record.key.length() > 0)
			write(record.key);
		else
			showMessage(record.label + "`" + record.text + "`" + record.description);
		return true;
	}

	/**
	 * Keeps the scene map data of the map, by name, so it can be shown again.
	 */
	public Object[] newSubScene(String name, byte[] data) {
		return new Object[] { name, data };
	}

	public void addSubScene(Object[] scene) {
		// An older entry with the same name is dropped first, so each map name appears once and
		// the newest is last.
		for (int i = 0; i < subScenes.size(); i++) {
			if (((Object[]) subScenes.elementAt(i))[0].equals(scene[0])) {
				subScenes.removeElementAt(i);
				break;
			}
		}
		subScenes.addElement(scene);
	}

	public void clearSubScenes() {
		subScenes.removeAllElements();
	}

	/**
	 * Closes the world or scene map (a path from it was accepted) and the forms over it.
	 */
	public void clearPanel() {
		accept(null);
		if (screenState == 6 || screenState == 7)
			setState((byte) 4);
	}

	/**
	 * The world map starts at the player's own spot next time.
	 */
	public void goBack() {
		if (worldMap != null)
			worldMap.findCurrentSpot();
	}

	/**
	 * Closes every form and redraws the map (a new map, a jump, the role list).
	 */
	public void refreshAll() {
		accept(null);
		clearKeys();
		setRedraw(true);
	}

	public void setRedraw(boolean redraw) {
		// false never clears the flag.
		if (redraw && PacketHandler.getMap() != null)
			PacketHandler.getMap().dirty = true;
	}

	/**
	 * Node: the screen is reset when every form was cancelled, and play resumes.
	 */
	public void reset() {
		clearKeys();
		setInactive(true);
	}

	// =====================================================================
	// settings
	// =====================================================================

	/**
	 * Settings are ':' separated numbers; they are kept for the next start.
	 */
	public void setSettings(String text) {
		// The raw text is what gets saved, so the next init parses the same string through
		// applySettings.
		applySettings(text);
		GameUtil.saveStrings(new String[] { text }, "settings");
		// The music follows the new settings[0] at once, but plays only in state 4.
		music(screenState == 4);
	}

	/**
	 * The world's music: on (and settings[0] on) it plays from the start, or goes on if it still
	 * plays; off it stops.
	 */
	void music(boolean on) {
		// Any value of settings[0] other than 0 stops the music, even when on is true.
		if (on && settings[0] == 0)
			AudioPlayerCache.getInstance().playCached(midlet, MUSIC);
		else
			AudioPlayerCache.getInstance().stopCurrent();
	}

	private void applySettings(String text) {
		String[] parts = GameUtil.split(text, ':');
		// "1:0" gives {1, 0, 0, 0, 0, 0}: the array keeps at least six slots, so settings[4] is
		// always readable, and a bad number becomes 0.
		byte[] values = new byte[parts.length > settings.length ? parts.length : settings.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				values[i] = Byte.parseByte(parts[i]);
			} catch (NumberFormatException e) {
				values[i] = 0;
			}
		}
		settings = values;
	}

	/**
	 * The hero's three shortcut rows are kept, per hero, for the next time it enters the world.
	 */
	public static void saveShortcuts() {
		Hero hero = PacketHandler.getHero();
		String[][] table = hero.menuTable;
		// Rows are flattened row by row using the first row's length: a 3×8 table saves 24 cells
		// under "sc" plus the hero's id.
		String[] cells = new String[table.length * table[0].length];
		for (int i = 0; i < table.length; i++)
			System.arraycopy(table[i], 0, cells, i * table[0].length, table[i].length);
		GameUtil.saveStrings(cells, "sc" + hero.id);
	}

	/**
	 * The hero's saved shortcut rows, or the default bar when it has none.
	 */
	private static void loadShortcuts() {
		Hero hero = PacketHandler.getHero();
		String[][] table = hero.menuTable;
		String[] cells = GameUtil.loadStrings("sc" + hero.id, table.length * table[0].length);
		for (int i = 0; i < table.length; i++) {
			for (int j = 0; j < table[i].length; j++) {
				// A stored cell wins. A missing one falls back to GameUtil.defaultShortcuts for
				// that position, and with neither the table keeps its old value.
				String cell = cells != null ? cells[i * table[0].length + j] : null;
				if (cell == null && i < GameUtil.defaultShortcuts.length && j < GameUtil.defaultShortcuts[i].length)
					cell = GameUtil.defaultShortcuts[i][j];
				if (cell != null)
					table[i][j] = cell;
			}
		}
	}

	// =====================================================================
	// commands from forms and scripts
	// =====================================================================

	/**
	 * n:ip:port:id:name connects to a game server; r:pid:text sends request pid (hex) with text;
	 * r1:pid:id sends pid with a long id; m:name opens /xml/name.xml; p:type[:n] runs a passport
	 * step with the values of the open form; b:index uses that bag item; e:slot takes off what an
	 * equipment slot wears; k:... puts an item or a skill on the shortcut bar; t:type:flag:command is
	 * an option of a task record; g:... are local game commands.
	 */
	public void write(String command) {
		if (command == null || command.length() == 0)
			return;
		String[] parts = GameUtil.split(command, ':');
		String op = parts[0];
		try {
			if (op.equals("n")) {
				connectServer(parts);
			} else if (op.equals("r")) {
				// For "r:1f:hi:there", rest is the colon after "1f", so packet 0x1f is sent with
				// the text "hi:there", colons included.
				int rest = command.indexOf(':', 2);
				submitRequest(Integer.parseInt(parts[1], 16), rest > 0 ? command.substring(rest + 1) : null);
			} else if (op.equals("r1")) {
				DataBuffer buffer = new DataBuffer();
				buffer.writeInt(Integer.parseInt(parts[1], 16));
				buffer.writeLong(Long.parseLong(parts[2]));
				PacketHandler.sendBytes(buffer.toByteArray());
				buffer.release();
			} else if (op.equals("m")) {
				loadXml("/xml/" + parts[1] + ".xml");
			} else if (op.equals("p")) {
				passport(parts);
			} else if (op.equals("g")) {
				gameCommand(command, parts);
			} else if (op.equals("b")) {
				useItem(Integer.parseInt(parts[1]));
			} else if (op.equals("e")) {
				// e:slot: what the equipment slot wears goes back to the bag.
				submitRequest(0x06000010, parts[1]);
			} else if (op.equals("k")) {
				addShortcut(parts);
			} else if (op.equals("t")) {
				taskOption(command, parts);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A bag cell was chosen: the item is used on the current target (or on the hero), with the
	 * packet the shortcut bar uses for items.
	 */
	private void useItem(int index) {
		if (index < 0 || index >= InventoryView.bagGrid.length || InventoryView.bagGrid[index] == null)
			return;
		// Falls back to the hero's own id when nothing is targeted; the packet text is the item's
		// cell 1 and the target id, joined by ':'.
		long target = TargetManager.target != null ? TargetManager.target.id : PacketHandler.getHero().id;
		submitRequest(0x0600002E, InventoryView.bagGrid[index][1].toString() + ":" + target);
	}

	/**
	 * k:index puts bag item index on the shortcut bar, k:s:name the hero's skill name: the entry
	 * flies into the first free slot of the row shown (Hero.drawHud), which saveShortcuts keeps.
	 */
	private void addShortcut(String[] parts) {
		String entry = null;
		String icon = null;
		if (parts[1].equals("s")) {
			app.sprite.UnitStats skill = PacketHandler.getHero().findTask(parts[2]);
			if (skill != null) {
				entry = skill.kind + ":" + skill.name + ":" + skill.power + ":" + skill.description;
				icon = String.valueOf(skill.power);
			}
		} else {
			int index = Integer.parseInt(parts[1]);
			if (index >= 0 && index < InventoryView.bagGrid.length && InventoryView.bagGrid[index] != null) {
				StringBuffer[] row = InventoryView.bagGrid[index];
				// A bag entry is kind 3 followed by cells 1, 4, 2, 8 and 9; cell 4 also serves as
				// the icon.
				entry = "3:" + row[1] + ":" + row[4] + ":" + row[2] + ":" + row[8] + ":" + row[9];
				icon = row[4].toString();
			}
		}
		if (entry != null) {
			// Entry and icon are appended as a pair, so readers must take pendingShortcuts two at
			// a time.
			Hero.pendingShortcuts.addElement(entry);
			Hero.pendingShortcuts.addElement(icon);
		}
	}

	private void connectServer(String[] parts) {
		subgame = parts[3];
		if (PacketHandler.connection != null)
			PacketHandler.connection.close();
		PacketHandler.connect("socket://" + parts[1] + ":" + parts[2]);
		accept(null);
		// State 12 shows the loading screen until setActive moves it into play.
		setState((byte) 12);
		// The first packet hands the user key to the game server.
		TaskQueue.enqueue(new PassportTask((byte) 20));
	}

	private void passport(String[] parts) {
		byte type = Byte.parseByte(parts[1]);
		Form top = getTopScreen();
		// Only the open form's input fields overwrite the account strings; a missing field keeps
		// the old value.
		if (top != null) {
			String value = fieldValue(top, "name");
			if (value != null)
				userName = value;
			value = fieldValue(top, "password");
			if (value != null)
				password = value;
			value = fieldValue(top, "newpassword");
			if (value != null)
				newPassword = value;
			value = fieldValue(top, "code");
			if (value != null)
				inviteCode = value;
		}
		fullUserName = userName + domainSuffix;
		PassportTask task = new PassportTask(type);
		if (type == 8) {
			recordQuery(task, top, parts);
		} else if (type == 10 && parts.length > 2) {
			// p:10:next: the platform login for the user code, then step next.
			task = new PassportTask(Byte.parseByte(parts[2]), type);
		} else if (type == 4 || type == 7 || type == 9 || type == 19 || type == 21) {
			bindStep(task, top, type);
		} else if (parts.length > 2) {
			// p:6:n chooses the balance view. Any other type with a third part takes it as a point
			// count: p:31:30 sets boughtPoints to 30 and, for type 31, the order's charge text to
			// "30".
			if (type == 6)
				balanceView = Byte.parseByte(parts[2]);
			else {
				boughtPoints = Integer.parseInt(parts[2]);
				// The points of a charge (point=), of an SMS payment (the messages) and of an order.
				SmsSender.points = boughtPoints;
				if (type == 31)
					midlet.secret = parts[2];
			}
		}
		TaskQueue.enqueue(task);
	}

	/**
	 * p:8:A asks for the recharge records, p:8:C for the consumption records; a fourth part is the
	 * page: a number, or prev or next, which the records form keeps in its item "temp" as
	 * "previous:next".
	 */
	private void recordQuery(PassportTask task, Form top, String[] parts) {
		String page = parts.length > 3 ? parts[3] : "1";
		if (page.equals("prev") || page.equals("next")) {
			Element pages = top != null ? top.findByName("temp") : null;
			String[] both = pages != null && pages.getText() != null ? GameUtil.split(pages.getText(), ':') : null;
			// With temp holding "2:4", prev picks "2" and next picks "4"; any other shape falls
			// back to page "1".
			page = both != null && both.length == 2 ? both[page.equals("prev") ? 0 : 1] : "1";
		}
		if (parts.length > 2 && parts[2].equals("C"))
			task.setRecordQueryConsume("0", "", "", "0", page);
		else
			task.setRecordQuery("0", "", "", page);
	}

	/**
	 * The binding pages of the passport, for the account named in the login form: 7 the page (its
	 * account fields get the name), 4 sends its security answer, 9 binds the account to the
	 * "bindto" field, 19 tells what it is bound to, 21 removes the binding.
	 */
	private void bindStep(PassportTask task, Form top, byte type) {
		// Type 7 gets the bare bind path, and only type 7 resets bindStep to 0.
		String path = type == 4 ? "/answer" : type == 9 ? "/submit" : type == 19 ? "/info" : type == 21 ? "/remove" : "";
		task.setUrl("http://passport.example:8080/passport/bind" + path + "?user=" + fullUserName);
		if (type == 7)
			task.bindStep = 0;
		String to = top != null ? fieldValue(top, "bindto") : null;
		if (type == 9 && to != null)
			task.extraData = to;
	}

	private static String fieldValue(Form form, String name) {
		Element e = form.findByName(name);
		// Elements that are not input fields, and names that are not found, give null, so callers
		// keep their old value.
		return e instanceof InputField ? ((InputField) e).getValue() : null;
	}

	private void gameCommand(String command, String[] parts) {
		String name = parts[1];
		if (name.equals("lookNpc")) {
			String[] cell = GameUtil.split(parts[2], ',');
			// The second number becomes cellX and the first cellY: g:lookNpc:3,7 looks for cellX 7
			// and cellY 3.
			lookNpc(Short.parseShort(cell[1]), Short.parseShort(cell[0]));
		} else if (name.equals("npcList")) {
			sceneMap.buildNodeList();
		} else if (name.equals("filter")) {
			sceneMap.setFilters(parts[2], parts[3], parts[4]);
		} else if (name.equals("talk")) {
			showNextTalk();
		} else if (name.equals("chat")) {
			ChatManager.selectChannel(Integer.parseInt(parts[2]));
		} else if (name.equals("say")) {
			// The text is everything after "g:say:", colons included.
			chatText = command.substring(command.indexOf(':', 2) + 1);
			ChatManager.sendChannel(0x12000000);
		} else if (name.equals("world")) {
			accept(null);
			setState((byte) 6);
		} else if (name.equals("scene")) {
			showScene();
		} else if (name.equals("mode")) {
			nextMode();
		} else if (name.equals("intro")) {
			startIntro();
		} else if (name.equals("login")) {
			showLogin();
		} else if (name.equals("exit")) {
			exit();
		} else if (name.equals("input")) {
			showTextDialog();
		} else if (name.equals("skills")) {
			showSkills("/xml/skills.xml");
		} else if (name.equals("fly")) {
			// The world map's chosen place: the server moves the hero there.
			submitRequest(0x02000004, worldMap.spotKeys[worldMap.selected]);
			clearPanel();
		} else if (name.equals("path")) {
			walkToNode();
		} else if (name.equals("stop")) {
			// The walk to a task's NPC is given up (stopLookPath.xml): the hero stays where he is.
			PacketHandler.getHero().clearPending();
		} else if (name.equals("team")) {
			// The form's body is teamName() inserted as it is; only the title is escaped.
			loadStream(GameUi.utf8Stream("<form nm='teamList' tl='" + escape(GameUtil.texts[150]) + "'>" + PacketHandler.getHero().teamName() + "</form>"));
		}
	}

	/**
	 * An option of a task record (InventoryView): t:type:flag:command runs the command the server
	 * gave the option; flag 1 closes the task list first (the option starts a walk or a fight).
	 */
	private void taskOption(String command, String[] parts) {
		if (parts.length < 4)
			return;
		if (parts[2].equals("1")) {
			// as cancelAll() closes forms: none is left open and play resumes
			accept(null);
			reset();
		}
		// The prefix and its three colons are cut off: "t:2:1:m:quest" runs "m:quest".
		write(command.substring(parts[0].length() + parts[1].length() + parts[2].length() + 3));
	}

	/**
	 * The text dialog (the chat's left soft key): what is typed there goes to GameCore, which
	 * sends it; ChatManager.mode 1 also shows its second field, the receiver.
	 */
	private void showTextDialog() {
		// Dialogs must be built on the main thread, so the work is posted there from the loop
		// thread.
		midlet.runOnUiThread(new Runnable() {
			public void run() {
				javax.microedition.ui.LoginDialog dialog = new javax.microedition.ui.LoginDialog(midlet);
				dialog.applyMode((byte) -1);
				dialog.show();
			}
		});
	}

	/**
	 * The scene map's chosen node: the hero asks the server for the way there, as a walk to a
	 * cell off the loaded map does (0x03000009), and play resumes while it walks.
	 */
	private void walkToNode() {
		app.scene.MapUnit node = sceneMap.selectedNode;
		if (node == null)
			return;
		Hero hero = PacketHandler.getHero();
		// The hero's mark gets row cellY and column cellX before the request goes out.
		hero.markRow = node.cellY;
		hero.markColumn = node.cellX;
		hero.sendMessage(0x03000009, null);
		clearPanel();
	}

	/**
	 * Selects the scene-map node standing on cell (x, y).
	 */
	private void lookNpc(short cellX, short cellY) {
		// Only the first node on that cell is selected. With none, the selection stays as it was
		// and the scene map still opens.
		for (int i = 0; i < sceneMap.pathNodes.size(); i++) {
			app.scene.MapUnit node = (app.scene.MapUnit) sceneMap.pathNodes.elementAt(i);
			if (node.cellX == cellX && node.cellY == cellY) {
				sceneMap.selectNode(i);
				break;
			}
		}
		accept(null);
		if (screenState != 7)
			setState((byte) 7);
	}

	/**
	 * Shows the scene map of the current map again, from the data it came with; the first time
	 * in a map it asks the server for it.
	 */
	private void showScene() {
		String mapName = PacketHandler.getMap().grid.mapName;
		accept(null);
		for (int i = 0; i < subScenes.size(); i++) {
			Object[] scene = (Object[]) subScenes.elementAt(i);
			if (scene[0].equals(mapName)) {
				sceneMap.loadScene((byte[]) scene[1]);
				sceneMap.setNodes(PacketHandler.getMap().grid.mapUnits, PacketHandler.getMap().grid.taskNpcs, PacketHandler.getMap().grid.otherNpcs);
				setState((byte) 7);
				return;
			}
		}
		// Not seen in this map yet: the server sends it (0x02001005), which shows it.
		submitRequest(0x02000005, mapName);
	}

	private void nextMode() {
		// Cycles through 0, 1, 2, 3 and back to 0, and restarts the caption timer.
		displayMode = (byte) ((displayMode + 1) % 4);
		teamModeChanged = true;
		teamModeTimer = 0;
	}

	// =====================================================================
	// scripted intro
	// =====================================================================

	/**
	 * Plays the scripted intro from /intro.dat, if the game has one. Its packets neither go out
	 * nor come in while it runs.
	 */
	void startIntro() {
		// The file is read only once; a failed read leaves levelObjects null, and the intro does
		// not start.
		if (levelObjects == null && !readIntro())
			return;
		introIdBase = 0;
		GameObjectTable.level = 0;
		GameObjectTable.activeIds.removeAllElements();
		introRunning = true;
		accept(null);
		// 13: the script moves the hero; Hero and TargetManager leave keys and targets alone.
		screenState = 13;
		loadLevel((byte) 0);
	}

	/**
	 * /intro.dat: byte level count; per level a byte entry count and per entry int id, byte
	 * actorType, byte moveType, int startX, int startY, int targetX, int targetY, byte action, byte
	 * direction, byte objectId, byte skin, byte status, byte next, byte delay, byte duration, byte
	 * speed; then four UTF lists (byte count, then the strings): the actor kinds by skin, and the
	 * mount kinds of the hero, of skin 2 and of skin 7.
	 */
	private boolean readIntro() {
		try {
			DataInputStream in = new DataInputStream(GameUtil.openResource("/intro.dat"));
			// A count byte above 127 reads as negative, so the array allocation throws and
			// readIntro returns false.
			IntroEntry[][] levels = new IntroEntry[in.readByte()][];
			for (int i = 0; i < levels.length; i++) {
				levels[i] = new IntroEntry[in.readByte()];
				for (int j = 0; j < levels[i].length; j++) {
					IntroEntry p = new IntroEntry();
					p.id = in.readInt();
					p.actorType = in.readByte();
					p.moveType = in.readByte();
					p.startX = in.readInt();
					p.startY = in.readInt();
					p.targetX = in.readInt();
					p.targetY = in.readInt();
					p.action = in.readByte();
					p.direction = in.readByte();
					p.objectId = in.readByte();
					p.skin = in.readByte();
					p.status = in.readByte();
					p.next = in.readByte();
					p.delay = in.readByte();
					p.duration = in.readByte();
					p.speed = in.readByte();
					levels[i][j] = p;
				}
			}
			actorAnimations = readUtfList(in);
			heroMounts = readUtfList(in);
			skin2Mounts = readUtfList(in);
			skin7Mounts = readUtfList(in);
			in.close();
			// levelObjects is set only after the whole file has been read, so a failure midway
			// leaves its previous value.
			levelObjects = levels;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String[] readUtfList(DataInputStream in) throws IOException {
		String[] list = new String[in.readByte()];
		for (int i = 0; i < list.length; i++)
			list[i] = in.readUTF();
		return list;
	}

	/**
	 * Starts intro level: its entries go into a new table whose chain starts at once. Past the
	 * last level the intro ends (state 14).
	 */
	public void loadLevel(byte level) {
		// Levels are numbered from 0, so asking for level levelObjects.length ends the intro.
		if (levelObjects == null || level >= levelObjects.length) {
			setState((byte) 14);
			return;
		}
		IntroEntry[] entries = levelObjects[level];
		GameObjectTable table = new GameObjectTable((byte) entries.length);
		// The table holds the same IntroEntry objects, not copies.
		System.arraycopy(entries, 0, table.objects, 0, entries.length);
		table.startTime = System.currentTimeMillis();
		table.initialized = true;
		introTable = table;
		// An empty level still gets a table, but no chain is walked.
		if (entries.length > 0)
			table.walkChain(0, introIdBase);
	}

	// =====================================================================
	// keys and taps
	// =====================================================================

	/**
	 * Key handling of the screens that are not forms and not polled by the world: the account
	 * screen, the role list and the end of the intro. Runs once per frame when no form is open.
	 */
	public void onIdle() {
		switch (screenState) {
		case 0:
			if (isActionHeld(gameFire) || isActionHeld(keySoftLeft)) {
				clearKeys();
				showLogin();
			}
			break;
		case 11:
			if (isActionHeld(gameUp)) {
				if (roleCount > 0)
					selectedRole = (selectedRole + roleCount - 1) % roleCount;
				clearKeys();
			} else if (isActionHeld(gameDown)) {
				if (roleCount > 0)
					selectedRole = (selectedRole + 1) % roleCount;
				clearKeys();
			} else if (isActionHeld(gameFire) || isActionHeld(keySoftLeft)) {
				clearKeys();
				chooseRole();
			} else if (isActionHeld(keySoftRight)) {
				clearKeys();
				showLogin();
			}
			break;
		case 14:
			if (hasKeys()) {
				clearKeys();
				showLogin();
			}
			break;
		}
	}

	/**
	 * Runs the first command the server gave the selected role.
	 */
	private void chooseRole() {
		if (roleCommands != null && selectedRole >= 0 && selectedRole < roleCount)
			write(roleCommands[selectedRole][0]);
	}

	/**
	 * A tap with no form open: the world, the maps and the role list take it.
	 */
	public void onPointerReleased(int x, int y) {
		switch (screenState) {
		case 0:
			showLogin();
			break;
		case 4:
			PacketHandler.getHero().onTouch(x, y);
			break;
		case 6:
			if (worldMap != null)
				worldMap.onPointer(x, y);
			break;
		case 7:
			if (sceneMap != null)
				sceneMap.onClick(x, y);
			break;
		case 11:
			if (roleCount > 0) {
				// Rows start at y 60 and are 40 high, as paintRoles draws them: y 145 gives (145 -
				// 60) / 40 = 2.
				int row = (y - 60) / 40;
				if (row >= 0 && row < roleCount) {
					if (row == selectedRole)
						chooseRole();
					else
						selectedRole = row;
				} else if (y > screenHeight - Form.softkeyHeight - 10) {
					if (x < screenWidth / 2)
						chooseRole();
					else
						showLogin();
				}
			}
			break;
		case 14:
			showLogin();
			break;
		}
	}

	public void onPointerMoved(int x, int y) {
		dragX = x;
		dragY = y;
		dragFrame = tickCount;
	}

	/**
	 * The four HUD buttons: 0 the main menu, 1 chat, 2 the world map, 3 the next display mode.
	 */
	public void handleMenuKey(byte key) {
		switch (key) {
		case 0:
			loadXml("/xml/mainMenu_r.xml");
			break;
		case 1:
			openChat();
			break;
		case 2:
			accept(null);
			setState((byte) 6);
			break;
		case 3:
			nextMode();
			break;
		}
		// Keys are cleared whichever button was pressed, including one with no case.
		clearKeys();
	}

	// =====================================================================
	// painting
	// =====================================================================

	public void paintContent(Graphics g) {
		switch (screenState) {
		case 3:
		case 12:
			paintLoading(g);
			break;
		case 4:
		case 13:
		case 14:
			paintWorld(g);
			break;
		case 6:
			if (worldMap != null) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				worldMap.paint(g);
			}
			break;
		case 7:
			if (sceneMap != null) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				sceneMap.draw(g);
			}
			break;
		case 11:
			paintRoles(g);
			break;
		default:
			// States without a case, 0 among them, draw only the background.
			paintBackground(g);
			break;
		}
	}

	private void paintBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (GameUi.bgIcon != null && GameUi.bgIcon.image != null) {
			int w = GameUi.bgIcon.frameWidth;
			int h = GameUi.bgIcon.frameHeight;
			// The frame is tiled from the top-left corner; the last column and row may run past
			// the screen's edge.
			for (int y = 0; y < screenHeight; y += h)
				for (int x = 0; x < screenWidth; x += w)
					GameUi.bgIcon.drawFrame(g, x, y, 0, 0);
		}
	}

	private void paintLoading(Graphics g) {
		paintBackground(g);
		int y = screenHeight * 2 / 3;
		GameUi.drawLoadingBar(g, screenWidth / 6, y, screenWidth * 2 / 3);
		String tip = loadingTip;
		if (loadingTips != null && loadingTips.length > 0)
			tip = loadingTips[tickCount / 30 % loadingTips.length];
		if (firstRoleName != null)
			GameUtil.drawText(g, firstRoleName, screenWidth >> 1, y - fontHeight * 2 - 4, 0, 0xffff00, 17);
		if (tip != null)
			GameUtil.drawText(g, tip, screenWidth >> 1, y + 24, 0, 0xffffff, 17);
	}

	private void paintRoles(Graphics g) {
		paintBackground(g);
		GameUi.drawDialog(g, screenWidth, screenHeight, null, Form.defaultLeftLabel, Form.defaultRightLabel);
		for (int i = 0; i < roleCount; i++) {
			// Row i starts at y 60 + 40i, which matches the tap test in onPointerReleased.
			int y = 60 + i * 40;
			GameUi.drawStyledBox(g, 16, y, screenWidth - 32, 36, (byte) 0, i == selectedRole);
			if (GameUi.figureIcon != null)
				GameUi.figureIcon.drawFrame(g, 20, y + 2, 0, 0);
			GameUtil.drawText(g, roleNames[i], 60, y + 4, 0, i == selectedRole ? 0xffff00 : 0xffffff, 20);
			GameUtil.drawText(g, roleLevels[i] + GameUtil.texts[66], 60, y + 6 + fontHeight, 0, 0xc0c0c0, 20);
		}
	}

	private void paintWorld(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Hero hero = PacketHandler.getHero();
		// The call order sets the stacking: the map, the targets, the effects, the map's top
		// layer, the fighters and their numbers, the intro objects, and the HUD last so it stays
		// on top.
		PacketHandler.getMap().paint(g);
		TargetManager.paint(g);
		EffectManager.updateAll(g);
		PacketHandler.getMap().paintTop(g);
		TargetManager.paintFighters(g);
		// Damage and heal numbers rise over the actors that took them (Actor.addSlot).
		for (int i = 0; i < TargetManager.fighters.size(); i++)
			if (TargetManager.fighters.elementAt(i) instanceof app.sprite.Actor)
				((app.sprite.Actor) TargetManager.fighters.elementAt(i)).drawSlots(g);
		if (introTable != null)
			introTable.updateObjects(g);
		// The clip is reset because the calls before may have narrowed it.
		g.setClip(0, 0, screenWidth, screenHeight);
		paintTitle(g);
		paintStatus(g, hero);
		hero.drawTeam(g);
		hero.drawCountdown(g);
		hero.drawHud(g);
		ChatManager.render(g);
		paintEvents(g);
	}

	/**
	 * The hero's hit and magic points at the top left and, while the hero has another target, the
	 * target's name and hit points at the top right (Actor.paint draws the marker on the target).
	 */
	private void paintStatus(Graphics g, Hero hero) {
		paintBar(g, 4, 4, hero.minWidth, hero.maxWidth, 0xe03030);
		paintBar(g, 4, 11, hero.minHeight, hero.maxHeight, 0x3060e0);
		app.sprite.Actor target = TargetManager.target;
		if (target != null && target != hero) {
			String name = target.name != null ? target.name : target.label;
			if (name != null)
				GameUtil.drawText(g, name, screenWidth - 44, 2, 0, 0xffffff, 17);
			// A target with no maximum shows only its name.
			if (target.maxWidth > 0)
				paintBar(g, screenWidth - 84, fontHeight + 4, target.minWidth, target.maxWidth, 0xe03030);
		}
	}

	/** An 80 pixel bar, filled by value of max. */
	private static void paintBar(Graphics g, int x, int y, int value, int max, int color) {
		g.setColor(0x202020);
		g.fillRect(x, y, 80, 5);
		if (max > 0) {
			g.setColor(color);
			// A value of 30 with max 60 fills 78 * 30 / 60 = 39 pixels. Values are clamped to
			// 0..max, and max 0 leaves only the dark frame.
			g.fillRect(x + 1, y + 1, 78 * (value < 0 ? 0 : value > max ? max : value) / max, 3);
		}
	}

	/**
	 * The map title at the top; a title wider than its box scrolls.
	 */
	private void paintTitle(Graphics g) {
		String text = PacketHandler.getMap().grid.title;
		if (text == null)
			return;
		int boxW = WorldMap.maxTitleWidth;
		int boxX = (screenWidth - boxW) >> 1;
		if (scrolling) {
			// titleScroll runs from 0 to span - 1 in steps of 2, so the text enters at the box's
			// right edge and leaves at its left: with a box 120 wide and text 80 wide, it wraps
			// after 200.
			int span = boxW + font.stringWidth(text);
			titleScroll = (titleScroll + 2) % span;
			// The clip keeps the moving text inside the title box.
			g.setClip(boxX, 2, boxW, fontHeight + 2);
			GameUtil.drawText(g, text, boxX + boxW - titleScroll, 2, 0, 0xffffff, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			GameUtil.drawText(g, text, screenWidth >> 1, 2, 0, 0xffffff, 17);
		}
	}

	/**
	 * The overlays the server switches on: progress bar, bonus, countdown, timer, score, notice,
	 * advertisement and the reminder row.
	 */
	private void paintEvents(Graphics g) {
		int y = fontHeight + 8;
		if (barVisible && barMax > 0)
			drawProgressBar(g, screenHeight / 2, barValue, barMax, "");
		if (bonusCount > 0 && bonusSteps > 0) {
			bonusNow = clockMillis;
			// Whole seconds since bonusStart, capped at bonusSteps, fill the bar.
			int done = (int) ((bonusNow - bonusStart) / 1000L);
			drawProgressBar(g, y, done < bonusSteps ? done : bonusSteps, bonusSteps, String.valueOf(bonusCount));
			y += 24;
		}
		if (countdownOn) {
			GameUtil.drawText(g, currentCount + "/" + countdownMax, screenWidth >> 1, y, 0, 0xffff00, 17);
			y += fontHeight + 2;
		}
		if (hoursLeft > 0 || minutesLeft > 0 || secondsLeft > 0) {
			GameUtil.drawText(g, hoursLeft + ":" + (minutesLeft < 10 ? "0" : "") + minutesLeft + ":" + (secondsLeft < 10 ? "0" : "") + secondsLeft, screenWidth >> 1, y, 0, 0x00ff00, 17);
			y += fontHeight + 2;
		}
		if (scoreVisible) {
			GameUtil.drawText(g, playerCount + " : " + opponentCount + " / " + scoreMax, screenWidth >> 1, y, 0, 0xffffff, 17);
			y += fontHeight + 2;
		}
		if (noticeVisible && statusText != null) {
			// Seconds left of the notice; nothing is appended once the count reaches 0.
			int left = duration - (int) ((clockMillis - elapsedTime) / 1000L);
			if (GameUi.warnIcon != null)
				GameUi.warnIcon.drawFrame(g, 4, y, 0, 0);
			GameUtil.drawText(g, statusText + (left > 0 ? " " + left : ""), 28, y, 0, 0xff8000, 20);
			y += fontHeight + 2;
		}
		if (adState > 0 && adText != null) {
			int w = font.stringWidth(adText);
			g.setClip(0, screenHeight - BottomBar.height - fontHeight - 4, screenWidth, fontHeight + 2);
			// The text moves left 2 pixels per frame and wraps once it has travelled screenWidth
			// plus its own width.
			GameUtil.drawText(g, adText, screenWidth - tickCount * 2 % (screenWidth + w), screenHeight - BottomBar.height - fontHeight - 4, 0, 0xffffff, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (quickReminders.size() > 0) {
			Reminder record = (Reminder) quickReminders.lastElement();
			int rowY = PacketHandler.getMap().topOffset + 35 + WorldMap.panelHeight;
			int rowX = screenWidth - WorldMap.panelHeight;
			if (GameUi.warnIcon != null)
				GameUi.warnIcon.drawFrame(g, rowX, rowY, 0, 0);
			GameUtil.drawText(g, record.label, rowX + 22, rowY + 4, 0, 0xffff00, 20);
		}
	}

	/**
	 * The top layer: the message log and the display-mode caption on every frame, and from the HUD
	 * (full false) the bag and task buttons and the touch pad.
	 */
	public void drawContent(Graphics g, boolean full) {
		if (!full) {
			if (GameUi.remainIcons != null) {
				GameUi.remainIcons[2].drawFrame(g, bagIconX, bagIconY, 0, 0);
				GameUi.remainIcons[3].drawFrame(g, taskIconX + 10, taskIconY, 0, 0);
			}
			if (bagTipVisible && tickCount % 10 < 5)
				GameUi.drawLevelIcon(g, bagIconX, bagIconY, 0);
			if (taskTipVisible && tickCount % 10 < 5)
				GameUi.drawLevelIcon(g, taskIconX + 10, taskIconY, 0);
			if (!compactLayout && GameUi.directionIcon != null)
				GameUi.directionIcon.drawFrame(g, 10, 425, 0, 0);
		}
		// The log stacks upward from above the bottom bar and the chat lines, newest lowest.
		int y = screenHeight - BottomBar.height - ChatManager.scrollIndex * fontHeight - GameConstants.chatBottomMargin - 4;
		for (int i = 0; i < logTexts.length; i++) {
			if (logTexts[i] != null) {
				// Lines older than 4000 ms are dropped while drawing, so they expire only when
				// this method runs.
				if (clockMillis - logTimes[i] > 4000L) {
					logTexts[i] = null;
				} else {
					y -= fontHeight + 2;
					GameUtil.drawText(g, logTexts[i], screenWidth >> 1, y, 0, logColors[i], 17);
				}
			}
		}
		if (teamModeChanged)
			GameUtil.drawText(g, GameUtil.menuLabels[displayMode], screenWidth >> 1, screenHeight >> 2, 0, 0xffff00, 17);
	}

	/**
	 * Over the forms: the busy bar while a passport request runs.
	 */
	public void paintOverlay(Graphics g) {
		if (PassportTask.requesting)
			GameUi.drawLoadingBar(g, screenWidth / 6, screenHeight - Form.softkeyHeight - 30, screenWidth * 2 / 3);
	}

	/**
	 * A log line of type (colour) kind; the newest of four shows for four seconds.
	 */
	public static void addLogEntry(String text, int kind) {
		// Shifts the four entries down one slot, so the oldest, at index 3, is lost.
		for (int i = logTexts.length - 1; i > 0; i--) {
			logTexts[i] = logTexts[i - 1];
			logColors[i] = logColors[i - 1];
			logTimes[i] = logTimes[i - 1];
		}
		logTexts[0] = text;
		// A kind outside 0..5, such as 7, falls back to white, 0xffffff.
		logColors[0] = LOG_COLORS[kind >= 0 && kind < LOG_COLORS.length ? kind : 0];
		logTimes[0] = clockMillis;
	}

	/**
	 * The target marker, frame 0..3 of the selection icons.
	 */
	public static void drawIcon(Graphics g, int x, int y, byte frame) {
		if (GameUi.selectIcons != null)
			GameUi.selectIcons[frame].drawFrame(g, x, y, 0, 0);
	}

	/**
	 * One team member: head, name and level.
	 */
	public static void drawMember(Graphics g, HeadLabel member, int x, int y) {
		if (GameUi.headIcon != null)
			GameUi.headIcon.drawFrame(g, x, y, 0, 0);
		GameUtil.drawText(g, member.name != null ? member.name : member.label, x + 2, y + 26, 0, 0xffffff, 20);
		GameUtil.drawText(g, member.speedValue + GameUtil.texts[66], x + 2, y + 28 + fontHeight, 0, 0xc0c0c0, 20);
	}

	/**
	 * A centred progress bar half the screen wide at y, with label above it.
	 */
	public static void drawProgressBar(Graphics g, int y, int value, int max, String label) {
		int w = screenWidth >> 1;
		// The value is capped at max, and the bar is centred: on a screen 480 wide it spans 240
		// pixels from x 120.
		GameUi.drawProgressBar(g, (screenWidth - w) >> 1, y, w, value > max ? max : value, max);
		if (label != null && label.length() > 0)
			GameUtil.drawText(g, label, screenWidth >> 1, y - fontHeight, 0, 0xffffff, 17);
	}
}
