/*
 * Drives the payment and platform commands from the server list, through GameMain.write("p:...")
 * or the points menu. Each test checks both the forms the game shows and the requests the
 * harness's passport server recorded. Helpers find the top form, walk its HtmlContainer children
 * for a LinkItem command or for the shown text, move the focus down to an item and fire it, and
 * close forms with the right soft key. GameMain.billingPlatform is static and one test sets it to
 * 3, so the @After method puts it back to 1 for the next test.
 */
package main;

import android.telephony.SmsManager;


import java.util.Base64;

import javax.microedition.ui.Display;

import app.engine.PacketHandler;
import harness.Game;
import harness.GameRunner;
import sign.Keys;
import stand.PassportServer;
import stand.PaymentClient;
import ui.Element;
import ui.Form;
import ui.HtmlContainer;
import ui.LinkItem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.*;

/**
 * The payment and platform steps of the passport (PassportTask), each started as the game starts it:
 * from the points menu (dianMenu.xml, which the main menu's item p:12 opens) or by GameMain's p:<type> command,
 * which the views' items send. The passport stand-in's billing answers unpaid until the test pays for an account.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentJobsTest {
	@After
	public void defaults() {
		GameMain.billingPlatform = 1;
	}

	/**
	 * The points menu of a China Mobile account (type 12, dianMenu.xml). Unpaid, a purchase (type 11) is
	 * refused with the passport's message and the balance (type 6, cxye) is 0. Paid for, the purchase shows the points
	 * bought and the new balance (ret), the detailed balance (cxmx) shows it, and the recharge records (type 8) come a
	 * page at a time, the next page from the form's own pager. The charge point request (type 3) is read as 11 is.
	 * A telecom account gets dianMenu_dx.xml and its balance as a message.
	 */
	@Test
	public void pointsMenuBuysShowsTheBalanceAndPagesTheRecords() throws Exception {
		Game game = signedIn();
		GameMain main = PacketHandler.getGame();
		String user = GameMain.fullUserName;
		main.write("p:12");
		assertTrue("no points menu", game.runUntil(5000, () -> "point".equals(name(top()))));
		// The points menu counts as the platform 1 menu when some item sends p:6:1; after platform
		// 3 the same check must fail.
		assertTrue("not the mobile menu", sends(top(), "p:6:1"));
		choose(game, "p:11:10");
		assertTrue("unpaid charge not refused", game.runUntil(5000, () -> text(top()).equals("Charge refused: the account is not paid for")));
		// param returns the whole pair, key included, so the expected value reads "point=10".
		assertEquals("point=10", param(game.stands.passport.lastRequest("/passport/clientCharge"), "point"));
		back(game, "point");
		choose(game, "p:6:0");
		assertTrue("no balance", game.runUntil(5000, () -> "cxye".equals(name(top()))));
		assertEquals("0", top().findByName("dsye").getText());

		// After the loop the balance is 150, so the purchase of 10 below must report 160 (150 +
		// 10); each step of one shows up as a " +1" record.
		for (int points = 1; points <= 150; points++) // 150 recharges: two pages of records
			game.stands.passport.setBalance(user, points);
		back(game, "point");
		choose(game, "p:11:10");
		assertTrue("no purchase result", game.runUntil(5000, () -> "ret".equals(name(top()))));
		// The expected line joins texts 156 to 158 around the 10 points bought and the new balance
		// of 160.
		assertEquals(GameUtil.texts[156] + 10 + GameUtil.texts[157] + GameUtil.texts[158] + 160, top().findByName("ccjg").getText());
		back(game, "server");
		main.write("p:12");
		assertTrue(game.runUntil(5000, () -> "point".equals(name(top()))));
		choose(game, "p:6:1");
		assertTrue("no detailed balance", game.runUntil(5000, () -> "cxmx".equals(name(top()))));
		assertEquals("160", top().findByName("dsye").getText());
		back(game, "point");
		choose(game, "p:8:A");
		assertTrue("no recharge records", game.runUntil(5000, () -> "dsczlsjl".equals(name(top()))));
		Form records = top();
		assertEquals("1/2", records.findByName("pagebut").getText());
		// Records in content are separated by a backtick, and the first page ends with a +1
		// record.
		assertTrue(records.findByName("content").getText().endsWith(" +1`"));
		choose(game, "p:8:A:next");
		assertTrue("no second page", game.runUntil(5000, () -> "2/2".equals(records.findByName("pagebut").getText())));
		// Splitting on the backtick counts the records on the second page; only a range is
		// checked, not an exact count.
		int rest = records.findByName("content").getText().split("`").length; // other tests' accounts share the user code ""
		assertTrue(rest + " on the second page", rest >= 51 && rest < 100);

		main.write("p:3:5");
		assertTrue("charge point result not shown", game.runUntil(5000, () -> "ret".equals(name(top()))));
		// The charge point request adds 5 more points: 160 + 5 = 165, shown right after
		// texts[158].
		assertTrue(top().findByName("ccjg").getText().endsWith(GameUtil.texts[158] + 165));

		// Platform 3 changes which menu p:12 builds; backTo first closes up to six forms to get
		// back to the server list.
		GameMain.billingPlatform = 3;
		backTo(game, "server");
		main.write("p:12");
		assertTrue(game.runUntil(5000, () -> "point".equals(name(top()))));
		assertFalse("not the telecom menu", sends(top(), "p:6:1"));
		choose(game, "p:6:0");
		// On platform 3 the balance arrives as a message, texts[159] + 165 + texts[160], the total
		// after the charge point request.
		assertTrue("no balance message", game.runUntil(5000, () -> text(top()).equals(GameUtil.texts[159] + 165 + GameUtil.texts[160])));
		game.stop();
	}

	/**
	 * The SMS payment (type 14) sends its messages through Connector's sms:// and the system's SMS manager.
	 * While the phone's SMS service is away nothing goes out and texts[154] says so; with it, the message goes to the short code,
	 * SmsSender counts it and texts[155] is shown.
	 */
	@Test
	public void smsPaymentSendsTheMessageAndTellsWhetherItWent() throws Exception {
		Game game = signedIn();
		PacketHandler.getGame().write("p:12");
		assertTrue(game.runUntil(5000, () -> "point".equals(name(top()))));
		// With the isms service marked unavailable, the SMS manager cannot send, so the game must
		// show texts[154] and leave sentCount at 0.
		ShadowServiceManager.setServiceAvailability("isms", false);
		choose(game, "p:14:1");
		assertTrue("no failure shown", game.runUntil(5000, () -> text(top()).equals(GameUtil.texts[154])));
		assertEquals(0, SmsSender.sentCount);
		// isDone must already hold after the failure, so no send is left waiting.
		assertTrue(SmsSender.isDone());

		ShadowServiceManager.setServiceAvailability("isms", true);
		back(game, "point");
		choose(game, "p:14:1");
		assertTrue("no success shown", game.runUntil(5000, () -> text(top()).equals(GameUtil.texts[155])));
		assertEquals(1, SmsSender.sentCount);
		// The last message handed to the shadow SMS manager is read back to check its destination
		// and its body.
		ShadowSmsManager.TextSmsParams sent = ((ShadowSmsManager) Shadow.extract(SmsManager.getDefault())).getLastSentTextMessageParams();
		assertEquals(SmsSender.shortCode, sent.getDestinationAddress());
		assertEquals(GameMain.smsText, sent.getText());
		game.stop();
	}

	/**
	 * Jobs 4 and 5, in the world: the QQ login (type 26) signs in with GameMidlet's uid and sid; the QQ consume
	 * (types 29, 30) is refused while unpaid and made once paid, for the hero: the consumption records (type 8, from
	 * the points menu of the main menu) show it. The Alipay order (type 31, from
	 * the same menu) carries the charge; the reply's keys are kept, and RefreshTask shows the next screen, the
	 * payment client's stand-in, on the main thread. The result it returns claims success but is not signed by the
	 * payment service: PayResultHandler and SignChecker refuse it, and the game's screen is back.
	 */
	@Test
	public void qqAndAlipayPaymentsInTheWorld() throws Exception {
		Game game = signedIn();
		GameMain main = PacketHandler.getGame();
		main.write("p:26");
		assertTrue("no QQ sign-in", game.runUntil(5000, () -> ("Welcome, " + GameMidlet.getUid()).equals(GameMain.lastMessage)));
		String q = game.stands.passport.lastRequest("/passport/qqlogin");
		assertTrue(q, q.contains("uid=" + GameMidlet.getUid() + "&sid=" + GameMidlet.getSid()));
		assertTrue("no server list", game.runUntil(5000, () -> "server".equals(name(top()))));
		game.key("fire");
		assertTrue("no role list", game.runUntil(10000, () -> GameMain.screenState == 11 && main.roleCount > 0));
		game.key("fire");
		// A nonzero hero id shows the server has sent the hero; the later requests must carry that
		// id as roleId.
		assertTrue("not in the world", game.runUntil(15000, () -> GameMain.screenState == 4 && PacketHandler.getHero().id != 0));
		long hero = PacketHandler.getHero().id;

		main.write("p:29");
		assertTrue("unpaid consume not refused", game.runUntil(5000, () -> text(top()).equals("Charge refused: the account is not paid for")));
		// soft2 closes the refusal before the balance is set, so p:30 starts from the game screen.
		game.key("soft2");
		game.stands.passport.setBalance(GameMidlet.getUid(), 5);
		String refused = game.stands.passport.lastRequest("/passport/consume/tx/create");
		main.write("p:30");
		// refused is compared by reference, so the wait ends once lastRequest returns a different
		// String object from the one before p:30, that is, once a new consume request was
		// recorded.
		assertTrue(game.runUntil(5000, () -> refused != game.stands.passport.lastRequest("/passport/consume/tx/create")));
		game.run(300);
		assertTrue(game.stands.passport.lastRequest("/passport/consume/tx/create").contains("roleId=" + hero));
		// A paid consume leaves no form on top.
		assertNull("a paid consume shows nothing", top());
		game.tap(20, GameMain.screenHeight - 10); // the main menu button of the HUD
		assertTrue("no main menu", game.runUntil(5000, () -> "mainMenu".equals(name(top()))));
		choose(game, "p:12");
		assertTrue("no points menu", game.runUntil(5000, () -> "point".equals(name(top()))));
		choose(game, "p:8:C");
		assertTrue("no consumption records", game.runUntil(5000, () -> "dsxflsjl".equals(name(top()))));
		assertTrue(top().findByName("content").getText().contains(" QQ order, role " + hero + "`"));
		back(game, "point");

		// the payment client will answer paid, with a signature the payment service did not make
		PaymentClient.answer("resultStatus={9000};memo={};result={partner=\"" + GameMain.userName + "@mail.example\"&out_trade_no=\"1\""
				+ "&total_fee=\"10\"&success=\"true\"&sign_type=\"RSA\"&sign=\"" + Base64.getEncoder().encodeToString(new byte[128]) + "\"}");
		choose(game, "p:31:10");
		// The expected refusal is read through the MIDlet's getString, so the test compares
		// against the game's own string resource.
		String refusal = main.midlet.getString(2131034132);
		assertTrue("no payment result shown", game.runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refusal.equals(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		String order = game.stands.passport.lastRequest("/passport/charge/alipay/alipayrascall");
		assertTrue(order, order.contains("user=" + GameMain.userName + "@mail.example&roleId=" + hero));
		// Everything after "data=" is decoded as URL-safe Base64 and must give "10", so data must
		// be the request's last parameter.
		assertEquals("10", new String(Base64.getUrlDecoder().decode(order.substring(order.indexOf("data=") + 5)), "UTF-8"));
		// The order's reply keys must hold the user with its mail suffix, the hero's id and the
		// amount.
		assertEquals(GameMain.userName + "@mail.example", Keys.first);
		assertEquals(Long.toString(hero), Keys.second);
		assertEquals("10", Keys.third);
		// The session id must be cleared once the signed result is refused.
		assertNull(main.midlet.sessionId);
		assertSame("the game's screen is not back", main, Display.getInstance(main.midlet).getCurrent());
		game.stop();
	}

	/**
	 * The phone number from the WAP gateway (type 0) at the start; the China Mobile login (types 24 and 10),
	 * which gives the user code only through the gateway: reached directly, the points menu after it (p:10:12) says
	 * the code failed, through the gateway the code and key are kept and the menu shows; the telecom login (17) and
	 * the download and install reports (15, 16) reach their hosts.
	 */
	@Test
	public void platformLoginsAndReports() throws Exception {
		GameMain.phoneNumber = ""; // a first start: the number is not known yet
		Game game = signedIn();
		GameMain main = PacketHandler.getGame();
		assertEquals(PassportServer.PHONE_NUMBER, GameMain.phoneNumber);
		// The start must store the number both in the static field and as the second of the two
		// strings saved in dataFileName.
		assertEquals(PassportServer.PHONE_NUMBER, GameUtil.loadStrings(GameMain.dataFileName, 2)[1]);

		main.write("p:10:12");
		assertTrue("no failure message", game.runUntil(5000, () -> text(top()).equals("取得用户码失败，请使用wap进行连接!")));
		// userId holds the four-letter text "null", not a null reference.
		assertEquals("null", main.userId);
		game.key("soft2");

		// With fetchMode 0, p:24 must fill userId with the platform user and a non-empty userKey;
		// only after that does p:10:12 open the points menu instead of the failure text.
		main.fetchMode = 0; // through the CMWAP gateway
		main.write("p:24");
		assertTrue("no user code", game.runUntil(5000, () -> PassportServer.PLATFORM_USER.equals(main.userId)));
		assertTrue(main.userKey.length() > 0);
		main.write("p:10:12");
		assertTrue("no points menu", game.runUntil(5000, () -> "point".equals(name(top()))));

		main.write("p:17");
		main.write("p:15");
		main.write("p:16");
		// The three reports are written back to back; the wait covers only the last, then each
		// host's recorded body is checked by a prefix or a suffix.
		assertTrue("no install report", game.runUntil(5000, () -> game.stands.passport.lastRequest("/InstallSuccessServlet") != null));
		assertTrue(game.stands.passport.lastRequest("/gameinterface/LoginClientGame").startsWith("netElementId="));
		assertTrue(game.stands.passport.lastRequest("/DownloadGame").startsWith("CPID="));
		assertTrue(game.stands.passport.lastRequest("/InstallSuccessServlet").endsWith("\n900 success"));
		game.stop();
	}

	static Form top() {
		return PacketHandler.getGame().getTopScreen();
	}

	static String name(Form form) {
		return form != null ? form.getName() : null;
	}

	/**
	 * Splits on & and newline and returns the first whole pair beginning with name and "=";
	 * "a=1&point=10" with name point gives "point=10", and a missing name gives null.
	 */
	static String param(String query, String name) {
		for (String pair : query.split("[&\n]"))
			if (pair.startsWith(name + "="))
				return pair;
		return null;
	}

	/** The game started, registered its phone number and shows the server list. */
	static Game signedIn() throws Exception {
		Game game = Game.start();
		assertTrue("no server list", game.runUntil(10000, () -> "server".equals(name(top()))));
		return game;
	}

	/** Closes the form on top with the right soft key; the form named next shows then. */
	static void back(Game game, String next) throws Exception {
		game.key("soft2");
		assertTrue("not back on " + next, game.runUntil(2000, () -> next.equals(name(top()))));
	}

	/** Closes forms with the right soft key until the one named next is on top. */
	static void backTo(Game game, String next) throws Exception {
		// Presses soft2 at most six times, 100 ms apart, and stops as soon as the named form is on
		// top; otherwise assertEquals reports the form reached.
		for (int i = 0; i < 6 && !next.equals(name(top())); i++) {
			game.key("soft2");
			game.run(100);
		}
		assertEquals(next, name(top()));
	}

	/** Moves the focus with the down key to the item that sends cmd, and presses fire on it. */
	static void choose(Game game, String cmd) throws Exception {
		// Checks the focus up to 30 times, with one down press and 40 ms after each miss. Unlike
		// MenuDriver.moveTo, it does not wait for the focus to move.
		for (int i = 0; i < 30; i++) {
			Element f = top().getFocus();
			if (f instanceof LinkItem && cmd.equals(((LinkItem) f).getCommand())) {
				game.key("fire");
				game.run(60);
				return;
			}
			game.key("down");
			game.run(40);
		}
		fail("no item sends " + cmd + " on " + top().getName());
	}

	static boolean sends(Element e, String cmd) {
		if (e instanceof LinkItem && cmd.equals(((LinkItem) e).getCommand()))
			return true;
		// The search descends into containers but skips any Form other than the top form, so only
		// the top form's own items count.
		if (e instanceof HtmlContainer && !(e != top() && e instanceof Form)) {
			HtmlContainer c = (HtmlContainer) e;
			for (int i = 0; i < c.childCount; i++)
				if (sends(c.children[i], cmd))
					return true;
		}
		return false;
	}

	/** The texts a form shows, one after another; "" for none. */
	public static String text(Element e) {
		if (e == null)
			return "";
		StringBuffer b = new StringBuffer();
		// A Form's own text is left out, so only its children's texts join, with no separator;
		// labels "A" and "B" give "AB".
		if (e.getText() != null && !(e instanceof Form))
			b.append(e.getText());
		if (e instanceof HtmlContainer) {
			HtmlContainer c = (HtmlContainer) e;
			for (int i = 0; i < c.childCount; i++)
				b.append(text(c.children[i]));
		}
		return b.toString();
	}
}
