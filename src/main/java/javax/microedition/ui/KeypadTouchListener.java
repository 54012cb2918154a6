/*
 * Turns touches on keypad buttons into key presses on the host canvas. The button id selects a key
 * code; ACTION_DOWN sends onKeyDown and marks the key held for KeyRepeatThread, while ACTION_UP
 * sends onKeyUp and clears it. Other actions, such as move or cancel, change nothing.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

final class KeypadTouchListener implements View.OnTouchListener {
    final KeypadLayout keypad;

    KeypadTouchListener(KeypadLayout keypadLayout) {
        this.keypad = keypadLayout;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // map the button id to its key code
        int code = -1;
        // Digits 0 to 9 map to their character codes 48 to 57, '*' (101) to 42 and '#' (107) to
        // 35. The soft keys send -6 (left, 100) and -7 (right, 108); the arrows send 1 up, 6 down,
        // 2 left and 5 right, and OK sends 8. Any other id leaves -1, and that touch is ignored.
        switch (view.getId()) {
            case 0:
                code = 48;
                break;
            case 1:
                code = 49;
                break;
            case 2:
                code = 50;
                break;
            case 3:
                code = 51;
                break;
            case 4:
                code = 52;
                break;
            case 5:
                code = 53;
                break;
            case 6:
                code = 54;
                break;
            case 7:
                code = 55;
                break;
            case 8:
                code = 56;
                break;
            case 9:
                code = 57;
                break;
            case 100:
                code = -6;
                break;
            case 101:
                code = 42;
                break;
            case 102:
                code = 1;
                break;
            case 103:
                code = 6;
                break;
            case 104:
                code = 8;
                break;
            case 105:
                code = 2;
                break;
            case 106:
                code = 5;
                break;
            case 107:
                code = 35;
                break;
            case 108:
                code = -7;
                break;
        }
        if (code != -1) {
            switch (motionEvent.getAction()) {
                case 0:
                    Log.i("onTouch", "ACTION_DOWN:" + code);
                    this.keypad.host.onKeyDown(code);
                    // code is known not to be -1 here, so this sets repeating to true, and
                    // pressedCode records the held key for the repeat thread's log.
                    this.keypad.repeating = code != -1;
                    this.keypad.pressedCode = code;
                    break;
                case 1:
                    Log.i("onTouch", "ACTION_UP:" + code);
                    this.keypad.host.onKeyUp(code);
                    // The expression is always false, so a release ends repeating and resets
                    // pressedCode to -1.
                    this.keypad.repeating = -1 != -1;
                    this.keypad.pressedCode = -1;
                    break;
            }
        }
        // Returns true for every touch, including ids with no key code, so the buttons never run
        // their own touch handling.
        return true;
    }
}
