/*
 * Drives the chat through the harness and checks what the chat manager's static buffers hold.
 * recentMessages holds the marked-up lines as they arrived, and messages holds the wrapped panel
 * lines. Lines are typed into the LoginDialog that the left soft key opens, and sent with its
 * button. Everything runs in one test, since the statics last as long as the class and each step
 * builds on the open chat.
 */
package main;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import app.engine.PacketHandler;
import app.engine.WorldEntry;

import harness.Game;
import harness.GameRunner;

import javax.microedition.ui.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ui.Form;

import static org.junit.Assert.*;

/**
 * The chat: the HUD's chat button opens it, its left soft key opens the text dialog, and what is typed there is
 * sent on the channel of the tab shown and comes back from the server with the sender's name and its pictures.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest {
	@Test
	public void aLineTypedInTheChatIsSentAndComesBackWithNamePicturesAndMarks() throws Exception {
		// (one test: the game's statics live as long as the test class)
		Game game = WorldEntry.enter(1);
		// the server's welcome is a GM line (channel byte 0x80): the panel marks it
		assertTrue("no GM mark", game.runUntil(3000, () -> panelHas("【GM】System")));

		// A tap 20 px from the right edge and 10 px from the bottom hits the chat button.
		game.tap(GameMain.screenWidth - 20, GameMain.screenHeight - 10);
		assertTrue("the chat did not open", game.runUntil(3000, () -> topForm() != null && "chat".equals(topForm().getName())));
		// the wandering player's lines come as a VIP's (its picture 973), with #2 as picture 260
		assertTrue("no VIP line", game.runUntil(20000, () -> recentHas("pic='973'") && recentHas("pic='260'")));

		say(game, "hello #3 there");
		assertTrue("the line did not come back", game.runUntil(5000, () -> recentHas("hello ")));
		String line = recent("hello ");
		// The sender's name between the markup brackets is the game's text 130, not a player name.
		assertTrue("the sender is not me: " + line, line.contains(">" + GameUtil.texts[130] + "<"));
		// #3 becomes picture 261, just as #2 became 260. The tag is gone from the text.
		assertTrue("#3 is no picture: " + line, line.contains("pic='261'") && !line.contains("#3"));
		// a '<' with no '>' after it: the line comes back too
		say(game, "I <3 you");
		assertTrue("the line with a '<' did not come back", game.runUntil(5000, () -> recentHas("I <3 you")));

		// a line wider than the screen is wrapped over several lines of the panel
		say(game, "a line far too long for one line of the chat panel at the foot of the screen");
		assertTrue("the long line did not come back", game.runUntil(5000, () -> recentHas("far too long")));
		// "foot" is on a panel line, but no single line holds that whole phrase. So the sentence
		// was split across lines.
		assertTrue("the long line was not wrapped", game.runUntil(3000, () -> panelHas("foot") && !panelHas("too long for one line of the chat panel at the foot")));

		// an empty line goes out, and the server drops it
		say(game, "");
		game.run(1500);
		// Waits 1.5 s first, so a line the server did echo would have had time to arrive.
		assertFalse("an empty line was shown", recentHas("：</a>"));

		// the world tab: the dialog has one field
		WorldEntry.press(game, "star", () -> ChatManager.activeChannel == 0, 3000);
		// openDialog needs a new dialog every time, so the old one is cancelled before the next
		// opening.
		LoginDialog dialog = openDialog(game);
		assertEquals(View.INVISIBLE, dialog.extraInput.getVisibility());
		dialog.cancel();
		// the private tab: the dialog also asks for the receiver, and the line goes to that name
		WorldEntry.press(game, "star", () -> ChatManager.activeChannel == 1, 3000);
		// The private tab also sets the chat mode to 1.
		assertEquals(1, ChatManager.mode);
		dialog = openDialog(game);
		assertEquals(View.VISIBLE, dialog.extraInput.getVisibility());
		dialog.mainInput.setText("psst");
		dialog.extraInput.setText("Nobody");
		ok(game);
		// The refusal shows up only in MenuDriver's log.
		assertTrue("the unknown receiver was not reported", game.runUntil(3000, () -> MenuDriver.logHas("Nobody is not online")));
		// to a name that is online (here the hero's own) the line arrives on the private channel
		dialog = openDialog(game);
		dialog.mainInput.setText("note to self");
		dialog.extraInput.setText(PacketHandler.getHero().name);
		ok(game);
		assertTrue("the private line did not arrive", game.runUntil(5000, () -> {
			// The private line is checked in element 20 of pageMessages.
			String s = ChatManager.pageMessages[20];
			return s != null && s.contains("note to self");
		}));
	}

	private static void say(Game game, String text) throws Exception {
		openDialog(game);
		game.type(text);
		ok(game);
	}

	private static LoginDialog openDialog(Game game) throws Exception {
		// The dialog seen before pressing is kept, so the wait passes only when a different
		// LoginDialog is showing.
		Dialog before = ShadowDialog.getLatestDialog();
		WorldEntry.press(game, "soft1", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != before && d instanceof LoginDialog && d.isShowing();
		}, 4000);
		return (LoginDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(Game game) throws Exception {
		// Clicks the first Button in the dialog's view tree.
		Game.find(game.top(), Button.class).performClick();
		game.run(100);
	}

	private static Form topForm() {
		return PacketHandler.getGame().getTopScreen();
	}

	private static boolean recentHas(String part) {
		return recent(part) != null;
	}

	private static String recent(String part) {
		// Returns the first stored line that contains the part, or null. Empty entries are
		// skipped.
		for (int i = 0; i < ChatManager.recentMessages.length; i++)
			if (ChatManager.recentMessages[i] != null && ChatManager.recentMessages[i].contains(part))
				return ChatManager.recentMessages[i];
		return null;
	}

	private static boolean panelHas(String part) {
		// Looks through every panel line, with no limit on their number.
		for (int i = 0; i < ChatManager.messages.size(); i++)
			if (((String) ChatManager.messages.elementAt(i)).contains(part))
				return true;
		return false;
	}
}
