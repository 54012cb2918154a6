/*
 * Focus changes on the drawing surface pull focus back to it and are logged. The first change
 * after the canvas is shown sets focusHandled and sends one undelayed RefreshHandler message,
 * which re-attaches the toolbar.
 */
package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class CanvasFocusListener implements View.OnFocusChangeListener {
  final CanvasBase owner;
  
  CanvasFocusListener(CanvasBase owner) {
    this.owner = owner;
  }
  
  @Override
  public final void onFocusChange(View view, boolean hasFocus) {
    this.owner.surface.requestFocus();
    Log.i("canvasImpl-onFocusChange", String.valueOf(view.toString()) + " focus=" + hasFocus);
    if (this.owner.shown && !this.owner.focusHandled) {
      this.owner.focusHandled = true;
      CanvasBase.refreshHandler.sendEmptyMessage(3145729);
    } 
  }
}
