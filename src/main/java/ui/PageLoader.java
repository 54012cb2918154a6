/*
 * Queue and worker for decoding sprite pages. enqueue adds a bank, row and column triple unless an
 * equal one is waiting; the thread takes the oldest request, turns that page's bytes from
 * bankPages into an Image in SpriteLoader.sprites, then drops the bytes. It waits 100 ms after
 * each pass, handling at most one request per pass.
 */
package ui;

import app.sprite.SpriteLoader;
import java.util.Vector;

import javax.microedition.ui.Image;

// Background thread that decodes queued sprite pages into images.
public final class PageLoader extends Thread {
    /**
     * One byte[][] per bank, each entry holding a page's encoded image bytes until it is decoded
     * and set to null.
     */
    public static Vector bankPages = new Vector();

    static Vector pendingLoads = new Vector();

    short row;

    short col;

    /**
     * Bank of the last request taken; set to -1 after a decode.
     */
    short bank;

    public PageLoader() {
        this.bank = -1;
        start();
    }

    public static void enqueue(short bank, short row, short col) {
        short[] request = new short[3];
        request[0] = bank;
        request[1] = row;
        request[2] = col;
        int i = pendingLoads.size();
        for (int j = 0; j < i; j++) {
            short[] queued = (short[]) pendingLoads.elementAt(j);
            if (queued[0] == request[0] && queued[1] == request[1] && queued[2] == request[2])
                return;
        }
        pendingLoads.addElement(request);
    }

    @Override
    public final void run() {
        while (true) {
            if (pendingLoads.size() > 0) {
                short[] request = (short[]) pendingLoads.firstElement();
                bank = request[0];
                row = request[1];
                col = request[2];
                pendingLoads.removeElementAt(0);
                short[][] tiles = SpriteLoader.getTiles(bank);
                // Each column entry in a tile row holds five shorts, and the fifth is the page
                // index, so column 2 reads index 14. A page that already has an image is skipped.
                if (SpriteLoader.getSprites(bank) == null || SpriteLoader.getSprites(bank)[tiles[row][col * 5 + 4]] == null) {
                    byte[][] pages = (byte[][]) bankPages.elementAt(bank);
                    Image img = Image.createImage(pages[tiles[row][col * 5 + 4]], (pages[tiles[row][col * 5 + 4]]).length);
                    Image[] ims = SpriteLoader.getSprites(bank);
                    if (ims == null)
                        ims = new Image[pages.length];
                    ims[tiles[row][col * 5 + 4]] = img;
                    SpriteLoader.sprites.setElementAt(ims, bank);
                    pages[tiles[row][col * 5 + 4]] = null;
                    bankPages.setElementAt(pages, bank);
                    this.bank = -1;
                }
            }
            try {
                synchronized (this) {
                    wait(100L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
