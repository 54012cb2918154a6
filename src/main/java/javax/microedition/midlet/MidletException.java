/*
 * A checked exception type with no members of its own.
 */
package javax.microedition.midlet;

public final class MidletException extends Exception {

}
