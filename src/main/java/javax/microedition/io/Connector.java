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
	public static final Connection open(final String name) throws IOException {
		// Prefixes are checked in this order and are case-sensitive; anything unmatched, such as
		// "HTTP:" or "https:", falls through to UrlConnection.
		if (name.startsWith("file:")) return new net.garmeren.impl.file.FileConnection(name);
		if (name.startsWith("http:")) return new net.garmeren.impl.HttpConnection(name);
		if (name.startsWith("socket:")) return new net.garmeren.SocketConnection(name);
		if (name.startsWith("sms:")) return new javax.messaging.sms.SmsConnection(name);
		return new net.garmeren.UrlConnection(name);
	}

}
