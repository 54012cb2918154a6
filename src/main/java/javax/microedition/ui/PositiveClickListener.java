/*
 * Sends the command that showCommands last bound to the positive button to
 * CommandMenu.dispatchCommand.
 */
package javax.microedition.ui;

import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
  final CommandMenu menu;
  
  PositiveClickListener(CommandMenu menu) {
    this.menu = menu;
  }
  
  @Override
  public final void onClick(View view) {
    CommandMenu.dispatchCommand(this.menu.positiveCommand);
  }
}
