package ui;

import app.sprite.SpriteLoader;
import java.util.Vector;

import javax.microedition.ui.Image;

// Background thread that decodes queued sprite pages into images.
public final class PageLoader extends Thread {
    public static Vector bankPages = new Vector();

    static Vector pendingLoads = new Vector();

    short row;

    short col;

    short bank;

    public PageLoader() {
        this.bank = -1;
        start();
    }

    /**
     * A request equal in bank, row and column to a queued one is ignored, so each page is decoded
     * at most once per queue.
     */
    public static void enqueue(short bank, short row, short col) {
        short[] a1 = new short[3];
        a1[0] = bank;
        a1[1] = row;
        a1[2] = col;
        int i = pendingLoads.size();
        for (int j = 0; j < i; j++) {
            short[] a2 = (short[]) pendingLoads.elementAt(j);
            if (a2[0] == a1[0] && a2[1] == a1[1] && a2[2] == a1[2])
                return;
        }
        pendingLoads.addElement(a1);
    }

    @Override
    public final void run() {
        // Takes at most one request per pass and sleeps 100 ms between passes.
        while (true) {
            if (pendingLoads.size() > 0) {
                short[] a1 = (short[]) pendingLoads.firstElement();
                bank = a1[0];
                row = a1[1];
                col = a1[2];
                pendingLoads.removeElementAt(0);
                short[][] tiles = SpriteLoader.getTiles(bank);
                // Each tile row holds five shorts per column, and the fifth is the page index:
                // column 2 reads entry 14. Already decoded pages are skipped.
                if (SpriteLoader.getSprites(a1[0]) == null || SpriteLoader.getSprites(a1[0])[tiles[row][col * 5 + 4]] == null) {
                    short bank2 = a1[0];
                    short r = a1[1];
                    short c = a1[2];
                    tiles = SpriteLoader.getTiles(bank2);
                    byte[][] pages = (byte[][]) bankPages.elementAt(bank2);
                    Image img = Image.createImage(pages[tiles[r][c * 5 + 4]], (pages[tiles[r][c * 5 + 4]]).length);
                    Image[] ims = SpriteLoader.getSprites(bank2);
                    if (ims == null)
                        ims = new Image[pages.length];
                    ims[tiles[r][c * 5 + 4]] = img;
                    SpriteLoader.sprites.setElementAt(ims, bank2);
                    // The raw bytes are dropped once the image exists; later requests for this
                    // slot pass the check above.
                    pages[tiles[r][c * 5 + 4]] = null;
                    bankPages.setElementAt(pages, bank2);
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
