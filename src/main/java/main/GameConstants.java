/*
 * Holds the pixel gap kept below the chat ticker panel in ChatManager.render.
 */
package main;

public final class GameConstants {
    public static byte chatBottomMargin = 50;
}
