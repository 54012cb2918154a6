/*
 * Plays one long scenario in an entered game, closing each form with soft2 before the menu is
 * opened again. It flies by the world map to reach the paged news and pages past its end to start
 * the race. It fills the settings page's second tab and picks a plan from the auto-battle
 * drop-down. A second test loads markup straight through loadStream to check a centred link's tap
 * area and the paging of a long text. type feeds digit keys one by one.
 */
package ui;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.engine.PacketHandler;
import app.engine.WorldEntry;
import app.scene.WorldMapScreen;

import harness.Game;
import harness.GameRunner;


import main.GameMain;
import main.MenuDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * Pages the server sends: the loading menu of a journey (a paged text whose last page starts the race), the
 * settings page whose second tab is asked for (r:01000024) when it is first shown, with a password and a number
 * field whose values its button sends, and the auto-battle page's drop-down list.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerPageJobsTest {
	@Test
	public void serverPagesShowAndTheirFieldsReachTheServer() throws Exception {
		Game game = WorldEntry.enter(1);

		// a journey by the world map brings the loading menu: the news, a paged text
		MenuDriver.openMenu(game);
		// This waits for the screen state that the world-map choice sets, because worldMap is read
		// only after it.
		MenuDriver.choose(game, "g:world", () -> GameMain.screenState == 6);
		WorldMapScreen world = PacketHandler.getGame().worldMap;
		// Up is pressed until the selected spot's key is m2, so the number of presses depends on
		// where the selection starts.
		WorldEntry.press(game, "up", () -> "m2".equals(world.spotKeys[world.selected]), 4000);
		WorldEntry.press(game, "fire", () -> MenuDriver.top() != null && "worldPop".equals(MenuDriver.top().getName()), 4000);
		MenuDriver.choose(game, "g:fly", () -> MenuDriver.top() != null && "news".equals(MenuDriver.top().getName()));
		// The flight can take long, hence 15000; the news form is read only once screenState
		// reaches 4.
		assertTrue(game.runUntil(15000, () -> GameMain.screenState == 4));
		TextItem news = (TextItem) MenuDriver.top().findByName("text");
		assertTrue("the news fit one page", news.pageCount > 1);
		assertTrue(news.content.contains(PacketHandler.getHero().name));
		WorldEntry.press(game, "right", () -> news.currentPage == 2, 4000);
		// past its last page it starts the race, as its link does
		WorldEntry.press(game, "right", () -> GameMain.countdownOn, 4000 * news.pageCount);
		WorldEntry.press(game, "soft2", () -> MenuDriver.top() == null, 3000);

		// the settings page: its second tab is asked for when first shown, then filled
		MenuDriver.openMenu(game);
		// labelCount of 2 shows that the page came with both tabs, while the second tab's content
		// has not been asked for yet, as visited confirms.
		MenuDriver.choose(game, "r:0600000D", () -> MenuDriver.top() != null && MenuDriver.top().labelCount == 2);
		Form settings = MenuDriver.top();
		assertFalse(settings.findHiddenChild("1").visited);
		// star moves to the second tab, and the wait ends when the pw field appears, which comes
		// with that tab's requested content.
		WorldEntry.press(game, "star", () -> settings.findByName("pw") != null, 4000);
		assertTrue(settings.findHiddenChild("1").visited);
		InputField password = (InputField) settings.findByName("pw");
		InputField minutes = (InputField) settings.findByName("min");
		assertEquals(112, password.type);
		assertEquals(110, minutes.type);
		// The minutes field starts at the server's 15, which the lock message below repeats.
		assertEquals("15", minutes.getValue());

		// a password of three letters (keys 2, 3, 4: a, d, g) is refused; a fourth makes it
		MenuDriver.moveTo(game, "down", () -> settings.getFocus() == password, 4000);
		type(game, password, "234");
		assertEquals("adg", password.getValue());
		// The shown text is masked while getValue gives the letters themselves.
		assertTrue(password.displayText.startsWith("**"));
		MenuDriver.moveTo(game, "down", () -> settings.getFocus() instanceof LinkItem, 4000);
		// The refusal appears in the log rather than as a form, so the wait checks logHas.
		WorldEntry.press(game, "fire", () -> MenuDriver.logHas("four characters"), 4000);
		MenuDriver.moveTo(game, "up", () -> settings.getFocus() == password, 4000);
		type(game, password, "5");
		MenuDriver.moveTo(game, "down", () -> settings.getFocus() instanceof LinkItem, 4000);
		WorldEntry.press(game, "fire", () -> MenuDriver.logHas("locked for 15 minutes"), 4000);
		WorldEntry.press(game, "soft2", () -> MenuDriver.top() == null, 3000);

		// the auto-battle page's drop-down: its list gives the field its text and value, a button sends it
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "r:2C000002", () -> MenuDriver.top() != null && MenuDriver.top().findByName("plan") != null);
		Form auto = MenuDriver.top();
		InputField plan = (InputField) auto.findByName("plan");
		MenuDriver.moveTo(game, "down", () -> auto.getFocus() == plan, 6000);
		WorldEntry.press(game, "fire", () -> MenuDriver.top() != auto && "plans".equals(MenuDriver.top().getName()), 4000);
		// Down is pressed in the list form until the focused item's text is Bold, and fire on it
		// returns to the auto form.
		MenuDriver.moveTo(game, "down", () -> MenuDriver.top().getFocus() != null && "Bold".equals(MenuDriver.top().getFocus().getText()), 4000);
		WorldEntry.press(game, "fire", () -> MenuDriver.top() == auto, 4000);
		assertEquals("Bold", plan.displayText);
		// The field shows the item's text but keeps its value, and the first number of this value
		// is what hh must show later.
		assertEquals("60:40:10:40:10", plan.getValue());
		MenuDriver.moveTo(game, "down", () -> auto.getFocus() instanceof LinkItem, 4000);
		// nothing shows that the plan went: fire twice, as one press may be lost (see WorldEntry.press)
		for (int i = 0; i < 2; i++) {
			game.key("fire");
			game.run(1000);
		}
		WorldEntry.press(game, "soft2", () -> MenuDriver.top() == null, 3000);
		MenuDriver.openMenu(game);
		MenuDriver.choose(game, "r:2C000002", () -> MenuDriver.top() != null && MenuDriver.top().findByName("hh") != null);
		// hh is filled from the page the server sends again, so 60 there is the sign that the plan
		// arrived.
		assertEquals("the plan did not reach the server", "60", ((InputField) MenuDriver.top().findByName("hh")).getValue());
		game.stop();
	}

	/**
	 * Views the game shows through its own parser: a link centred on its line (pl='min') takes a tap on the left of
	 * its text, and a paged text of 150 lines is paged (3 lines a page).
	 */
	@Test
	public void centredLinkAndLongPagedText() throws Exception {
		Game game = Game.start();
		assertTrue(game.runUntil(8000, () -> PacketHandler.getGame() != null && PacketHandler.getGame().getTopScreen() != null));
		GameMain main = PacketHandler.getGame();
		main.loadStream(GameUi.utf8Stream("<form nm='links' tl='Links'><a cmd='g:say:first'>First</a><br/>"
				+ "<a nm='shop' pl='min' cmd='g:say:shop'>\u5546\u5e97\u5546\u5e97</a></form>"));
		Form links = main.getTopScreen();
		LinkItem shop = (LinkItem) links.findByName("shop");
		// posY >= 0 shows the link has been laid out, and the focus must be elsewhere so the link
		// is drawn unfocused and the tap's focus change can be seen.
		assertTrue(game.runUntil(3000, () -> shop.posY >= 0 && links.getFocus() != shop));
		game.run(300);
		// the leftmost pixel of the link's text (orange, as a link without focus is drawn), and a tap just right of it
		Bitmap frame = game.frame();
		int left = -1;
		// Columns are scanned left to right over the link's font rows, stopping at the first pixel
		// with red above 0x80, green below red and no blue; left + 2 then lies just inside the
		// text.
		for (int x = 0; x < frame.getWidth() && left < 0; x++)
			for (int y = shop.posY; y < shop.posY + BaseScreen.fontHeight; y++)
				if (Color.red(frame.getPixel(x, y)) > 0x80 && Color.green(frame.getPixel(x, y)) < Color.red(frame.getPixel(x, y)) && Color.blue(frame.getPixel(x, y)) == 0)
					left = x;
		assertTrue("the link's text is not drawn", left >= 0);
		game.tap(left + 2, shop.posY + BaseScreen.fontHeight / 2);
		assertTrue("a tap on the left of the link's text missed it", game.runUntil(2000, () -> links.getFocus() == shop));

		// Backquotes separate the lines, so 150 lines at 3 a page give the 50 pages asserted
		// below.
		StringBuffer lines = new StringBuffer("line 1");
		for (int i = 2; i <= 150; i++)
			lines.append("`line ").append(i);
		main.loadStream(GameUi.utf8Stream("<form nm='long' tl='Long'><p nm='text' c='" + lines + "'/></form>"));
		TextItem text = (TextItem) main.getTopScreen().findByName("text");
		assertTrue("the long text is not paged", game.runUntil(3000, () -> text.pageCount > 0));
		assertEquals(50, text.pageCount);
		game.stop();
	}

	/** Digit keys into the focused field, each waiting for the field to change. */
	private static void type(Game game, InputField field, String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++) {
			// The wait compares against the value before the key, so a key that changes nothing
			// fails after 3000.
			String before = field.getValue();
			WorldEntry.press(game, digits.substring(i, i + 1), () -> !field.getValue().equals(before), 3000);
			// the next letter on the same key would change this one: wait out the multi-tap time
			game.run(1100);
		}
	}
}
