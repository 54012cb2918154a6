/*
 * Fills the context menu from the menu's commands, then from extraCommands, skipping null entries
 * and kind 7. Each item uses the command's getId as its item id and order as its position, and
 * shares menuItemListener. clear runs first, so reopening the menu does not duplicate items. When
 * commands is null, the menu is left untouched.
 */
package javax.microedition.ui;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.Vector;

final class MenuCreateListener implements View.OnCreateContextMenuListener {
  final CommandMenu menu;
  
  MenuCreateListener(CommandMenu menu) {
    this.menu = menu;
  }
  
  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    if (this.menu.commands != null) {
      contextMenu.clear();
      for (Command command : (Vector<Command>) this.menu.commands) {
        if (command != null && command.kind != 7) {
          MenuItem menuItem = contextMenu.add(16773121, command.getId(), command.order, command.label);
          menuItem.setOnMenuItemClickListener(this.menu.menuItemListener);
        } 
      } 
      if (this.menu.extraCommands.size() > 0)
        for (Command command : (Vector<Command>) this.menu.extraCommands) {
          if (command != null && command.kind != 7) {
            MenuItem menuItem = contextMenu.add(16773121, command.getId(), command.order, command.label);
            menuItem.setOnMenuItemClickListener(this.menu.menuItemListener);
          } 
        }  
    } 
  }
}
