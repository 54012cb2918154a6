/* Helpers shared by the stand-in servers in stubs/stand: query parameters and a binary reply. */
package stand;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

final class Http {
	static String param(String query, String name) {
		if (query == null)
			return "";
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0 && pairs[i].substring(0, eq).equals(name))
				return URLDecoder.decode(pairs[i].substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8);
		}
		return "";
	}

	static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
