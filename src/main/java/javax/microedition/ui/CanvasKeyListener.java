package javax.microedition.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

final class CanvasKeyListener implements View.OnKeyListener {
  final CanvasBase owner;
  
  CanvasKeyListener(CanvasBase paramCanvasBase) {
    this.owner = paramCanvasBase;
  }
  
  /**
   * Pulls focus back to the surface, then forwards both key presses and releases to
   * surface.onKeyDown. Returning true consumes the event.
   */
  @Override
  public final boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent) {
    boolean bool = this.owner.surface.requestFocus();
    Log.i("onKey", String.valueOf(paramView.toString()) + " focus=" + bool + " keyCode=" + paramInt);
    this.owner.surface.onKeyDown(paramInt, paramKeyEvent);
    return true;
  }
}
