/*
 * Keeps the client's copy of the bag cells, the equipment slots and the task records, and turns
 * them into markup by filling the {name} placeholders of fixed templates. Each result goes to the
 * game through applyDataAction with action 2 and a form-part path. Callers replace bagGrid or
 * write slots and then call renderBag. Task records change only through addRecord, removeRecord
 * and updateRecord, and each of these rebuilds the whole task list. clear resets all three stores
 * without redrawing anything.
 */
package main;

import java.util.Vector;

import app.engine.PacketHandler;
import ui.GameUi;

/**
 * The bag, the equipment slots and the task list, as the server sends them, and their markup for
 * the "pkg" and "task" forms.
 *
 * bagGrid has one row per bag cell, null when the cell is empty, else 11 columns: 0 count, 1 name,
 * 2 full name, 3 quality colour, 4 icon (cov), 5 menu, 6 type, 7 function, 8 cooldown group,
 * 9 cooldown seconds, 10 cast seconds. slots has one row per equipment slot (seven of them),
 * 7 columns: 0 class, 1 name, 2 full name, 3 quality colour, 4 text, 5 icon (cov), 6 flag. Bag
 * cells are drawn into the form part "pkg.0:index", slots into "pkg.1:index", and the task list
 * into the node "task" of the form "tasks" (task.xml). A cell opens the bag view's sub-form "item" (a slot "wear") with the rest of its
 * command as the tail of that form's commands (b:index... uses the item, k:index puts it on the
 * shortcut bar, e:index takes off what the slot wears).
 */
public final class InventoryView {

	public static StringBuffer[][] bagGrid = new StringBuffer[0][];

	/**
	 * Starts as seven empty slots whose icon column holds -1, so an empty slot is drawn with cov
	 * -1.
	 */
	public static StringBuffer[][] slots = newSlots(7);

	public static String itemTemplate = "<a nm='{index}' pic='11' type='cell' cov='{cov}' num='{num}' c='{qualitycolor}' cmd='m:item:{index}:{menu}:{type}:{function}'>{fullname}</a>";

	public static String slotTemplate = "<a nm='{index}' pic='11' type='cell' cov='{cov}' c='{qualitycolor}' cmd='m:wear:{index}:{class}'>{fullname}</a>";

	public static String listTemplate = "<tb nm='task'>{list}</tb>";

	public static String recordTemplate = "<tr><td><a nm='{key}' c='{color}'>{title}</a></td></tr><tr><td><a>{content}</a></td></tr>{options}<tr><td><a>{footer}</a></td></tr>";

	public static String optionTemplate = "<tr><td><a pic='0' type='menu' cmd='t:{type}:{flag}:{args}'>{option}</a></td></tr>";

	/** Quality colours of a task record: the colour byte of packet 0x0B000008 indexes both. */
	public static String[] colorNames = {"white", "green", "blue", "purple", "orange", "red"};

	public static String[] colorValues = {"e1e1e1", "37ff00", "0090ff", "c040ff", "ffa044", "f43434"};

	/**
	 * Holds TaskRecord entries in arrival order; addRecord keeps their keys unique.
	 */
	private static Vector records = new Vector();

	/**
	 * Every cell is filled, so slotHtml and setSlotValue never meet a null column; column 5, the
	 * icon, starts at -1 and the others start empty.
	 */
	private static StringBuffer[][] newSlots(int count) {
		StringBuffer[][] rows = new StringBuffer[count][7];
		for (int i = 0; i < count; i++) {
			for (int k = 0; k < 7; k++) {
				rows[i][k] = new StringBuffer(k == 5 ? "-1" : "");
			}
		}
		return rows;
	}

	/**
	 * A null cell still gets markup, with count 0, icon -1 and empty text, so it is drawn as an
	 * empty cell.
	 */
	private static String itemHtml(int index) {
		StringBuffer[] row = bagGrid[index];
		String html = GameUi.replaceAll(itemTemplate, "{index}", "" + index);
		html = GameUi.replaceAll(html, "{num}", row == null ? "0" : row[0].toString());
		html = GameUi.replaceAll(html, "{cov}", row == null ? "-1" : row[4].toString());
		html = GameUi.replaceAll(html, "{fullname}", row == null ? "" : row[2].toString());
		html = GameUi.replaceAll(html, "{qualitycolor}", row == null ? "" : row[3].toString());
		html = GameUi.replaceAll(html, "{menu}", row == null ? "" : row[5].toString());
		html = GameUi.replaceAll(html, "{type}", row == null ? "" : row[6].toString());
		return GameUi.replaceAll(html, "{function}", row == null ? "" : row[7].toString());
	}

	private static String slotHtml(int index) {
		StringBuffer[] row = slots[index];
		String html = GameUi.replaceAll(slotTemplate, "{index}", "" + index);
		html = GameUi.replaceAll(html, "{cov}", row[5].toString());
		html = GameUi.replaceAll(html, "{fullname}", row[2].toString());
		html = GameUi.replaceAll(html, "{qualitycolor}", row[3].toString());
		return GameUi.replaceAll(html, "{class}", row[0].toString());
	}

	/** Redraws every bag cell and every equipment slot of the "pkg" form. */
	public static void renderBag() {
		// Bag cells go to part pkg.0 and slots to pkg.1, one applyDataAction per index, so the
		// number of cells drawn follows bagGrid.length.
		for (int i = 0; i < bagGrid.length; i++) {
			PacketHandler.getGame().applyDataAction((byte) 2, "pkg.0:" + i, itemHtml(i));
		}
		for (int i = 0; i < slots.length; i++) {
			PacketHandler.getGame().applyDataAction((byte) 2, "pkg.1:" + i, slotHtml(i));
		}
	}

	/** Redraws the task list from the records, in the order they arrived. */
	public static void refreshList() {
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < records.size(); i++) {
			TaskRecord entry = (TaskRecord) records.elementAt(i);
			StringBuffer options = new StringBuffer();
			// A record with null options gets no option rows. optionTypes, optionFlags and
			// optionArgs are read at the same index k, so they must be at least as long as
			// options.
			for (int k = 0; entry.options != null && k < entry.options.length; k++) {
				String option = GameUi.replaceAll(optionTemplate, "{type}", "" + entry.optionTypes[k]);
				option = GameUi.replaceAll(option, "{flag}", "" + entry.optionFlags[k]);
				// join turns {"3","7"} into "3:7", giving cmd t:type:flag:3:7. Null args leave the
				// cmd ending in flag and a colon, for example t:1:0:.
				option = GameUi.replaceAll(option, "{args}", join(entry.optionArgs[k]));
				options.append(GameUi.replaceAll(option, "{option}", entry.options[k]));
			}
			String html = GameUi.replaceAll(recordTemplate, "{key}", entry.key);
			html = GameUi.replaceAll(html, "{color}", entry.colorValue);
			html = GameUi.replaceAll(html, "{title}", entry.title);
			html = GameUi.replaceAll(html, "{content}", entry.content);
			html = GameUi.replaceAll(html, "{footer}", entry.footer);
			list.append(GameUi.replaceAll(html, "{options}", options.toString()));
		}
		// The whole table replaces the node task of the form tasks each time, so a change to one
		// record re-renders every record.
		PacketHandler.getGame().applyDataAction((byte) 2, "tasks.task", GameUi.replaceAll(listTemplate, "{list}", list.toString()));
	}

	private static String join(String[] args) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; args != null && i < args.length; i++) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(args[i]);
		}
		return sb.toString();
	}

	/** Index of the bag row whose name (column 1) is name, or -1. */
	public static int indexOfItem(String name) {
		for (int i = 0; i < bagGrid.length; i++) {
			// Null cells are skipped, and when names repeat the first match wins.
			if (bagGrid[i] != null && bagGrid[i][1].toString().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOfRecord(String key) {
		for (int i = 0; i < records.size(); i++) {
			if (((TaskRecord) records.elementAt(i)).key.equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/** Adds a task record; one that has the same key is replaced in place. */
	public static void addRecord(TaskRecord entry) {
		// A replaced record keeps its old position, so the list order stays the order of first
		// arrival.
		int index = indexOfRecord(entry.key);
		if (index >= 0) {
			records.setElementAt(entry, index);
		} else {
			records.addElement(entry);
		}
		refreshList();
	}

	/**
	 * An unknown key does nothing and skips the redraw.
	 */
	public static void removeRecord(String key) {
		int index = indexOfRecord(key);
		if (index >= 0) {
			records.removeElementAt(index);
			refreshList();
		}
	}

	/**
	 * Changes one part of a task record: type 0 the title, 1 the content, 2 the colour (value
	 * indexes colorNames/colorValues), any other type the footer.
	 */
	public static void updateRecord(String key, byte type, String text, byte value) {
		int index = indexOfRecord(key);
		if (index < 0) {
			return;
		}
		TaskRecord entry = (TaskRecord) records.elementAt(index);
		switch (type) {
		case 0:
			entry.title = text;
			break;
		case 1:
			entry.content = text;
			break;
		case 2:
			// An out-of-range colour index leaves the colour unchanged, but the list is still
			// redrawn below.
			if (value >= 0 && value < colorNames.length && value < colorValues.length) {
				entry.colorName = colorNames[value];
				entry.colorValue = colorValues[value];
			}
			break;
		default:
			entry.footer = text;
			break;
		}
		refreshList();
	}

	/**
	 * Sets column column of the equipment slot whose class (column 0) is slotClass, and redraws
	 * that slot.
	 */
	public static void setSlotValue(String slotClass, String value, byte column) {
		// Only the first slot with that class is touched. An unknown class, or an out-of-range
		// column, changes and redraws nothing.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0].toString().equals(slotClass)) {
				if (column >= 0 && column < slots[i].length) {
					// A new buffer replaces the cell instead of editing the old one in place.
					slots[i][column] = new StringBuffer(value);
					PacketHandler.getGame().applyDataAction((byte) 2, "pkg.1:" + i, slotHtml(i));
				}
				return;
			}
		}
	}

	/** Empties the bag, the slots and the task list, as on leaving the game. */
	public static void clear() {
		bagGrid = new StringBuffer[0][];
		// Slots are rebuilt at the same count with their icons back at -1. Nothing is redrawn
		// here, so the empty state shows only after a later renderBag or refreshList.
		slots = newSlots(slots.length);
		records.removeAllElements();
	}
}
