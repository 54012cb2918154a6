/*
 * Sends queued packets for one ConnectionManager, checking the outbox about every 100 ms while the
 * manager's state is 2. Each packet gets a checksum, is ciphered with a key from the send counter,
 * and is written as a short length and then the framed bytes. On one billing platform a one-time
 * header goes out before the first packet. Any write error closes the whole connection.
 */
package app.engine;

import main.GameMain;
import main.GameUtil;

/** Thread that enciphers and writes queued packets for its {@link ConnectionManager}. */
final class WriterThread implements Runnable {
  final ConnectionManager owner;
  private Thread thread;
  public WriterThread(final ConnectionManager owner) {
    this.owner = owner;
    this.thread = new Thread(this);
    this.thread.start();
  }
  public final void stop() {
    this.thread = null;
  }
  @Override
  public final void run() {
    while (Thread.currentThread() == this.thread) {
      try {
        if (this.owner.state == 2) {
          while (this.owner.outbox.size() > 0) {
            // Only on billing platform 6 are entries counted and the header sent; a subgame value
            // that is not a number throws here, and the catch closes the connection.
            if (GameMain.billingPlatform == 6) {
              ++ConnectionManager.sentCount;
              // one-time header written before the first packet
              if (!this.owner.headerSent) {
                this.owner.output.writeByte(1);
                this.owner.output.writeInt(
                  Integer.parseInt(GameMain.subgame)
                );
                this.owner.output.writeInt(0);
                this.owner.output.writeInt(0);
                this.owner.headerSent = true;
              }
            }
            // While the intro runs, each entry is still removed below without being written, so
            // queued packets are lost.
            if (!GameMain.isIntroRunning()) {
              byte[] packet = (byte[]) this.owner.outbox.elementAt(0);
              if (packet != null) {
                ++this.owner.sendSeq;
                if (this.owner.sendSeq == Integer.MAX_VALUE) {
                  this.owner.sendSeq = 6387475;
                }
                final byte key = (byte) (~(this.owner.sendSeq % 256)
                  & 0xFF);
                int checksum = 0;
                // Encodes the caller's array in place, so a queued array must not be reused after
                // send().
                for (int i = 0, length = packet.length; i < length; ++i) {
                  checksum += packet[i];
                  packet[i] = ConnectionManager.encode(packet[i], key);
                }
                // The signed sum is reduced so that negative totals still fit in a byte. Example:
                // bytes 1 and -1 sum to 0, giving checksum 0.
                final byte sum = (byte) (checksum % 256 & 0xFF);
                final byte[] framed = new byte[packet.length + 1];
                System.arraycopy(packet, 0, framed, 1, packet.length);
                framed[0] = ConnectionManager.encode(sum, key);
                packet = framed;
              }
              this.owner.output.writeShort(packet.length);
              this.owner.output.write(packet);
            }
            // An entry is removed only after it is written, so on a write error it stays at the
            // head of the queue.
            this.owner.outbox.removeElementAt(0);
            this.owner.output.flush();
          }
        }
        synchronized (this) {
          this.wait(100L);
        }
      } catch (Exception e) {
        GameUtil.init();
        this.owner.close();
      }
    }
  }
}
