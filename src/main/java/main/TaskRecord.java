/*
 * A plain data holder with no logic. The four option arrays are parallel: index i of each one
 * describes the same option, so they must share one length.
 */
package main;

/**
 * One task record of the task list (packet 0x0B000008), kept by InventoryView. key names the
 * record; title, content and footer are its text; colorName and colorValue come from
 * InventoryView.colorNames/colorValues. Each option i has a label options[i], a type, a flag and
 * the ';'-separated arguments optionArgs[i].
 */
public final class TaskRecord {
	public String key;
	public String title;
	public String content;
	public String footer;
	public String colorName;
	public String colorValue;
	public String[] options;
	public byte[] optionTypes;
	public byte[] optionFlags;
	public String[][] optionArgs;
}
