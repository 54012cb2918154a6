/*
 * Forwards each command to the dialog's listener, replacing okCommand with
 * Displayable.EMPTY_LABEL. With no listener set, any command closes the dialog at once.
 */
package javax.microedition.ui;

final class DialogListener implements CommandListener {
  final CommandDialog dialog;
  
  DialogListener(CommandDialog dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public final void onCommand(Command command, Displayable displayable) {
    if (this.dialog.listener != null) {
      if (command == CommandDialog.okCommand)
        command = Displayable.EMPTY_LABEL; 
      this.dialog.listener.onCommand(command, displayable);
    } else {
      this.dialog.postUpdate(false);
    } 
  }
}
