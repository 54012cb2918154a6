/*
 * Polls an HttpFetcher without blocking, so the task can advance one step per frame. finished
 * turns true once, and after that advance does nothing.
 */
package main;

import app.engine.HttpFetcher;
import app.engine.PacketHandler;

/**
 * A download that a PassportTask of request type 23 waits on: the task calls advance() once per
 * step until finished is set. The first call starts the fetch of url; later calls poll it. A
 * reply is stored in the record store under recordName; a failed fetch also ends the task.
 */
public final class DownloadTask {

	public boolean finished = false;

	private final String url;

	private final String recordName;

	private HttpFetcher connection;

	public DownloadTask(String url, String recordName) {
		this.url = url;
		this.recordName = recordName;
	}

	public final void advance() {
		if (finished) {
			return;
		}
		if (connection == null) {
			// The game's fetchMode chooses between the proxy and a direct fetch.
			connection = new HttpFetcher(url, null, PacketHandler.getGame().fetchMode);
			connection.startFetch();
			return;
		}
		switch (connection.getStatus()) {
		// Status 1 is treated as success and 2 as failure; any other value leaves the fetch
		// running until the next call.
		case 1:
			byte[] data = connection.getResponse();
			connection.release();
			connection = null;
			if (recordName != null && data != null) {
				GameUtil.saveBytes(data, recordName);
			}
			finished = true;
			break;
		case 2:
			connection.release();
			connection = null;
			finished = true;
			break;
		}
	}
}
