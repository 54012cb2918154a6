/*
 * Receives the chosen command together with the displayable it came from.
 */
package javax.microedition.ui;

public interface CommandListener {
  void onCommand(Command command, Displayable displayable);
}
