/*
 * Message 3145729 removes the owner's toolbar container and adds it again, full width, at the end
 * of the canvas container. Any other message is only logged. scheduleRefresh sends this message 2
 * s after a posted frame, and CanvasFocusListener sends it once.
 */
package javax.microedition.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;

final class RefreshHandler extends Handler {
  final CanvasBase owner;
  
  RefreshHandler(CanvasBase owner) {
    this.owner = owner;
  }
  
  @Override
  public final void handleMessage(Message message) {
    Log.i("UI_Refresh", "UI_Refresh...");
    switch (message.what) {
      case 3145729: {
        this.owner.canvasContainer.removeView(this.owner.toolbarContainer);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        this.owner.canvasContainer.addView(this.owner.toolbarContainer, layoutParams);
        break;
      }
      default:
        break;
    } 
  }
}
