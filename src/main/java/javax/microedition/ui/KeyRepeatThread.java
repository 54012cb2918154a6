/*
 * Background loop that, about every 150 ms until the activity is finishing, walks every registered
 * KeypadLayout and, for each whose repeating flag is set, logs its pressed code and calls
 * CanvasBase.onBackground(). KeypadLayout starts a single instance, and KeypadTouchListener sets
 * and clears the flag.
 */
package javax.microedition.ui;

import android.util.Log;

import java.util.Iterator;

import javax.microedition.AppContextHolder;

final class KeyRepeatThread extends Thread {
    final KeypadLayout keypad;

    KeyRepeatThread(KeypadLayout keypadLayout) {
        this.keypad = keypadLayout;
    }

    @Override // java.lang.Runnable, java.lang.Thread
    public final void run() {
        while (!AppContextHolder.context.isFinishing()) {
            Iterator it = KeypadLayout.activeKeypads.iterator();
            while (it.hasNext()) {
                KeypadLayout keypadLayout = (KeypadLayout) it.next();
                // repeating is volatile, so changes made on the touch thread are seen here on the
                // next pass.
                if (keypadLayout.repeating) {
                    Log.i("keyRepeated", "keyRepeated:" + keypadLayout.pressedCode);
                    CanvasBase.onBackground();
                }
            }
            try {
                Thread.sleep(150L);
            } catch (InterruptedException unused) {
            }
        }
    }
}
