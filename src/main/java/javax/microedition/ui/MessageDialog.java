/*
 * Dialog window that holds a TextField editor above a CommandMenu in a vertical layout, used by
 * DialogScreen. The constructor builds the whole view; later setters either store fields or pass
 * straight to the TextField, which applies text, max size and input mode to its EditText through
 * its own posted messages. The item vector is shared with the caller and shown again through
 * setItems or update().
 */
package javax.microedition.ui;

import android.app.Dialog;
import android.widget.LinearLayout;

import java.util.Vector;

import javax.microedition.AppContextHolder;

final class MessageDialog extends Dialog {
    private String title;
    public ValueListener listener;
    CommandListener commandListener;
    /**
     * Relay that turns OK_LABEL into EMPTY_LABEL before calling commandListener.
     */
    CommandListener internalListener = new DialogCommandRelay(this);
    private TextField content;
    LinearLayout root;
    CommandMenu panel;
    public Vector items = new Vector();

    public MessageDialog(String title, String text, int maxSize, int inputMode, ValueListener valueListener) {
        super(AppContextHolder.context);
        this.root = new LinearLayout(AppContextHolder.context);
        // 1 is LinearLayout.VERTICAL, so the editor sits above the command panel.
        this.root.setOrientation(1);
        // The field has no label. maxSize is its max length, and createView must run before
        // getView.
        this.content = new TextField(null, text, maxSize, inputMode);
        this.content.createView();
        // The ValueListener goes to the field, whose key listeners call it on back-key release;
        // the dialog's own listener field is set only by setListener.
        this.content.setListener(valueListener);
        this.root.addView(this.content.getView(), new LinearLayout.LayoutParams(-1, -2));
        setDialogTitle(title);
        setContentView(this.root);
        this.panel = new CommandMenu();
        this.panel.build();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        this.root.addView(this.panel.getView(), layoutParams);
    }

    public static void reset() {
    }

    public final int setMaxSize(int maxSize) {
        // Returns the length stored in the field; the editor's filter changes when the field's
        // posted message runs.
        return this.content.setMaxSize(maxSize);
    }

    final void update() {
        this.panel.refresh();
    }

    public final void setText(String text) {
        this.content.setText(text);
    }

    final void setItems(Vector items) {
        // Keeps the caller's Vector reference, so later additions show on the next refresh without
        // another setItems.
        this.items = items;
        this.panel.setCommands(this.items);
        this.panel.refresh();
    }

    public final void setListener(ValueListener valueListener) {
        this.listener = valueListener;
    }

    public final void setCommandListener(CommandListener commandListener) {
        // Written under Display.displayLock, the lock object held by the Display class.
        synchronized (Display.displayLock) {
            this.commandListener = commandListener;
        }
    }

    public final String getText() {
        return this.content.getText();
    }

    public final void setDialogTitle(String title) {
        this.title = title;
        // Keeps the title in a field as well as on the window.
        super.setTitle(this.title);
    }

    public final void setInputMode(int inputMode) {
        this.content.setInputMode(inputMode);
    }

    public final int getInputMode() {
        return this.content.getInputMode();
    }

    public final void resetContent() {
        this.content.reset();
    }
}
