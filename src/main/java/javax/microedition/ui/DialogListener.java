package javax.microedition.ui;

final class DialogListener implements CommandListener {
  final CommandDialog dialog;
  
  DialogListener(CommandDialog paramCommandDialog) {
    this.dialog = paramCommandDialog;
  }
  
  @Override
  public final void onCommand(Command paramCommand, Displayable paramDisplayable) {
    // Without a listener, any command just closes the dialog. With one, the built-in OK is passed
    // on as Displayable.EMPTY_LABEL.
    if (this.dialog.listener != null) {
      if (paramCommand == CommandDialog.okCommand)
        paramCommand = Displayable.EMPTY_LABEL; 
      this.dialog.listener.onCommand(paramCommand, paramDisplayable);
    } else {
      this.dialog.postUpdate(false);
    } 
  }
}
