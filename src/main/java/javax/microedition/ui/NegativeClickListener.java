/*
 * Sends the command that showCommands last bound to the negative button to
 * CommandMenu.dispatchCommand.
 */
package javax.microedition.ui;

import android.view.View;

final class NegativeClickListener implements View.OnClickListener {
  final CommandMenu menu;
  
  NegativeClickListener(CommandMenu menu) {
    this.menu = menu;
  }
  
  @Override
  public final void onClick(View view) {
    CommandMenu.dispatchCommand(this.menu.negativeCommand);
  }
}
