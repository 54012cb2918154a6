package javax.microedition.ui;

import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
  final CommandMenu menu;
  
  PositiveClickListener(CommandMenu paramCommandMenu) {
    this.menu = paramCommandMenu;
  }
  
  @Override
  public final void onClick(View paramView) {
    // Sends whichever command showCommands last placed on the positive button.
    CommandMenu.dispatchCommand(this.menu.positiveCommand);
  }
}
