/*
 * Displayable that can be dismissed, plus shared layout constants: full width, wrap-content height
 * and weight 1, and the default font with its height.
 */
package javax.microedition.ui;

import android.widget.LinearLayout;

public interface ModalPanel
  extends Displayable
{
  public static final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
  public static final Font font = Font.getDefault();
  public static final int fontHeight = font.getHeight();
  
  public abstract void dismiss();
}
