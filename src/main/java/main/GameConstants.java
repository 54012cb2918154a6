package main;

public final class GameConstants {
    public static byte baseVolume = 50;
}
