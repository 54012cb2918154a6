/*
 * Clicking the close button closes the dialog through an undelayed DialogHandler message.
 */
package javax.microedition.ui;

import android.view.View;

final class DialogCancelListener implements View.OnClickListener {
  final CommandDialog dialog;
  
  DialogCancelListener(CommandDialog dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick(View view) {
    this.dialog.postUpdate(false);
  }
}
