package javax.microedition.ui;

/**
 * Marker type with no members; it is used as the type of Item.c.
 */
public interface ItemCommandListener {
}
