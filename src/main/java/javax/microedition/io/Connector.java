package javax.microedition.io;

import java.io.IOException;

/**
 * Организатор соединения.
 */

public final class Connector {
	/**
	 * Открыть соединение. Тип соединения выбирается по префиксу адреса:
	 * file:, http:, socket:, sms:, иначе - соединение по URL.
	 *
	 * @param name	адрес и параметры
	 * @return		соединение
	 * @throws IOException -
	 */
	public static final Connection open(String name) throws IOException {
		name = resolve(name);
		// Prefixes are checked in this order and are case-sensitive; anything unmatched, such as
		// "HTTP:" or "https:", falls through to UrlConnection.
		if (name.startsWith("file:")) return new net.garmeren.UrlConnection(name);
		if (name.startsWith("http:")) return new net.garmeren.HttpConnection(name);
		if (name.startsWith("socket:")) return new net.garmeren.SocketConnection(name);
		if (name.startsWith("sms:")) return new javax.messaging.sms.SmsConnection(name);
		return new net.garmeren.UrlConnection(name);
	}

	/**
	 * Name of the Java system property that points every connection at one machine: when it is
	 * set, the host of each address opened here (and of MyService's push address) is replaced by
	 * its value, and the scheme, port, path and query stay as written. Tests and the start
	 * command set it, e.g. -Dgame.host=127.0.0.1; on a device it is unset.
	 */
	public static final String HOST_PROPERTY = "game.host";

	/**
	 * The address with its host replaced by the game.host property's value, or the address
	 * itself when the property is unset or empty. Only addresses of the form
	 * scheme://host[:port][/path][?query] have a host: "sms://number" and "file:" addresses are
	 * returned as they are. For example, with game.host=127.0.0.1,
	 * "http://passport.example:8080/passport/login?x=1" gives
	 * "http://127.0.0.1:8080/passport/login?x=1" and "socket://203.0.113.1:9000" gives
	 * "socket://127.0.0.1:9000".
	 */
	public static String resolve(String address) {
		String host = System.getProperty(HOST_PROPERTY);
		if (host == null || host.length() == 0)
			return address;
		if (address.startsWith("sms:") || address.startsWith("file:"))
			return address;
		int start = address.indexOf("://");
		if (start < 0)
			return address;
		start += 3;
		int end = start;
		while (end < address.length() && ":/?#".indexOf(address.charAt(end)) < 0)
			end++;
		return address.substring(0, start) + host + address.substring(end);
	}

}
