package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

final class MenuHandler extends Handler {
  final CommandMenu menu;
  
  MenuHandler(CommandMenu paramCommandMenu) {
    this.menu = paramCommandMenu;
  }
  
  @Override
  public final void handleMessage(Message paramMessage) {
    // Retries showCommands after refresh failed, on the handler's thread.
    this.menu.showCommands();
    super.handleMessage(paramMessage);
  }
}
