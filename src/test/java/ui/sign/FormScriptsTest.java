/*
 * Starts the game, waits for its first form, then loads markup carrying <s> scripts through
 * loadStream and drives it with keys and taps. started must run first, because show reads
 * PacketHandler.getGame() and takes the top screen as the form under test. Results are read from
 * element texts, field values, GameMain.chatText (which the g:say: command fills) or captured
 * standard error. Each test stops its own game at the end.
 */
package ui.sign;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import app.engine.PacketHandler;
import harness.Game;
import harness.GameRunner;
import main.GameMain;
import ui.BaseScreen;
import ui.Element;
import ui.Form;
import ui.GameUi;
import ui.InputField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * Form scripts run through FormScript: the game is started, a view holding a script goes to the game's own
 * parser (GameMain.loadXml, as the game shows its views), and the form's hooks and keys run the script.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormScriptsTest {

	/** The open script runs when the form is shown and sets the text and the title the form shows. */
	@Test
	public void openScriptSetsWhatTheFormShows() throws Exception {
		Game game = started();
		// Both the title and the line start as '-', so the changed line shows the open script ran
		// before the title is checked.
		Form form = show(game, "<form nm='hello' tl='-' open='init()'><a nm='line'>-</a>"
				+ "<s>function init() setTitle(\"Notice\") setText(\"line\", \"Welcome, \" + \"hero\") end</s></form>");
		assertTrue("the open script did not run", game.runUntil(3000, () -> "Welcome, hero".equals(form.findByName("line").getText())));
		assertEquals("Notice", form.title);
		game.stop();
	}

	/**
	 * Digits typed into the input field, then the left soft key (ol) runs s5(), which reads the field with getVal
	 * and sends "g:say:<text>" with action(...): the game's command sink takes the text to say. With the focus on
	 * the switch below, the hot key 5 (hk) runs the same function.
	 */
	@Test
	public void hotKeyAndSoftKeySendTheFieldAsACommand() throws Exception {
		Game game = started();
		GameMain main = PacketHandler.getGame();
		// hk='5' makes key 5 run the s5 that the left soft key runs, and once the focus is on the
		// switch ch, the 5 is not typed into msg.
		Form form = show(game, "<form nm='say' tl='Say' hk='5' ol='s5()'><i nm='msg' t='n'/><br/><i nm='ch' t='h' sws='World:Team'/>"
				+ "<s>function s5() action(\"g:say:\" + getVal(\"msg\")) end</s></form>");
		assertTrue("the field has no focus", game.runUntil(2000, () -> form.getFocus() == form.findByName("msg")));
		game.key("1");
		assertTrue("the digit did not reach the field", game.runUntil(2000, () -> "1".equals(field(form))));
		game.key("3");
		assertTrue("the digit did not reach the field", game.runUntil(2000, () -> "13".equals(field(form))));
		game.key("soft1");
		// Sending does not clear msg, so the next digit makes 130 and the hot key sends that.
		assertTrue("the soft key did not send the field", game.runUntil(2000, () -> "13".equals(main.chatText)));
		game.key("0");
		assertTrue("the digit did not reach the field", game.runUntil(2000, () -> "130".equals(field(form))));
		game.key("down");
		assertTrue("the switch has no focus", game.runUntil(2000, () -> form.getFocus() == form.findByName("ch")));
		game.key("5");
		assertTrue("the hot key did not send the field", game.runUntil(2000, () -> "130".equals(main.chatText)));
		game.stop();
	}

	/**
	 * Precedence of arithmetic, comparisons and & |, text joined with +, arrays of zeros, and a variable that one
	 * function sets (def) and another reads.
	 */
	@Test
	public void expressionsArraysAndVariablesSharedByFunctions() throws Exception {
		Game game = started();
		// &amp; and &lt; are markup escapes, so the script sees & and <; def is what lets show()
		// read n and g, which were set in set().
		Form form = show(game, "<form nm='calc' tl='Calc' open='set() show()'><a nm='a'>-</a><a nm='b'>-</a><a nm='c'>-</a><a nm='d'>-</a>"
				+ "<s>function set() def(\"n\", 2 + 3 * 4 - 10 / 5) dim grid(2, 3) def(\"g\", grid) end\n"
				+ "function show() setText(\"a\", \"n=\" + n + \",\" + (2 + 3) * -4 + \",\" + (20 - 4 - 3))\n"
				+ " setText(\"b\", \"\" + (1 + 1 = 2 &amp; 3 > 4 | \"ab\" &lt; \"b\") + \",\" + (!n = 12 | false) + \",\" + (n >= 12 &amp; isDef(\"g\")))\n"
				+ " setText(\"c\", asize(g) + \"x\" + asize(g(1)) + \":\" + g(1, 2))\n"
				+ " setText(\"d\", \"\" + (\"x\" + 1 + 2) + (1 + 2 + \"x\"))\n"
				+ "end</s></form>");
		assertTrue("the script did not run", game.runUntil(3000, () -> !"-".equals(form.findByName("d").getText())));
		// 12 comes from 2 + 12 - 2, with times and divide taken first; -20 is 5 * -4; 13 shows
		// that 20 - 4 - 3 is worked left to right.
		assertEquals("n=12,-20,13", form.findByName("a").getText());
		// First true: 1 + 1 = 2 holds, 3 > 4 fails and "ab" < "b" holds; then false, as n is 12
		// and the other side is false; last true, as n >= 12 and g was defined.
		assertEquals("true,false,true", form.findByName("b").getText());
		// grid was dimmed 2 by 3 and never written, so asize gives 2 and 3 and g(1, 2) is 0.
		assertEquals("2x3:0", form.findByName("c").getText());
		// + works left to right: "x" + 1 + 2 joins to x12, while 1 + 2 + "x" adds first and gives
		// 3x.
		assertEquals("x123x", form.findByName("d").getText());
		game.stop();
	}

	/**
	 * An unknown function, a built-in given an argument of the wrong kind, and a script with text outside its
	 * functions are reported with their stack traces; the snippet stops there, and the form goes on: the functions
	 * read before the fault run from its keys.
	 */
	@Test
	public void errorsAreReportedAndTheFormGoesOn() throws Exception {
		Game game = started();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			// The open script faults on nosuch before its setText, s5 faults on its number
			// argument before "five", and stray end lies outside any function.
			Form form = show(game, "<form nm='faults' tl='Faults' hk='5:6' open='nosuch() setText(\"a\", \"after\")'><a nm='a'>-</a>"
					+ "<s>function s5() setText(\"a\", 5) setText(\"a\", \"five\") end\n"
					+ "function s6() setText(\"a\", \"six\") end\n"
					+ "stray end</s></form>");
			assertTrue("the unknown function is not reported", game.runUntil(3000, () -> err.toString().contains("unknown function nosuch")));
			// "function expected" is reported for the stray text, yet s5 and s6, read before it,
			// still run from keys 5 and 6.
			assertTrue(err.toString().contains("function expected"));
			game.key("5");
			assertTrue("the wrong argument is not reported", game.runUntil(2000, () -> err.toString().contains("ClassCastException")));
			// Still '-': neither the open script's setText after nosuch nor s5's second setText
			// ran, since each snippet stops at its fault.
			assertEquals("-", form.findByName("a").getText());
			game.key("6");
			assertTrue("the form stopped", game.runUntil(2000, () -> "six".equals(form.findByName("a").getText())));
			assertSame(form, PacketHandler.getGame().getTopScreen());
		} finally {
			// System.err is restored in finally so that a failed assertion does not leave later
			// tests writing into this buffer.
			System.setErr(old);
		}
		game.stop();
	}

	/**
	 * The hook the game builds itself: each line of an NPC's talk shows in a message form whose ob script is
	 * action("g:talk"); closing it with the right soft key runs the script, and the command shows the next line.
	 */
	@Test
	public void closingATalkLineShowsTheNext() throws Exception {
		Game game = started();
		GameMain main = PacketHandler.getGame();
		// The talk's lines are set on GameMain directly, starting at index 0, and showNextTalk
		// opens the first message form.
		main.talkLines = new String[] { "Welcome, traveller.", "Defeat three slimes for me." };
		main.talkIndex = 0;
		main.showNextTalk();
		assertTrue("the first line is not shown", game.runUntil(2000, () -> shows(main, "Welcome, traveller.")));
		game.key("soft2");
		assertTrue("the next line is not shown", game.runUntil(2000, () -> shows(main, "Defeat three slimes for me.")));
		game.key("soft2");
		// soft2 on the last line ends the talk: talkLines becomes null and that line is no longer
		// on top.
		assertTrue("the talk did not end", game.runUntil(2000, () -> main.talkLines == null && !shows(main, "Defeat three slimes for me.")));
		game.stop();
	}

	/**
	 * A form with nothing to focus is closed by a tap on the right soft key once: its close script and its ob script
	 * run once.
	 */
	@Test
	public void aTapOnTheSoftKeyClosesAFormOnce() throws Exception {
		Game game = started();
		GameMain main = PacketHandler.getGame();
		// open sets n to 0, close adds 1 and ob sends n, so one close gives chat text 1 and a
		// double close gives 2.
		Form form = show(game, "<form nm='bye' tl='Bye' open='def(\"n\", 0)' close='def(\"n\", n + 1)' ob='action(\"g:say:\" + n)'>"
				+ "<s>function nothing() end</s></form>");
		// The tap is 10 pixels from the right edge and 5 from the bottom, on the right soft key.
		game.tap(BaseScreen.screenWidth - 10, BaseScreen.screenHeight - 5);
		// The wait accepts 2 as well, so that a double close fails on the exact check after 300
		// more instead of as a timeout.
		assertTrue("the form did not close", game.runUntil(2000, () -> "1".equals(main.chatText) || "2".equals(main.chatText)));
		game.run(300);
		assertEquals("1", main.chatText);
		assertNotSame(form, main.getTopScreen());
		game.stop();
	}

	/**
	 * A numeric field holds at most 18 digits (a long): a 19th digit clamps it to eighteen nines, and a digit
	 * typed after text that is not a number is taken once, the field's value following what it shows.
	 */
	@Test
	public void numericFieldsTakeEachDigitOnceAndClampToALong() throws Exception {
		Game game = started();
		// big already holds 18 digits, so one more 0 must clamp it to eighteen nines; odd starts
		// with x, which is not a number.
		Form form = show(game, "<form nm='num' tl='Num'><i nm='big' t='n' s='600000000000000000'/><br/><i nm='odd' t='n' s='x'/></form>");
		assertTrue("the field has no focus", game.runUntil(2000, () -> form.getFocus() == form.findByName("big")));
		game.key("0");
		assertTrue("the digit was not clamped", game.runUntil(2000, () -> !"".equals(value(form, "big"))));
		assertEquals("999999999999999999", value(form, "big"));
		game.key("down");
		assertTrue("the second field has no focus", game.runUntil(2000, () -> form.getFocus() == form.findByName("odd")));
		game.key("1");
		assertTrue("the digit did not reach the field", game.runUntil(2000, () -> !"".equals(value(form, "odd"))));
		game.run(300);
		// The 1 is appended once, and the value and the shown text stay alike.
		assertEquals("x1", value(form, "odd"));
		assertEquals("x1", ((InputField) form.findByName("odd")).displayText);
		game.stop();
	}

	/**
	 * A tap on the page arrow of a text box turns one page, and a tap on the left soft key runs its next script
	 * once: keys pressed later do what they do, not the tap again.
	 */
	@Test
	public void aTapOnATextBoxActsOnce() throws Exception {
		Game game = started();
		// c holds two pages split by a backquote, and more() adds 1 to n and shows it in count, so
		// count tells how often the next script ran.
		Form form = show(game, "<form nm='read' tl='Read' open='def(\"n\", 0)'><p nm='text' ln='1' w='200' next='more()' c='First page`Last page'/>"
				+ "<a nm='count'>-</a><s>function more() def(\"n\", n + 1) setText(\"count\", \"\" + n) end</s></form>");
		Element text = form.findByName("text");
		assertTrue("the text has no focus", game.runUntil(2000, () -> form.getFocus() == text && text.height > 0));
		// the right arrow of the pager row turns to the last page; a digit then does nothing to the text box
		game.tap(text.posX + text.width - 5, text.posY + text.height - 3);
		game.run(300);
		game.key("1");
		game.run(300);
		// Still '-': neither the tap on the arrow nor the digit after it ran more().
		assertEquals("-", form.findByName("count").getText());
		// fire on the last page runs the next script once, and so does a tap on the left soft key
		game.key("fire");
		assertTrue("fire did not run the next script", game.runUntil(2000, () -> !"-".equals(form.findByName("count").getText())));
		assertEquals("1", form.findByName("count").getText());
		// A tap at the bottom-left lands on the left soft key.
		game.tap(10, BaseScreen.screenHeight - 5);
		assertTrue("the tap did not run the next script", game.runUntil(2000, () -> !"1".equals(form.findByName("count").getText())));
		game.key("1");
		game.run(300);
		// 2, not 3: the later digit did not repeat the tap.
		assertEquals("2", form.findByName("count").getText());
		game.stop();
	}

	/** getFormName gives the current form's name without an argument and the named form's with one. */
	@Test
	public void getFormNameNamesTheCurrentOrTheNamedForm() throws Exception {
		Game game = started();
		// inner is nested in outer's markup, and getFormName("inner") names it while outer is the
		// current form.
		Form form = show(game, "<form nm='outer' tl='Names' open='setText(\"a\", getFormName() + \":\" + getFormName(\"inner\"))'><a nm='a'>-</a>"
				+ "<form nm='inner' tl='Inner'></form><s>function nothing() end</s></form>");
		assertTrue("the open script did not run", game.runUntil(3000, () -> !"-".equals(form.findByName("a").getText())));
		assertEquals("outer:inner", form.findByName("a").getText());
		game.stop();
	}

	/**
	 * A tabbed form whose markup holds a sub form without a name (a list it opens) is shown, and keys on it go on
	 * while one of its tabs has no page yet: down moves the focus.
	 */
	@Test
	public void aTabbedFormWithANamelessSubFormAndAMissingPage() throws Exception {
		Game game = started();
		// lab='2' asks for two tabs but only page 0 is given, next to a list form with no nm.
		Form form = show(game, "<form nm='tabs' tl='Tabs' lab='2'><form nm='0' labtxt='One'><a nm='x' cmd='m:'>First</a><br/>"
				+ "<a nm='y' cmd='m:'>Second</a></form><form type='list'><a val='1'>Pick</a></form></form>");
		assertEquals("tabs", form.getName());
		assertTrue("the first page has no focus", game.runUntil(2000, () -> form.findByName("x") != null && form.getFocus() == form.findByName("x")));
		game.key("down");
		assertTrue("down did not move the focus", game.runUntil(2000, () -> form.getFocus() == form.findByName("y")));
		game.stop();
	}

	private static String value(Form form, String name) {
		return ((InputField) form.findByName(name)).getValue();
	}

	private static String field(Form form) {
		return ((InputField) form.findByName("msg")).getValue();
	}

	/**
	 * The line is expected as the text of the message form's first child.
	 */
	private static boolean shows(GameMain main, String line) {
		Form top = main.getTopScreen();
		return top != null && top.getChild(0) != null && line.equals(top.getChild(0).getText());
	}

	private static Game started() throws Exception {
		Game game = Game.start();
		// 8000 allows for start-up, and the condition also ensures getGame() is no longer null for
		// show and the tests.
		assertTrue("the game shows no form", game.runUntil(8000, () -> PacketHandler.getGame() != null && PacketHandler.getGame().getTopScreen() != null));
		return game;
	}

	private static Form show(Game game, String view) throws Exception {
		GameMain main = PacketHandler.getGame();
		main.loadStream(GameUi.utf8Stream(view));
		// The top screen is read before the game runs again, so loadStream must have put the form
		// on top by the time it returns; the 200 that follow let its open script run before the
		// test acts.
		Form form = main.getTopScreen();
		assertNotNull(form);
		game.run(200);
		return form;
	}
}
