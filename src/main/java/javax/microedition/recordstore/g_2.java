package javax.microedition.recordstore;

/**
 * Indicates that the record store could not be found.
 */
public final class g_2 extends e_2 {
}
