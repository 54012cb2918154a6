/*
 * Empty type with no state or behavior; DialogScreen only holds and returns a reference to one.
 */
package javax.microedition.ui;

public final class Ticker {
}
