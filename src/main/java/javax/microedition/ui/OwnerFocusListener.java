package javax.microedition.ui;

import android.util.Log;
import android.view.View;

final class OwnerFocusListener implements View.OnFocusChangeListener {
  final CanvasBase owner;
  
  OwnerFocusListener(CanvasBase paramCanvasBase) {
    this.owner = paramCanvasBase;
  }
  
  /**
   * Any focus change on the container hands focus straight back to the surface, so keys keep
   * reaching it.
   */
  @Override
  public final void onFocusChange(View paramView, boolean paramBoolean) {
    this.owner.surface.requestFocus();
    Log.i("cView-onFocusChange", String.valueOf(paramView.toString()) + " focus=" + paramBoolean);
  }
}
