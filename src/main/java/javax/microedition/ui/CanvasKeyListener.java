/*
 * Key events on the canvas container make the surface request focus and are logged. Each event
 * goes to the surface's onKeyDown whatever its action, and is reported as consumed.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

final class CanvasKeyListener implements View.OnKeyListener {
  final CanvasBase owner;
  
  CanvasKeyListener(CanvasBase owner) {
    this.owner = owner;
  }
  
  @Override
  public final boolean onKey(View view, int keyCode, KeyEvent event) {
    boolean focused = this.owner.surface.requestFocus();
    Log.i("onKey", String.valueOf(view.toString()) + " focus=" + focused + " keyCode=" + keyCode);
    this.owner.surface.onKeyDown(keyCode, event);
    return true;
  }
}
