/*
 * Stand-in for the passport's billing paths (points charge, balance, records, the Alipay order, the
 * QQ consume), part of the PassportServer stand-in. Not the real billing: it answers unpaid (no points,
 * zero balance, a charge refused) for every account that a test has not made a paying one with
 * PassportServer.setBalance. No payment is verified here: an Alipay order is made, and the payment
 * result that comes back to the game is still checked by the game's own signature check.
 */
package stand;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

final class PassportBilling {
	static final String UNPAID = "Charge refused: the account is not paid for";
	static final String BAD_POINT = "No such charge point";

	private final PassportServer passport;
	private int orders = 0;

	PassportBilling(PassportServer passport) {
		this.passport = passport;
	}

	byte[] answer(String path, String q) throws IOException {
		if (path.equals("/passport/clientCharge"))
			return charge(q);
		if (path.equals("/passport/clientQueryBalance"))
			return balance(q);
		if (path.equals("/passport/clientQueryRecord"))
			return records(q);
		if (path.equals("/passport/consume/tx/create"))
			return qqConsume(q);
		if (path.equals("/passport/charge/alipay/alipayrascall"))
			return alipayOrder(q);
		return null;
	}

	/** Adds a record line, dated now, to records (of String[] {year, month, line}). */
	void record(Vector records, String text) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH) + 1;
		String line = year + "-" + two(month) + "-" + two(c.get(Calendar.DAY_OF_MONTH)) + " "
				+ two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + " " + text;
		records.addElement(new String[] { Integer.toString(year), Integer.toString(month), line });
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : Integer.toString(n);
	}

	/** The account named by the query's "user" when its password is right, else null. */
	private PassportServer.Account signedIn(String q) {
		PassportServer.Account a = (PassportServer.Account) passport.accounts.get(Http.param(q, "user"));
		if (a == null || (a.password != null && !a.password.equals(Http.param(q, "password"))))
			return null;
		return a;
	}

	private byte[] notSignedIn(String q) throws IOException {
		boolean known = passport.accounts.get(Http.param(q, "user")) != null;
		return PassportServer.refuse(known ? 2 : 1, known ? PassportServer.WRONG_PASSWORD : PassportServer.NO_USER);
	}

	/**
	 * Requests 3 and 11 (the same request): point=N (or "dx"N) points. Refused unless the account pays;
	 * then 0, the new balance (int) and a message.
	 */
	private byte[] charge(String q) throws IOException {
		PassportServer.Account a = signedIn(q);
		if (a == null)
			return notSignedIn(q);
		String point = Http.param(q, "point");
		if (point.startsWith("dx"))
			point = point.substring(2);
		int n;
		try {
			n = Integer.parseInt(point);
		} catch (NumberFormatException e) {
			n = 0;
		}
		if (n <= 0)
			return PassportServer.refuse(7, BAD_POINT);
		if (!a.paying)
			return PassportServer.refuse(5, UNPAID);
		a.points += n;
		a.userId = Http.param(q, "userId");
		record(a.recharges, "+" + n);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeInt(a.points);
		out.writeUTF("Charged " + n + " points");
		return bytes.toByteArray();
	}

	/** Request 6: 0 and the balance (int). */
	private byte[] balance(String q) throws IOException {
		PassportServer.Account a = signedIn(q);
		if (a == null)
			return notSignedIn(q);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeInt(a.points);
		return bytes.toByteArray();
	}

	/**
	 * Request 8: the recharge (msgType A) or consumption (C) records of the accounts that signed in
	 * with the query's userId, of the given year and month when they are numbers, newest first, at most
	 * "count" a page: 0, the number of lines (int), the lines, the page and the page count (ints).
	 */
	private byte[] records(String q) throws IOException {
		String userId = Http.param(q, "userId");
		boolean recharge = !"C".equals(Http.param(q, "msgType"));
		String year = Http.param(q, "year"), month = Http.param(q, "month");
		Vector lines = new Vector();
		for (Enumeration e = passport.accounts.elements(); e.hasMoreElements();) {
			PassportServer.Account a = (PassportServer.Account) e.nextElement();
			if (!a.userId.equals(userId))
				continue;
			Vector records = recharge ? a.recharges : a.consumptions;
			for (int i = records.size() - 1; i >= 0; i--) {
				String[] r = (String[]) records.elementAt(i);
				if (matches(r[0], year) && matches(r[1], month))
					lines.addElement(r[2]);
			}
		}
		int size = number(Http.param(q, "count"), 100);
		if (size <= 0)
			size = 100;
		int pages = Math.max(1, (lines.size() + size - 1) / size);
		int page = Math.min(Math.max(1, number(Http.param(q, "page"), 1)), pages);
		int first = (page - 1) * size, last = Math.min(lines.size(), first + size);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeInt(last - first);
		for (int i = first; i < last; i++)
			out.writeUTF((String) lines.elementAt(i));
		out.writeInt(page);
		out.writeInt(pages);
		return bytes.toByteArray();
	}

	private static boolean matches(String value, String wanted) {
		int n = number(wanted, 0);
		return n <= 0 || n == Integer.parseInt(value);
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Requests 29 and 30: passport is the QQ uid. 0 and a message when it pays, else refused. */
	private byte[] qqConsume(String q) throws IOException {
		PassportServer.Account a = (PassportServer.Account) passport.accounts.get(Http.param(q, "passport"));
		if (a == null || !a.paying)
			return PassportServer.refuse(5, UNPAID);
		String roleId = Http.param(q, "roleId");
		record(a.consumptions, "QQ order, role " + roleId);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeUTF("Order made for role " + roleId);
		return bytes.toByteArray();
	}

	/**
	 * Request 31: makes an order for user and roleId carrying the charge text ("data", URL-safe Base64).
	 * The game reads all of: the result, the session id and key, four keys, the message. The keys here
	 * are the order's user, role, charge text and channel.
	 */
	private byte[] alipayOrder(String q) throws IOException {
		String user = Http.param(q, "user");
		String charge;
		try {
			charge = new String(Base64.getUrlDecoder().decode(Http.param(q, "data")), "UTF-8");
		} catch (IllegalArgumentException e) {
			charge = "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (passport.accounts.get(user) == null) {
			out.writeByte(1);
			for (int i = 0; i < 6; i++)
				out.writeUTF("");
			out.writeUTF(PassportServer.NO_USER);
			return bytes.toByteArray();
		}
		out.writeByte(0);
		out.writeUTF("order" + (++orders));
		out.writeUTF(Long.toHexString(passport.random.nextLong() & Long.MAX_VALUE));
		out.writeUTF(user);
		out.writeUTF(Http.param(q, "roleId"));
		out.writeUTF(charge);
		out.writeUTF(Http.param(q, "chanId"));
		out.writeUTF("Order made");
		return bytes.toByteArray();
	}
}
