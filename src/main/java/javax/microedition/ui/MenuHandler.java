/*
 * Any message reruns showCommands on its menu. CommandMenu.refresh posts one when showCommands
 * throws.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

final class MenuHandler extends Handler {
  final CommandMenu menu;
  
  MenuHandler(CommandMenu menu) {
    this.menu = menu;
  }
  
  @Override
  public final void handleMessage(Message message) {
    this.menu.showCommands();
    super.handleMessage(message);
  }
}
