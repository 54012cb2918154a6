package harness;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import stand.PushServer;

/** Starts the stand-ins in stubs/stand on this machine and points the game's host setting at them. */
public final class Stands {
	public final HttpServer http;
	public final PushServer push;

	private Stands(HttpServer http) {
		this.http = http;
		this.push = new PushServer(http);
	}

	public static Stands start() throws IOException {
		System.setProperty("game.host", "127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		Stands s = new Stands(http);
		http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}
}
