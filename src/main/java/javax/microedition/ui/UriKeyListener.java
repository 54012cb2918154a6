/*
 * Key listener that TextField installs for base input mode 4; it reports type 16 and passes each
 * back-key release to the field's ValueListener.
 */
package javax.microedition.ui;

import android.text.Editable;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

final class UriKeyListener extends TextKeyListener {
    final TextField owner;

    UriKeyListener(TextField textField, TextKeyListener.Capitalize capitalize) {
        super(capitalize, true);
        this.owner = textField;
    }

    @Override // android.text.method.TextKeyListener
    public final int getInputType() {
        // 16 is InputType's URI variation flag (0x10), the type TextField sets right after
        // installing this listener.
        return 16;
    }

    @Override // android.text.method.TextKeyListener
    public final boolean onKeyUp(View view, Editable editable, int keyCode, KeyEvent event) {
        // Only KEYCODE_BACK (4) notifies the listener; false means the release is not consumed
        // here.
        if (this.owner.listener != null && keyCode == 4) {
            this.owner.listener.onValueChanged(keyCode);
        }
        return false;
    }
}
