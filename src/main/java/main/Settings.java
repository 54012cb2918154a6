package main;

/**
 * Made once by GameMidlet when it is built and kept in its settings field. Nothing in the game
 * reads it: the game's own settings arrive from the server (GameMain.setSettings).
 */
final class Settings {
}
