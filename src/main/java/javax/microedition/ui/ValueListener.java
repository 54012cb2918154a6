/*
 * Receives a single int; CanvasBase treats it as a key code.
 */
package javax.microedition.ui;

public interface ValueListener {
  void onValueChanged(int value);
}
