/*
 * Adapts the MIDP SocketConnection interface onto a java.net.Socket that is opened at
 * construction; the stream methods hand out the socket's own streams directly.
 */
package net.garmeren;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketConnection implements javax.microedition.io.SocketConnection {
	protected Socket socket;

	public SocketConnection(String url) throws IOException {
		int portOffset = url.indexOf(':');
		if (portOffset <= 0) {
			throw new IllegalArgumentException("no ':' in URL");
		}
		String urlProtocol = url.substring(0, portOffset);
		String address = url.substring(portOffset + 1);
		portOffset = address.indexOf(':');
		int port = 0;
		if (portOffset <= 0) {
			Log.w("Connect", "No Port in URL.");
		} else {
			port = Integer.parseInt(address.substring(portOffset + 1));
			// skip the leading "//" before the host
			address = address.substring(2, portOffset);
		}
		socket = new Socket(address, port);
	}

	@Override
	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.socket.getInputStream());
	}

	@Override
	public final InputStream openInputStream() throws IOException {
		return this.socket.getInputStream();
	}

	@Override
	public final void close() throws IOException {
		// The socket is nulled after closing, so later open calls on this object fail.
		this.socket.close();
		this.socket = null;
	}

	@Override
	public final DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(this.socket.getOutputStream());
	}

	@Override
	public final OutputStream openOutputStream() throws IOException {
		return this.socket.getOutputStream();
	}
}
