/*
 * Adapts the MIDP stream connection interfaces onto a generic java.net.URLConnection, for URLs
 * that need no HTTP-specific calls. The constructors chain from string to URL to opened
 * connection.
 */
package net.garmeren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class UrlConnection implements Connection, InputConnection, OutputConnection, StreamConnection {
	protected URLConnection connection;
	
	public UrlConnection(String urlString) throws IOException {
		this(new URL(urlString));
	}

	private UrlConnection(URL url) throws IOException {
		// A malformed string fails in new URL with a MalformedURLException, which is an
		// IOException, before any connection is opened.
		this(url.openConnection());
	}

	private UrlConnection(URLConnection connection) {
		this.connection = connection;
	}

	@Override
	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.connection.getInputStream());
	}

	@Override
	public final InputStream openInputStream() throws IOException {
		return this.connection.getInputStream();
	}

	@Override
	public final void close() {
		// close only drops the reference: streams already handed out stay open, and later open
		// calls on this object throw NullPointerException.
		this.connection = null;
	}

	@Override
	public final DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(this.connection.getOutputStream());
	}

	@Override
	public final OutputStream openOutputStream() throws IOException {
		return this.connection.getOutputStream();
	}
}
