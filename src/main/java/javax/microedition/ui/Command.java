package javax.microedition.ui;

public final class Command {
  String label;
  
  int order;
  
  private int hash;
  
  int kind;
  
  Object tag;
  
  String hint;
  
  public Command(String paramString, int paramInt1, int paramInt2) {
    this(paramString, paramInt1, paramInt2, (byte)0);
  }
  
  private Command(String paramString, int paramInt1, int paramInt2, byte paramByte) {
    // kind must be 1..8 and the label non-null. kind is checked first, so a bad kind with a null
    // label throws IllegalArgumentException.
    if (paramInt1 <= 0 || paramInt1 > 8)
      throw new IllegalArgumentException(); 
    this.kind = paramInt1;
    this.order = paramInt2;
    if (paramString == null)
      throw new NullPointerException(); 
    this.label = paramString;
    this.hint = null;
  }
  
  public final int getKind() {
    return this.kind;
  }
  
  final int getId() {
    // Identity hash, stored in hash on each call. Menu item ids depend on it staying the same for
    // this object.
    this.hash = hashCode();
    return this.hash;
  }
}
