/*
 * Checks the client connection's framing end to end against a local server socket. The test reads
 * and verifies the client's first frame, then writes a plain frame, a deflated one and one with a
 * wrong checksum. The key and send helpers rebuild the server side of the format with
 * ConnectionManager.encode, so they must match what the client decodes. The game is started first
 * and stopped last. The waits poll the received list and the closed state with three-second
 * deadlines.
 */
package app.engine;

import harness.Game;
import harness.GameRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * The frame rules the world rests on: a frame is a short length, a checksum byte and the payload, each
 * byte ciphered with a key that follows a sequence per direction; a server frame also carries a packed flag, and a
 * packed payload is a zlib stream; a frame whose checksum does not add up closes the connection.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionRulesTest {
	static byte key(int sequence) {
		// Only the low eight bits of the sequence count, inverted, so sequence 1 gives 0xFE.
		return (byte) (~(sequence % 256) & 0xFF);
	}

	/** One server frame: length, checksum and packed flag and payload, ciphered with the key of sequence. */
	static void send(DataOutputStream out, int sequence, boolean packed, byte[] payload, int checksumError) throws Exception {
		byte[] body = new byte[payload.length + 1];
		// The packed flag is body byte 0, so it is summed and ciphered like the payload.
		body[0] = (byte) (packed ? 1 : 0);
		System.arraycopy(payload, 0, body, 1, payload.length);
		byte[] frame = new byte[body.length + 1];
		int sum = 0;
		for (int n = 0; n < body.length; n++) {
			// The sum wraps when cast to a byte, and checksumError is added to it, so any nonzero
			// value gives a frame that does not add up.
			sum += body[n];
			frame[n + 1] = ConnectionManager.encode(body[n], key(sequence));
		}
		frame[0] = ConnectionManager.encode((byte) (sum + checksumError), key(sequence));
		// The length counts the checksum byte but not the two length bytes.
		out.writeShort(frame.length);
		out.write(frame);
		out.flush();
	}

	@Test
	public void framesAreCipheredSummedAndUnpacked() throws Exception {
		// the game is running: a closing connection calls on its utilities
		Game g = Game.start();
		// Port 0 picks a free port, and a backlog of 1 suffices for the single client.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ConnectionManager connection = new ConnectionManager();
		connection.setUrl("socket://127.0.0.1:" + server.getLocalPort());
		byte[] request = { 0x03, 0, 0, 0, (byte) 200, 100 };
		// the first packet opens the connection
		connection.send(request.clone());
		// accept blocks until the send above has connected.
		Socket socket = server.accept();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());

		// the client's frame: its length counts the checksum; the key is the sequence's first, 6387476
		assertEquals(request.length + 1, in.readShort());
		byte[] frame = new byte[request.length + 1];
		in.readFully(frame);
		int sum = 0;
		for (int n = 0; n < request.length; n++) {
			// Client frames carry no packed flag: the checksum is at 0 and the request bytes from
			// 1.
			assertEquals(request[n], ConnectionManager.decode(frame[n + 1], key(6387476)));
			sum += request[n];
		}
		assertEquals((byte) sum, ConnectionManager.decode(frame[0], key(6387476)));

		// a plain frame and a packed one, keys 6387476 and 6387477 of the server's own sequence
		send(out, 6387476, false, new byte[] { 1, 0, 16, 3, 7 }, 0);
		byte[] large = new byte[5000];
		for (int n = 0; n < large.length; n++)
			large[n] = (byte) (n % 7 * n);
		Deflater deflater = new Deflater();
		deflater.setInput(large);
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] chunk = new byte[512];
		while (!deflater.finished())
			packed.write(chunk, 0, deflater.deflate(chunk));
		send(out, 6387477, true, packed.toByteArray(), 0);
		long end = System.currentTimeMillis() + 3000;
		// Delivery is asynchronous, so received is polled rather than read at once.
		while (connection.received.size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertArrayEquals(new byte[] { 1, 0, 16, 3, 7 }, (byte[]) connection.received.elementAt(0));
		assertArrayEquals(large, (byte[]) connection.received.elementAt(1));
		assertTrue(connection.isOpen());

		// a frame that does not add up closes the connection
		send(out, 6387478, false, new byte[] { 1, 0, 16, 3, 8 }, 1);
		end = System.currentTimeMillis() + 3000;
		while (!connection.isClosed() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(connection.isClosed());
		socket.close();
		server.close();
		g.stop();
	}
}
