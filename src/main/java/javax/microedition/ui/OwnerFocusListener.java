/*
 * When the canvas container's focus changes, focus is pushed back to the drawing surface, which
 * handles keys, and the change is logged.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class OwnerFocusListener implements View.OnFocusChangeListener {
  final CanvasBase owner;
  
  OwnerFocusListener(CanvasBase owner) {
    this.owner = owner;
  }
  
  @Override
  public final void onFocusChange(View view, boolean hasFocus) {
    this.owner.surface.requestFocus();
    Log.i("cView-onFocusChange", String.valueOf(view.toString()) + " focus=" + hasFocus);
  }
}
