/*
 * Forwards commands from a MessageDialog to the dialog's own CommandListener, doing nothing while
 * none is set.
 */
package javax.microedition.ui;

final class DialogCommandRelay implements CommandListener {
    final MessageDialog dialog;

    DialogCommandRelay(MessageDialog messageDialog) {
        this.dialog = messageDialog;
    }

    @Override // javax.microedition.ui.CommandListener
    public final void onCommand(Command command, Displayable displayable) {
        if (this.dialog.commandListener != null) {
            // OK_LABEL reaches the listener as EMPTY_LABEL; every other command passes through
            // unchanged.
            Command relayed = command == Displayable.OK_LABEL ? Displayable.EMPTY_LABEL : command;
            this.dialog.commandListener.onCommand(relayed, displayable);
        }
    }
}
