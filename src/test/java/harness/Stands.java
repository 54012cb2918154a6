/*
 * Builds one set of local HTTP servers plus the game server for the whole JVM, created lazily
 * under a lock. The passport and push handlers both register on the 8080 server, and the passport
 * also serves pages on the 80 and 9088 servers. The HTTP servers start only after every handler is
 * attached.
 */
package harness;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import stand.GameServer;
import stand.PassportServer;
import stand.PushServer;

/**
 * Starts the stand-ins in stubs/stand on this machine and points the game's host setting at them. The code names
 * its hosts with their ports: the passport and push service share 8080, the platform pages use 80 and 9088.
 */
public final class Stands {
	public final HttpServer http;
	public final HttpServer http80;
	public final HttpServer http9088;
	public final PushServer push;
	public final PassportServer passport;
	public final GameServer game;

	private Stands() throws IOException {
		http = server(8080);
		http80 = server(80);
		http9088 = server(9088);
		push = new PushServer(http);
		passport = new PassportServer(http);
		passport.servePlatforms(http80, http9088);
		game = new GameServer(GameServer.PORT);
		http.start();
		http80.start();
		http9088.start();
	}

	private static HttpServer server(int port) throws IOException {
		// A backlog of 0 lets the JDK choose its default queue length.
		return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	}

	private static Stands shared;

	/**
	 * The stand-ins of this JVM, started at the first call (GameRunner keeps them out of Robolectric's
	 * sandbox, so every test of the JVM shares them); the game's host setting points at them.
	 */
	public static synchronized Stands shared() {
		if (shared == null) {
			// game.host is set only on the first call. Later callers rely on it still holding the
			// loopback address.
			System.setProperty("game.host", "127.0.0.1");
			try {
				shared = new Stands();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return shared;
	}

	public void stop() {
		// stop(0) closes at once, without waiting for exchanges still in progress.
		http.stop(0);
		http80.stop(0);
		http9088.stop(0);
		game.stop();
	}
}
