/*
 * Reads framed packets for one ConnectionManager, checks them and places their payloads in the
 * manager's received queue. Each frame is a short length followed by that many ciphered bytes: a
 * checksum byte, a packed flag and the payload. A bad checksum or any read error closes the whole
 * connection. stop() only clears the thread field, so the loop ends at its next check.
 */
package app.engine;

import main.GameMain;
import main.GameUtil;

/** Thread that reads and deciphers incoming packets for its {@link ConnectionManager}. */
final class ReaderThread implements Runnable {
  private volatile Thread thread;
  final ConnectionManager owner;
  public ReaderThread(final ConnectionManager owner) {
    this.owner = owner;
    this.thread = new Thread(this);
    this.thread.start();
  }
  public final void stop() {
    this.thread = null;
  }
  @Override
  public final void run() {
    // Loops only while this object's own thread is still the registered one; stop() clears that
    // field, which ends the loop.
    while (Thread.currentThread() == this.thread) {
      try {
        if (this.owner.state == 2) {
          // A length of zero or less reads no body and the loop goes on.
          final short length = this.owner.input.readShort();
          if (length > 0) {
            final byte[] packet = new byte[length];
            int offset = 0;
            // read() may return fewer bytes than asked, so the loop keeps reading until the buffer
            // is full.
            while (packet.length - offset != 0) {
              offset += this.owner.input.read(packet, offset, packet.length - offset);
            }
            ++this.owner.recvSeq;
            if (this.owner.recvSeq == Integer.MAX_VALUE) {
              this.owner.recvSeq = 6387475;
            }
            // Key is the low byte of the counter, inverted. Example: a counter whose value mod 256
            // is 20 gives key 235.
            final byte key = (byte) (~(this.owner.recvSeq % 256) & 0xFF);
            // first byte is the checksum, the next one flags a packed payload
            int checksum = 0;
            // The checksum is the signed sum of the decoded bytes after the checksum byte,
            // matching what WriterThread sums before it encodes.
            for (int i = 1, count = packet.length; i < count; ++i) {
              packet[i] = ConnectionManager.decode(packet[i], key);
              checksum += packet[i];
            }
            packet[0] = ConnectionManager.decode(packet[0], key);
            // Any mismatch drops the packet and closes the connection; the loop then ends because
            // close() cleared this thread's field.
            if (packet[0] != (byte) (checksum % 256 & 0xFF)) {
              GameUtil.init();
              this.owner.close();
              continue;
            }
            final byte[] body = new byte[packet.length - 1];
            System.arraycopy(packet, 1, body, 0, packet.length - 1);
            // A flag byte of 1 means the payload is passed through codec.unpack before it is
            // queued.
            final boolean packed = body[0] == 1;
            byte[] payload = new byte[body.length - 1];
            System.arraycopy(body, 1, payload, 0, payload.length);
            if (packed) {
              payload = this.owner.codec.unpack(payload);
            }
            // Payloads that arrive while the intro runs are dropped and never queued.
            if (!GameMain.isIntroRunning()) {
              this.owner.received.addElement(payload);
            }
          }
        }
        Thread.yield();
      } catch (Exception e) {
        // ConnectionManager.close() stopped this reader before it closed the stream: no loss.
        if (Thread.currentThread() != this.thread) {
          return;
        }
        GameUtil.init();
        this.owner.close();
        e.printStackTrace();
      }
    }
  }
}
