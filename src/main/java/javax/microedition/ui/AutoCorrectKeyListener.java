/*
 * Key listener for a TextField editor that reports a type built from the editor's earlier type
 * plus one flag, and passes each back-key release to the field's ValueListener. TextField installs
 * it, with that earlier type, when the input mode's high flags equal 1048576.
 */
package javax.microedition.ui;

import android.text.Editable;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

final class AutoCorrectKeyListener extends TextKeyListener {
    final TextField owner;
    private final int baseType;

    AutoCorrectKeyListener(TextField textField, TextKeyListener.Capitalize capitalize, int baseType) {
        super(capitalize, true);
        this.owner = textField;
        this.baseType = baseType;
    }

    @Override // android.text.method.TextKeyListener
    public final int getInputType() {
        // 8192 is InputType's word-capitalization flag (0x2000), so the reported type matches the
        // value TextField sets just before installing this listener.
        return this.baseType | 8192;
    }

    @Override // android.text.method.TextKeyListener
    public final boolean onKeyUp(View view, Editable editable, int keyCode, KeyEvent event) {
        // Key code 4 is KeyEvent.KEYCODE_BACK, and all other keys are ignored; returning false
        // means the release is not reported as consumed.
        if (this.owner.listener != null && keyCode == 4) {
            this.owner.listener.onValueChanged(keyCode);
        }
        return false;
    }
}
