package javax.microedition.ui;

/**
 * Marker type with no members; it is used as the type of Item.commandListener.
 */
public interface ItemCommandListener {
}
