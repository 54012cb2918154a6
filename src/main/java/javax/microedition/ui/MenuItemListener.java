/*
 * Matches the clicked item id against getId, first in commands and then in extraCommands. The
 * first command with a non-null tag is dispatched. The cancelCommand id dispatches nothing. Every
 * path returns false, so the click is not marked handled.
 */
package javax.microedition.ui;

import android.view.MenuItem;

import java.util.Vector;

final class MenuItemListener implements MenuItem.OnMenuItemClickListener {
  final CommandMenu menu;
  
  MenuItemListener(CommandMenu menu) {
    this.menu = menu;
  }
  
  @Override
  public final boolean onMenuItemClick(MenuItem item) {
    int id = item.getItemId();
    if (id != CommandMenu.cancelCommand.getId()) {
      for (Command command : (Vector<Command>) this.menu.commands) {
        if (command != null && command.getId() == id && command.tag != null) {
          CommandMenu.dispatchCommand(command);
          return false;
        } 
      } 
      for (Command command : (Vector<Command>) this.menu.extraCommands) {
        if (command != null && command.getId() == id && command.tag != null) {
          CommandMenu.dispatchCommand(command);
          return false;
        } 
      } 
    } 
    return false;
  }
}
