/*
 * Handler owned by a DialogScreen that applies the screen's stored fields to its MessageDialog on
 * the handler's thread, and ignores every message until that dialog exists. Message 3145729
 * reapplies title, text, max size, input mode and command listener; 3145730 reloads the item
 * vector and refreshes the command panel.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

final class UiHandler extends Handler {
    final DialogScreen owner;

    UiHandler(DialogScreen dialogScreen) {
        this.owner = dialogScreen;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        if (this.owner.dialog == null) {
            return;
        }
        switch (message.what) {
            case 3145729:
                this.owner.dialog.setDialogTitle(this.owner.title);
                this.owner.dialog.setText(this.owner.text.toString());
                MessageDialog.reset();
                this.owner.dialog.setMaxSize(this.owner.maxSize);
                this.owner.dialog.resetContent();
                // The mode is applied after the max size, so the field's posted mode message
                // follows its length message.
                this.owner.dialog.setInputMode(this.owner.mode);
                this.owner.dialog.setCommandListener(this.owner.commandListener);
                break;
            case 3145730:
                this.owner.dialog.setItems(this.owner.items);
                this.owner.dialog.update();
                break;
        }
        super.handleMessage(message);
    }
}
