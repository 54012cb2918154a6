/*
 * Stand-in for the passport sign-in service that main.PassportTask talks to
 * (http://passport.example:8080/passport/..., and the platform hosts 203.0.113.1-3, wap-gateway.example,
 * gmp.i139.cn, gmota.i139.cn). Not the real service: a small working replacement. It keeps in memory the
 * accounts that register and quick account make, and answers each request in the form that
 * PassportTask.handleResponse reads: mostly a result byte (0 = done, 12 = needs activation, any other
 * = refused) followed by UTF strings. The billing paths are answered by PassportBilling.
 *
 * Accounts are named as the game sends them: the user name with its mail domain ("name@mail.example"),
 * or the QQ uid for QQ logins.
 */
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class PassportServer {
	/** The game server stand-in that every server list names (an "n:ip:port:id:name" item). */
	public static final String GAME_HOST = "127.0.0.1";
	public static final int GAME_PORT = 9000;
	public static final String SERVER_ID = "1";
	public static final String SERVER_NAME = "Server 1";
	/** The label row ("word") above the servers of the list after login. */
	public static final String LIST_LABEL = "Servers";
	/** The mail domain the game appends to a user name (GameMain.mailDomains[0]). */
	public static final String DOMAIN = "@mail.example";
	/** The number the WAP gateway reports for the phone: 13 digits with the country code. */
	public static final String PHONE_NUMBER = "8613800138000";
	/** The platform user code that the China Mobile login gives for that phone. */
	public static final String PLATFORM_USER = "u" + PHONE_NUMBER;

	/**
	 * The closed test: an account registered with a name that starts with BETA_PREFIX waits for
	 * activation with the invite code BETA_CODE (what requireActivation sets for any account).
	 */
	public static final String BETA_PREFIX = "beta";
	public static final String BETA_CODE = "invite1";

	public static final String NO_USER = "No such account";
	public static final String WRONG_PASSWORD = "Wrong password";
	public static final String NAME_TAKEN = "The account name is taken";
	public static final String NO_NAME = "Enter an account name and a password";
	public static final String WRONG_CODE = "Wrong invite code";
	public static final String NO_QQ = "No QQ session";

	/** One account: its password and what the binding pages and billing keep for it. */
	static final class Account {
		String password; // null: made by setBalance or a QQ login, no password sign-in
		String inviteCode; // not null while the account waits for activation
		String answer; // the security answer, set by the first answer given
		String boundTo; // what the binding page bound the account to
		String userId = ""; // the platform user code it last signed in with (record queries name it)
		boolean paying; // set by setBalance: its charges are paid
		int points;
		Vector recharges = new Vector(); // of String[] {year, month, line}
		Vector consumptions = new Vector();

		Account(String password) {
			this.password = password;
		}
	}

	final Hashtable accounts = new Hashtable(); // account name -> Account
	private final Hashtable lastRequests = new Hashtable(); // path -> last query (and body)
	private final Hashtable requestCounts = new Hashtable(); // path -> Integer, requests so far
	private final PassportBilling billing = new PassportBilling(this);
	final Random random = new Random();
	private int quickCount = 0;

	/** Serves the passport's paths on the given HTTP server (the passport's port 8080). */
	public PassportServer(HttpServer server) {
		server.createContext("/passport/", this::answer);
	}

	/**
	 * Serves the hosts reached without a port, on a server at port 80: the WAP gateway's phone number,
	 * the China Mobile login and reports, and the passport paths again, which arrive there when the game
	 * goes through the gateway proxy (fetchMode 0, the host in X-Online-Host); and the telecom login on
	 * a server at port 9088. Either may be null.
	 */
	public void servePlatforms(HttpServer port80, HttpServer port9088) {
		if (port80 != null) {
			port80.createContext("/passport/", this::answer);
			port80.createContext("/T/C/cjshol.do", this::answer);
			port80.createContext("/bizcontrol/", this::answer);
			port80.createContext("/DownloadGame", this::answer);
			port80.createContext("/InstallSuccessServlet", this::answer);
			port80.createContext("/gameinterface/", this::answer);
		}
		if (port9088 != null)
			port9088.createContext("/gameinterface/", this::answer);
	}

	/** Adds an account as register would. */
	public synchronized void addAccount(String account, String password) {
		accounts.put(account, new Account(password));
	}

	/** From now on the account's login answers "needs activation" until it is activated with the code. */
	public synchronized void requireActivation(String account, String inviteCode) {
		account(account).inviteCode = inviteCode;
	}

	/**
	 * Makes the account a paying one with this many points: its charges are accepted and add points,
	 * its QQ orders are made. Until then the billing answers unpaid. An account not yet registered gets
	 * the billing only.
	 */
	public synchronized void setBalance(String account, int points) {
		Account a = account(account);
		if (a.points < points)
			billing.record(a.recharges, "+" + (points - a.points));
		else if (a.points > points)
			billing.record(a.consumptions, "-" + (a.points - points));
		a.points = points;
		a.paying = true;
	}

	/** The query of the last request to path (a POST body follows on a new line), or null. */
	public synchronized String lastRequest(String path) {
		return (String) lastRequests.get(path);
	}

	/** How many requests came to path so far. */
	public synchronized int requests(String path) {
		Integer n = (Integer) requestCounts.get(path);
		return n == null ? 0 : n.intValue();
	}

	private Account account(String name) {
		Account a = (Account) accounts.get(name);
		if (a == null) {
			a = new Account(null);
			accounts.put(name, a);
		}
		return a;
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		if (query == null)
			query = "";
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] reply;
		synchronized (this) {
			lastRequests.put(path, body.length == 0 ? query : query + "\n" + new String(body, "UTF-8"));
			requestCounts.put(path, Integer.valueOf(requests(path) + 1));
			try {
				reply = answer(path, query, body, ex.getRequestHeaders().getFirst("X-Online-Host") != null);
			} catch (IllegalArgumentException e) { // a value with a bad %-escape
				reply = null;
			}
		}
		if (reply == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		Http.reply(ex, reply);
	}

	private byte[] answer(String path, String q, byte[] body, boolean viaGateway) throws IOException {
		if (path.equals("/passport/login"))
			return login(q);
		if (path.equals("/passport/register") || path.equals("/passport/charge/lx/register"))
			return register(q);
		if (path.equals("/passport/registerPrompt"))
			return quickAccount();
		if (path.equals("/passport/listServer"))
			return visitorList();
		if (path.equals("/passport/password"))
			return changePassword(q);
		if (path.equals("/passport/activatePassport"))
			return activate(q);
		if (path.equals("/passport/qqlogin"))
			return qqLogin(q);
		if (path.equals("/passport/getYDLoginUrlService"))
			return "http://gmp.i139.cn/bizcontrol/LoginOnlineGame?sender=202".getBytes("UTF-8");
		if (path.equals("/passport/game/logout/redirectUrl"))
			return new byte[0]; // no page to open: the game stays and idles
		if (path.startsWith("/passport/bind"))
			return bind(path, q, body);
		if (path.equals("/T/C/cjshol.do"))
			return phoneNumber();
		if (path.equals("/bizcontrol/LoginOnlineGame"))
			return platformLogin(viaGateway);
		if (path.equals("/DownloadGame") || path.equals("/InstallSuccessServlet")
				|| path.equals("/gameinterface/LoginClientGame"))
			return new byte[0]; // reports and the telecom login: the game reads no reply
		return billing.answer(path, q);
	}

	// ---- replies -------------------------------------------------------------------------------

	/** A refusal: the result byte and the message. */
	static byte[] refuse(int result, String message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(result);
		out.writeUTF(message);
		return bytes.toByteArray();
	}

	/** A reply of one UTF string (requests 3, 4, 21). */
	static byte[] utf(String message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(message);
		return bytes.toByteArray();
	}

	/** One server as "name,ip,port,id": the reader makes "n:ip:port:id:name" of it. */
	private static String server() {
		return SERVER_NAME + "," + GAME_HOST + "," + GAME_PORT + "," + SERVER_ID;
	}

	/**
	 * A sign-in: 0, the full user name (read only when the game's domain is not the passport's), the
	 * notice, then the server list (4 fields each; "word" as the address marks a label row).
	 */
	private byte[] signIn(String user, String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		if (user.length() > 0 && !user.endsWith(DOMAIN))
			out.writeUTF(user);
		out.writeUTF("Welcome, " + name);
		out.writeUTF(LIST_LABEL + ",word,0,0," + server());
		return bytes.toByteArray();
	}

	private static String shortName(String user) {
		return user.endsWith(DOMAIN) ? user.substring(0, user.length() - DOMAIN.length()) : user;
	}

	/** Checks the name and password; null when they are right, else the refusal. */
	private byte[] check(Account a, String password) throws IOException {
		if (a == null || a.password == null)
			return refuse(1, NO_USER);
		if (!a.password.equals(password))
			return refuse(2, WRONG_PASSWORD);
		return null;
	}

	// ---- accounts ------------------------------------------------------------------------------

	/** Requests 1 and 28 (28's password comes %-encoded; the query decoding undoes it). An empty name is refused. */
	private byte[] login(String q) throws IOException {
		String user = Http.param(q, "user");
		if (shortName(user).length() == 0)
			return refuse(4, NO_NAME);
		Account a = (Account) accounts.get(user);
		byte[] refused = check(a, Http.param(q, "password"));
		if (refused != null)
			return refused;
		if (a.inviteCode != null)
			return new byte[] { 12 };
		a.userId = Http.param(q, "userId");
		return signIn(user, shortName(user));
	}

	/**
	 * Request 2: 0 alone, or the refusal. Registering a name again with its own password is accepted.
	 * A new account of the closed test (BETA_PREFIX) must be activated before it signs in.
	 */
	private byte[] register(String q) throws IOException {
		String user = Http.param(q, "user");
		String password = Http.param(q, "password");
		if (shortName(user).length() == 0 || password.length() == 0)
			return refuse(4, NO_NAME);
		Account a = (Account) accounts.get(user);
		if (a != null && a.password != null && !a.password.equals(password))
			return refuse(3, NAME_TAKEN);
		if (a == null) {
			a = new Account(password);
			if (shortName(user).startsWith(BETA_PREFIX))
				a.inviteCode = BETA_CODE;
			accounts.put(user, a);
		} else
			a.password = password;
		return new byte[] { 0 };
	}

	/** Request 18: makes an account; 0, the name (without domain), password, notice and one server. */
	private byte[] quickAccount() throws IOException {
		String name;
		do {
			name = "g" + (100000 + ++quickCount);
		} while (accounts.containsKey(name + DOMAIN));
		String password = Integer.toString(100000 + random.nextInt(900000));
		accounts.put(name + DOMAIN, new Account(password));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeUTF(name);
		out.writeUTF(password);
		out.writeUTF("Welcome, " + name);
		out.writeUTF(server());
		return bytes.toByteArray();
	}

	/** Request 13: 0 and the servers a visitor may enter. */
	private byte[] visitorList() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeUTF(server());
		return bytes.toByteArray();
	}

	/** Request 5: password is the new one, oldpassword the current one. */
	private byte[] changePassword(String q) throws IOException {
		Account a = (Account) accounts.get(Http.param(q, "user"));
		byte[] refused = check(a, Http.param(q, "oldpassword"));
		if (refused != null)
			return refused;
		String password = Http.param(q, "password");
		if (password.length() == 0)
			return refuse(4, NO_NAME);
		a.password = password;
		return new byte[] { 0 };
	}

	/** Request 22: the invite code activates the account, which then signs in as for request 1. */
	private byte[] activate(String q) throws IOException {
		String user = Http.param(q, "passport");
		Account a = (Account) accounts.get(user);
		byte[] refused = check(a, Http.param(q, "password"));
		if (refused != null)
			return refused;
		if (a.inviteCode != null) {
			if (!a.inviteCode.equals(Http.param(q, "invite_code")))
				return refuse(6, WRONG_CODE);
			a.inviteCode = null;
		}
		a.userId = Http.param(q, "userId");
		return signIn(user, shortName(user));
	}

	/** Request 26: the QQ uid and sid sign in; the uid becomes an account of its own. */
	private byte[] qqLogin(String q) throws IOException {
		String uid = Http.param(q, "uid");
		if (uid.length() == 0 || Http.param(q, "sid").length() == 0)
			return refuse(1, NO_QQ);
		account(uid);
		return signIn("", uid);
	}

	// ---- binding pages -------------------------------------------------------------------------

	/**
	 * The binding flow, each for the account in the query's "user":
	 * /passport/bind (request 7) the page, a form "bind" with the fields "account" and "answer" and the
	 * sub-forms bi1f3i and bi1f4i, each with an "account" field;
	 * /passport/bind/answer (request 4, the answer POSTed as UTF-8) the first answer becomes the
	 * account's security answer, later ones are checked against it: one UTF message;
	 * /passport/bind/submit (request 9, a POSTed UTF string) binds the account to that string;
	 * /passport/bind/info (request 19) plain text telling what it is bound to;
	 * /passport/bind/remove (request 21) removes the binding: one UTF message.
	 */
	private byte[] bind(String path, String q, byte[] body) throws IOException {
		String user = Http.param(q, "user");
		Account a = (Account) accounts.get(user);
		if (path.equals("/passport/bind")) {
			String question = a != null && a.answer != null ? "Answer your security question" : "Choose a security answer";
			return ("<form nm='bind' tl='Bind account'><tb>"
					+ "<tr><td>Account</td><td><i nm='account' t='a'/></td></tr>"
					+ "<tr><td>" + question + "</td></tr>"
					+ "<tr><td><i nm='answer'/></td></tr>"
					+ "<tr><td><a cmd='p:4'>OK</a></td></tr>"
					+ "<tr><td><a cmd='m:bi1f3i'>Bind</a></td></tr>"
					+ "<tr><td><a cmd='m:bi1f4i'>Unbind</a></td></tr>"
					+ "<tr><td><a cmd='p:19'>Binding</a></td></tr></tb>"
					+ "<form nm='bi1f3i' tl='Bind'><tb><tr><td><i nm='account' t='a'/></td></tr>"
					+ "<tr><td><i nm='bindto'/></td></tr><tr><td><a cmd='p:9'>OK</a></td></tr></tb></form>"
					+ "<form nm='bi1f4i' tl='Unbind'><tb><tr><td><i nm='account' t='a'/></td></tr>"
					+ "<tr><td><a cmd='p:21'>OK</a></td></tr></tb></form>"
					+ "</form>").getBytes("UTF-8");
		}
		if (a == null) {
			if (path.equals("/passport/bind/info"))
				return NO_USER.getBytes("UTF-8");
			return utf(NO_USER);
		}
		if (path.equals("/passport/bind/answer")) {
			String answer = new String(body, "UTF-8");
			if (a.answer == null) {
				a.answer = answer;
				return utf("Security answer saved");
			}
			return utf(a.answer.equals(answer) ? "Answer accepted" : "Wrong answer");
		}
		if (path.equals("/passport/bind/submit")) {
			a.boundTo = new DataInputStream(new ByteArrayInputStream(body)).readUTF();
			return utf("Bound to " + a.boundTo);
		}
		if (path.equals("/passport/bind/info"))
			return (a.boundTo == null ? shortName(user) + " is not bound" : shortName(user) + " is bound to " + a.boundTo)
					.getBytes("UTF-8");
		if (path.equals("/passport/bind/remove")) {
			a.boundTo = null;
			return utf("Binding removed");
		}
		return null;
	}

	// ---- platform hosts ------------------------------------------------------------------------

	/**
	 * Request 0: the gateway's reply, URL-encoded as GameMain.unscramble reads it; its characters 2 to
	 * 15 are the number, so two characters ("--") lead.
	 */
	private static byte[] phoneNumber() throws IOException {
		String text = "--" + PHONE_NUMBER;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
			out.append('%').append(Integer.toHexString(text.charAt(i)).toUpperCase());
		return out.toString().getBytes("UTF-8");
	}

	/**
	 * Request 10: "userId=...&key=..." as GameMain.parseUserInfo reads it. The platform knows the phone
	 * only through the WAP gateway (X-Online-Host); a direct request gets no user code.
	 */
	private byte[] platformLogin(boolean viaGateway) throws IOException {
		if (!viaGateway)
			return new byte[0];
		return ("userId=" + PLATFORM_USER + "&key=" + Long.toHexString(random.nextLong() & Long.MAX_VALUE)).getBytes("UTF-8");
	}
}
