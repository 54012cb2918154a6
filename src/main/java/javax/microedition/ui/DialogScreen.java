/*
 * Text-entry screen that holds title, text, max size, input mode, listeners and commands, and
 * shows them in a MessageDialog. Before show() the setters only store values, which show() passes
 * to the dialog it builds once. After that, setters post a message to a UiHandler, which copies
 * the stored fields into the dialog on its looper thread. The handler is static, so messages go to
 * whichever screen was shown most recently.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.view.View;

import java.util.Vector;

import javax.microedition.AppContextHolder;

public final class DialogScreen implements ModalPanel {
    /**
     * Shared by every instance and assigned only in show(); while it is null, notifyChanged and
     * addItem post nothing.
     */
    private static Handler uiHandler;
    CommandListener commandListener;
    MessageDialog dialog;
    ValueListener listener;
    /**
     * Input mode handed to the TextField, whose low 16 bits must be 0 to 5 when the dialog applies
     * it.
     */
    int mode;
    String label;
    StringBuffer text;
    String title;
    Vector items = new Vector();
    private Ticker ticker;
    int maxSize;

    public DialogScreen(String title, String text, int maxSize) {
        this.text = new StringBuffer();
        this.title = title;
        this.text.append(text);
        this.maxSize = maxSize;
        this.mode = 0;
    }

    /**
     * Message 3145729 makes UiHandler reapply title, text, max size, input mode and command
     * listener in one pass.
     */
    private static void notifyChanged() {
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(3145729);
        }
    }

    /**
     * Returns the stored size. The dialog's max size updates later on the handler's thread.
     */
    public final int setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        notifyChanged();
        return this.maxSize;
    }

    public final void show() {
        if (this.dialog == null) {
            // Runs before the UiHandler is built, because a Handler made without a Looper argument
            // binds to the current thread's Looper.
            AppContextHolder.prepareLooper();
            this.dialog = new MessageDialog(this.title, this.text.toString(), this.maxSize, this.mode, this.listener);
            this.dialog.setItems(this.items);
            MessageDialog.reset();
            this.dialog.setCommandListener(this.commandListener);
            this.dialog.setListener(this.listener);
            uiHandler = new UiHandler(this);
        }
        // Re-tags every non-null command with this screen on every call, including commands placed
        // in items without addItem.
        for (Command command : (Vector<Command>) this.items) {
            if (command != null) {
                command.tag = this;
            }
        }
        // Calling show() again on a visible dialog only refreshes the tags.
        if (!this.dialog.isShowing()) {
            this.dialog.show();
        }
    }

    public final void setText(String text) {
        this.text.setLength(0);
        this.text.append(text);
        notifyChanged();
    }

    public final void setListener(ValueListener valueListener) {
        this.listener = valueListener;
    }

    public final void addItem(Command command) {
        // Null is rejected, and EMPTY_LABEL is skipped without error, so it never enters the
        // command list.
        if (command == null) {
            throw new NullPointerException();
        }
        if (command != Displayable.EMPTY_LABEL) {
            command.tag = this;
            this.items.add(command);
            if (uiHandler != null) {
                // Message 3145730 makes UiHandler reload the item vector into the dialog's command
                // panel.
                uiHandler.sendEmptyMessage(3145730);
            }
        }
    }

    public final void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
        notifyChanged();
    }

    @Override // javax.microedition.ui.ModalPanel
    public final void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    @Override // javax.microedition.ui.ModalPanel
    public final Vector getItems() {
        return this.items;
    }

    @Override // javax.microedition.ui.ModalPanel
    public final CommandListener getMenu() {
        return this.commandListener;
    }

    @Override // javax.microedition.ui.ModalPanel
    public final View getView() {
        // No view of its own; the content lives in the separate dialog window.
        return null;
    }

    public final Ticker getTicker() {
        return this.ticker;
    }

    /**
     * Reads the editor's live text, so show() must have created the dialog first.
     */
    public final String getText() {
        return this.dialog.getText();
    }

    public final void setMode(int mode) {
        this.mode = mode;
        notifyChanged();
    }

    public final int getMode() {
        // Once the dialog exists, its field's mode is returned, even if a setMode message has not
        // yet been handled.
        return this.dialog != null ? this.dialog.getInputMode() : this.mode;
    }
}
