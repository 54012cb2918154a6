/*
 * Stand-in for the push-notice server that service.MyService polls
 * (http://push-server.example:8080/passport/pushMsg). Not the real service: it keeps the notices
 * published to it and answers each poll as MyService reads it: a status byte (0 = a notice follows),
 * then the message and the title as UTF strings; each device gets each notice once.
 */
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps published notices in order and a count per device id; each poll returns status 0 with the
 * next unseen notice's message then title, or status 1 once that device has seen them all.
 */
public final class PushServer {
	private final Vector notices = new Vector(); // of String[] {title, message}
	private final Hashtable delivered = new Hashtable(); // device id -> Integer count of notices seen
	private String lastQuery;

	/** Serves the poll on the given HTTP server (the passport's host and port in the code). */
	public PushServer(HttpServer server) {
		server.createContext("/passport/pushMsg", this::answer);
	}

	public synchronized void publish(String title, String message) {
		notices.addElement(new String[] { title, message });
	}

	/** The query of the last poll (game, id, chanId, version, type), or null. */
	public synchronized String lastQuery() {
		return lastQuery;
	}

	private void answer(HttpExchange ex) throws IOException {
		String id = Http.param(ex.getRequestURI().getRawQuery(), "id");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		synchronized (this) {
			lastQuery = ex.getRequestURI().getRawQuery();
			Integer seen = (Integer) delivered.get(id);
			int next = seen == null ? 0 : seen.intValue();
			if (next < notices.size()) {
				String[] notice = (String[]) notices.elementAt(next);
				out.writeByte(0);
				out.writeUTF(notice[1]);
				out.writeUTF(notice[0]);
				delivered.put(id, Integer.valueOf(next + 1));
			} else {
				out.writeByte(1);
			}
		}
		Http.reply(ex, bytes.toByteArray());
	}
}
