package javax.microedition.io;

import com.sun.net.httpserver.HttpServer;

import harness.GameRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;

/**
 * Connector's socket:// and http:// connections send and receive bytes; the hosts the code
 * names are pointed at 127.0.0.1 by the game.host setting.
 */
@RunWith(GameRunner.class)
public class ConnectorTest {
	private String savedHost;

	@Before
	public void pointHostsHere() {
		savedHost = System.getProperty("game.host");
		System.setProperty("game.host", "127.0.0.1");
	}

	@After
	public void restoreHost() {
		if (savedHost == null)
			System.clearProperty("game.host");
		else
			System.setProperty("game.host", savedHost);
	}

	@Test
	public void socketSendsAndReceives() throws Exception {
		// Port 0 picks a free port. A backlog of 1 is enough for the one connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread echo = new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// Replies with the received int plus one, so sending 41 and getting 42 back
					// proves bytes went both ways.
					new DataOutputStream(s.getOutputStream()).writeInt(in.readInt() + 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			echo.start();

			// The URL names a host other than the loopback address. Reaching the echo server
			// therefore depends on Connector substituting game.host.
			SocketConnection c = (SocketConnection) Connector.open("socket://203.0.113.1:" + server.getLocalPort());
			DataOutputStream out = c.openDataOutputStream();
			out.writeInt(41);
			out.flush();
			assertEquals(42, c.openDataInputStream().readInt());
			c.close();
			// The join is time-limited, so a stuck echo thread delays the test by at most 5 s.
			echo.join(5000);
		}
	}

	@Test
	public void httpPostsAndReadsTheReply() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/passport/login", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			// The reply echoes the method, query, X-Online-Host header and body, so one assertion
			// checks that all four reached the server.
			String reply = ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " "
					+ ex.getRequestHeaders().getFirst("X-Online-Host") + " " + new String(body, "UTF-8");
			ex.getResponseHeaders().add("X-Reply", "yes");
			byte[] bytes = reply.getBytes("UTF-8");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		try {
			HttpConnection c = (HttpConnection) Connector.open("http://passport.example:" + server.getAddress().getPort() + "/passport/login?x=1");
			c.setRequestProperty("X-Online-Host", "passport.example");
			c.setRequestMethod("POST");
			OutputStream out = c.openOutputStream();
			out.write("hello".getBytes("UTF-8"));
			out.close();
			assertEquals(200, c.getResponseCode());
			assertEquals("yes", c.getHeaderField("X-Reply"));
			InputStream in = c.openInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;)
				got.write(b);
			in.close();
			c.close();
			// Expected parts, separated by single spaces: the method, the query "x=1", the header
			// value, and the body "hello".
			assertEquals("POST x=1 passport.example hello", got.toString("UTF-8"));
		} finally {
			server.stop(0);
		}
	}
}
