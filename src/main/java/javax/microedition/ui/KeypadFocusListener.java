/*
 * Whenever a keypad control key gains or loses focus, hands focus back to the host canvas surface
 * so key input keeps reaching it, and logs the view with its new focus state.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class KeypadFocusListener implements View.OnFocusChangeListener {
    final KeypadLayout keypad;

    KeypadFocusListener(KeypadLayout keypadLayout) {
        this.keypad = keypadLayout;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        this.keypad.host.surface.requestFocus();
        Log.i("KeyEmulator-onFocusChange", new StringBuilder(String.valueOf(view.toString())).append(" focus=").append(hasFocus).toString());
    }
}
