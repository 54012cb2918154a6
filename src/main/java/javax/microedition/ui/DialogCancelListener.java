package javax.microedition.ui;

import android.view.View;

/**
 * Close button for dialogs with timeout -2; it closes the dialog at once.
 */
final class DialogCancelListener implements View.OnClickListener {
  final CommandDialog dialog;
  
  DialogCancelListener(CommandDialog paramCommandDialog) {
    this.dialog = paramCommandDialog;
  }
  
  @Override
  public final void onClick(View paramView) {
    this.dialog.postUpdate(false);
  }
}
