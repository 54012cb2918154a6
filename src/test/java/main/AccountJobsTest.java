/*
 * Drives the account start-up jobs from a freshly started game: the passport requests, the saved
 * "user" record and the form on top. Each test reaches the login view through the automatic start.
 * It then acts only through keys, typed text and taps, using the focus, press, fill, edit, ok and
 * assertMessage helpers. Every wait is a runUntil with a timeout, so a step that never happens
 * fails with a message. The passport stand and the game's statics are shared across the class.
 * Tests therefore compare request counts against values read first, and the static game is stopped
 * after every test.
 */
package main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.engine.PacketHandler;

import harness.Game;
import harness.GameRunner;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import stand.PassportServer;

import ui.BaseScreen;
import ui.Element;
import ui.Form;
import ui.HtmlContainer;
import ui.InputField;
import ui.LinkItem;

import static org.junit.Assert.*;

/**
 * The account jobs through the passport, each from the program's start: the automatic start, and the
 * login view's fields and buttons (typed text, keys, taps) for login, register, the visitor list and
 * quick account, activation, the password, the binding pages and logout. The passport stand-in keeps its
 * accounts for the whole class, so every test uses names of its own.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
	private static final String PHONE = PassportServer.PHONE_NUMBER;
	/**
	 * The command of the server list's item, in the form n:ip:port:id:name, used to find the item
	 * and to prove the server list is shown.
	 */
	private static final String SERVER_CMD = "n:127.0.0.1:9000:1:Server 1";

	@Test
	public void automaticStartRegistersThePhoneThenLogsInWithTheSavedAccount() throws Exception {
		PassportServer passport = harness.Stands.shared().passport;
		// Counts taken before the start, since earlier tests in the class have already made
		// requests to the same stand.
		int registers = passport.requests("/passport/register");
		int logins = passport.requests("/passport/login");
		// No saved account: the phone number registers (type 2) and logs in (type 1).
		Game g = restart();
		assertEquals(registers + 1, passport.requests("/passport/register"));
		assertTrue(passport.lastRequest("/passport/register").startsWith("user=" + PHONE + "@mail.example&password=" + PHONE + "&"));
		assertEquals(logins + 1, passport.requests("/passport/login"));
		// Reads back the two stored strings of the "user" record, name then password.
		assertArrayEquals(new String[] { PHONE, PHONE }, GameUtil.loadStrings("user", 2));
		assertNotNull(item(top(), SERVER_CMD));
		// The saved "user" record: the next start logs in with it (type 1, which sends version=), no register.
		g.stop();
		// The game is cleared so that stopTheGame never stops this one a second time. restart sets
		// the field again.
		game = null;
		g = restart();
		// The register count is unchanged while logins rise by one, so the second start used the
		// saved record only.
		assertEquals(registers + 1, passport.requests("/passport/register"));
		assertEquals(logins + 2, passport.requests("/passport/login"));
		assertTrue(passport.lastRequest("/passport/login").contains("user=" + PHONE + "@mail.example&password=" + PHONE + "&"));
		assertTrue(passport.lastRequest("/passport/login").contains("&version="));
		// The login view under the server list shows the saved account: its editor opens with the name, OK keeps it.
		g.key("soft2");
		assertTrue("no login view", g.runUntil(3000, () -> "logon".equals(topName())));
		InputField name = edit(g, "name");
		// The editor opens with the saved name already in its text field, before anything is
		// typed.
		assertEquals(PHONE, Game.find(g.top(), EditText.class).getText().toString());
		ok(g);
		g.run(500);
		// The field still holds the name after OK, with nothing retyped.
		assertEquals(PHONE, name.getValue());
	}

	@Test
	public void logInWithNameAndPasswordSavesTheAccountAndListsTheServers() throws Exception {
		Game g = startAtLogin();
		g.stands.passport.addAccount("carol@mail.example", "pa ss%1");
		fill(g, "name", "carol");
		fill(g, "password", "pa ss%1");
		// without the phone's network the step shows the tip and waits; once it is back the step goes on
		int logins = g.stands.passport.requests("/passport/login");
		g.network(false);
		press(g, "p:28");
		assertTrue("no tip", g.runUntil(3000, () -> "nettip".equals(topName())));
		// A second of waiting without the network still sends no login, so the step really waits
		// rather than failing.
		g.run(1000);
		assertEquals(logins, g.stands.passport.requests("/passport/login"));
		g.network(true);
		assertTrue("no server list", g.runUntil(5000, () -> "server".equals(topName())));
		// Type 28 sends the password through UrlEncoder.encode: the space and the % survive the URL.
		assertTrue(g.stands.passport.lastRequest("/passport/login").contains("user=carol@mail.example&password=pa%20ss%251&"));
		// The successful login replaces the saved record with the typed account.
		assertArrayEquals(new String[] { "carol", "pa ss%1" }, GameUtil.loadStrings("user", 2));
		// One item per server, with its n:ip:port:id:name command, under the passport's label row.
		assertNotNull(item(top(), SERVER_CMD));
		assertTrue(text(top()).contains(PassportServer.LIST_LABEL));
	}

	@Test
	public void aRefusedLoginShowsThePassportsMessage() throws Exception {
		Game g = startAtLogin();
		g.stands.passport.addAccount("dan@mail.example", "right1");
		fill(g, "name", "dan");
		fill(g, "password", "wrong1");
		press(g, "p:28");
		// assertMessage also closes the box, so the next fill acts on the login view again.
		assertMessage(g, PassportServer.WRONG_PASSWORD);
		// An empty name: the passport refuses it too, and nothing is saved for it.
		fill(g, "name", "");
		press(g, "p:28");
		assertMessage(g, PassportServer.NO_NAME);
		// The refused logins saved nothing: the record still holds the phone account of the
		// automatic start.
		assertArrayEquals(new String[] { PHONE, PHONE }, GameUtil.loadStrings("user", 2));
		// A taken name cannot register with another password.
		fill(g, "name", "dan");
		press(g, "p:2");
		assertMessage(g, PassportServer.NAME_TAKEN);
		// findForm searches every open form, so null means no server list was opened anywhere, not
		// just that it is not on top.
		assertNull(findForm("server"));
	}

	@Test
	public void registerFillsTheLogonFormAndLogsIn() throws Exception {
		Game g = startAtLogin();
		fill(g, "name", "erin");
		fill(g, "password", "pw3");
		press(g, "p:2");
		assertTrue("no server list", g.runUntil(5000, () -> "server".equals(topName())));
		assertTrue(g.stands.passport.lastRequest("/passport/register").startsWith("user=erin@mail.example&password=pw3&"));
		assertTrue(g.stands.passport.lastRequest("/passport/login").startsWith("user=erin@mail.example&password=pw3&"));
		// Registering writes the new account into the logon form's fields before logging in with
		// it.
		Form logon = findForm("logon");
		assertEquals("erin", ((InputField) logon.findByName("name")).getValue());
		assertEquals("pw3", ((InputField) logon.findByName("password")).getValue());
		assertArrayEquals(new String[] { "erin", "pw3" }, GameUtil.loadStrings("user", 2));
	}

	@Test
	public void theVisitorListLeadsToAQuickAccount() throws Exception {
		Game g = startAtLogin();
		press(g, "p:13");
		assertTrue("no visitor list", g.runUntil(5000, () -> "visitor".equals(topName())));
		LinkItem server = item(top(), "m:vsc");
		// The visitor list's server item shows the server's name.
		assertEquals("Server 1", server.getText());
		press(g, "m:vsc");
		press(g, "p:18");
		assertTrue("no quick account", g.runUntil(5000, () -> "quick".equals(topName())));
		String shown = text(top());
		// The quick account's view shows the generated name and password held in GameMain, along
		// with the server name.
		assertTrue(shown, shown.contains(GameMain.userName) && shown.contains(GameMain.password) && shown.contains("Server 1"));
		assertTrue(GameMain.userName.startsWith("g"));
		// The quick account becomes the saved record, and its view also offers the server's item.
		assertArrayEquals(new String[] { GameMain.userName, GameMain.password }, GameUtil.loadStrings("user", 2));
		assertNotNull(item(top(), SERVER_CMD));
	}

	@Test
	public void anAccountOfTheClosedTestIsActivatedWithItsInviteCode() throws Exception {
		Game g = startAtLogin();
		fill(g, "name", "beta7");
		fill(g, "password", "pw7");
		press(g, "p:2");
		// Registering this name makes the stand ask for activation instead of listing servers.
		assertTrue("no activation view", g.runUntil(5000, () -> "activate".equals(topName())));
		fill(g, "code", "nope");
		press(g, "p:22");
		// A wrong code gives the stand's message and leaves the activation view open for the next
		// try.
		assertMessage(g, PassportServer.WRONG_CODE);
		fill(g, "code", PassportServer.BETA_CODE);
		press(g, "p:22");
		assertTrue("no server list", g.runUntil(5000, () -> "server".equals(topName())));
		assertArrayEquals(new String[] { "beta7", "pw7" }, GameUtil.loadStrings("user", 2));
	}

	@Test
	public void changingThePasswordRefillsTheLogonForm() throws Exception {
		Game g = startAtLogin();
		g.stands.passport.addAccount("fay@mail.example", "old1");
		// Opens the password form, whose fields are filled below.
		press(g, "m:mps");
		fill(g, "name", "fay");
		fill(g, "password", "old1");
		fill(g, "newpassword", "new2");
		press(g, "p:5");
		// The success text is the game's own text 22, not a passport string.
		assertMessage(g, GameUtil.getText(22));
		// Success closes the password form, and the new password is put into the logon form.
		assertNull("the password form stays", findForm("mps"));
		Form logon = findForm("logon");
		assertEquals("fay", ((InputField) logon.findByName("name")).getValue());
		assertEquals("new2", ((InputField) logon.findByName("password")).getValue());
		// The passport took it: the login view logs in with the new password.
		press(g, "p:28");
		assertTrue("no server list", g.runUntil(5000, () -> "server".equals(topName())));
	}

	@Test
	public void theBindingPagesAnswerBindTellAndUnbind() throws Exception {
		Game g = startAtLogin();
		press(g, "p:7");
		assertTrue("no binding page", g.runUntil(5000, () -> "bind".equals(topName())));
		// The binding page starts with the logged-in account, here the phone account from the
		// automatic start.
		assertEquals(PHONE, ((InputField) findForm("bind").findByName("account")).getValue());
		fill(g, "answer", "blue");
		// sent without the phone's network, the answer waits under the tip; the player leaves the tip and the binding
		// page, so when the network is back there is no answer to send: the step ends and the next steps go out
		int answers = g.stands.passport.requests("/passport/bind/answer");
		g.network(false);
		press(g, "p:4");
		assertTrue("no tip", g.runUntil(3000, () -> "nettip".equals(topName())));
		// The first back key leaves the tip and the second leaves the binding page.
		g.key("soft2");
		g.run(300);
		g.key("soft2");
		assertTrue("no login view", g.runUntil(3000, () -> "logon".equals(topName())));
		g.network(true);
		g.run(1000);
		// Even with the network back, no answer request was made, since the page that held it is
		// gone.
		assertEquals(answers, g.stands.passport.requests("/passport/bind/answer"));
		press(g, "p:7");
		assertTrue("no binding page", g.runUntil(5000, () -> "bind".equals(topName())));
		fill(g, "answer", "blue");
		press(g, "p:4");
		assertMessage(g, "Security answer saved");
		// The answer request's body has the answer on its second line.
		assertEquals("blue", g.stands.passport.lastRequest("/passport/bind/answer").split("\n")[1]);
		// Opens the form for the number to bind to.
		press(g, "m:bi1f3i");
		fill(g, "bindto", "13900000000");
		press(g, "p:9");
		assertMessage(g, "Bound to 13900000000");
		// After that result the back key returns to the binding page, where the next items are
		// pressed.
		g.key("soft2");
		assertTrue(g.runUntil(2000, () -> "bind".equals(topName())));
		press(g, "p:19");
		assertMessage(g, PHONE + " is bound to 13900000000");
		press(g, "m:bi1f4i");
		press(g, "p:21");
		assertMessage(g, "Binding removed");
		assertTrue(g.stands.passport.lastRequest("/passport/bind/remove").equals("user=" + PHONE + "@mail.example"));
	}

	@Test
	public void logOutEndsTheGame() throws Exception {
		Game g = startAtLogin();
		int before = g.stands.passport.requests("/passport/game/logout/redirectUrl");
		press(g, "p:25");
		// Logging out finishes the activity that the harness controls, and calls the logout
		// request once.
		assertTrue("the game goes on", g.runUntil(5000, () -> g.controller.get().isFinishing()));
		assertEquals(before + 1, g.stands.passport.requests("/passport/game/logout/redirectUrl"));
	}

	// ---- the player's hands -------------------------------------------------------------------

	/** The game of the test; its loop must not outlive the test, since the game's statics are shared. */
	private static Game game;

	/**
	 * Runs even when a test fails, so a game loop never carries over into the next test.
	 */
	@After
	public void stopTheGame() {
		if (game != null)
			game.stop();
		game = null;
	}

	/** Starts the game and waits until the automatic start shows the server list. */
	private static Game restart() throws Exception {
		// Kept in the static field as well, so stopTheGame can stop it.
		Game g = game = Game.start();
		assertTrue("no server list", g.runUntil(10000, () -> "server".equals(topName())));
		return g;
	}

	/** Starts the game; once the server list is shown, the back key shows the login view. */
	private static Game startAtLogin() throws Exception {
		Game g = restart();
		g.key("soft2");
		assertTrue("no login view", g.runUntil(3000, () -> "logon".equals(topName())));
		return g;
	}

	/** Moves the focus of the top form with the down and up keys until it is on a matching element. */
	private static void focus(Game g, Predicate<Element> wanted) throws Exception {
		// Tries 20 down keys, then 20 up keys, so a target above the start point is still reached.
		// Each key waits up to half a second for the focus to move. A wait that times out is not
		// an error; only the final check fails.
		for (int i = 0; i < 40 && !wanted.test(top().getFocus()); i++) {
			Element before = top().getFocus();
			g.key(i < 20 ? "down" : "up");
			g.runUntil(500, () -> top().getFocus() != before);
		}
		assertTrue("cannot reach it", wanted.test(top().getFocus()));
	}

	/** Focuses the item with the command and presses fire. */
	private static void press(Game g, String cmd) throws Exception {
		focus(g, e -> e instanceof LinkItem && cmd.equals(((LinkItem) e).getCommand()));
		g.key("fire");
		// Gives the fired command 200 ms to start before the caller checks anything.
		g.run(200);
	}

	/** Types into the field: its editor, the text, then the editor's OK. */
	private static void fill(Game g, String name, String text) throws Exception {
		InputField field = edit(g, name);
		g.type(text);
		ok(g);
		// Waits until the field's value is exactly the text, so an empty string is also checked as
		// typed.
		assertTrue("not typed", g.runUntil(2000, () -> text.equals(field.getValue())));
	}

	/** Focuses the field and taps the left soft key (input): its editor opens. */
	private static InputField edit(Game g, String name) throws Exception {
		focus(g, e -> e instanceof InputField && name.equals(e.getName()));
		// Taps 20 px from the left and 5 px above the bottom, where the left soft key is drawn.
		g.tap(20, BaseScreen.screenHeight - 5);
		assertTrue("no editor", g.runUntil(2000, () -> Game.find(g.top(), EditText.class) != null));
		// The focus is still on the field, so this returns the field whose editor was opened.
		return (InputField) top().getFocus();
	}

	/** Taps the editor's OK where the screen shows it. */
	private static void ok(Game g) {
		View ok = button(g.top(), "确定");
		int[] at = new int[2], origin = g.origin();
		// The button's position within its window plus the window's origin gives screen
		// coordinates. For example, a button at (100,200) that is 80 by 40, with origin (0,0), is
		// tapped at (140,220).
		ok.getLocationInWindow(at);
		g.tap(origin[0] + at[0] + ok.getWidth() / 2, origin[1] + at[1] + ok.getHeight() / 2);
	}

	/** A message box with the text is on top; soft key 1 closes it. */
	private static void assertMessage(Game g, String message) throws Exception {
		// The box's whole text must equal the message, not just contain it.
		assertTrue("no message " + message + ", top: " + text(top()), g.runUntil(5000, () -> text(top()).equals(message)));
		Form box = top();
		g.key("soft1");
		// Waits for the box to go, so the next action does not land on it.
		assertTrue(g.runUntil(2000, () -> top() != box));
	}

	// ---- what the screen holds ----------------------------------------------------------------

	private static Form top() {
		return PacketHandler.getGame().getTopScreen();
	}

	private static String topName() {
		Form f = top();
		return f != null ? f.getName() : null;
	}

	/** The open form with the name, or null (getAbove is the form above). */
	private static Form findForm(String name) {
		// Walks from the current screen through getAbove, so forms below the top one are found
		// too.
		for (Form f = PacketHandler.getGame().getCurrentScreen(); f != null; f = f.getAbove())
			if (name.equals(f.getName()))
				return f;
		return null;
	}

	/** The item of the form with the command, or null. */
	private static LinkItem item(HtmlContainer c, String cmd) {
		// Depth first through nested containers. It does not enter child Forms, so an item on
		// another form is never returned.
		for (int i = 0; i < c.childCount; i++) {
			Element e = c.children[i];
			if (e instanceof LinkItem && cmd.equals(((LinkItem) e).getCommand()))
				return (LinkItem) e;
			if (e instanceof HtmlContainer && !(e instanceof Form)) {
				LinkItem found = item((HtmlContainer) e, cmd);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The texts of the form's elements, joined (sub-forms left out). */
	private static String text(HtmlContainer c) {
		StringBuilder b = new StringBuilder();
		// Null gives an empty string, so waits and failure messages can call text(top()) when no
		// form is on top.
		if (c == null)
			return "";
		for (int i = 0; i < c.childCount; i++) {
			Element e = c.children[i];
			if (e instanceof Form)
				continue;
			if (e.getText() != null)
				b.append(e.getText());
			if (e instanceof HtmlContainer)
				b.append(text((HtmlContainer) e));
		}
		return b.toString();
	}

	private static Button button(View v, String label) {
		// Depth first through the view tree, matching the label exactly. It returns the first
		// match, or null.
		if (v instanceof Button && label.equals(((Button) v).getText().toString()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), label);
				if (b != null)
					return b;
			}
		return null;
	}
}
