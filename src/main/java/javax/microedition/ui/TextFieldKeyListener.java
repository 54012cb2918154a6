/*
 * Keeps its TextField so key events can reach the field's listener; DialerKeyListener filters
 * which characters can be typed.
 */
package javax.microedition.ui;

import android.text.Editable;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * Phone-number key listener (input mode 3) that reports input type 3. On key-up of code 4, the
 * back key, it notifies the field's listener with 4.
 */
final class TextFieldKeyListener extends DialerKeyListener {
    final TextField owner;

    TextFieldKeyListener(TextField textField) {
        this.owner = textField;
    }

    @Override // android.text.method.DialerKeyListener
    public final int getInputType() {
        // 3 is InputType.TYPE_CLASS_PHONE, which asks the soft keyboard for a phone keypad.
        return 3;
    }

    @Override // android.text.method.MetaKeyKeyListener
    public final boolean onKeyUp(View view, Editable editable, int keyCode, KeyEvent event) {
        // Like the other field listeners, the base key-up handling is skipped and the event is
        // not consumed.
        if (this.owner.listener != null && keyCode == 4) {
            this.owner.listener.onValueChanged(keyCode);
        }
        return false;
    }
}
