/*
 * After GameUtil.init, the CommandDialog carried in the message is cancelled and dismissed. The
 * screen last recorded by setCurrentScreen is then made current on the MIDlet's Display.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;

import javax.microedition.AppContextHolder;
import javax.microedition.midlet.MIDlet;

import main.GameUtil;

final class DialogHandler extends Handler {
  @Override
  public final void handleMessage(Message message) {
    GameUtil.init();
    CommandDialog commandDialog = (CommandDialog)message.obj;
    commandDialog.cancel();
    commandDialog.dismiss();
    super.handleMessage(message);
    Display display = Display.getInstance((MIDlet)AppContextHolder.context);
    display.setCurrent(CommandDialog.getCurrentScreen());
  }
}
