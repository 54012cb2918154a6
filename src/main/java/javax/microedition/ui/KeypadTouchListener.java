package javax.microedition.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on keypad buttons into key presses on the host canvas. Digits send 48–57, the
 * character codes of '0'–'9', and '*' and '#' send 42 and 35.
 */
final class KeypadTouchListener implements View.OnTouchListener {
    final KeypadLayout keypad;

    KeypadTouchListener(KeypadLayout keypadLayout) {
        this.keypad = keypadLayout;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        KeypadLayout keypadLayout = this.keypad;
        // map the button id to its key code
        int i = -1;
        switch (view.getId()) {
            case 0:
                i = 48;
                break;
            case 1:
                i = 49;
                break;
            case 2:
                i = 50;
                break;
            case 3:
                i = 51;
                break;
            case 4:
                i = 52;
                break;
            case 5:
                i = 53;
                break;
            case 6:
                i = 54;
                break;
            case 7:
                i = 55;
                break;
            case 8:
                i = 56;
                break;
            case 9:
                i = 57;
                break;
            case 100:
                i = -6;
                break;
            case 101:
                i = 42;
                break;
            case 102:
                i = 1;
                break;
            case 103:
                i = 6;
                break;
            case 104:
                i = 8;
                break;
            case 105:
                i = 2;
                break;
            case 106:
                i = 5;
                break;
            case 107:
                i = 35;
                break;
            case 108:
                i = -7;
                break;
        }
        int i2 = i;
        // Ids outside the table leave -1 and are ignored. Only down (0) and up (1) act, and moves
        // and other actions do nothing.
        if (i != -1) {
            switch (motionEvent.getAction()) {
                case 0:
                    Log.i("onTouch", "ACTION_DOWN:" + i2);
                    this.keypad.host.onKeyDown(i2);
                    // Down starts repeating and records the code for the repeat thread. Up clears
                    // both.
                    this.keypad.repeating = i2 != -1;
                    this.keypad.pressedCode = i2;
                    break;
                case 1:
                    Log.i("onTouch", "ACTION_UP:" + i2);
                    this.keypad.host.onKeyUp(i2);
                    this.keypad.repeating = -1 != -1;
                    this.keypad.pressedCode = -1;
                    break;
            }
        }
        // Returns true for every touch, including unmapped ones, so the buttons' own click
        // handling never runs.
        return true;
    }
}
