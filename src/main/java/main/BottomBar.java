/*
 * Holds the bar height that the layout code subtracts from the screen height.
 */
package main;

/**
 * The shortcut bar at the foot of the screen: a 9-pixel strip that holds the experience bar,
 * over a row of 41-pixel slots drawn 43 pixels above the bottom edge.
 */
public final class BottomBar {
	public static int height = 52;
}
