package javax.microedition.b;

/**
 * Marker type with no members; it is used as the type of ae.c.
 */
public interface ah {
}
