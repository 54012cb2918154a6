/*
 * Handler that copies a DisplayHost's fields into its CommandDialog when messages arrive, and
 * ignores every message while the host has no dialog. Message 3145729 reapplies body, items,
 * listener, timeout, title and picture; 3145730 reapplies only the body; 3149824 sets the return
 * screen. The first and last end with onContentChanged so the dialog refreshes.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

final class MainHandler extends Handler {
    final DisplayHost host;

    MainHandler(DisplayHost displayHost) {
        this.host = displayHost;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        if (this.host.dialog == null) {
            return;
        }
        switch (message.what) {
            case 3145729:
                this.host.dialog.setBody(this.host.text);
                this.host.dialog.setItems(this.host.items);
                CommandDialog.prepare();
                this.host.dialog.setListener(this.host.commandListener);
                this.host.dialog.setTimeout(this.host.timeout);
                this.host.dialog.setTitleText(this.host.title);
                this.host.dialog.updatePicture(this.host.image);
                this.host.dialog.onContentChanged();
                break;
            case 3145730:
                // Unlike UiHandler, where 3145730 reloads the items, here that code refreshes only
                // the body text.
                this.host.dialog.setBody(this.host.text);
                break;
            case 3149824:
                this.host.dialog.setCurrentScreen(this.host.returnScreen);
                this.host.dialog.onContentChanged();
                break;
        }
        super.handleMessage(message);
    }
}
