/*
 * Key listener on the keypad table that first pulls focus to the host surface, then forwards the
 * raw Android key code and event to the surface's onKeyDown.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

final class KeypadKeyListener implements View.OnKeyListener {
    final KeypadLayout keypad;

    KeypadKeyListener(KeypadLayout keypadLayout) {
        this.keypad = keypadLayout;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean requestFocus = this.keypad.host.surface.requestFocus();
        Log.i("onKey", new StringBuilder(String.valueOf(view.toString())).append(" focus=").append(requestFocus).append(" keyCode=").append(keyCode).toString());
        // Both down and up events go to onKeyDown, since the event's action is not checked.
        this.keypad.host.surface.onKeyDown(keyCode, keyEvent);
        // Returning true consumes every key event, so the table never handles one itself.
        return true;
    }
}
