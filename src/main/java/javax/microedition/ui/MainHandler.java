package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Applies DisplayHost state to its dialog on the handler's thread. Messages that arrive before the
 * dialog exists are dropped.
 */
final class MainHandler extends Handler {
    final DisplayHost display;

    MainHandler(DisplayHost displayHost) {
        this.display = displayHost;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        if (this.display.dialog == null) {
            return;
        }
        switch (message.what) {
            // 3145729 re-applies the body, items, listener, timeout, title and picture, then
            // signals a content change.
            case 3145729:
                this.display.dialog.setBody(this.display.text);
                CommandDialog hostDialog = this.display.dialog;
                Vector vector = this.display.items;
                hostDialog.setItems(vector);
                CommandDialog hostDialog2 = this.display.dialog;
                Ticker ticker = this.display.screen;
                CommandDialog.prepare();
                this.display.dialog.setListener(this.display.owner);
                this.display.dialog.setTimeout(this.display.timeout);
                this.display.dialog.setTitleText(this.display.title);
                this.display.dialog.updatePicture(this.display.model);
                this.display.dialog.onContentChanged();
                break;
            // 3145730 refreshes only the body.
            case 3145730:
                this.display.dialog.setBody(this.display.text);
                break;
            // 3149824 swaps the current screen and signals a content change.
            case 3149824:
                this.display.dialog.setCurrentScreen(this.display.listener);
                this.display.dialog.onContentChanged();
                break;
        }
        super.handleMessage(message);
    }
}
