/*
 * Adapts the MIDP HttpConnection interface onto java.net.HttpURLConnection, so code written for
 * javax.microedition.io runs on the platform's HTTP stack. Each method forwards to the wrapped
 * connection.
 */
package net.garmeren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public final class HttpConnection implements javax.microedition.io.HttpConnection {
	private URL url;
	private HttpURLConnection connection;
	
	public HttpConnection(String urlString) throws IOException {
		try {
			this.url = new URL(urlString);
			// openConnection creates the connection object without contacting the server; the
			// request is sent when a stream or the response code is first asked for.
			this.connection = (HttpURLConnection) this.url.openConnection();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		// These flags must be set before the connection is made, because HttpURLConnection rejects
		// them afterward; enabling output lets callers write a request body.
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
	}

	@Override
	public final int getResponseCode() throws IOException {
		return this.connection.getResponseCode();
	}

	@Override
	public final String getHeaderField(String name) {
		return this.connection.getHeaderField(name);
	}

	/**
	 * Request properties and the request method must be set before any stream or the response code
	 * is requested.
	 */
	@Override
	public final void setRequestProperty(String name, String value) {
		this.connection.setRequestProperty(name, value);
	}

	@Override
	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.connection.getInputStream());
	}

	@Override
	public final String getRequestProperty(String key) {
		return this.connection.getRequestProperty(key);
	}

	@Override
	public final InputStream openInputStream() throws IOException {
		return this.connection.getInputStream();
	}

	@Override
	public final void setRequestMethod(String method) throws ProtocolException {
		this.connection.setRequestMethod(method);
	}

	@Override
	public final void close() {
		this.connection.disconnect();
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
