/*
 * Holds one reminder's data as public fields with no logic of its own; other classes set and read
 * every field.
 */
package main;

/**
 * A reminder sent by the server (packet 0x1D001003) and kept in GameMain.reminders, one per
 * kind; kind 6 stays first. A kind-6 reminder also carries startTime, and its endTime is the
 * clock at arrival. status 1 asks for the reminder to be shown at once.
 */
public final class Reminder {
	public byte kind;
	public byte status;
	public short level;
	public String label;
	public String text;
	public String description;
	public String key;
	public long startTime;
	public long endTime;
}
