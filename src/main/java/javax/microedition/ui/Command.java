/*
 * A menu command holds a label, a kind from 1 to 8 and an order. A bad kind throws
 * IllegalArgumentException before the label is checked for null. getId caches the identity hash,
 * which menus use as the item id.
 */
package javax.microedition.ui;

public final class Command {
  String label;
  
  int order;
  
  private int hash;
  
  int kind;
  
  Object tag;
  
  String hint;
  
  public Command(String label, int kind, int order) {
    this(label, kind, order, (byte)0);
  }
  
  private Command(String label, int kind, int order, byte ignored) {
    if (kind <= 0 || kind > 8)
      throw new IllegalArgumentException(); 
    this.kind = kind;
    this.order = order;
    if (label == null)
      throw new NullPointerException(); 
    this.label = label;
    this.hint = null;
  }
  
  public final int getKind() {
    return this.kind;
  }
  
  final int getId() {
    this.hash = hashCode();
    return this.hash;
  }
}
