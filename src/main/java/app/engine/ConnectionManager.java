/*
 * Runs a two-way packet link over a socket and keeps the send queue and receive queue that the
 * rest of the game uses. The first send() starts run() on its own thread; run() opens the streams
 * and starts a ReaderThread and a WriterThread, and both only do work while state is 2. Each
 * direction keeps its own sequence counter, and the counter sets a per-packet key for
 * encode/decode. close() stops both threads, closes the streams and moves the state to 3; only
 * setUrl() returns it to 0, so a new connection can be opened only after that call.
 */
package app.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import main.GameMain;
import main.GameUtil;
import main.PacketCodec;
import main.PassportTask;
import main.TaskQueue;

/** Two-way message transport over a stream connection (reader/writer threads, sequence-keyed byte cipher). */
public final class ConnectionManager implements Runnable {
  /**
   * Static, so it counts across every manager; WriterThread adds one for each outbox entry it
   * handles while billingPlatform is 6.
   */
  public static int sentCount;
  public Vector received;
  ReaderThread readThread;
  WriterThread writeThread;
  Vector outbox;
  /**
   * 0 idle, 1 connecting, 2 open, 3 closed; the reader and writer threads poll this value and act
   * only on 2.
   */
  byte state;
  private SocketConnection connection;
  PacketCodec codec;
  DataInputStream input;
  DataOutputStream output;
  boolean headerSent;
  private String url;
  int sendSeq;
  int recvSeq;
  public ConnectionManager() {
    this.received = new Vector();
    this.outbox = new Vector();
    this.state = 0;
    this.codec = new PacketCodec();
    this.headerSent = false;
    // Both counters begin at the same value and advance once per packet in their own thread, so
    // each packet gets a different key.
    this.sendSeq = 6387475;
    this.recvSeq = 6387475;
  }
  /** Scrambles one outgoing byte with the given key. */
  static byte encode(byte value, final byte key) {
    // Adds the key mod 256, inverts the low 8 bits, then XORs with the key shifted left one bit.
    // Example: value 0x10, key 0x01 gives sum 0x11, inverted 0xEE, XOR 0x02, result 0xEC.
    return (byte) ((~((value & 0xFF) + key & 0xFF) & 0xFF) ^ key << 1 & 0xFF);
  }
  /** Reverses {@link #encode(byte, byte)} for the same key. */
  static byte decode(byte value, final byte key) {
    // Undoes encode step by step: XOR with key<<1, invert, then subtract the key mod 256. Example:
    // 0xEC, key 0x01 gives 0xEE, then 0x11, then 0x10.
    return (byte) ((~((value ^ key << 1) & 0xFF) & 0xFF) + 256 - key & 0xFF);
  }
  public final void setUrl(final String url) {
    this.url = url;
    // Resetting to 0 lets the next send() open a fresh connection; in state 3, send() only queues
    // data.
    this.state = 0;
  }
  public final synchronized void send(final byte[] array) {
    // Only the first send in state 0 starts a connection, and it clears both queues, so data left
    // from an earlier session is dropped; later sends are queued for the writer.
    if (this.state == 0) {
      this.state = 1;
      this.outbox.removeAllElements();
      this.received.removeAllElements();
      new Thread(this).start();
    }
    this.outbox.addElement(array);
  }
  public final boolean isClosed() {
    return this.state == 3;
  }
  public final boolean isOpen() {
    return this.state == 2;
  }
  /** Set by WriterThread once the gateway header has gone out. */
  public final boolean isHeaderSent() {
    return headerSent;
  }
  public final void close() {
    if (this.writeThread != null) {
      this.writeThread.stop();
      this.writeThread = null;
    }
    if (this.readThread != null) {
      this.readThread.stop();
      this.readThread = null;
    }
    if (this.input != null) {
      try {
        this.input.close();
      } catch (IOException ex) { /* ignore */ }
      this.input = null;
    }
    if (this.output != null) {
      try {
        this.output.close();
      } catch (IOException ex) { /* ignore */ }
      this.output = null;
    }
    if (this.connection != null) {
      try {
        this.connection.close();
      } catch (IOException ex) { /* ignore */ }
      this.connection = null;
    }
    // Set last, after every resource is released, so isClosed() means the streams are gone.
    this.state = 3;
  }
  @Override
  public final void run() {
    try {
      this.state = 1;
      // Each new connection restarts both counters, so the keys begin again from the same point.
      this.sendSeq = 6387475;
      this.recvSeq = 6387475;
      this.connection = (SocketConnection)
        Connector.open(this.url);
      this.input = this.connection.openDataInputStream();
      this.output = this.connection.openDataOutputStream();
      this.readThread = new ReaderThread(this);
      this.writeThread = new WriterThread(this);
      // Set only after both streams exist, because the threads already run and begin reading and
      // writing as soon as they see state 2.
      this.state = 2;
    } catch (IOException e) {
      GameUtil.init();
      this.close();
      e.printStackTrace();
      // When a connection fails just after an account switch, a passport task is queued once and
      // the flag is cleared.
      if (GameMain.accountSwitched) {
        TaskQueue.enqueue(new PassportTask((byte) 1));
        GameMain.accountSwitched = false;
      }
    }
  }
}
