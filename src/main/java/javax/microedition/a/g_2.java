package javax.microedition.a;

/**
 * Marker type that adds nothing beyond StreamConnection's input and output streams.
 */
public interface g_2 extends h_2 {}
