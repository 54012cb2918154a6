/*
 * Four static strings with no logic; each one is null until it is assigned.
 */
package sign;

/**
 * The four keys of a payment order, as the passport server sends them with the order's session
 * (PassportTask, request 31).
 */
public final class Keys {

    private Keys() {
    }

    public static String first;
    public static String second;
    public static String third;
    public static String fourth;
}
