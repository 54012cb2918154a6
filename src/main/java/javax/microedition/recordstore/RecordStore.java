/*
 * Keeps a named record store as one in-memory byte array copied to an app-private file. The file
 * holds a single version byte followed by records, and each record is a two-byte id, a four-byte
 * length and the payload. openRecordStore shares one instance per name through the static
 * openStores list and counts how often it was opened; the constructor loads the file or creates
 * it. addRecord and setRecord rebuild the whole array and then call saveToFile, which rewrites the
 * entire file, while getRecord scans the array for id 1. closeRecordStore lowers the open count
 * and drops the buffer once it reaches zero.
 */
package javax.microedition.recordstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.AppContextHolder;

/**
 * Represents a Record Store, which contains a set of records.
 */
public final class RecordStore {

	private RecordStore() { };

	/**
	 * Loads the file if it exists, otherwise creates it; every failure is reported as a
	 * RecordStoreException carrying the cause's text.
	 */
	private RecordStore(String name) throws RecordStoreException {
		this.name = name;
		this.fileName = name + ".db";
		this.cache = new StoreCache(this, CACHE_SIZE);
		this.lock = new Object();
		this.listeners = new Vector(3);

		try {
			FileInputStream in = AppContextHolder.context.openFileInput(fileName);
			// The first byte is the version, so it ranges from 0 to 255, or is -1 for an empty
			// file; available() then sizes the buffer for the remaining record bytes.
			this.version = in.read();
			this.data = new byte[in.available()];
			in.read(this.data);
			in.close();
			this.open = true;
		} catch (FileNotFoundException e) {
			try {
				// A missing file is created empty and its stream is kept in fileOutput, while data
				// stays null so the first addRecord starts a fresh buffer.
				fileOutput = AppContextHolder.context.openFileOutput(fileName, 0);
				this.version = 0;
				this.open = true;
			} catch (IOException e1) {
				e1.printStackTrace();
				throw new RecordStoreException(e.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RecordStoreException(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RecordStoreException(e.toString());
		}
	}

	/**
	 * Deletes a RecordStore.
	 *
	 * @param recordStoreName
	 *            the name of the Record Store not to be opened.
	 *
	 * @exception RecordStoreException
	 *                if the record store is open, could not be found or could not be deleted
	 */
	public static void deleteRecordStore(String recordStoreName) throws RecordStoreException {

		// Every exception in this block, including the still-open and not-found cases, is caught
		// below and rethrown as a plain RecordStoreException, so callers cannot tell them apart.
		try {
			synchronized (storesLock) {
				for (int i = 0; i < openStores.size(); i++) {
					RecordStore store = (RecordStore) openStores
							.elementAt(i);
					if (store.name.equals(recordStoreName))
						throw new RecordStoreException(
								"deleteRecordStore error: record store is still open");
				}
			}
			String fullRecordName;
			// "scores" and "scores.db" both resolve to scores.db, the same file the constructor
			// uses.
			if (!recordStoreName.endsWith(".db"))
				fullRecordName = recordStoreName + ".db";
			else
				fullRecordName = recordStoreName;
			File recordFile = AppContextHolder.context
					.getFileStreamPath(fullRecordName);

			if (!recordFile.exists())
				throw new RecordStoreNotFoundException();
			recordFile.delete();
		} catch (Exception ex) {
			throw new RecordStoreException();
		}
	}

	public static RecordStore openRecordStore(String recordStoreName) throws RecordStoreException {
		synchronized (storesLock) {
			// Names must be 1 to 32 characters long, checked before any lookup.
			if (recordStoreName.length() > 32 || recordStoreName.length() == 0)
				throw new IllegalArgumentException();

			RecordStore recordStore;
			// Check if already opened
			for (int i = 0; i < openStores.size(); i++) {
				recordStore = (RecordStore) openStores.elementAt(i);
				// Reopening returns the shared instance and raises its count, so each open needs a
				// matching closeRecordStore before the buffer is released.
				if (recordStore.name.equals(recordStoreName)) {
					recordStore.openCount++;
					recordStore.open = true;
					return recordStore;
				}
			}

			// OK, so it doesn't exists open it
			recordStore = new RecordStore(recordStoreName);
			recordStore.openCount = 1;
			openStores.addElement(recordStore);
			return recordStore;
		}
	}

	private void checkOpen() throws RecordStoreNotOpenException {
		if (!open) {
			throw new RecordStoreNotOpenException(this.fileName
					+ " NotOpenException");
		}
	}
	
	/**
	 * Mode 0 reopens the file from the start, so each save replaces the whole file with the
	 * version byte (write(int) keeps only its low 8 bits) followed by the full record buffer;
	 * nothing is written while data is null.
	 */
	private void saveToFile() throws IOException {
		if (this.data != null) {
			if (fileOutput != null)
				fileOutput.close();
			fileOutput = null;
			fileOutput = AppContextHolder.context.openFileOutput(fileName, 0);
			fileOutput.write(this.version);
			fileOutput.write(this.data);
			this.fileOutput.flush();
		}
	}
	
	/**
	 * Appends a record and returns its id.
	 */
	public final int addRecord(byte[] data, int len) throws RecordStoreFullException, RecordStoreNotOpenException {
		int recordId;

		synchronized (lock) {
			checkOpen();
			if (data == null && len > 0)
				throw new NullPointerException(
						"illegal arguments: null data,  numBytes > 0");

			// Ids start at 1 for each instance and the counter is bumped before the write, so an
			// id is used up even if the write fails.
			recordId = nextRecordId;
			nextRecordId++;

			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				DataOutputStream dos = new DataOutputStream(bos);
				
				// Appending 3 bytes adds 2 + 4 + 3 = 9 bytes to the buffer. A new store at version
				// 0 moves to 1 on its first add, and each later add raises the version by 2, so 1
				// becomes 3.
				if (this.data == null) {
					dos.writeShort(recordId);
					dos.writeInt(len);
					dos.write(data, 0, len);
				} else {
					dos.write(this.data);
					
					dos.writeShort(recordId);
					dos.writeInt(len);
					dos.write(data, 0, len);
					this.version++;
				}
				this.version++;
				this.data = bos.toByteArray();
				saveToFile();
				dos.close();
				bos.close();
			} catch (Exception ioe) {
				ioe.printStackTrace();
				throw new RecordStoreFullException();
			}
		}

		return recordId;
	}

	/**
	 * The file stream is closed on every call, but the buffer, listeners and open flag are cleared
	 * only when the count reaches zero.
	 */
	public final void closeRecordStore() {
		RecordStore recordStore = null;
		for (int i = 0; i < openStores.size(); i++) {
			recordStore = (RecordStore) openStores.elementAt(i);
			if (recordStore == this) {
				recordStore.openCount--;
				break;
			}
		}
		if (recordStore.openCount <= 0) {
			openStores.removeElement(recordStore);
			this.open = false;
			this.data = null;
			if (!listeners.isEmpty())
				listeners.removeAllElements();
		}
		try {
			if (fileOutput != null)
				fileOutput.close();
			fileOutput = null;
		} catch (IOException ignored) {
		}
	}

	/** 0 for a store that has no record yet. */
	public final int getVersion() throws RecordStoreNotOpenException {
		checkOpen();
		return version;
	}

	/**
	 * Replaces the data of the record with id 1.
	 */
	public final void setRecord(byte[] newData, int numBytes) throws RecordStoreException {
		// Copies records in order until the one with id 1, writes the replacement in its place and
		// stops; the remaining bytes are then copied raw. For example, [1:5 bytes][2:3 bytes] with
		// 7 new bytes becomes [1:7][2:3]. The version is not changed.
		synchronized (lock) {
			if (newData == null && numBytes > 0)
				throw new NullPointerException();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data);
				DataOutputStream dos = new DataOutputStream(bos);
				DataInputStream dis = new DataInputStream(bis);
				while (bis.available() > 0) {
					int recordId = dis.readUnsignedShort();
					int recordLength = dis.readInt();
					byte[] tmp = new byte[recordLength];
					dis.readFully(tmp);
					if (recordId == 1) {
						// ok, replace the record
						dos.writeShort(0x01);
						dos.writeInt(numBytes);
						dos.write(newData, 0, numBytes);
						break;
					} else {
						dos.writeShort(recordId);
						dos.writeInt(recordLength);
						dos.write(tmp, 0, recordLength);
					}
				}
				// Write the rest of the data
				int length = bis.available();
				if (length > 0) {
					byte[] tmp = new byte[length];
					bis.read(tmp);
					bos.write(tmp, 0, length);
				}
				this.data = bos.toByteArray();
				
				saveToFile();
				dos.close();
				dis.close();
				bos.close();
				bis.close();
			} catch (IOException e) {
				throw new RecordStoreException("error finding record data");
			}
		}
	}
	
	/**
	 * Returns the data of the record with id 1, or null if there is none.
	 */
	public final byte[] getRecord() throws RecordStoreException {
		// Walks the records, skipping each payload by its length, and returns a copy of the first
		// record with id 1, or null if none exists.
		synchronized (lock) {
			checkOpen();
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(this.data);
				DataInputStream dis = new DataInputStream(bis);
				while (bis.available() > 0) {
					int recordId = dis.readUnsignedShort();
					int recordLength = dis.readInt();
					if (recordId == 1) {
						byte[] outData = new byte[recordLength];
						bis.read(outData);
						return outData;
					} else {
						bis.skip(recordLength);
					}
				}
				
				dis.close();
				bis.close();
			} catch (IOException e) {
				throw new RecordStoreException("error reading record data");
			}

			return null;
		}
	}

	/**
	 * Size of the cache (number of concurrent entries stored)
	 */
	private static int CACHE_SIZE = 8;

	/**
	 * Record store file header.
	 */
	private static final byte[] HEADER = {
			'm', 'i', 'd', 'p', '-', 'r', 'm', 's', 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * These static buffers are shared by all instances.
	 */
	private static byte[] buffer = new byte[16];
	private static byte[] headerBuffer = new byte[HEADER.length];
	
	private String name; // file store name
	private String fileName; // file name

	/**
	 * Stays open between saves and is replaced by saveToFile on each save.
	 */
	private FileOutputStream fileOutput = null;
	Object lock; // sync. lock.
	private byte[] data;

	/** List of RecordStore in use */
	private static Vector openStores = new Vector(3);

	private static final Object storesLock = new Object(); // openStores lock.

	private StoreCache cache; // record cache.

	private boolean open; // whether this is currently open.

	private int openCount; // how many times this store was 'opened'

	/**
	 * Persisted as one byte, ahead of the records in the file.
	 */
	private int version;

	private int nextRecordId = 1; // next available record id.

	/**
	 * 48 matches HEADER.length, which is 3 rows of 16 bytes.
	 */
	private int headerSize = 48; // header size in bytes.

	private int maxHeaderSize = 48; // maximum header size in bytes.

	private Vector listeners; // List of listeners
}
