/*
 * Five shared instances, SINGLE through QUINTUPLE, hold the counts 1 to 5 in value; CommandDialog
 * keeps one as its kind.
 */
package javax.microedition.ui;

public final class ActionKind {
  public static final ActionKind SINGLE = new ActionKind(1);
  
  public static final ActionKind DOUBLE = new ActionKind(2);
  
  public static final ActionKind TRIPLE = new ActionKind(3);
  
  public static final ActionKind QUADRUPLE = new ActionKind(4);
  
  public static final ActionKind QUINTUPLE = new ActionKind(5);
  
  private int value;
  
  protected ActionKind() {}
  
  private ActionKind(int value) {
    this.value = value;
  }
}
