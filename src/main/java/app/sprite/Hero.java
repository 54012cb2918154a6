/*
 * The player's own actor. Each frame update() reads held keys and then runs the branch for the
 * state kept in colorCode: 0, 2 and 4 are free, 1 is dead, 11 is casting, 12 is a timed action and
 * 100 is charging. Touches arrive through onTouch; both paths end in selectEntry for shortcut
 * slots or handleTarget for attacking and talking. Shortcuts live in menuTable, three rows of
 * eight colon-separated strings, with readyTimes holding a ready clock time per slot, while
 * taskList and cooldownTimes hold the learned skills by index. readState and applyRaw fill the
 * hero and its skills, and until applyRaw runs findTask finds nothing. Requests from this class go
 * out through sendMessage; drawHud, paintLabel and drawCountdown draw the bar, head labels and
 * cast bar.
 */
package app.sprite;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import app.engine.PacketHandler;

import javax.microedition.ui.Graphics;
import app.scene.MapGrid;
import app.scene.MapUnit;
import app.scene.WorldMap;
import game.EffectManager;
import main.BottomBar;
import main.DataBuffer;
import main.GameMain;
import main.GameUtil;
import main.InventoryView;
import ui.AvatarUtil;
import ui.BaseScreen;
import ui.Form;
import ui.GameUi;

/*
 * 我的玩家类
 */
public final class Hero extends Actor {
	/**
	 * Icon id of the shortcut currently flying into the bar; drawHud takes it, with
	 * pendingShortcut, from the second entry of each pair queued in pendingShortcuts.
	 */
	public static int pendingIcon;
	// 四个方向的移动偏移，每个方向依次尝试三个偏移
	public static byte[][][] stepOffset = new byte[][][] { { { 0, -1 }, { -1, -1 }, { 1, -1 } },
			{ { 0, 1 }, { -1, 1 }, { 1, 1 } }, { { -1, 0 }, { -1, -1 }, { -1, 1 } },
			{ { 1, 0 }, { 1, -1 }, { 1, 1 } } };
	/**
	 * Direction index 0 to 3 (up, down, left, right, the order of stepOffset) last pressed on the
	 * touch pad; -1 until a pad touch.
	 */
	public static byte menuSelection = -1;
	/**
	 * Gather distance in pixels; isInGatherRange compares squared pixel distances against its
	 * square, 1600.
	 */
	public static byte interactRange = 40;
	/**
	 * Eleven entries, laid out like hpRules.
	 */
	public static String[] hpRuleDefaults = { "70", "", "", "50", "", "", "20", "30", "", "", "20" };
	public static String[] mpRuleDefaults = { "70", "", "", "50", "", "", "20", "30", "", "", "20" };
	public static String[] teamRuleDefaults = { GameUtil.texts[120], "0", GameUtil.texts[120], "0", "",
			GameUtil.texts[121], "0" };
	/**
	 * Queue of pairs: a menuTable-format shortcut string followed by its icon id as a string.
	 * drawHud pops one pair only while no fly-in animation runs, so shortcuts queued together
	 * arrive one after another.
	 */
	public static Vector pendingShortcuts = new Vector();
	public static String pendingShortcut = "";
	/**
	 * Static, so the fly-in state is shared; startMove sets it, and drawHud clears it when the
	 * path is done or, with no free slot, after 3 seconds.
	 */
	public static boolean isShowingPath = false;
	/**
	 * Slot in the current row picked by startMove for the arriving shortcut: the first
	 * "-1:-1:-1:-1" entry, or -1 when the same string is already in the row or no slot is empty.
	 */
	public static int targetSlot = 0;
	public short markColumn;
	public short markRow;
	/**
	 * Two comma-separated parts for a timed item use (actionType 4); selectEntry writes "," plus
	 * the item name, so the first part is empty and update sends 100663342 with the second part
	 * when the timer ends.
	 */
	public String pendingCommand;
	public short attackDelay;
	public short attackSpeed;
	/**
	 * Length of the cast or timed action in milliseconds, castTime seconds times 1000;
	 * drawCountdown uses it as the full bar.
	 */
	public int actionDelay;
	/**
	 * Sends left for actionType 2; update decrements it after each finished round and restarts the
	 * timer while it stays above zero, so 3 gives three sends of 134217731.
	 */
	public byte repeatCount;
	public String actionText;
	/**
	 * Start of the current cast or timed action on GameMain.clockMillis; update measures
	 * actionDelay from it to finish state 12.
	 */
	public long actionStartTime;
	/**
	 * Tier and kind of the skill being cast, cached by canStartEntry, isEntryUsable and
	 * handleTarget so the charge state can rerun canPerform every frame without the skill object.
	 */
	public byte actionGroup;
	public byte actionKind;
	/**
	 * While true and a target other than the hero exists, update calls handleTarget every frame,
	 * so the hero keeps chasing and attacking; a manual step or a touch on the map clears it.
	 */
	public boolean isAutoMoving;
	/**
	 * Set when handleTarget or interact starts a walk toward a target that is out of reach.
	 */
	public boolean isWaitingForPath;
	public boolean walking;
	public boolean isTaskRunning;
	public boolean isTransporting;
	public boolean movementLocked;
	public boolean attackLocked;
	public boolean isLocked;
	public boolean pendingSync;
	public boolean pendingSave;
	public long nextDecisionTime; // 普通攻击的冷却结束时间
	public long nextAttackTime; // 公共冷却结束时间
	public int exp;
	public int expMax;
	/**
	 * Row of menuTable shown on the bar, 0 to 2; the row-switch animation in drawHud advances it
	 * and wraps 2 back to 0.
	 */
	public byte rowIndex;
	/**
	 * Last chosen slot in the current row, -1 for none; getCurrentEntry and updateMenuEntry(null)
	 * read the slot through it, so callers set it before selectEntry.
	 */
	public byte colIndex;
	public long pickTargetId;
	/**
	 * Learned skills from applyRaw; cooldownTimes holds one ready time per skill at the same
	 * index, and removeStatsByName keeps both parallel.
	 */
	public UnitStats[] taskList;
	public byte teamRotation;
	public boolean isFollowingLeader;
	public boolean isSelectingMenu;
	public boolean isMenuReverse;
	public int lastTouchY;
	/**
	 * Tile last considered for a position report; update compares it with the current tile so an
	 * unmoved hero sends nothing.
	 */
	private short lastReportedRow;
	private short lastReportedColumn;
	/**
	 * Pixel offset of the last moveDirection step, kept so the step can be undone when it would
	 * leave the map.
	 */
	private int stepX;
	private int stepY;
	public boolean pendingReload;
	public boolean needsRefresh;
	public boolean showBlockedNotice;
	public boolean pendingUpdate;
	/**
	 * Index 0 to 2 into the three mode texts that teamName writes as $mode.
	 */
	public byte teamMode;
	/**
	 * Default attack skill; handleTarget tries it before a plain attack, and its cooldown lives in
	 * nextDecisionTime rather than in cooldownTimes.
	 */
	public String normalSkill;
	/**
	 * Clock time until which bubbleShown stays true; each attack or cast sets it to now plus
	 * bubbleDuration, and update clears the flag once it passes.
	 */
	public long bubbleUntil;
	public boolean bubbleShown;
	/**
	 * Turns on the automatic strategy: the skills in taskNames, the heal named in hpRules[2], and
	 * item use from the hp and mp rules in update, each with its own cooldown array.
	 */
	public boolean isTeamMode;
	/**
	 * Strategy skill that handleTarget picked last; in team mode the charge state, 117440513 and
	 * 117440516 take the cast skill from it.
	 */
	public String currentTaskName;
	/**
	 * Skill whose cooldown is tracked in cooldownSecond in team mode.
	 */
	public String secondSkill;
	/**
	 * Ready time of the heal named in hpRules[2], set by updateTimers and read by isReadyToUse in
	 * team mode.
	 */
	public long cooldownFirst;
	public long cooldownSecond;
	public long[] cooldownTimes;
	/**
	 * Ready time of the next plain attack, now plus attackInterval after each one, so plain
	 * attacks stay apart by attackInterval even when the global cooldown has passed.
	 */
	private long nextAutoAttack;
	/**
	 * Direction index from findFirstKey on directionKeys, or -1 when no direction is held.
	 */
	private byte keyAction;
	private int[] pathPoints; // 光标引导动画
	/**
	 * Steps by 2 each update up to 8 and wraps to -8, a cycle of nine values.
	 */
	private byte bobPhase = -8;
	/**
	 * Alternates 0 and 1 on every update.
	 */
	private byte blinkPhase = 0;
	/**
	 * Ready clock time of each menuTable slot, same 3×8 shape; a slot is usable once
	 * BaseScreen.clockMillis reaches it.
	 */
	public long[][] readyTimes = new long[3][8];
	/**
	 * Global cooldown in milliseconds, added to nextAttackTime by every skill whose linkKind is
	 * not 2.
	 */
	public short baseCooldown = 1000;
	/**
	 * Slot fields read with GameUi.getField: 0 type (-1 empty, 0 or 1 skill, 2 event, 3 item), 1
	 * skill or item name or event code, 2 icon, 3 compared with a skill name by restoreCooldown, 4
	 * item group or the "x" mark drawHud appends for an unlearned skill, 5 item cooldown in
	 * seconds. "-1:-1:-1:-1" marks an empty slot.
	 */
	public String[][] menuTable = new String[][] {
			{ "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
					"-1:-1:-1:-1", "-1:-1:-1:-1" },
			{ "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
					"-1:-1:-1:-1", "-1:-1:-1:-1" },
			{ "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
					"-1:-1:-1:-1", "-1:-1:-1:-1" } };
	/**
	 * Order matches stepOffset; findFirstKey returns the held code minus 10, which moveDirection
	 * uses as the stepOffset index.
	 */
	public final byte[] directionKeys = { GameMain.gameUp, GameMain.gameDown, GameMain.gameLeft, GameMain.gameRight };
	/**
	 * findFirstKey subtracts 1 from the held code to get the slot index passed to selectEntry.
	 */
	public final byte[] digitKeys = { GameMain.keyDigit1, GameMain.keyDigit2, GameMain.keyDigit3,
			GameMain.keyDigit4, GameMain.keyDigit5, GameMain.keyDigit6, GameMain.keyDigit7, GameMain.keyDigit8 };
	public int[] attributeValues = new int[6];
	public String teamItemTemplate = "<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`";
	public byte selectedOption = -1;
	/**
	 * Milliseconds between plain attacks; readState recomputes it from attackDelay and
	 * attackSpeed.
	 */
	public short attackInterval = 3000;
	public long lastTargetId = -1L;
	/**
	 * lastRow and lastColumn record the slot that started the current cast; both -1 mean it came
	 * from the normal or team skill. sendMessage(117440513) sets both back to -1 after naming a
	 * slot skill.
	 */
	public byte lastRow = -1;
	public byte lastColumn = -1;
	private long lastRefreshTime = 0L;
	public byte defaultDetectRange = 40;// 默认距离，如果没有设置技能距离
	/**
	 * What ends state 12: 0 gathering (sends 201326600), 1 the startFastAction wait, 2 a repeated
	 * send of actionText, 3 sends 201326601, 4 a timed item use from pendingCommand.
	 */
	public byte actionType = -1;
	public short bubbleDuration = 6000;
	/**
	 * Three strategy skills tried in order by handleTarget in team mode; strategyCooldowns holds
	 * their ready times at the same indexes.
	 */
	public String[] taskNames = new String[3];
	/**
	 * Indexes used here: 0, 3 and 7 hold the high, middle and low percentages, 2 the heal skill, 5
	 * and 9 the items for the middle and low bands, 6 and 10 their retry seconds. mpRules uses 3,
	 * 5, 6, 7, 9 and 10 the same way.
	 */
	public String[] hpRules = new String[] { "", "", "", "", "", "", "", "", "", "", "" };// 生命策略
	public String[] mpRules = new String[] { "", "", "", "", "", "", "", "", "", "", "" };// 魔法策略
	/**
	 * sendMessage(738197504) sends fields 1, 3, 4 and 6 when team mode is being turned on.
	 */
	public String[] teamFields = { "", "", "", "", "", "", "" };
	/**
	 * Ready times of the four supply items hpRules[5], hpRules[9], mpRules[5] and mpRules[9], in
	 * that order; updateMenuEntry sets them and isCooldownReady reads them.
	 */
	public long[] supplyCooldowns = new long[4];
	/**
	 * Per-band retry times: index 0 for the middle band, 1 for the low band; mpSupplyTimers works
	 * the same way.
	 */
	public long[] hpSupplyTimers = new long[2];
	public long[] mpSupplyTimers = new long[2];
	public long[] strategyCooldowns = new long[3];
	// 漂浮文字参数
	public Vector floatingTexts = new Vector();
	/**
	 * Rise of the current floating text in pixels; paintLabel adds 5 per paint and drops the pair
	 * once it passes 45, so each text shows for nine paints.
	 */
	public int floatOffset = 0;
	public String floatType = "";
	public String floatText = "";
	/**
	 * Position in floatingTexts of the next pair to load; paintLabel moves it back by 2 whenever
	 * it removes the front pair.
	 */
	public int floatIndex = 0;
	/**
	 * Slide offset of the row-switch animation: 38, 19, 0 (where the row changes), then 19 and 38
	 * again.
	 */
	int popupOffset = 38;
	/**
	 * System.currentTimeMillis() at the start of the fly-in; drawHud counts whole seconds from it.
	 */
	private long menuOpenTime = 0L;
	private int targetX = 0, targetY = 0; // 目标位置
	private int startX = 0, startY = 0; // 起始位置
	private int guideIndex = 0;
	/**
	 * Nine x,y pairs written by drawHud for the slots it drew; startMove reads the target slot's
	 * pair, so a fly-in before the first drawHud starts from 0,0.
	 */
	private int[] menuSlotPositions = new int[18];
	/**
	 * Direction of the last manual step, reused by update while pathBlocked is set and no
	 * direction is held.
	 */
	public byte lastDirection = 0;
	public int tapCount = 0;
	/**
	 * headTextShown and badgesShown are set during paintLabel; the head text reads badgesShown
	 * before the badge loop updates it, so its placement follows the previous paint.
	 */
	boolean headTextShown = false;
	boolean badgesShown = false;
	/**
	 * Up to four members; addUnit fills the first free slot and removeUnit clears by id.
	 */
	public HeadLabel[] teamMembers = new HeadLabel[4];
	/**
	 * Status flags of packet 0x0300100D that nothing here reads yet; the others of that packet are
	 * isTransporting, movementLocked, isLocked and attackLocked.
	 */
	public boolean hasSkillLink;
	public boolean isSleeping;
	public boolean isFrozen;
	public boolean isBusy;
	public boolean isQueued;
	/**
	 * Clock time and flag reset whenever the hero loses its target (a dead target or one out of
	 * range).
	 */
	public long lastActionTime;
	public boolean taskDone;
	/**
	 * Tile the hero stood on when the last step or stop was handled; update() lets the hero stand
	 * only while it has not changed.
	 */
	public short lastTileX;
	public short lastTileY;
	/**
	 * 1 makes the basic attack fly to the target as a projectile instead of a hit on it.
	 */
	public byte attackType;
	/**
	 * Companion auto mode sent by sendAutoMode.
	 */
	public boolean autoMode;
	public String mapName;
	public Vector buffList;
	public Vector debuffList;

	public Hero() {
		// Mode 100 is the value startEntry, executeEntry and handleTarget test before aiming a
		// trail or effect at the target, so none is aimed at the hero. Each slot's ready time
		// starts at 1000 ms, so slots are ready once the clock passes one second.
		mode = 100;
		for (int i = 0; i < readyTimes.length; i++) {
			for (int j = 0; j < 8; j++) {
				readyTimes[i][j] = 1000L;
			}
		}
	}

	/**
	 * Map name from the state record.
	 */
	public final void setMapName(String name) {
		mapName = name;
	}

	/**
	 * Drops a skill and its cooldown entry, keeping taskList and cooldownTimes parallel.
	 */
	public final void removeStatsByName(String taskName) {
		// Nothing changes when the name is absent. Example: with A, B, C and B removed, i runs 0
		// to 2 while j takes 0 and 1, leaving A and C with their cooldowns; a null cooldownTimes
		// stays null.
		int index = indexOfTask(taskName);
		if (index >= 0) {
			UnitStats[] oldTasks = taskList;
			long[] oldTimes = cooldownTimes;
			taskList = new UnitStats[oldTasks.length - 1];
			cooldownTimes = oldTimes == null ? null : new long[oldTimes.length - 1];
			for (int i = 0, j = 0; i < oldTasks.length; i++) {
				if (i != index) {
					taskList[j] = oldTasks[i];
					if (cooldownTimes != null && i < oldTimes.length && j < cooldownTimes.length) {
						cooldownTimes[j] = oldTimes[i];
					}
					j++;
				}
			}
		}
	}

	/**
	 * Skill in the selected slot of the current row; null with no selection, an item or event
	 * slot, or an unlearned skill.
	 */
	private UnitStats getCurrentEntry() {
		UnitStats task = null;
		if (rowIndex != -1 && colIndex != -1) {
			String info = menuTable[rowIndex][colIndex];
			String type = GameUi.getField(info, 0);
			String id = GameUi.getField(info, 1);
			if (type.equals("0") || type.equals("1")) {
				task = findTask(id);
			}
		}
		return task;
	}

	/**
	 * From charge (100), cast (11) or timed action (12) it returns to state 0, stands, drops the
	 * charge aura and stops chasing; other states are left untouched.
	 */
	private void resetAction() { // 状态重置
		if (colorCode == 100 || colorCode == 11 || colorCode == 12) {
			colorCode = 0;
			setAction((byte) 0);
			releaseAura();
			isAutoMoving = false;
		}
	}

	/**
	 * Cooldowns for the skill or item at rowIndex, colIndex, which must be valid. A skill sets the
	 * global cooldown unless linkKind is 2, and each slot holding the identical string gets now
	 * plus duration seconds, copied into cooldownTimes. An item puts each slot sharing its
	 * nonempty group on its field-5 seconds: group "g", time "30", clock 5000 makes each "g" slot
	 * ready at 35000.
	 */
	private void applyCooldown() {
		String info = menuTable[rowIndex][colIndex];
		String type = GameUi.getField(info, 0);
		String id = GameUi.getField(info, 1);
		String group = GameUi.getField(info, 4);
		String time = GameUi.getField(info, 5);
		if (type.equals("0") || type.equals("1")) {
			UnitStats task = findTask(id);
			if (task != null && task.linkKind != 2) {
				nextAttackTime = BaseScreen.clockMillis + baseCooldown;
			}
		}
		for (int i = 0; i < menuTable.length; i++) {
			for (int j = 0; j < 8; j++) {
				if (!type.equals("0") && !type.equals("1")) {
					if (type.equals("3")) {
						String value = GameUi.getField(menuTable[i][j], 4);
						if (!group.equals("") && group.equals(value)) {
							short useTime = !time.equals("") ? Short.parseShort(time) : (short) 0;
							readyTimes[i][j] = BaseScreen.clockMillis + useTime * 1000;
						}
					}
				} else if (menuTable[rowIndex][colIndex].equals(menuTable[i][j])) {
					// findTask(id) must succeed here, as isEntryUsable checked, since its duration
					// and index are used.
					readyTimes[i][j] = cooldownTimes[indexOfTask(id)] = BaseScreen.clockMillis
							+ findTask(id).duration * 1000;
				}
			}
		}
	}

	/**
	 * Stops walking: empties both queues and records the current tile as lastTile, which lets
	 * update switch to standing on the next idle frame.
	 */
	public final void clearPending() { // 停止所有动作
		pathBlocked = false;
		lastTileX = tileX;
		lastTileY = tileY;
		pathQueue.removeAllElements();
		commandQueue.removeAllElements();
	}

	/**
	 * The first held code in array order wins, minus base; -1 when none is held.
	 */
	private static byte findFirstKey(byte[] codes, byte base) {
		for (int i = 0; i < codes.length; i++) {
			if (PacketHandler.getGame().isActionHeld(codes[i])) {
				return (byte) (codes[i] - base);
			}
		}
		return -1;
	}

	/**
	 * Experience bar across the screen minus the left and right margins: background pieces, then
	 * filled pieces, then six ticks. Piece counts round up and the last piece is placed flush with
	 * the end so the bar stops exactly at the margin.
	 */
	private void drawExpBar(Graphics g, int left, int right) {
		long length = GameMain.screenWidth - left - right;
		int pieceWidth = GameUtil.expFrames[0].image.getWidth();
		// Example: width 240 with margins 4 gives length 232; pieces 10 wide give 23 plus one for
		// the remainder, 24 pieces, the last drawn at 226.
		int count = (int) length / pieceWidth;
		if (length % pieceWidth != 0L) {
			count++;
		}
		for (int i = 0; i < count; i++) {
			if (i == count - 1) {
				GameUtil.expFrames[0].drawFrame(g, GameMain.screenWidth - right - pieceWidth,
						GameMain.screenHeight - BottomBar.height + 2, 0, 0);
			} else {
				GameUtil.expFrames[0].drawFrame(g, left + pieceWidth * i, GameMain.screenHeight - BottomBar.height + 2, 0, 0);
			}
		}
		// A zero maximum becomes 1 with no experience, so the division below never divides by zero
		// and the bar shows empty.
		if (expMax == 0) {
			expMax = 1;
			exp = 0;
		}
		if (exp < expMax) {
			// The filled length scales with exp over expMax and stays full at or above the
			// maximum. Example: 50 of 200 over 232 px is 58, six pieces, the last drawn at 58 + 4
			// - 10 = 52 so it ends at the filled length.
			length = exp * length / expMax;
		}
		int filled = (int) length / pieceWidth;
		if (length % pieceWidth != 0L) {
			filled++;
		}
		for (int i = 0; i < filled; i++) {
			if (i > 0 && i == filled - 1) {
				GameUtil.expFrames[1].drawFrame(g, (int) length + left - pieceWidth,
						GameMain.screenHeight - BottomBar.height + 2, 0, 0);
			} else {
				GameUtil.expFrames[1].drawFrame(g, left + pieceWidth * i, GameMain.screenHeight - BottomBar.height + 2, 0, 0);
			}
		}
		// 五等分刻度
		int tick = (GameMain.screenWidth - left - right) / 5;
		// Six ticks a fifth apart: with 232 px the step is 46 and ticks fall at 3, 49, 95, 141,
		// 187 and 233.
		for (int i = 0; i <= 5; i++) {
			GameUtil.expFrames[2].drawFrame(g, i * tick + left - 1, GameMain.screenHeight - BottomBar.height + 2, 0, 0);
		}
	}

	public static void drawIcon(Graphics graphics, short iconID, int offsetX, int offsetY) {
		// Ids 1 to 10 draw sprites 974 to 983 in the same order; any other id draws nothing.
		if (iconID > 0) {
			switch (iconID) {
			case 1:
				GameUtil.drawSysSprite(graphics, 974, offsetX, offsetY);
				break;
			case 2:
				GameUtil.drawSysSprite(graphics, 975, offsetX, offsetY);
				break;
			case 3:
				GameUtil.drawSysSprite(graphics, 976, offsetX, offsetY);
				break;
			case 4:
				GameUtil.drawSysSprite(graphics, 977, offsetX, offsetY);
				break;
			case 5:
				GameUtil.drawSysSprite(graphics, 978, offsetX, offsetY);
				break;
			case 6:
				GameUtil.drawSysSprite(graphics, 979, offsetX, offsetY);
				break;
			case 7:
				GameUtil.drawSysSprite(graphics, 980, offsetX, offsetY);
				break;
			case 8:
				GameUtil.drawSysSprite(graphics, 981, offsetX, offsetY);
				break;
			case 9:
				GameUtil.drawSysSprite(graphics, 982, offsetX, offsetY);
				break;
			case 10:
				GameUtil.drawSysSprite(graphics, 983, offsetX, offsetY);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Target rule for a cast. Only kind 1 with a group other than 0 or 2 is examined: it passes
	 * when a target with stage 1 exists, except under fight rule 0 or 2 against a HeadLabel, which
	 * logs texts[88]. A missing target or one of another stage logs text 61. All other
	 * combinations return true; showError only controls the log.
	 */
	private static boolean canPerform(byte group, byte kind, boolean showError) {
		boolean result = true;
		if (kind == 1 && group != 0 && group != 2) {
			switch (kind) {
			case 0:
				if (TargetManager.target != null && TargetManager.target.stage != 1) {
					return result;
				}
				if (showError) {
					GameMain.addLogEntry(GameUtil.getText(62), 5);
				}
				break;
			case 1:
				if (MapGrid.fightRule != 0 && MapGrid.fightRule != 2 || !(TargetManager.target instanceof HeadLabel)) {
					if (TargetManager.target != null && TargetManager.target.stage == 1) {
						return result;
					}
					if (showError) {
						GameMain.addLogEntry(GameUtil.getText(61), 5);
					}
					break;
				}
				if (showError) {
					GameMain.addLogEntry(GameUtil.texts[88], 5);
				}
				break;
			case 2:
				return result;
			default:
				break;
			}
			result = false;
		}
		return result;
	}

	/**
	 * Kind other than 1 (self use) passes. Kind 1 needs the target on screen and closer than
	 * task.power pixels, compared squared: power 100 with offsets 60 and 70 gives 8500 under
	 * 10000, in range. A null task returns false; a failed range check logs texts[93] when
	 * showError is set.
	 */
	public static boolean canUse(UnitStats task, boolean showError) {
		boolean result = false;
		if (task != null) {
			if (task.kind != 1) {// 表示对自身使用的
				result = true;
			} else if (TargetManager.target != null && TargetManager.target.screenLeft() >= 0
					&& TargetManager.target.screenLeft() <= GameMain.screenWidth && TargetManager.target.screenTop() >= 0
					&& TargetManager.target.screenTop() <= GameMain.screenHeight
					&& Math.abs(TargetManager.target.screenX - PacketHandler.getHero().screenX)
							* Math.abs(TargetManager.target.screenX - PacketHandler.getHero().screenX)
							+ Math.abs(TargetManager.target.screenY - PacketHandler.getHero().screenY)
									* Math.abs(TargetManager.target.screenY - PacketHandler.getHero().screenY) < task.power
											* task.power) {
				result = true;
			} else if (showError) {
				GameMain.addLogEntry(GameUtil.texts[93], 5);
			}
		}
		return result;
	}

	/**
	 * With an item name: outside team mode always free; in team mode the name is matched among the
	 * four supply items and its supplyCooldowns entry must have passed, an unmatched name using
	 * index 0. With null the slot index in the current row is checked against readyTimes.
	 */
	private boolean isCooldownReady(String itemName, int index) {
		boolean isFree = false;
		if (itemName != null) {
			if (isTeamMode) {
				String[] statusTable = { hpRules[5], hpRules[9], mpRules[5], mpRules[9] };
				int targetIdx = 0;
				for (int i = 0; i < statusTable.length; i++) {
					if (statusTable[i].equals(itemName)) {
						targetIdx = i;
						break;
					}
				}
				if (supplyCooldowns[targetIdx] <= BaseScreen.clockMillis) {
					isFree = true;
				}
				return isFree;
			}
			isFree = true;
		} else {
			String info = menuTable[rowIndex][index];
			GameUi.getField(info, 0);
			GameUi.getField(info, 1);
			if (readyTimes[rowIndex][index] <= BaseScreen.clockMillis) {
				isFree = true;
			}
		}
		return isFree;
	}

	/**
	 * Half of the text width plus the sprite width, used to centre the name frame.
	 */
	private static int textWidthOf(String text, int iconId) {
		return Math.abs((GameMain.font.stringWidth(text) + GameUtil.getSpriteWidth(iconId)) / 2);
	}

	/**
	 * Casts the skill of slot row, col, which isEntryUsable has already checked, so findTask is
	 * not null here. It records the slot, shows the cast effect by tier (skipped for a kind-0
	 * skill on a stage-1 target), sends 117440513, starts cooldowns through applyCooldown, enters
	 * state 0 or casting state 11, then fires a trail or places the hit effects.
	 */
	private void startEntry(byte row, byte col) {
		Actor center = this;
		int k = 0;
		this.rowIndex = row;
		this.colIndex = col;
		UnitStats task = findTask(GameUi.getField(menuTable[row][col], 1));
		if (task.kind != 0 || TargetManager.target == null || TargetManager.target.stage != 1) {
			switch (task.tier) {
			case 0:
				EffectManager.addSprite(this, task.stage);
				break;
			case 1:
				EffectManager.addSprite(TargetManager.target, task.stage);
				break;
			case 2:
				EffectManager.add(screenLeft() + PacketHandler.getMap().viewX,
						screenTop() + PacketHandler.getMap().viewY, task.stage);
				break;
			case 3:
				if (TargetManager.target != null) {
					EffectManager.add(TargetManager.target.screenLeft() + PacketHandler.getMap().viewX,
							TargetManager.target.screenTop() + PacketHandler.getMap().viewY, task.stage);
				}
				break;
			case 4:
				EffectManager.addSprite(TargetManager.target, task.stage);
				break;
			default:
				break;
			}
		}
		// When no team or follow skill applies and a target exists, the request names the slot
		// skill because selectEntry set lastRow and lastColumn; sending it sets both back to -1.
		sendMessage(117440513, null);
		if (task.castTime == 0) { // 没有施放时间的技能
			applyCooldown();
			setState((byte) 0);
		} else if (task.castTime > 0) { // 施放时间
			applyCooldown();
			actionStartTime = GameMain.clockMillis;
			setState((byte) 11);
		}
		applyInteraction(this, task.linkKind, task.castTime > 0);
		// stateAction 0 or more fires a trail at a target whose mode is not 100; otherwise an
		// effect with nonnegative scope and id is placed directly.
		if (task.stateAction >= 0) {
			if (TargetManager.target != null && TargetManager.target.mode != 100) {
				launchTrail(task.stateAction, task.effectId, TargetManager.target);
			}
		} else if (task.effectScope >= 0 && task.effectId >= 0) {
			if (task.effectScope == 0) {
				if (TargetManager.target != null && TargetManager.target.mode != 100) {
					EffectManager.addSprite(TargetManager.target, task.effectId);
				}
			} else {
				// Area centre: self for tier 2, the target for tier 3 when it is not self,
				// otherwise null, and then no one around is affected.
				if (task.tier != 2) {
					if (task.tier == 3 && TargetManager.target != this) {
						center = TargetManager.target;
					} else {
						center = null;
					}
				}
				// 范围内的对象都施加效果
				for (; center != null && k < TargetManager.fighters.size(); k++) {
					// Area effects reach stage-1 fighters within 60 px of the centre, 3600 being
					// 60 squared: offsets 30 and 50 give 900 + 2500 = 3400 and are hit.
					Actor fighter = (Actor) TargetManager.fighters.elementAt(k);
					if (fighter.stage == 1 && GameUtil.square(center.screenLeft() - fighter.screenLeft())
							+ GameUtil.square(center.screenTop() - fighter.screenTop()) < 3600) {
						EffectManager.addSprite(fighter, task.effectId);
					}
				}
			}
		}
	}

	/**
	 * In timed action state 12 only skills with flag set pass; in other states every skill passes.
	 */
	private boolean passesFlagCheck(UnitStats task) {
		return task.flag || colorCode != 12;
	}

	/**
	 * Compares minHeight, the value the mp rules measure against maxHeight, with the skill's
	 * costBonus; the refusal text index is 58 plus powerType().
	 */
	private boolean hasEnoughStat(UnitStats task, boolean showError) {
		boolean enough;
		if (minHeight < task.costBonus) {
			if (showError) {
				GameMain.addLogEntry(GameUtil.getText(powerType() + 58), 5);
			}
			enough = false;
		} else {
			enough = true;
		}
		return enough;
	}

	/**
	 * Checks timers only, not range or cost. nextAttackTime must have passed unless linkKind is 2.
	 * In team mode the hpRules[2] heal, secondSkill and the three strategy skills answer from
	 * their own timers and return at once; otherwise the normal skill uses nextDecisionTime and
	 * any other skill its cooldownTimes entry, so that name must be learned and cooldownTimes
	 * loaded.
	 */
	private boolean isReadyToUse(UnitStats task) {
		boolean ready = false;
		if (task != null && (task.linkKind == 2 || nextAttackTime <= BaseScreen.clockMillis)) {
			if (isTeamMode) {
				if (task.name.equals(hpRules[2])) {
					if (cooldownFirst <= BaseScreen.clockMillis) {
						ready = true;
					}
					return ready;
				}
				if (task.name.equals(secondSkill)) {
					if (cooldownSecond <= BaseScreen.clockMillis) {
						ready = true;
					}
					return ready;
				}
				for (int i = 0; i < taskNames.length; i++) {
					if (task.name.equals(taskNames[i])) {
						if (strategyCooldowns[i] <= BaseScreen.clockMillis) {
							ready = true;
						}
						return ready;
					}
				}
			}
			if (task.name.equals(normalSkill)) {
				if (nextDecisionTime <= BaseScreen.clockMillis) {
					ready = true;
				}
			} else {
				int index = indexOfTask(task.name);
				if (cooldownTimes[index] <= BaseScreen.clockMillis) {
					ready = true;
				}
			}
		}
		return ready;
	}

	/**
	 * Finds the map unit whose 3×3 neighbourhood, clamped at the map edges, holds the cell; column
	 * is matched against cellY and row against cellX. Example: a unit at cellY 0, cellX 5 covers
	 * columns 0 to 1 and rows 4 to 6. The first match wins and its name becomes doorName, which
	 * sendMessage(33554433) sends.
	 */
	public static MapUnit findMapUnit(short column, short row) {
		byte count = (byte) PacketHandler.getMap().units.size();
		MapUnit unit;
		for (byte i = 0; i < count; i++) {
			unit = (MapUnit) PacketHandler.getMap().units.elementAt(i);
			int xStart = unit.cellY - 1 < 0 ? (int) unit.cellY : unit.cellY - 1;
			int xEnd = unit.cellY + 1 > PacketHandler.getMap().columns - 1 ? (int) unit.cellY : unit.cellY + 1;
			int yStart = unit.cellX - 1 < 0 ? (int) unit.cellX : unit.cellX - 1;
			int yEnd = unit.cellX + 1 > PacketHandler.getMap().rows - 1 ? (int) unit.cellX : unit.cellX + 1;
			if (column >= xStart && column <= xEnd && row >= yStart && row <= yEnd) {
				PacketHandler.getMap().doorName = unit.name;
				return unit;
			}
		}
		unit = null;
		return unit;
	}

	/**
	 * Starts the normal or a team skill once canStartEntry passes, which also caches chargeTime.
	 * Without charge it sends 117440516, casts through executeEntry, then calls resetAction; with
	 * charge it stores the start time and enters state 100, where update casts when the time is
	 * up.
	 */
	private void beginEntry(UnitStats task) {
		if (canStartEntry(task)) {
			if (chargeTime == 0L) {
				sendMessage(117440516, null);
				executeEntry(task);
				resetAction();
			} else {
				chargeStart = GameMain.clockMillis;
				setState((byte) 100); // 充能状态
				sendMessage(117440516, null);
			}
			PacketHandler.getGame().clearKeys();
		}
	}

	/**
	 * Same cast sequence as startEntry, but it leaves the slot selection alone and uses
	 * updateTimers, which finds the skill's slots by name, instead of applyCooldown; used for the
	 * normal skill, team skills and finished charges.
	 */
	private void executeEntry(UnitStats task) {
		Actor center = this;
		int k = 0;
		if (task.kind != 0 || TargetManager.target == null || TargetManager.target.stage != 1) {
			switch (task.tier) {
			case 0:
				EffectManager.addSprite(this, task.stage);
				break;
			case 1:
				EffectManager.addSprite(TargetManager.target, task.stage);
				break;
			case 2:
				EffectManager.add(screenLeft() + PacketHandler.getMap().viewX,
						screenTop() + PacketHandler.getMap().viewY, task.stage);
				break;
			case 3:
				if (TargetManager.target != null) {
					EffectManager.add(TargetManager.target.screenLeft() + PacketHandler.getMap().viewX,
							TargetManager.target.screenTop() + PacketHandler.getMap().viewY, task.stage);
				}
				break;
			case 4:
				EffectManager.addSprite(TargetManager.target, task.stage);
				break;
			default:
				break;
			}
		}
		sendMessage(117440513, null);
		if (task.castTime == 0) { // 没有施放时间的技能
			updateTimers(task);
			setState((byte) 0);
		} else if (task.castTime > 0) { // 施放时间
			updateTimers(task);
			actionStartTime = GameMain.clockMillis;
			setState((byte) 11);
		}
		applyInteraction(this, task.linkKind, task.castTime > 0);
		if (task.stateAction >= 0) {
			if (TargetManager.target != null && TargetManager.target.mode != 100) {
				launchTrail(task.stateAction, task.effectId, TargetManager.target);
			}
		} else if (task.effectScope >= 0 && task.effectId >= 0) {
			if (task.effectScope == 0) {
				if (TargetManager.target != null && TargetManager.target.mode != 100) {
					EffectManager.addSprite(TargetManager.target, task.effectId);
				}
			} else {
				if (task.tier != 2) {
					if (task.tier == 3 && TargetManager.target != this) {
						center = TargetManager.target;
					} else {
						center = null;
					}
				}
				// 范围内的对象都施加效果
				for (; center != null && k < TargetManager.fighters.size(); k++) {
					Actor fighter = (Actor) TargetManager.fighters.elementAt(k);
					if (fighter.stage == 1 && GameUtil.square(center.screenLeft() - fighter.screenLeft())
							+ GameUtil.square(center.screenTop() - fighter.screenTop()) < 3600) {
						EffectManager.addSprite(fighter, task.effectId);
					}
				}
			}
		}
	}

	/**
	 * Sets every timer tied to the skill name: the global cooldown unless linkKind is 2,
	 * nextDecisionTime, cooldownFirst, cooldownSecond and strategy entries on a name match, and
	 * readyTimes plus cooldownTimes for each skill slot holding it. Example: duration 8 at clock
	 * 20000 gives 28000 in each.
	 */
	private void updateTimers(UnitStats task) {
		if (task.linkKind != 2) {
			nextAttackTime = BaseScreen.clockMillis + baseCooldown;
		}
		if (task.name.equals(normalSkill)) {
			nextDecisionTime = BaseScreen.clockMillis + task.duration * 1000;
		}
		if (task.name.equals(hpRules[2])) {
			cooldownFirst = BaseScreen.clockMillis + task.duration * 1000;
		}
		if (task.name.equals(secondSkill)) {
			cooldownSecond = BaseScreen.clockMillis + task.duration * 1000;
		}
		for (int i = 0; i < taskNames.length; i++) {
			if (task.name.equals(taskNames[i])) {
				strategyCooldowns[i] = BaseScreen.clockMillis + task.duration * 1000;
			}
		}
		for (int i = 0; i < menuTable.length; i++) {
			for (int j = 0; j < 8; j++) {
				String info = menuTable[i][j];
				String type = GameUi.getField(info, 0);
				String id = GameUi.getField(info, 1);
				if (id.equals(task.name) && (type.equals("0") || type.equals("1"))) {
					readyTimes[i][j] = cooldownTimes[indexOfTask(id)] = BaseScreen.clockMillis
							+ findTask(id).duration * 1000;
				}
			}
		}
	}

	/**
	 * Plans the fly-in of a new shortcut: picks targetSlot, then fills pathPoints with points 10
	 * px apart from half width, two-thirds height toward the slot's last drawn position, using
	 * fixed point scaled by 100000. Example on 240×320: from 120,213 to a slot at 80,277 there are
	 * 64 / 10 = 6 steps, and point 3 is 101,243 on the joining line.
	 */
	private void startMove(String shortcut) { // 新快捷项飞入菜单的动画
		int i = 0;
		guideIndex = 0;
		int slot = 0;
		while (true) {
			// The scan stops at the first empty slot, or gives -1 when the string is already in
			// the row or no slot is empty.
			if (slot >= menuTable[rowIndex].length) {
				slot = -1;
				break;
			}
			if (shortcut.equals(menuTable[rowIndex][slot])) {
				slot = -1;
				break;
			}
			if (menuTable[rowIndex][slot].equals("-1:-1:-1:-1")) {
				break;
			}
			slot++;
		}
		targetSlot = slot;
		menuOpenTime = System.currentTimeMillis();
		targetX = GameMain.screenWidth >> 1;
		this.targetY = GameMain.screenHeight * 2 / 3;
		if (targetSlot >= 0) {
			startX = menuSlotPositions[targetSlot * 2];
			startY = menuSlotPositions[targetSlot * 2 + 1];
		}
		int deltaX = targetX - startX;
		int deltaY = this.targetY - startY;
		int steps;
		if (Math.abs(deltaX) > Math.abs(deltaY)) {
			steps = Math.abs(deltaX) / 10;
		} else {
			steps = Math.abs(deltaY) / 10;
		}
		this.pathPoints = new int[steps * 2];
		int dxStep = Math.abs(deltaX) * 100000 / steps;
		if (deltaX > 0) {
			dxStep = -dxStep;
		}
		int dyStep = Math.abs(deltaY) * 100000 / steps;
		if (deltaY > 0) {
			dyStep = -dyStep;
		}
		// A vertical path is handled apart because the line formula below divides by startX -
		// targetX; a horizontal one needs no y interpolation.
		for (; i < steps; i++) {
			if (startX == targetX) {
				this.pathPoints[i * 2] = targetX;
				this.pathPoints[i * 2 + 1] = this.targetY + dyStep * i / 100000;
			} else if (startY == this.targetY) {
				this.pathPoints[i * 2] = targetX + dxStep * i / 100000;
				this.pathPoints[i * 2 + 1] = this.targetY;
			} else {
				// 沿起点与终点连线插值
				int pointX = targetX + dxStep * i / 100000;
				this.pathPoints[i * 2] = pointX;
				this.pathPoints[i * 2 + 1] = (startY * (pointX - targetX) - (pointX - startX) * this.targetY)
						/ (startX - targetX);
			}
		}
		if (!isShowingPath) {
			isShowingPath = true;
		}
	}

	/**
	 * Full check before selectEntry casts a slot skill, logging any refusal: a type ending in 0 or
	 * equal to 1, a learned skill, no lock, not state 12, the slot's ready time and the global
	 * cooldown passed, then canPerform, hasEnoughStat and canUse. On success it caches chargeTime,
	 * actionDelay, tier and kind for the cast.
	 */
	private boolean isEntryUsable(byte col) {
		boolean usable = false;
		String info = menuTable[rowIndex][col];
		String type = GameUi.getField(info, 0);
		String id = GameUi.getField(info, 1);
		if (type.endsWith("0") || type.equals("1")) {
			UnitStats task = findTask(id);
			if (task != null && !isLockedNotice() && colorCode != 12 && passesFlagCheck(task)) {
				String slotInfo = menuTable[rowIndex][col];
				String slotType = GameUi.getField(slotInfo, 0);
				String slotId = GameUi.getField(slotInfo, 1);
				UnitStats linked;
				boolean ready;
				if ((!slotType.equals("0") && !slotType.equals("1") || (linked = findTask(slotId)) == null
						|| linked.linkKind == 2 || nextAttackTime <= BaseScreen.clockMillis)
						&& readyTimes[rowIndex][col] <= BaseScreen.clockMillis) {
					ready = true;
				} else {
					ready = false;
				}
				if (ready && canPerform(task.tier, task.kind, true) && hasEnoughStat(task, true) && canUse(task, true)) {
					chargeTime = task.chargeTime;
					actionDelay = task.castTime * 1000;
					actionGroup = task.tier;
					actionKind = task.kind;
					usable = true;
				}
			}
		}
		return usable;
	}

	/**
	 * Runs slot col of the current row; col 8 and above is ignored. Items use their bag row and
	 * the slot's ready time; events 50 to 70 and 100 open views or send requests without any
	 * readyTimes check; skills go through isEntryUsable and startEntry.
	 */
	private void selectEntry(byte col) { // 快捷栏选择
		int current = 0;
		if (col < 8) {
			String info = menuTable[rowIndex][col];
			String type = GameUi.getField(info, 0);
			String id = GameUi.getField(info, 1);
			if (!type.equals("-1")) {
				if (type.equals("3")) { // 道具
					if (isCooldownReady(null, col)) {
						int itemIndex = InventoryView.indexOfItem(id);
						if (itemIndex >= 0 && InventoryView.bagGrid[itemIndex] != null) {
							String itemName = InventoryView.bagGrid[itemIndex][1].toString();
							// Column 10 of the bag row is the use time in seconds; above zero the
							// use waits in state 12 and update sends it when the time is up.
							byte castTime = Byte.parseByte(InventoryView.bagGrid[itemIndex][10].toString());
							if (castTime > 0) { // 需要读条的道具
								// The empty part before the comma makes update send 100663342 with
								// the item name, the same request as an instant use.
								PacketHandler.getHero().pendingCommand = "" + "," + itemName;
								PacketHandler.getHero().actionStartTime = GameMain.clockMillis;
								PacketHandler.getHero().actionDelay = castTime * 1000;
								PacketHandler.getHero().setState((byte) 12);
								PacketHandler.getHero().actionType = 4;
							} else {
								if (TargetManager.target != null) {
									sendMessage(100663342, id + ":" + TargetManager.target.id);
								}
								// updateMenuEntry(null) reads the slot through colIndex, which the
								// caller set to col.
								updateMenuEntry(null);
							}
						}
					}
				} else if (type.equals("2")) { // 事件
					short menuCode = Short.parseShort(id);
					switch (menuCode) {
					case 50:
						PacketHandler.getGame().openView(new StringBuffer("bag"));
						break;
					case 51:
						PacketHandler.getGame().setInactive(false);
						sendMessage(50331650, null);
						break;
					case 52:
						PacketHandler.getGame().showLogin();
						break;
					case 53:
						PacketHandler.getGame().setInactive(false);
						sendMessage(150994948, null);
						break;
					case 54:
						PacketHandler.getGame().setInactive(false);
						sendMessage(184549397, null);
						break;
					case 55:
						PacketHandler.getGame().setInactive(false);
						startFastAction();
						break;
					case 56:
						handleTarget();
						return;
					case 57:
						GameMain.screenState = 6;
						return;
					case 58:
						PacketHandler.getGame().setInactive(false);
						sendMessage(201326595, null);
						break;
					case 59:
					case 60:
					case 61:
					case 62:
						if (PacketHandler.getGame().getCurrentScreen() == null) {
							// Events 59 to 62 step the hero up, down, left and right, directions 0
							// to 3, only when no screen is open.
							moveDirection((byte) (menuCode - 59));
						}
						return;
					case 63:
						PacketHandler.getGame().setInactive(false);
						sendMessage(218103808, null);
						break;
					case 64:
						PacketHandler.getGame().setInactive(false);
						sendMessage(603979792, null);
						break;
					case 65:
						PacketHandler.getGame().showSkills("/xml/skills.xml");
						return;
					case 66:
						sendMessage(687865856, null);
						PacketHandler.getGame().setInactive(false);
						return;
					case 67:
						sendMessage(738197504, null);
						PacketHandler.getGame().setInactive(false);
						return;
					case 68:
						// 依次切换队员为目标
						teamRotation++;
						// Picks the next in-range member: teamRotation is advanced first, the four
						// slots are scanned from there and the last slot checked is kept. Example:
						// from 1 the scan visits 2, 3, 0, 1; if slot 3 is in range it becomes the
						// target and the next press starts at 0.
						if (teamRotation >= 4) {
							teamRotation = 0;
						}
						for (int i = 0; i < 4; i++) {
							current = (teamRotation + i) % 4;
							if (teamMembers[current] != null) {
								WorldObject member = TargetManager.findById(teamMembers[current].id);
								if (member != null && TargetManager.isInRange((Actor) member, TargetManager.targetRange)) {
									TargetManager.setCurrentTarget((Actor) member);
									faceTowards((Actor) member);
									break;
								}
							}
						}
						teamRotation = (byte) current;
						return;
					case 69: {
						// Cycles displayMode 0, 1, 2, 3 and back to 0; mode 2 hides head labels in
						// paintLabel.
						GameMain.displayMode = (byte) (++GameMain.displayMode % 4);
						PacketHandler.getGame().teamModeChanged = true;
						PacketHandler.getGame().teamModeTimer = 0;
						break;
					}
					case 70:
						TargetManager.selectNextTarget();
						if (this != TargetManager.target) {
							faceTowards(TargetManager.target);
						}
						break;
					case 100:
						if (companion != null) {
							sendMessage(536870913, ":");
						} else {
							sendMessage(536870912, ":");
						}
						PacketHandler.getGame().clearKeys();
						return;
					default:
						return;
					}
					PacketHandler.getGame().clearKeys();
				} else if (isEntryUsable(col)) { // 检测并且施放技能
					// lastRow and lastColumn tell 117440513 and 117440516 that this cast came from
					// a slot.
					this.colIndex = col;
					lastRow = rowIndex;
					lastColumn = col;
					if (chargeTime == 0L) {
						sendMessage(117440516, null);
						startEntry(rowIndex, col);
					} else {
						chargeStart = GameMain.clockMillis;
						setState((byte) 100);
						sendMessage(117440516, null);
					}
					PacketHandler.getGame().clearKeys();
					// After a cast with linkKind 0 on another actor, chasing stays on when the
					// normal skill or the plain attack can reach; getCurrentEntry is not null here
					// because isEntryUsable found the skill.
					if (getCurrentEntry().linkKind == 0 && TargetManager.target != this) {
						UnitStats task = findTask(normalSkill);
						if (task != null && canUse(task, false) || isTargetInRange()) {
							isAutoMoving = true;
						}
					}
					bubbleUntil = BaseScreen.clockMillis + bubbleDuration;
					PacketHandler.getHero().bubbleShown = true;
				}
			}
		}
	}

	private boolean isInputEnabled() {
		return visible && colorCode != 1;
	}

	/**
	 * Main attack-or-talk action. A self target makes chooseTarget pick one; interact() handles
	 * talk, gathering and pickups and returns false for a stage-1 target or none, which leads to
	 * the attack below. Team mode first tries the strategy skills, then the normal skill, then a
	 * plain attack; a choice that cannot reach walks toward the target with isWaitingForPath set
	 * instead.
	 */
	private void handleTarget() {
		clearPending();
		if (TargetManager.target == this) {
			TargetManager.chooseTarget();
		} else if (!interact()) {
			if (TargetManager.target != null && TargetManager.target instanceof HeadLabel
					&& (MapGrid.fightRule == 0 || MapGrid.fightRule == 2)) {
				GameMain.addLogEntry(GameUtil.texts[88], 5);
			} else {
				faceTowards(TargetManager.target);
				// 1:普通攻击 2:普攻技能 3:策略技能
				int plan;
				// A missing target, or one in state 1, leaves plan 0 and nothing is done.
				if (TargetManager.target != null && TargetManager.target.colorCode != 1) {
					pickSkill: {
						if (isTeamMode) {
							for (int i = 0; i < taskNames.length; i++) {
								UnitStats task = findTask(taskNames[i]);
								if (task != null && isReadyToUse(task) && !isLockedNotice() && colorCode != 12
										&& passesFlagCheck(task) && canPerform(task.tier, task.kind, false)
										&& hasEnoughStat(task, false)) {
									if (canUse(task, false)) {
										chargeTime = task.chargeTime;
										actionDelay = task.castTime * 1000;
										actionGroup = task.tier;
										actionKind = task.kind;
										isWaitingForPath = false;
										currentTaskName = taskNames[i];
										plan = 3;
										break pickSkill;
									}
									currentTaskName = taskNames[i];
									isWaitingForPath = true;
									moveTo(TargetManager.target.tileX, TargetManager.target.tileY, true);
									return;
								}
							}
						}
						plan = 0;
					}
					// plan 0 here means no strategy skill was chosen. For the normal skill: not
					// ready gives a plain attack; ready but out of reach walks; reachable but
					// blocked by lock, state, target rule or cost gives a plain attack; otherwise
					// plan 2.
					if (plan == 0) {
						if (normalSkill != null) {
							UnitStats task = findTask(normalSkill);
							if (task != null) {
								if (isReadyToUse(task)) {
									if (!canUse(task, false)) {
										isWaitingForPath = true;
										moveTo(TargetManager.target.tileX, TargetManager.target.tileY, true);
										return;
									}
									if (!isLockedNotice() && colorCode != 12 && passesFlagCheck(task)
											&& canPerform(task.tier, task.kind, false) && hasEnoughStat(task, false)) {
										chargeTime = task.chargeTime;
										actionDelay = task.castTime * 1000;
										actionGroup = task.tier;
										actionKind = task.kind;
										isWaitingForPath = false;
										plan = 2;
									} else {
										plan = 1;
									}
								} else {
									plan = 1;
								}
							} else {
								plan = 1;
							}
						} else {
							plan = 1;
						}
					}
				} else {
					plan = 0;
				}
				// A plain attack needs both the global cooldown and attackInterval since the last
				// plain attack to have passed; in range it sends 83886080 and keeps chasing, out
				// of range it walks.
				if (plan == 1 && nextAttackTime < BaseScreen.clockMillis && nextAutoAttack < BaseScreen.clockMillis) {
					if (attackLocked) {
						GameMain.addLogEntry(GameUtil.texts[95], 5);
					} else {
						if (isTargetInRange()) {
							sendMessage(83886080, null);
							nextAutoAttack = BaseScreen.clockMillis + attackInterval;
							setAction((byte) 4);
							if (attackType == 1) {
								if (TargetManager.target != null && TargetManager.target.mode != 100) {
									launchTrail((byte) 0, (short) 99, TargetManager.target);
								}
							} else {
								EffectManager.addSprite(TargetManager.target, 99);
							}
							isAutoMoving = true;
							isWaitingForPath = false;
						} else if (TargetManager.target != null) {
							isWaitingForPath = true;
							moveTo(TargetManager.target.tileX, TargetManager.target.tileY, true);
						}
						bubbleUntil = BaseScreen.clockMillis + bubbleDuration;
						PacketHandler.getHero().bubbleShown = true;
					}
				} else if (plan == 2) {
					lastColumn = -1;
					lastRow = -1;
					beginEntry(findTask(normalSkill));
					isAutoMoving = true;
					bubbleUntil = BaseScreen.clockMillis + bubbleDuration;
					PacketHandler.getHero().bubbleShown = true;
				} else if (plan == 3 && isTeamMode) {
					beginEntry(findTask(currentTaskName));
					isAutoMoving = true;
					bubbleUntil = BaseScreen.clockMillis + bubbleDuration;
					PacketHandler.getHero().bubbleShown = true;
				}
			}
		}
	}

	/**
	 * Logs texts[92] on every call while locked, so callers both refuse and explain.
	 */
	private boolean isLockedNotice() {
		if (isLocked) {
			GameMain.addLogEntry(GameUtil.texts[92], 5);
		}
		return isLocked;
	}

	/**
	 * Per-frame logic: bubble and animation phases, the branch for the current colorCode state,
	 * super.update when not paused, then the team-mode supply rules. The cast, timed, charge and
	 * default branches clear the path each frame, so the hero does not walk in those states.
	 */
	@Override
	public final void update() {
		UnitStats task = null;
		// 气泡显示时间过了就关闭
		if (bubbleUntil < BaseScreen.clockMillis) {
			// The companion's moving flag is cleared together with the bubble.
			PacketHandler.getHero().bubbleShown = false;
			if (PacketHandler.getHero().companion != null) {
				PacketHandler.getHero().companion.moving = false;
			}
		}
		bobPhase += 2;
		if (bobPhase > 8) {
			bobPhase = -8;
		}
		blinkPhase++;
		if (blinkPhase > 1) {
			blinkPhase = 0;
		}
		// 1. 状态选择
		switch (colorCode) {
		// States 0, 2 and 4 take free control; in 4 moveDirection swaps opposite directions.
		case 0:
		case 2:
		case 4: {
			/*-------------上报位置部分-----------*/
			if (BaseScreen.clockMillis - lastRefreshTime >= 1000L
					&& (lastReportedRow != tileY || lastReportedColumn != tileX)) {
				// Reports are limited to one per second and only on a tile change. The tile is
				// stored before needsReport, so a tile the map does not want reported is skipped
				// until the hero moves on; lastRefreshTime advances only when a report is sent.
				lastReportedRow = tileY;
				lastReportedColumn = tileX;
				if (PacketHandler.getMap().needsReport(tileX, tileY)) {
					sendMessage(50331648, null);
					lastRefreshTime = BaseScreen.clockMillis;
				}
			}
			/*-------------控制角色部分-----------*/
			if (PacketHandler.getGame().getCurrentScreen() == null && PacketHandler.getGame().isReady() && visible
					&& GameMain.screenState != 13 && isInputEnabled()) {
				// Fire first stops any queued walk, so the action starts from where the hero
				// stands.
				if (PacketHandler.getGame().isActionHeld(GameMain.gameFire)) {
					clearPending();
				}
				// With no direction held and no blocked path, keys are checked in a fixed order:
				// fire, 0, slot digits, 9 for the row switch; otherwise the hero stands once idle,
				// not dragging and on the tile of its last step.
				if ((keyAction = findFirstKey(directionKeys, (byte) 10)) == -1 && !pathBlocked) {
					if (PacketHandler.getGame().isActionHeld(GameMain.gameFire)) {
						handleTarget();
					} else if (PacketHandler.getGame().isActionHeld(GameMain.keyDigit0)) {
						GameMain.taskTipVisible = false;
						PacketHandler.getGame().setInactive(false);
						PacketHandler.getHero().sendMessage(486539266, null);
						PacketHandler.getGame().clearKeys();
					} else if ((colIndex = findFirstKey(digitKeys, (byte) 1)) != -1) {
						selectEntry(colIndex);
					} else if (PacketHandler.getGame().isActionHeld(GameMain.keyDigit9)) {
						isSelectingMenu = true; // 菜单动画
					} else if (GameMain.dragX == -1 && GameMain.dragY == -1 && !isWalkAction(action)
							&& lastTileX == tileX && lastTileY == tileY) {
						setAction((byte) 0); // 站立
					}
				} else if (pathQueue.size() > 0) {
					// A direction key during an auto-path opens the stop dialog instead of
					// stepping.
					PacketHandler.getGame().loadXml("/xml/stopLookPath.xml");
					PacketHandler.getGame().clearKeys();
				} else {
					if (!bubbleShown && !isTeamMode && !isFollowingLeader) {
						TargetManager.chooseTarget();
					}
					// keyAction is -1 here only when pathBlocked is set, so the hero keeps
					// stepping in lastDirection.
					if (keyAction != -1) {
						moveDirection(keyAction);
						lastDirection = keyAction;
					} else {
						moveDirection(lastDirection);
					}
				}
			}
			/*----------攻击距离不够自动追踪------------*/
			if (TargetManager.target != null && TargetManager.target != this) {
				// While isAutoMoving is set outside the charge state, handleTarget runs each frame
				// until it attacks or the flags clear; losing the target clears both flags.
				if (isAutoMoving && colorCode != 100) {
					handleTarget();
				}
			} else {
				isAutoMoving = false;
				isWaitingForPath = false;
			}
			/*----------跟随------------*/
			if (isTransporting) {
				// isTransporting lasts one frame: outside team mode the hero interacts when the
				// target is within 2 tiles, has stage 0 or is being followed, and is not a
				// HeadLabel.
				faceTowards(TargetManager.target);
				if (!isTeamMode && TargetManager.target != null
						&& (TargetManager.target.stage == 0 || isFollowingLeader)
						&& Math.abs(TargetManager.target.tileX - tileX) <= 2
						&& Math.abs(TargetManager.target.tileY - tileY) <= 2
						&& !(TargetManager.target instanceof HeadLabel)) {
					interact();
					isFollowingLeader = false;
				}
				isTransporting = false;
			}
			break;
		}
		// 死亡
		case 1:
			// Only in screen state 4; the findScreen check keeps the death dialog from loading
			// twice.
			if (GameMain.screenState == 4) {
				if (PacketHandler.getGame().findScreen("death") == null) {
					PacketHandler.getGame().loadXml("/xml/deathatn.xml");
				}
				resetPath();
			}
			break;
		// 读条施放
		case 11:
			// repaintPending ends the cast at once, before any key is read; the timed and charge
			// states do the same.
			if (BaseScreen.repaintPending) {
				resetAction();
				break;
			}
			// Any direction, fire, 0 or slot key interrupts the cast, as does losing the target.
			// Each interruption sends 117440522, which names the selected slot's skill, or with
			// no slot selected the team or normal skill.
			if ((keyAction = findFirstKey(directionKeys, (byte) 10)) != -1) {
				moveDirection(keyAction);
				resetAction();
				sendMessage(117440522, null);
			} else if (PacketHandler.getGame().isActionHeld(GameMain.gameFire)) {
				handleTarget();
				resetAction();
				sendMessage(117440522, null);
			} else if (PacketHandler.getGame().isActionHeld(GameMain.keyDigit0)) {
				TargetManager.selectNextTarget();
				resetAction();
				sendMessage(117440522, null);
			} else {
				byte slot = findFirstKey(digitKeys, (byte) 1);
				if (slot != -1) {
					resetAction();
					sendMessage(117440522, null);
					colIndex = slot;
					selectEntry(colIndex);
				} else if (TargetManager.target == null) {
					resetAction();
					sendMessage(117440522, null);
				}
			}
			resetPath();
			break;
		// 采集、打坐等定时动作
		case 12:
			if (BaseScreen.repaintPending) {
				resetAction();
				break;
			}
			// Gathering and repeated actions (types 0 and 2) hold pose 36 each frame.
			if (actionType == 0 || actionType == 2) {
				setAction((byte) 36);
			}
			// Ends once actionDelay has elapsed. Type 2 sends once per round and restarts, so
			// repeatCount 3 gives three sends one actionDelay apart.
			if (GameMain.clockMillis - actionStartTime >= actionDelay) {
				if (actionType == 0) {
					sendMessage(201326600, null);
					setState((byte) 0);
				} else if (actionType == 1) {
					sendMessage(385875968, null);
					setState((byte) 0);
				} else if (actionType == 2) {
					sendMessage(134217731, actionText);
					repeatCount--;
					if (repeatCount > 0) {
						actionStartTime = GameMain.clockMillis;
						actionType = 2;
					} else {
						setState((byte) 0);
					}
				} else if (actionType == 3) {
					sendMessage(201326601, null);
					setState((byte) 0);
				} else if (actionType == 4) {
					// For "a,b": a nonempty a sends 100663297 with a and the target id, an empty a
					// sends 100663342 with b; both need a target. b then starts its group's
					// cooldown through updateMenuEntry.
					String[] result = GameUtil.split(pendingCommand, ',');
					if ("".equals(result[0])) {
						if (TargetManager.target != null) {
							sendMessage(100663342, result[1] + ":" + TargetManager.target.id);
						}
					} else if (TargetManager.target != null) {
						sendMessage(100663297, result[0] + ":" + TargetManager.target.id);
					}
					updateMenuEntry(result[1]);
					setState((byte) 0);
				}
			}
			// Unlike the cast state, interrupting a timed action sends no cancel message.
			if ((keyAction = findFirstKey(directionKeys, (byte) 10)) != -1) {
				moveDirection(keyAction);
				resetAction();
			} else if (PacketHandler.getGame().isActionHeld(GameMain.gameFire)) {
				handleTarget();
				resetAction();
			} else if (PacketHandler.getGame().isActionHeld(GameMain.keyDigit0)) {
				TargetManager.selectNextTarget();
				resetAction();
			} else {
				byte slot = findFirstKey(digitKeys, (byte) 1);
				if (slot != -1) {
					resetAction();
					colIndex = slot;
					selectEntry(colIndex);
				} else if ((TargetManager.target == null || TargetManager.target == this) && actionType == 0) {
					// Losing the target cancels only a gather (type 0); other timed actions run
					// on.
					resetAction();
				}
			}
			resetPath();
			break;
		// 充能状态
		case 100:
			if (BaseScreen.repaintPending) {
				resetAction();
				break;
			}
			// Skill being charged: the team skill, replaced by the normal skill while following
			// the leader, else the slot skill, or the normal skill with no slot recorded. With
			// none the state drops straight to 0.
			if (isTeamMode) {
				task = findTask(currentTaskName);
			}
			if (isFollowingLeader) {
				task = findTask(normalSkill);
			}
			if (task == null) {
				if (lastRow == -1 && lastColumn == -1) {
					task = findTask(normalSkill);
				} else {
					task = getCurrentEntry();
				}
			}
			if (task == null) {
				colorCode = 0;
				break;
			}
			// applyStateAction runs on every frame of the charge with the skill's linkKind.
			applyStateAction(this, task.linkKind);
			// Once chargeTime has passed, executeEntry casts and sets state 0 or 11, so the next
			// frame leaves this branch.
			if (GameMain.clockMillis - chargeStart >= chargeTime) {
				releaseAura();
				executeEntry(task);
			}
			if ((keyAction = findFirstKey(directionKeys, (byte) 10)) != -1) {
				moveDirection(keyAction);
				resetAction();
			} else if (PacketHandler.getGame().isActionHeld(GameMain.gameFire)) {
				// Fire during a normal-skill charge returns at once, skipping super.update and the
				// supply rules for that frame.
				if (lastRow == -1 && lastColumn == -1) {
					return;
				}
				handleTarget();
				resetAction();
			} else if (PacketHandler.getGame().isActionHeld(GameMain.keyDigit0)) {
				TargetManager.selectNextTarget();
				resetAction();
			} else {
				byte slot = findFirstKey(digitKeys, (byte) 1);
				if (slot != -1) {
					// In team mode an item slot is used without ending the charge; any other slot
					// ends it first.
					if (isTeamMode) {
						if (!"3".equals(GameUi.getField(menuTable[rowIndex][slot], 0))) {
							resetAction();
						}
						colIndex = slot;
						selectEntry(colIndex);
					} else {
						// Outside team mode, event slot 56 during a normal-skill charge, or the
						// slot already charging, is ignored and the frame ends early; another slot
						// ends the charge and runs the new one.
						if (lastRow == -1 && lastColumn == -1) {
							String type = GameUi.getField(menuTable[rowIndex][slot], 0);
							String id = GameUi.getField(menuTable[rowIndex][slot], 1);
							if ("2".equals(type) && Integer.parseInt(id) == 56) {
								return;
							}
						} else if (GameUi.getField(menuTable[rowIndex][colIndex], 1)
								.equals(GameUi.getField(menuTable[rowIndex][slot], 1))) {
							return;
						}
						resetAction();
						colIndex = slot;
						selectEntry(colIndex);
					}
				}
			}
			// The charge also ends when the target is gone or canPerform fails for the cached tier
			// and kind.
			if (TargetManager.target == null || !canPerform(actionGroup, actionKind, false)) {
				resetAction();
			}
			resetPath();
			break;
		default:
			resetPath();
			break;
		}
		if (GameMain.pauseState == 0) {
			super.update();
		}
		// 自动补给策略
		if (isTeamMode && colorCode != 1) {
			// Team mode needs numeric strings at hpRules 0, 3 and 7 and mpRules 3 and
			// 7, plus 6 and 10 whenever that band fires. An empty field makes parseInt throw.
			int hpHigh = Integer.parseInt(hpRules[0]);
			// The three percentages split minWidth against maxWidth into bands. With 70, 50, 20
			// and maxWidth 1000: 501 to 700 casts the hpRules[2] heal, for career 3 only; 201 to
			// 500 uses item hpRules[5]; 200 and below uses hpRules[9]; above 700 nothing.
			int hpMid = Integer.parseInt(hpRules[3]);
			int hpLow = Integer.parseInt(hpRules[7]);
			int[] supplyStock = new int[4]; // 库存
			// Stock of each supply item from column 0 of its bag row; the last matching row wins,
			// and an item not in the bag stays 0, so its band does nothing.
			for (int k = 0; k < InventoryView.bagGrid.length; k++) {
				if (InventoryView.bagGrid[k] != null) {
					if (InventoryView.bagGrid[k][1].toString().equals(hpRules[5])) {
						supplyStock[0] = Integer.parseInt(InventoryView.bagGrid[k][0].toString());
					} else if (InventoryView.bagGrid[k][1].toString().equals(hpRules[9])) {
						supplyStock[1] = Integer.parseInt(InventoryView.bagGrid[k][0].toString());
					} else if (InventoryView.bagGrid[k][1].toString().equals(mpRules[5])) {
						supplyStock[2] = Integer.parseInt(InventoryView.bagGrid[k][0].toString());
					} else if (InventoryView.bagGrid[k][1].toString().equals(mpRules[9])) {
						supplyStock[3] = Integer.parseInt(InventoryView.bagGrid[k][0].toString());
					}
				}
			}
			// 生命策略
			if (minWidth > maxWidth * hpMid / 100 && minWidth <= hpHigh * maxWidth / 100) {
				if (career == 3) {
					UnitStats heal = findTask(hpRules[2]);
					if (heal != null) {
						beginEntry(heal);
					}
				}
			} else if (minWidth > maxWidth * hpLow / 100 && minWidth <= maxWidth * hpMid / 100) {
				String supplyItemName = hpRules[5];
				int cooldown = Integer.parseInt(hpRules[6]);
				// The band timer is set before isCooldownReady, so an attempt blocked by the item
				// cooldown still waits the rule's seconds before retrying.
				if (hpSupplyTimers[0] < BaseScreen.clockMillis && supplyStock[0] > 0) {
					hpSupplyTimers[0] = BaseScreen.clockMillis + cooldown * 1000;
					if (isCooldownReady(supplyItemName, -1)) {
						sendMessage(100663342, supplyItemName + ":" + id);
						updateMenuEntry(supplyItemName);
					}
				}
			} else if (minWidth <= maxWidth * hpLow / 100) {
				String supplyItemName = hpRules[9];
				int cooldown = Integer.parseInt(hpRules[10]);
				if (hpSupplyTimers[1] < BaseScreen.clockMillis && supplyStock[1] > 0) {
					hpSupplyTimers[1] = BaseScreen.clockMillis + cooldown * 1000;
					if (isCooldownReady(supplyItemName, -1)) {
						sendMessage(100663342, supplyItemName + ":" + id);
						updateMenuEntry(supplyItemName);
					}
				}
			}
			// MP策略
			int mpMid = Integer.parseInt(mpRules[3]);
			int mpLow = Integer.parseInt(mpRules[7]);
			// Two mp bands against maxHeight: above mpRules[7] percent up to mpRules[3] percent
			// uses mpRules[5]; at or below mpRules[7] uses mpRules[9], each with its own timer and
			// stock as for hp.
			if (minHeight > maxHeight * mpLow / 100 && minHeight <= mpMid * maxHeight / 100) {
				String supplyItemName = mpRules[5];
				int cooldown = Integer.parseInt(mpRules[6]);
				if (mpSupplyTimers[0] < BaseScreen.clockMillis && supplyStock[2] > 0) {
					mpSupplyTimers[0] = BaseScreen.clockMillis + cooldown * 1000;
					if (isCooldownReady(supplyItemName, -1)) {
						sendMessage(100663342, supplyItemName + ":" + id);
						updateMenuEntry(supplyItemName);
					}
				}
			} else if (minHeight <= maxHeight * mpLow / 100) {
				String supplyItemName = mpRules[9];
				int cooldown = Integer.parseInt(mpRules[10]);
				if (mpSupplyTimers[1] < BaseScreen.clockMillis && supplyStock[3] > 0) {
					mpSupplyTimers[1] = BaseScreen.clockMillis + cooldown * 1000;
					if (isCooldownReady(supplyItemName, -1)) {
						sendMessage(100663342, supplyItemName + ":" + id);
						updateMenuEntry(supplyItemName);
					}
				}
			}
		}
	}

	/**
	 * Loads the skills: count UnitStats records, then one long per skill, read as remaining
	 * cooldown in milliseconds. Slots whose field 1 names a skill with time left become ready at
	 * System.currentTimeMillis() plus that time. cooldownTimes is then rebuilt as zeros, so
	 * isReadyToUse treats every skill as ready. An IOException is printed and leaves taskList
	 * partly filled.
	 */
	public final void applyRaw(byte count, byte[] data) {
		try {
			DataBuffer buffer = new DataBuffer(data);
			this.taskList = new UnitStats[count];
			for (int i = 0; i < this.taskList.length; i++) {
				this.taskList[i] = new UnitStats();
				this.taskList[i].load(buffer);
			}
			long[] cooldowns = new long[this.taskList.length];
			for (int i = 0; i < this.taskList.length; i++) {
				cooldowns[i] = buffer.readLong();
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < readyTimes[i].length; j++) {
					UnitStats task = findTask(GameUi.getField(menuTable[i][j], 1));
					if (task != null) {
						int index = indexOfTask(task.name);
						if (cooldowns[index] > 0L) {
							readyTimes[i][j] = System.currentTimeMillis() + cooldowns[index];
						}
					}
				}
			}
			buffer.release();
			cooldownTimes = new long[this.taskList.length];
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Camera and view follow every repositioning of the hero.
	 */
	@Override
	public final void setPosition(int x, int y, boolean isInstant) {
		super.setPosition(x, y, isInstant);
		PacketHandler.getMap().camera.update();
		PacketHandler.getMap().updateView();
	}

	/**
	 * One request: the action code as int, then content as a UTF string, or, when content is null,
	 * a payload chosen by the code; unknown codes send the code alone. The buffer is released
	 * after PacketHandler.sendBytes gets the bytes.
	 */
	@Override
	public final void sendMessage(int action, String content) {
		UnitStats task = null;
		int n = 1;
		DataBuffer response = new DataBuffer();
		response.writeInt(action);
		if (content == null) {
			switch (action) {
			case 33554433:
				response.writeUTF(PacketHandler.getMap().doorName);
				break;
			case 50331648: // 上报位置
				response.writeInt(originX);
				response.writeInt(originY);
				break;
			case 50331655: {
				// slotIds go out from index 1, as n starts at 1.
				for (; n < PacketHandler.getGame().slotIds.length; n++) {
					response.writeShort(PacketHandler.getGame().slotIds[n]);
				}
				break;
			}
			case 50331657:
				response.writeShort(PacketHandler.getHero().cellY);
				response.writeShort(PacketHandler.getHero().cellX);
				response.writeShort(PacketHandler.getHero().markRow);
				response.writeShort(PacketHandler.getHero().markColumn);
				// isTaskRunning stays true until enqueueCommand clears it.
				PacketHandler.getHero().isTaskRunning = true;
				break;
			case 83886080:
				if (TargetManager.target != null) {
					response.writeLong(TargetManager.target.id);
				}
				break;
			case 83886081:
				response.writeBoolean(!pkMode);
				break;
			case 83886082:
				if (TargetManager.target != null) {
					response.writeLong(TargetManager.target.id);
				}
				break;
			case 100663320:
				response.writeLong(pickTargetId);
				break;
			case 100663321:
				response.writeByte(selectedOption);
				break;
			case 117440513:
				if (TargetManager.target != null) {
					if (isTeamMode) {
						task = findTask(currentTaskName);
					}
					if (isFollowingLeader) {
						task = findTask(normalSkill);
					}
					if (task == null) {
						if (lastRow == -1 && lastColumn == -1) {
							task = findTask(normalSkill);
						} else {
							task = getCurrentEntry();
							// Naming the slot skill uses up the slot record, so the next cast
							// without a slot names the normal skill.
							lastRow = -1;
							lastColumn = -1;
						}
					}
					if (task != null) {
						response.writeUTF(task.name);
						response.writeLong(TargetManager.target.id);
					}
				}
				break;
			case 117440516:
				if (TargetManager.target != null) {
					UnitStats used;
					if (isTeamMode) {
						used = findTask(currentTaskName);
					} else {
						used = null;
					}
					if (isFollowingLeader) {
						used = findTask(normalSkill);
					}
					if (used == null) {
						if (lastRow == -1 && lastColumn == -1) {
							used = findTask(normalSkill);
						} else {
							used = getCurrentEntry();
						}
					}
					// With no skill found the action is reset and only the code is sent.
					if (used == null) {
						resetAction();
						break;
					}
					response.writeUTF(used.name);
					response.writeLong(TargetManager.target.id);
				}
				break;
			case 117440522:
				// A cast that no slot started is the team skill or the normal skill, as 117440513
				// named it.
				task = PacketHandler.getHero().getCurrentEntry();
				if (task == null && isTeamMode && !isFollowingLeader) {
					task = findTask(currentTaskName);
				}
				if (task == null) {
					task = findTask(normalSkill);
				}
				if (task != null) {
					response.writeUTF(task.name);
				}
				break;
			case 201326599:
				if (TargetManager.target != null) {
					PacketHandler.getGame().setInactive(false);
					response.writeLong(TargetManager.target.id);
					// 1 while following the leader, else 0; n is still 1 because only case
					// 50331655 advances it.
					response.writeInt(!isFollowingLeader ? 0 : n);
				}
				break;
			case 201326600:
				if (TargetManager.target != null) {
					response.writeLong(TargetManager.target.id);
				}
				break;
			case 201326601:
				if (TargetManager.target != null) {
					response.writeLong(TargetManager.target.id);
				}
				break;
			case 385875968:
				if (mounted) {
					response.writeBoolean(false);
					break;
				}
				response.writeBoolean(true);
				break;
			case 536870926:
				if (TargetManager.target != null) {
					response.writeLong(TargetManager.target.id);
				}
				break;
			// 组队，格式：是否是组队
			case 738197504:
				// Sends the negated isTeamMode, true when turning team mode on, followed by four
				// team fields in that case; turning it on also stops following the leader.
				response.writeBoolean(!isTeamMode);
				if (!isTeamMode) {
					response.writeUTF(teamFields[1]);
					response.writeUTF(teamFields[3]);
					response.writeUTF(teamFields[4]);
					response.writeUTF(teamFields[6]);
					isFollowingLeader = false;
				}
				break;
			default:
				break;
			}
		} else {
			response.writeUTF(content);
		}
		PacketHandler.sendBytes(response.toByteArray());
		response.release();
	}

	// 移除队员
	public final void removeUnit(long memberId) {
		// Clears the first slot with that id; an unknown id changes nothing.
		for (int i = 0; i < 4; i++) {
			if (teamMembers[i] != null && teamMembers[i].id == memberId) {
				teamMembers[i] = null;
				break;
			}
		}
	}

	/**
	 * Fills the first empty slot and makes the member visible; with all four taken the member is
	 * not added.
	 */
	public final void addUnit(HeadLabel object) {
		for (int i = 0; i < 4; i++) {
			if (teamMembers[i] == null) {
				teamMembers[i] = object;
				teamMembers[i].visible = true;
				break;
			}
		}
	}

	/**
	 * Reads the state record in fixed order: map name, experience, id, team, faction, career,
	 * rank, speed, name, four stat values, state, step size, detect range, attack timing, pk flag
	 * and level. A state of 1 is stored without setState. The team is cleared and the hero is
	 * added to TargetManager when missing.
	 */
	public final void readState(DataBuffer input) {
		try {
			mounted = false;
			mount = null;
			setMapName(input.readUTF());
			lastRefreshTime = BaseScreen.clockMillis;
			exp = input.readInt();
			expMax = input.readInt();
			id = input.readLong();
			team = input.readByte();
			faction = input.readByte();
			career = input.readByte();
			rank = input.readByte();
			speedValue = input.readShort();
			name = input.readUTF();
			minWidth = input.readInt();
			minHeight = input.readInt();
			maxWidth = input.readInt();
			maxHeight = input.readInt();
			colorCode = input.readByte();
			if (colorCode != 1) {
				setState(colorCode);
			}
			// The half step used by moveDirection's second attempt: a step of 9 gives 4.
			stepSizes[0] = input.readByte();
			stepSizes[1] = (byte) (stepSizes[0] >> 1);
			defaultDetectRange = input.readByte();
			attackDelay = input.readShort();
			attackSpeed = input.readShort();
			if (attackDelay > 0) {
				// attackInterval = attackDelay × 1000 / (attackSpeed + 1000): delay 3000 with
				// speed 500 gives 2000 ms; a delay of 0 keeps the old interval.
				attackInterval = (short) (attackDelay * 1000 / (attackSpeed + 1000));
			}
			pkMode = input.readBoolean();
			level = input.readShort();
			super.pendingCommand = null;
			clearTeam();
			labelOffset = (short) (GameMain.resources.entryHeight(kindId, -1) - 5);
			// 连接聊天框
			GameMain.followHero(id);
			if (TargetManager.findById(id) == null) {
				setAction((byte) 0);
				setDirection((byte) 1);
				TargetManager.add(this);
			}
			// A level past the end of levelEffects is clamped to its length, so the last effect
			// applies.
			if (level > 0) {
				if (level - 1 >= levelEffects.length) {
					level = (short) levelEffects.length;
				}
				if (level - 1 < levelEffects.length) {
					setLevelEffect(levelEffects[level - 1]);
				}
			}
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		}
	}

	/**
	 * Silent check for the normal or a team skill, logging only the lock notice: lock, state 12,
	 * timers, target rule, cost and range. On success it caches the cast values as isEntryUsable
	 * does.
	 */
	public final boolean canStartEntry(UnitStats task) { // 是否可以使用技能
		boolean result = false;
		if (task != null && !isLockedNotice() && colorCode != 12 && passesFlagCheck(task) && isReadyToUse(task)
				&& canPerform(task.tier, task.kind, false) && hasEnoughStat(task, false) && canUse(task, false)) {
			chargeTime = task.chargeTime;
			actionDelay = task.castTime * 1000;
			actionGroup = task.tier;
			actionKind = task.kind;
			result = true;
		}
		return result;
	}

	/**
	 * The hero's own id returns the hero; otherwise the matching member or null.
	 */
	public final Actor findUnit(long memberId) {
		if (memberId != id) {
			for (int i = 0; i < 4; i++) {
				if (teamMembers[i] != null && teamMembers[i].id == memberId) {
					return teamMembers[i];
				}
			}
			return null;
		}
		return this;
	}

	/**
	 * Linear search by exact name; null for a null name, no list or no match.
	 */
	public final UnitStats findTask(String taskName) {
		UnitStats task;
		if (taskName == null) {
			task = null;
		} else {
			if (taskList != null) {
				for (int i = 0; i < taskList.length; i++) {
					if (taskList[i].name.equals(taskName)) {
						return taskList[i];
					}
				}
				return null;
			}
			task = null;
		}
		return task;
	}

	/**
	 * Draws head labels unless displayMode is 2: the optional head text, the name frame and name,
	 * badge icons and one floating text. Levels 5 to 11 lift them 26 px instead of 3.
	 */
	@Override
	public final void paintLabel(Graphics g) {
		if (GameMain.displayMode != 2) {
			int yOffset;
			if (level >= 5 && level <= 11) {
				yOffset = 26;
			} else {
				yOffset = 3;
			}
			int textShift;
			// With badges present the badge row shifts left by half the head text width.
			if (super.pendingCommand != null && badgeIcons != null) {
				textShift = GameMain.font.stringWidth(super.pendingCommand) / 2;
			} else {
				textShift = 0;
			}
			if (super.pendingCommand != null && PacketHandler.getGame().settings[4] == 0) {
				GameMain.font.stringWidth(super.pendingCommand);
				headTextShown = true;
				// badgesShown still holds the previous paint's value here, as the badge loop below
				// updates it.
				if (badgesShown) {
					GameUtil.drawText(g, super.pendingCommand, screenLeft() - 7 + 20,
							screenTop() - labelOffset - 15 - (26 - BaseScreen.fontHeight) / 2 - yOffset - 18, 0,
							timer, 17);
				} else {
					GameUtil.drawText(g, super.pendingCommand, screenLeft() - 7,
							screenTop() - labelOffset - 15 - (26 - BaseScreen.fontHeight) / 2 - yOffset - 18, 0,
							timer, 17);
				}
			} else {
				headTextShown = false;
			}
			// 名字框
			if (team == 0) {
				// Team 0 uses frame sprite 326, other teams 327.
				int frameX = screenLeft() - textWidthOf(this.name, 326) / 2 - GameUtil.getSpriteWidth(326);
				int frameY = screenTop() - labelOffset - 15;
				int frameHeight = GameUtil.getSpriteHeight(326);
				GameUtil.drawSysSprite(g, 326, frameX, frameY - (frameHeight - GameMain.font.getHeight()) / 2 - yOffset + 2);
			} else {
				int frameX = screenLeft() - textWidthOf(this.name, 327) / 2 - GameUtil.getSpriteWidth(327);
				int frameY = screenTop() - labelOffset - 15;
				int frameHeight = GameUtil.getSpriteHeight(327);
				GameUtil.drawSysSprite(g, 327, frameX, frameY - (frameHeight - GameMain.font.getHeight()) / 2 - yOffset + 2);
			}
			int nameColor = pkMode ? 16742400 : 22781;
			String label = this.name;
			int nameLeft = screenLeft() - textWidthOf(this.name, 326) / 2 + 3;
			GameUtil.drawText(g, label, GameMain.font.stringWidth(this.name) / 2 + nameLeft,
					screenTop() - labelOffset - 15 - yOffset, 0, nameColor, 17);
			// badgesShown ends as the result of the last badge entry: true when its icon id is
			// above 0.
			if (badgeIcons != null) {
				for (int i = 0; i < badgeIcons.length; i++) {
					if (badgeIcons[i] > 0) {
						int labelWidth = GameUtil.getSpriteWidth(badgeIcons[i]);
						GameUtil.getSpriteHeight(badgeIcons[i]);
						badgesShown = true;
						if (headTextShown) {
							short icon = badgeIcons[i];
							int iconX = labelWidth * i + (screenLeft() - badgeIcons.length * labelWidth / 2) - 3 - textShift;
							int iconY = screenTop() - labelOffset - 15 - (26 - BaseScreen.fontHeight) / 2 - yOffset - 18;
							int iconH = GameUtil.getSpriteHeight(badgeIcons[i]);
							GameUtil.drawSysSprite(g, icon, iconX, iconY - (iconH - GameMain.font.getHeight()) / 2 + 1);
						} else {
							short icon = badgeIcons[i];
							int iconX = labelWidth * i + (screenLeft() - badgeIcons.length * labelWidth / 2);
							int iconY = screenTop() - labelOffset - 15 - (26 - BaseScreen.fontHeight) / 2 - yOffset - 18;
							int iconH = GameUtil.getSpriteHeight(badgeIcons[i]);
							GameUtil.drawSysSprite(g, icon, iconX, iconY - (iconH - GameMain.font.getHeight()) / 2 + 1);
						}
					} else {
						badgesShown = false;
					}
				}
			} else {
				badgesShown = false;
			}
			// 头顶漂浮文字，队列中每两项为类型和内容
			if (floatingTexts.size() >= 2) {
				// Floating texts are pairs of position type and text. A pair loads when
				// floatOffset is 0 and is removed from the front after passing 45. Type -1 draws
				// plain text, 0 a damage number with sprite 451, 1 a heal number after the figure
				// icon.
				if (floatOffset == 0) {
					floatType = (String) floatingTexts.elementAt(floatIndex);
					floatText = (String) floatingTexts.elementAt(floatIndex + 1);
					floatIndex += 2;
				}
				byte position = Byte.parseByte(floatType);
				floatOffset += 5;
				if (floatOffset > 45) {
					floatingTexts.removeElementAt(0);
					floatingTexts.removeElementAt(0);
					floatOffset = 0;
					floatIndex -= 2;
					if (floatIndex >= floatingTexts.size()) {
						floatIndex = 0;
					}
				} else {
					switch (position) {
					case -1:
						GameUtil.drawText(g, floatText, screenLeft(), screenTop() - labelOffset - 10 - floatOffset, 0,
								timer, 17);
						break;
					case 0: {
						// The icon sits half the digit count times 10 px beside the number: 4
						// digits give 20 px plus 5.
						int valDamage = (int) Long.parseLong(floatText);
						int originX = screenLeft();
						int originY = screenTop() - labelOffset - 10;
						byte digits = digitCount(valDamage);
						drawNumber(g, originX, originY - floatOffset, -valDamage, (byte) 0, false, true);
						GameUtil.drawSysSprite(g, 451, originX + digits / 2 * 10 + 5, originY - floatOffset - 3);
						break;
					}
					case 1: {
						int valHeal = (int) Long.parseLong(floatText);
						int originX = screenLeft();
						int originY = screenTop() - labelOffset - 10;
						byte digits = digitCount(valHeal);
						GameUtil.figureIcon.drawFrame(g, originX - digits / 2 * 10 - GameUtil.figureIcon.frameWidth,
								originY - floatOffset - 3, 0, 0);
						drawNumber(g, originX, originY - floatOffset, -valHeal, (byte) 0, false, true);
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Identity comparison: another object with the same id does not count.
	 */
	public final boolean isTeamMember(Actor object) {
		boolean result = false;
		for (int i = 0; i < 4; i++) {
			if (teamMembers[i] == object) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * -1 for no list or no match; callers that index cooldownTimes with the result need a learned
	 * name.
	 */
	public final int indexOfTask(String taskName) {
		if (taskList != null) {
			for (int i = 0; i < taskList.length; i++) {
				if (taskList[i].name.equals(taskName)) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Routes a touch by layout. The compact layout has a left button column, the reminder list,
	 * attack and next-target buttons, bag and task icons, team avatars, the map and a nine-button
	 * bar; the other layout adds a drawn direction pad, top-right menu buttons and a two-row bar.
	 */
	public final void onTouch(int touchX, int touchY) {
		PacketHandler.getMap().touched = true;
		this.lastTouchY = touchY;
		if (PacketHandler.getGame().getCurrentScreen() == null && PacketHandler.getGame().isReady() && visible
				&& isInputEnabled()) {
			GameMain.touchX = touchX;
			GameMain.touchY = touchY;
			if (GameMain.compactLayout) {
				// Three 50-px bands in the left column: 0 to 51 sends 218103808, 52 to 101 menu
				// key 3, 102 to 151 menu key 2.
				if (touchX > 0 && touchX <= 50 && touchY >= 0 && touchY < 152) { // 左边
					if (touchY >= 0 && touchY < 52) {
						sendMessage(218103808, null);
						PacketHandler.getGame().setInactive(false);
					} else if (touchY >= 52 && touchY < 102) {
						PacketHandler.getGame().handleMenuKey((byte) 3);
					} else if (touchY >= 102 && touchY < 152) {
						PacketHandler.getGame().handleMenuKey((byte) 2);
					}
				} else {
					int listTop = PacketHandler.getMap().topOffset + 35;
					if (touchY >= listTop + WorldMap.panelHeight) {
						if (touchY <= listTop + WorldMap.panelHeight + 30) {
							int width = GameMain.screenWidth;
							if (touchX >= width - WorldMap.panelHeight && PacketHandler.getGame().handleListTap((byte) 0,
									(byte) (PacketHandler.getGame().quickReminders.size() - 1))) {
								return;
							}
						}
					}
					// Above the shortcut bar: attack button, next-target button, bag icon, task
					// icon, team avatars, then the map.
					if (touchY <= PacketHandler.getMap().viewHeight - BottomBar.height) {
						if (touchX >= GameMain.screenWidth - GameUtil.cellIcons[6].frameWidth - 2
								&& touchX <= GameMain.screenWidth) {
							if (touchY >= GameMain.screenHeight - 138) {
								if (touchY <= GameMain.screenHeight - 85) {
									clearPending();
									handleTarget();
									return;
								}
							}
						}
						if (touchX >= GameMain.screenWidth - 100 && touchX <= GameMain.screenWidth - 50) {
							if (touchY >= GameMain.screenHeight - 135) {
								if (touchY <= GameMain.screenHeight - 85) {
									TargetManager.selectNextTarget();
									if (this != TargetManager.target) {
										faceTowards(TargetManager.target);
									}
									return;
								}
							}
						}
						if (touchX >= GameMain.bagIconX && touchX <= GameMain.screenWidth && touchY >= GameMain.bagIconY
								&& touchY <= GameMain.bagIconY + GameUtil.remainIcons[2].image.getHeight()) { // 背包
							GameMain.bagTipVisible = false;
							PacketHandler.getGame().setInactive(false);
							PacketHandler.getHero().sendMessage(184549392, null);
						} else {
							if (touchX < GameMain.taskIconX + 10 || touchX > GameMain.taskIconX + 70
									|| touchY < GameMain.taskIconY
									|| touchY > GameMain.taskIconY + GameUtil.remainIcons[3].image.getHeight()) {
								// 队员头像
								for (int i = 0; i < teamMembers.length; i++) {
									// Avatars are 44 px tall every 65 px from y 85; a touch
									// targets the member when in range, and any touch in an avatar
									// box ends here, member or not.
									if (touchX >= 50 && touchX <= 100 && touchY >= i * 65 + 85
											&& touchY <= i * 65 + 85 + 44) {
										if (teamMembers[i] != null) {
											Actor member = (Actor) TargetManager.findById(teamMembers[i].id);
											if (member != null && TargetManager.isInRange(member, TargetManager.targetRange)) {
												TargetManager.setCurrentTarget(member);
												return;
											}
										}
										return;
									}
								}
								isAutoMoving = false;
								isWaitingForPath = false;
								// 转换为世界坐标
								WorldObject object = TargetManager.findAt(touchX, touchY);
								if (object == null) {
									int cell = PacketHandler.getMap().cellAt(PacketHandler.getMap().viewX + touchX,
											PacketHandler.getMap().viewY + touchY);
									// cellAt returns two shorts packed in one int: the high half
									// goes to moveTo as tile x, the low half as tile y.
									moveTo((short) (cell >> 16), (short) (cell & 0xffff), true);
									return;
								}
								// Touching the current target talks or attacks; another object in
								// range becomes the target; one out of range is walked to.
								if (object == TargetManager.target) {
									if (!interact()) {
										handleTarget();
									}
									return;
								}
								if (TargetManager.isInRange((Actor) object, TargetManager.targetRange)) {
									TargetManager.setCurrentTarget((Actor) object);
									faceTowards((Actor) object);
									return;
								}
								moveTo(object.tileX, object.tileY, true);
								return;
							}
							GameMain.taskTipVisible = false;
							PacketHandler.getGame().setInactive(false);
							PacketHandler.getHero().sendMessage(486539266, null);
						}
					} else if (touchY > GameMain.screenHeight - BottomBar.height && touchY < GameMain.screenHeight
							&& isInputEnabled() && colorCode != 12) { // 快捷栏
						// Nine buttons between 65-px margins, the last one switching rows. Example
						// width 320: buttons 21 px, so x = 100 selects slot (100 - 65) / 21 = 1.
						int buttonWidth = (GameMain.screenWidth - 130) / 9;
						if (touchX < 65) {
							PacketHandler.getGame().handleMenuKey((byte) 0);
						} else if (touchX > GameMain.screenWidth - 65) {
							PacketHandler.getGame().handleMenuKey((byte) 1);
						} else if (touchX > GameMain.screenWidth - 65 - buttonWidth) { // 切换快捷栏
							isSelectingMenu = true;
						} else {
							this.colIndex = (byte) ((touchX - 65) / buttonWidth);
							selectEntry(this.colIndex);
						}
					}
				}
			} else if (GameMain.touchX > 10 && GameMain.touchX <= 126 && GameMain.touchY >= 425
					&& GameMain.touchY < 541) { // 方向键
				// Each pad arm sets GameMain's pad flags and menuSelection to its direction index
				// 0 to 3.
				if (GameMain.touchX > 47 && GameMain.touchX <= 89 && GameMain.touchY >= 425 && GameMain.touchY < 462) { // 上键
					GameMain.padPressed = true;
					GameMain.padUp = true;
					menuSelection = 0;
				} else if (GameMain.touchX > 47 && GameMain.touchX <= 89 && GameMain.touchY >= 504
						&& GameMain.touchY < 541) { // 下键
					GameMain.padPressed = true;
					GameMain.padDown = true;
					menuSelection = 1;
				} else if (GameMain.touchX > 10 && GameMain.touchX <= 47 && GameMain.touchY >= 462
						&& GameMain.touchY < 504) { // 左键
					GameMain.padPressed = true;
					GameMain.padLeft = true;
					menuSelection = 2;
				} else if (GameMain.touchX > 89 && GameMain.touchX <= 126 && GameMain.touchY >= 462
						&& GameMain.touchY < 504) { // 右键
					GameMain.padPressed = true;
					GameMain.padRight = true;
					menuSelection = 3;
				}
			} else if (touchY <= 100) {
				// Two 60-px buttons at the top right map to menu keys 2 and 3.
				if (touchX >= GameMain.screenWidth - 120 && touchX <= GameMain.screenWidth - 60 && touchY >= 15
						&& touchY <= 75) {
					PacketHandler.getGame().handleMenuKey((byte) 2);
				} else if (touchX >= GameMain.screenWidth - 60 && touchX <= GameMain.screenWidth && touchY >= 15
						&& touchY <= 75) {
					PacketHandler.getGame().handleMenuKey((byte) 3);
				}
			} else {
				int listTop = PacketHandler.getMap().topOffset + 35;
				if (touchY >= listTop + WorldMap.panelHeight) {
					if (touchY <= listTop + WorldMap.panelHeight + 30) {
						int width = GameMain.screenWidth;
						if (touchX >= width - WorldMap.panelHeight && PacketHandler.getGame().handleListTap((byte) 0,
								(byte) (PacketHandler.getGame().quickReminders.size() - 1))) {
							return;
						}
					}
				}
				if (touchY <= PacketHandler.getMap().viewHeight - BottomBar.height) {
					if (touchX >= GameMain.screenWidth - 60) {
						if (touchX <= GameMain.screenWidth) {
							if (touchY >= GameMain.screenHeight - 145) {
								if (touchY <= GameMain.screenHeight - 85) {
									clearPending();
									handleTarget();
									return;
								}
							}
						}
					}
					if (touchX >= GameMain.screenWidth - 60) {
						if (touchX <= GameMain.screenWidth) {
							if (touchY >= GameMain.screenHeight - 200) {
								if (touchY <= GameMain.screenHeight - 145) {
									TargetManager.selectNextTarget();
									if (this != TargetManager.target) {
										faceTowards(TargetManager.target);
									}
									return;
								}
							}
						}
					}
					if (touchX < GameMain.bagIconX || touchX > GameMain.screenWidth || touchY < GameMain.bagIconY
							|| touchY > GameMain.bagIconY + GameUtil.remainIcons[2].image.getHeight()) {
						if (touchX >= GameMain.taskIconX && touchX <= GameMain.screenWidth && touchY >= GameMain.taskIconY) {
							int iconTop = GameMain.taskIconY;
							if (touchY <= iconTop + GameUtil.getSpriteHeight(848)) { // 任务状态
								PacketHandler.getGame().setInactive(false);
								PacketHandler.getHero().sendMessage(486539266, null);
								return;
							}
						}
						// 队员头像
						for (int i = 0; i < teamMembers.length; i++) {
							if (touchX >= 0 && touchX <= 50 && touchY >= i * 65 + 125 && touchY <= i * 65 + 125 + 44) {
								if (teamMembers[i] != null) {
									Actor member = (Actor) TargetManager.findById(teamMembers[i].id);
									if (member != null && TargetManager.isInRange(member, TargetManager.targetRange)) {
										TargetManager.setCurrentTarget(member);
										return;
									}
								}
								return;
							}
						}
						isAutoMoving = false;
						isWaitingForPath = false;
						// 转换为世界坐标
						WorldObject object = TargetManager.findAt(touchX, touchY);
						if (object == null) {
							int cell = PacketHandler.getMap().cellAt(PacketHandler.getMap().viewX + touchX,
									PacketHandler.getMap().viewY + touchY);
							moveTo((short) (cell >> 16), (short) (cell & 0xffff), true);
							return;
						}
						if (object == TargetManager.target) {
							if (!interact()) {
								handleTarget();
							}
							return;
						}
						if (TargetManager.isInRange((Actor) object, TargetManager.targetRange)) {
							TargetManager.setCurrentTarget((Actor) object);
							faceTowards((Actor) object);
							return;
						}
						moveTo(object.tileX, object.tileY, true);
						return;
					}
					// 背包
					GameMain.bagTipVisible = false;
					PacketHandler.getGame().setInactive(false);
					PacketHandler.getHero().sendMessage(184549392, null);
				} else if (touchY > GameMain.screenHeight - BottomBar.height && touchY < GameMain.screenHeight - 2
						&& isInputEnabled() && colorCode != 12) { // 快捷栏
					// Two rows: four slots of (width - 160) / 4 from x 80, then five of (width -
					// 110) / 5 from x 55 numbered from 4. Example width 480: x 250 in the top row
					// is slot 2, x 300 in the bottom row slot 4 + 3 = 7; results past 7 are
					// ignored by selectEntry.
					int buttonWidth = (GameMain.screenWidth - 110) / 5;
					if (touchX < 50 && touchY > GameMain.screenHeight - 50) {
						PacketHandler.getGame().handleMenuKey((byte) 0);
					} else if (touchX > GameMain.screenWidth - 50 && touchY > GameMain.screenHeight - 50) {
						PacketHandler.getGame().handleMenuKey((byte) 1);
					} else if (touchX > GameMain.screenWidth - 55 - buttonWidth && touchY > GameMain.screenHeight - 44) { // 切换快捷栏
						isSelectingMenu = true;
					} else if (touchY > GameMain.screenHeight - BottomBar.height + 5
							&& touchY < GameMain.screenHeight - 44) { // 第一排
						if (touchX >= 80 && touchX <= GameMain.screenWidth - 80) {
							this.colIndex = (byte) ((touchX - 80) / ((GameMain.screenWidth - 160) / 4));
							selectEntry(this.colIndex);
						}
					} else if (touchY > GameMain.screenHeight - 44 && touchY <= GameMain.screenHeight && touchX >= 55
							&& touchX <= GameMain.screenWidth - 55) { // 第二排
						this.colIndex = (byte) ((touchX - 55) / ((GameMain.screenWidth - 110) / 5) + 4);
						selectEntry(this.colIndex);
					}
				}
			}
		}
	}

	/**
	 * isLeader ends true only for the actor whose id matches, hero or member.
	 */
	public final void setActiveMember(long memberId) {
		if (memberId == id) {
			isLeader = true;
		} else {
			isLeader = false;
		}
		for (int i = 0; i < 4; i++) {
			if (teamMembers[i] != null) {
				if (teamMembers[i].id == memberId) {
					teamMembers[i].isLeader = true;
				} else {
					teamMembers[i].isLeader = false;
				}
			}
		}
	}

	/**
	 * On a door's neighbourhood: kind 2, the theatre door, sends 33554433 with the doorName
	 * findMapUnit set; other kinds open the passDoor form with the door name, stop walking and
	 * make the game inactive.
	 */
	public final void checkDoor(short column, short row) {
		MapUnit unit = findMapUnit(column, row);
		if (unit != null) {
			// 剧场传送门
			if (unit.kind == 2) {
				sendMessage(33554433, null);
			} else {
				String xmlFile = GameUi.replaceAll(GameUtil.readText("/xml/passDoor.xml"), "{text}", unit.name);
				Form doorForm = new Form(PacketHandler.getGame(), PacketHandler.getGame());
				try {
					doorForm.parseDocument(GameUi.utf8Stream(xmlFile), "form");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				clearPending();
				PacketHandler.getGame().accept(doorForm);
				PacketHandler.getGame().setInactive(true);
				PacketHandler.getGame().clearKeys();
			}
		}
	}

	/**
	 * Starts item cooldowns after a use. A named item gets a slot string "3:name:::group:seconds"
	 * built from bag columns 8 and 9; then each slot whose group field equals that nonempty group
	 * becomes ready at now plus the seconds. Null uses the current slot's string.
	 */
	public final void updateMenuEntry(String actionName) { // 使用物品后更新同组物品的冷却
		String info;
		if (actionName != null) {
			// In team mode each of the four supply items sharing the used item's group also gets
			// its supplyCooldowns entry from its own bag row. Example: hpRules[5] and mpRules[5]
			// in group "a" with 10 s both become now + 10000. A name not among the four counts as
			// index 0.
			if (isTeamMode) {
				String[] statusTable = { hpRules[5], hpRules[9], mpRules[5], mpRules[9] };
				short[] cooldownValues = new short[4];
				String[] itemGroups = { "", "", "", "" };
				for (int i = 0; i < InventoryView.bagGrid.length; i++) {
					if (InventoryView.bagGrid[i] != null) {
						for (int j = 0; j < statusTable.length; j++) {
							if (InventoryView.bagGrid[i][1].toString().equals(statusTable[j])) {
								itemGroups[j] = InventoryView.bagGrid[i][8].toString();
								cooldownValues[j] = Short.parseShort(InventoryView.bagGrid[i][9].toString());
							}
						}
					}
				}
				int targetIdx = 0;
				for (int i = 0; i < statusTable.length; i++) {
					if (statusTable[i].equals(actionName)) {
						targetIdx = i;
						break;
					}
				}
				for (int i = 0; i < itemGroups.length; i++) {
					if (itemGroups[i].equals(itemGroups[targetIdx])) {
						supplyCooldowns[i] = BaseScreen.clockMillis + cooldownValues[i] * 1000;
					}
				}
				info = "3:" + actionName + ":::" + itemGroups[targetIdx] + ":" + (int) cooldownValues[targetIdx];
			} else {
				String cooldown = "0";
				String group = "";
				for (int i = 0; i < InventoryView.bagGrid.length; i++) {
					if (InventoryView.bagGrid[i] != null && InventoryView.bagGrid[i][1].toString().equals(actionName)) {
						group = InventoryView.bagGrid[i][8].toString();
						cooldown = InventoryView.bagGrid[i][9].toString();
						break;
					}
				}
				info = "3:" + actionName + ":::" + group + ":" + cooldown;
			}
		} else {
			info = menuTable[rowIndex][colIndex];
		}
		String type = GameUi.getField(info, 0);
		String group = GameUi.getField(info, 4);
		String time = GameUi.getField(info, 5);
		for (int i = 0; i < menuTable.length; i++) {
			for (int j = 0; j < 8; j++) {
				if (type.equals("3")) {
					String value = GameUi.getField(menuTable[i][j], 4);
					if (!group.equals("") && group.equals(value)) {
						short useTime = !time.equals("") ? Short.parseShort(time) : (short) 0;
						readyTimes[i][j] = BaseScreen.clockMillis + useTime * 1000;
					}
				}
			}
		}
	}

	/**
	 * Resets slots whose field 3 equals skillName: to the skill's cooldownTimes entry when that
	 * list exists and the skill is learned, or to now when no list exists.
	 */
	public final void restoreCooldown(String skillName) {
		int rows = menuTable.length;
		for (int i = 0; i < rows; i++) {
			int cols = menuTable[i].length;
			for (int j = 0; j < cols; j++) {
				String info = menuTable[i][j];
				GameUi.getField(info, 0);
				GameUi.getField(info, 1);
				GameUi.getField(info, 2);
				String slotSkill = GameUi.getField(info, 3);
				GameUi.getField(info, 4);
				GameUi.getField(info, 5);
				if (skillName.equals(slotSkill)) {
					if (cooldownTimes != null) {
						int index = indexOfTask(skillName);
						if (index >= 0) {
							readyTimes[i][j] = cooldownTimes[index];
						}
					} else {
						readyTimes[i][j] = BaseScreen.clockMillis;
					}
				}
			}
		}
	}

	/**
	 * Cast or timed-action bar above the shortcut bar, two text lines up, filled by elapsed time
	 * over actionDelay.
	 */
	public final void drawCountdown(Graphics g) {
		// 读条进度
		if (colorCode == 11 || colorCode == 12) {
			int displayHeight = (GameMain.fontHeight + 4) * 2;
			GameMain.drawProgressBar(g, GameMain.screenHeight - displayHeight - BottomBar.height - 5 - 26,
					(int) (BaseScreen.clockMillis - actionStartTime), actionDelay, "");
		}
	}

	/**
	 * Parses "a,b" into two shorts queued on commandQueue, so "12,7" gives {12, 7}; clears
	 * isTaskRunning, set when 50331657 was sent.
	 */
	public final void enqueueCommand(String response) {
		String[] cmdArgs = GameUtil.split(response, ',');
		short[] params = { Short.parseShort(cmdArgs[0]), Short.parseShort(cmdArgs[1]) };
		commandQueue.addElement(params);
		isTaskRunning = false;
		PacketHandler.getGame().clearPanel();
	}

	/**
	 * Draws the bar with its row-switch animation, slot icons, cooldown sweeps, key digits and
	 * experience bar, records slot positions for startMove, then runs the shortcut fly-in. It also
	 * repairs slots: an unlearned type-0 skill is cleared and saved, an unlearned type-1 skill
	 * gets the ":x" mark.
	 */
	public final void drawHud(Graphics g) {
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		// 切换快捷栏的动画
		if (isSelectingMenu) {
			// popupOffset moves 19 per frame: 38 to 19 to 0, where the row advances and the motion
			// reverses, then back to 38 where it stops; one switch moves one row, 2 wrapping to 0.
			if (isMenuReverse) {
				popupOffset += 19;
				if (popupOffset >= 38) {
					isSelectingMenu = false;
					isMenuReverse = false;
				}
			} else {
				popupOffset -= 19;
			}
			if (popupOffset == 0) {
				isMenuReverse = true;
				rowIndex++;
				if (rowIndex > 2) {
					rowIndex = 0;
				}
			}
		}
		// 快捷栏背景
		g.setColor(0);
		g.fillRect(0, GameMain.screenHeight - BottomBar.height, GameMain.screenWidth, BottomBar.height);
		g.setColor(8421500);
		g.fillRect(0, GameMain.screenHeight - BottomBar.height, GameMain.screenWidth, 9);
		g.setColor(0);
		g.fillRect(0, GameMain.screenHeight - BottomBar.height + 1, GameMain.screenWidth, 7);
		if (GameMain.compactLayout) {
			GameUtil.skillLeftIcon.drawFrame(g, 0, GameMain.screenHeight - GameUtil.skillLeftIcon.image.getHeight() - 1, 0, 0);
			GameUtil.skillRightIcon.drawFrame(g, GameMain.screenWidth - GameUtil.skillRightIcon.image.getWidth(),
					GameMain.screenHeight - GameUtil.skillRightIcon.image.getHeight() - 1, 0, 0);
		} else {
			GameUtil.skillLeftIcon.drawFrame(g, -18, GameMain.screenHeight - GameUtil.skillLeftIcon.image.getHeight() - 1, 0, 0);
			GameUtil.skillRightIcon.drawFrame(g, GameMain.screenWidth - (GameUtil.skillRightIcon.image.getWidth() - 18),
					GameMain.screenHeight - GameUtil.skillRightIcon.image.getHeight() - 1, 0, 0);
		}
		int buttonWidth = 0;
		int rectPadding = 0;
		int rectMargin = 0;
		int slotY = 0;
		// Compact layout: nine equal buttons from x 62; the other layout sets its two rows per
		// slot below.
		if (GameMain.compactLayout) {
			buttonWidth = (GameMain.screenWidth - 124) / 9;
			rectPadding = 62;
			rectMargin = buttonWidth - 41 >> 1;
			slotY = GameMain.screenHeight - 43;
		}
		for (int i = 0; i < 9; i++) {
			int slotX = rectPadding + rectMargin + i * buttonWidth;
			if (!GameMain.compactLayout) {
				if (i < 4) { // 第一排
					slotY = GameMain.screenHeight - 85;
					buttonWidth = (GameMain.screenWidth - 160) / 4;
					rectMargin = buttonWidth - 41 >> 1;
					slotX = rectMargin + 80 + i * buttonWidth;
					rectPadding = 80;
				} else { // 第二排
					slotY = GameMain.screenHeight - 43;
					buttonWidth = (GameMain.screenWidth - 110) / 5;
					rectMargin = buttonWidth - 41 >> 1;
					slotX = rectMargin + 55 + (i - 4) * buttonWidth;
					rectPadding = 55;
				}
			}
			menuSlotPositions[i * 2] = slotX;
			menuSlotPositions[i * 2 + 1] = slotY;
			GameUtil.skillBackIcon.drawFrame(g, slotX, slotY, 0, 0);
			// Index 8, one past a row's eight entries, is the row-switch button.
			if (i == this.menuTable[0].length) {
				GameUtil.skillChangeIcon.drawFrame(g, slotX + 5, slotY + 5, 0, 0);
			} else {
				String skillInfo = this.menuTable[rowIndex][i];
				String type = GameUi.getField(skillInfo, 0);
				String id = GameUi.getField(skillInfo, 1);
				String icon = GameUi.getField(skillInfo, 2);
				String extra = GameUi.getField(skillInfo, 4);
				String time = GameUi.getField(skillInfo, 5);
				if (!type.equals("-1")) {
					if (type.equals("0")) {
						UnitStats task = findTask(id);
						if (task != null) {
							GameUtil.drawSysSprite(g, task.power, slotX + 4, slotY + 4);
						} else {
							this.menuTable[rowIndex][i] = "-1:-1:-1:-1";
							GameMain.saveShortcuts();
						}
					} else if (type.equals("1")) { // 技能
						short iconId = Short.parseShort(icon);
						if (findTask(id) == null) { // 没有拥有的技能
							if (!this.menuTable[rowIndex][i].endsWith(":x")) {
								this.menuTable[rowIndex][i] = this.menuTable[rowIndex][i] + ":x";
							}
						} else {
							GameUtil.drawSysSprite(g, iconId, slotX + 4, slotY + 4);
						}
					} else if (type.equals("2")) {
						// Event icons come from GameUtil.items, indexed by event code minus 50.
						int iconId = Integer.parseInt(GameUtil.items[Short.parseShort(id) - 50][1]);
						GameUtil.drawSysSprite(g, iconId, slotX + 5, slotY + 5);
					} else if (type.equals("3")) { // 道具
						short iconId = Short.parseShort(icon);
						GameUtil.drawSysSprite(g, iconId, slotX + 5, slotY + 5);
					}
					// 画一个大红叉叉
					if (!type.equals("3") && extra.equals("x")) {
						int holdColor = g.getColor();
						g.setColor(16711680);
						g.drawLine(slotX, slotY, slotX + 41, slotY + 41);
						g.drawLine(slotX + 1, slotY, slotX + 41, slotY + 41);
						g.drawLine(slotX, slotY + 41, slotX + 41, slotY);
						g.drawLine(slotX + 1, slotY + 41, slotX + 41, slotY);
						g.setColor(holdColor);
					}
				}
				// 以下是描绘冷却
				long duration = 0L; // 总共需要冷却时间
				// A skill shows the global cooldown while it runs and linkKind is not 2, else its
				// own duration.
				boolean isGlobal;
				if (type.equals("0")) {
					UnitStats task = findTask(id);
					if (task != null) {
						if (task.linkKind != 2 && nextAttackTime > BaseScreen.clockMillis) {
							duration = baseCooldown;
							isGlobal = true;
						} else {
							duration = task.duration * 1000;
							isGlobal = false;
						}
					} else {
						isGlobal = false;
					}
				} else if (type.equals("1")) {
					UnitStats task = findTask(id);
					if (task != null) {
						if (task.linkKind != 2 && nextAttackTime > BaseScreen.clockMillis) {
							duration = baseCooldown;
							isGlobal = true;
						} else {
							duration = task.duration * 1000;
							isGlobal = false;
						}
					} else {
						isGlobal = false;
					}
				} else {
					if (type.equals("3")) {
						duration = time.equals("") ? 0L : Short.parseShort(time) * 1000;
						String itemNum;
						int j = 0;
						while (true) {
							if (j >= InventoryView.bagGrid.length) {
								itemNum = null;
								break;
							}
							if (InventoryView.bagGrid[j] != null && id.equals(InventoryView.bagGrid[j][1].toString())) {
								itemNum = InventoryView.bagGrid[j][0].toString();
								break;
							}
							j++;
						}
						// 显示数量
						int amount = itemNum == null ? 0 : Integer.parseInt(itemNum);
						GameUtil.drawNumber(g, amount, slotX + 20, slotY + 41 - 11);
					}
					isGlobal = false;
				}
				// timeScaled is milliseconds per degree, so arc is the remaining share of 360
				// degrees, at least 12 while time remains. Example: duration 5000 gives 13; 2600
				// ms left draw 200 degrees, 100 ms give 7, raised to 12.
				int timeScaled = (int) (duration / 360L);
				long remain = 0L;
				if (isGlobal) {
					remain = nextAttackTime - BaseScreen.clockMillis;
				} else if (!type.equals("2") || Short.parseShort(id) != 56) {
					// Event 56 never shows a cooldown sweep.
					remain = readyTimes[rowIndex][i] - BaseScreen.clockMillis;
				}
				int arc;
				if (remain > 0L && timeScaled != 0) {
					arc = (int) (remain / timeScaled);
					if (arc <= 12 && remain > 0L) {
						arc = 12;
					}
				} else {
					arc = 0;
				}
				if (arc > 0) {
					int holdColor = g.getColor();
					g.setColor(4692467);
					int holdClipX = g.getClipX();
					int holdClipY = g.getClipY();
					int holdClipW = g.getClipWidth();
					int holdClipH = g.getClipHeight();
					// The sweep is clipped to the 40-px slot interior, then the previous clip and
					// colour are restored.
					g.setClip(slotX + 1, slotY + 1, 40, 40);
					g.fillArc(slotX - 2, slotY - 2, 45, 45, 0, arc);
					g.setClip(holdClipX, holdClipY, holdClipW, holdClipH);
					g.setColor(holdColor);
				}
			}
		}
		if (!GameMain.compactLayout) {
			// 快捷键数字
			for (int i = 0; i < 9; i++) {
				int numberY;
				int numberX;
				if (i < 4) {
					numberY = GameMain.screenHeight - 85;
					int width = (GameMain.screenWidth - 160) / 4;
					numberX = width * i + ((width - 41 >> 1) + 80);
				} else {
					numberY = GameMain.screenHeight - 43;
					int width = (GameMain.screenWidth - 110) / 5;
					numberX = width * (i - 4) + ((width - 41 >> 1) + 55);
				}
				numberX += 3;
				numberY++;
				GameUtil.drawSysSprite(g, i + 248, numberX, numberY);
			}
			drawExpBar(g, 4, 4);
		} else {
			GameUtil.drawIndexedDigits(g, rectMargin + rectPadding + 2, slotY + 1, buttonWidth);
			drawExpBar(g, 56, 56);
		}
		PacketHandler.getGame().drawContent(g, false);
		// A queued shortcut starts only when no fly-in runs, so pairs arrive one at a time.
		if (!isShowingPath && pendingShortcuts.size() >= 2) {
			Hero.pendingShortcut = (String) pendingShortcuts.elementAt(0);
			Hero.pendingIcon = Integer.parseInt((String) pendingShortcuts.elementAt(1));
			pendingShortcuts.removeElementAt(0);
			pendingShortcuts.removeElementAt(0);
			startMove(Hero.pendingShortcut);
		}
		String shortcut = Hero.pendingShortcut;
		int shortcutIcon = Hero.pendingIcon;
		if (isShowingPath) {
			int seconds = (int) ((System.currentTimeMillis() - menuOpenTime) / 1000L);
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			int timerColor = 0;
			// Colour changes with elapsed whole seconds; later checks override earlier ones, so at
			// 18 s the multiple-of-9 colour wins.
			if (seconds % 3 == 0) {
				timerColor = 16711680;
			}
			if (seconds % 6 == 0) {
				timerColor = 65280;
			}
			if (seconds % 9 == 0) {
				timerColor = 255;
			}
			if (guideIndex <= pathPoints.length / 2 - 1) {
				g.setColor(timerColor);
				g.fillRect(pathPoints[guideIndex * 2] - 3, pathPoints[guideIndex * 2 + 1] - 3, 38, 38);
				GameUtil.drawSysSprite(g, shortcutIcon, pathPoints[guideIndex * 2], pathPoints[guideIndex * 2 + 1]);
			}
			// The icon waits at the first point for 3 seconds, then moves one point per frame;
			// with no free slot the animation ends after 3 seconds.
			if (Hero.targetSlot >= 0) {
				if (seconds >= 3) {
					guideIndex++;
				}
			} else if (seconds >= 3) {
				isShowingPath = false;
			}
			// Stops at the second-to-last point; then the shortcut is written only if the slot is
			// still empty, and saved.
			if (guideIndex >= pathPoints.length / 2 - 1) {
				isShowingPath = false;
			}
			if (!isShowingPath) {
				if (Hero.targetSlot >= 0) {
					int slot = Hero.targetSlot;
					if (this.menuTable[rowIndex][slot].equals("-1:-1:-1:-1")) {
						this.menuTable[rowIndex][slot] = shortcut;
						GameMain.saveShortcuts();
					}
				}
				// This shortcut also sends 184549397, the same request as event slot 54.
				if (shortcut.equals("2:54:175:" + GameUtil.texts[241])) {
					PacketHandler.getGame().setInactive(false);
					sendMessage(184549397, null);
					PacketHandler.getGame().clearKeys();
				}
			}
		}
	}

	/**
	 * One manual step of stepSizes[0] pixels in direction 0 to 3, indexing stepOffset; state 4
	 * swaps opposite directions. The three offsets are tried at full size, then with the vertical
	 * part halved: up with step 8 tries (0,-8), (-8,-8), (8,-8), then (0,-4), (-8,-4), (8,-4). No
	 * fit means no move, and a step off the map is undone. Locked movement only logs texts[80].
	 */
	public final void moveDirection(byte dir) {
		if (!movementLocked) {
			if (colorCode == 4) {
				switch (dir) {
				case 0:
					dir = 1;
					break;
				case 1:
					dir = 0;
					break;
				case 2:
					dir = 3;
					break;
				case 3:
					dir = 2;
					break;
				default:
					break;
				}
			}
			isAutoMoving = false;
			isWaitingForPath = false;
			setDirection(dir);
			setAction((byte) 1);
			boolean found = false;
			for (int tryIndex = 0; tryIndex < 3; tryIndex++) {
				if (PacketHandler.getMap().canReach(screenX + stepOffset[dir][tryIndex][0] * stepSizes[0],
						screenY + stepOffset[dir][tryIndex][1] * stepSizes[0], tileX, tileY)) {
					stepX = stepOffset[dir][tryIndex][0] * stepSizes[0];
					stepY = stepOffset[dir][tryIndex][1] * stepSizes[0];
					found = true;
					break;
				}
			}
			boolean moved = found;
			if (!found) {
				// 用半步再试一次
				for (int tryIndex = 0; tryIndex < 3; tryIndex++) {
					if (PacketHandler.getMap().canReach(screenX + stepOffset[dir][tryIndex][0] * stepSizes[0],
							screenY + stepOffset[dir][tryIndex][1] * stepSizes[1], tileX, tileY)) {
						stepX = stepOffset[dir][tryIndex][0] * stepSizes[0];
						stepY = stepOffset[dir][tryIndex][1] * stepSizes[1];
						moved = true;
						break;
					}
				}
			}
			if (!moved) {
				stepY = 0;
				stepX = 0;
			}
			screenX += stepX;
			screenY += stepY;
			originX += stepX;
			originY += stepY;
			if (PacketHandler.getMap().toCellRow(screenX, screenY) < 0
					|| PacketHandler.getMap().toCellRow(screenX, screenY) >= PacketHandler.getMap().columns
					|| PacketHandler.getMap().toCellCol(screenX, screenY) < 0
					|| PacketHandler.getMap().toCellCol(screenX, screenY) >= PacketHandler.getMap().rows) {
				screenX -= stepX;
				screenY -= stepY;
				originX -= stepX;
				originY -= stepY;
			}
			// Both tile fields and their lastTile copies take the new tile, so update's standing
			// check sees no pending step; checkDoor then tests the tile for doors.
			lastTileY = tileY = PacketHandler.getMap().toCellCol(screenX, screenY);
			lastTileX = tileX = PacketHandler.getMap().toCellRow(screenX, screenY);
			PacketHandler.getMap().updateView();
			checkDoor(tileX, tileY);
			return;
		}
		GameMain.addLogEntry(GameUtil.texts[80], 5);
	}

	/**
	 * Compact layout stacks avatars 50 px apart from y 50 with the fourth beside the panel; the
	 * other layout 65 px apart from y 125, the spacing onTouch tests.
	 */
	public final void drawTeam(Graphics graphics) {
		for (int i = 0; i < 4; i++) {
			if (teamMembers[i] != null) {
				if (GameMain.compactLayout) {
					if (i == 3) {
						GameMain.drawMember(graphics, teamMembers[i], PacketHandler.getGame().panelRight + 45, i * 50 + 50);
					} else {
						GameMain.drawMember(graphics, teamMembers[i], 50, i * 50 + 50);
					}
				} else {
					GameMain.drawMember(graphics, teamMembers[i], 0, i * 65 + 125);
				}
			}
		}
	}

	public final boolean hasTeam() {
		boolean result = false;
		for (int i = 0; i < 4; i++) {
			if (teamMembers[i] != null) {
				result = true;
				break;
			}
		}
		return result;
	}

	public final void clearTeam() {
		// The game is set inactive before all four slots are emptied.
		PacketHandler.getGame().setInactive(true);
		for (int i = 0; i < 4; i++) {
			teamMembers[i] = null;
		}
		if (isLeader) {
			isLeader = false;
		}
	}

	/**
	 * Fills the team list template: one row per member with id, avatar, name (label when name is
	 * null), career text, level from speedValue and map from title, then $type 0 for a leader and
	 * 1 otherwise, and $mode from teamMode.
	 */
	public final String teamName() {
		String item = GameUtil.readText("/xml/teamList_item.xml");
		String[] careers = { GameUtil.texts[111], GameUtil.texts[112], GameUtil.texts[113], GameUtil.texts[114],
				GameUtil.texts[115] };
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			if (teamMembers[i] != null) {
				buffer.append(GameUi.replaceAll(GameUi.replaceAll(GameUi.replaceAll(GameUi.replaceAll(
						GameUi.replaceAll(GameUi.replaceAll(item, "$id", String.valueOf(teamMembers[i].id)), "$pic",
								Integer.toString(AvatarUtil.iconFor(teamMembers[i], teamMembers[i].career))),
						"$name", teamMembers[i].name != null ? teamMembers[i].name : teamMembers[i].label), "$career", careers[teamMembers[i].career]), "$level",
						String.valueOf(teamMembers[i].speedValue) + GameUtil.texts[66]), "$map", teamMembers[i].title));
			}
		}
		return GameUi.replaceAll(GameUi.replaceAll(
				GameUi.replaceAll(GameUtil.readText("/xml/teamList.xml"), "$list", buffer.toString()), "$type",
				String.valueOf(isLeader ? 0 : 1)), "$mode",
				(new String[] { GameUtil.texts[117], GameUtil.texts[118], GameUtil.texts[119] })[teamMode]);
	}

	/**
	 * Members found among TargetManager.fighters are skipped; in screen state 7 the search is
	 * skipped, so every member is updated here.
	 */
	public final void updateTeam() {
		for (int i = 0; i < teamMembers.length; i++) {
			if (teamMembers[i] != null) {
				// 不在场景中的队员单独更新
				boolean offScene = true;
				if (GameMain.screenState != 7) {
					int size = TargetManager.fighters.size();
					for (int j = 0; j < size; j++) {
						WorldObject object = (WorldObject) TargetManager.fighters.elementAt(j);
						if (teamMembers[i].id == object.id) {
							offScene = false;
							break;
						}
					}
				}
				if (offScene) {
					teamMembers[i].update();
				}
			}
		}
	}

	/**
	 * Handles a non-combat use of the target, true when handled; false lets handleTarget attack.
	 * Mode 1 targets act by stage: 0 sends 201326599, 1 returns false, 3 and 4 gather, 5 logs, 100
	 * sends 33554433 with its label. Mode 3 sends 100663320 with its id while the Badge is active;
	 * other modes with a stage other than 1 open a left-side menu.
	 */
	public final boolean interact() {
		resetPath();
		if (PacketHandler.getGame().getCurrentScreen() == null) {
			PacketHandler.getGame().clearKeys();
		}
		if (TargetManager.target != null && TargetManager.target != this) {
			faceTowards(TargetManager.target);
			if (TargetManager.target.mode == 1) {
				switch (TargetManager.target.stage) {
				case 0:
					isAutoMoving = false;
					isWaitingForPath = false;
					setState((byte) 0);
					sendMessage(201326599, null);
					return true;
				case 1:
					return false;
				case 2:
					return true;
				case 3:
				case 4:
					// A gather starts only outside state 12: in range, a timed action of
					// badgeCount seconds with type 0; out of range, a walk.
					if (colorCode != 12) {
						if (!PacketHandler.getHero().isInGatherRange()) {
							isWaitingForPath = true;
							moveTo(TargetManager.target.tileX, TargetManager.target.tileY, true);
						} else {
							sendMessage(201326599, null);
							actionStartTime = GameMain.clockMillis;
							actionDelay = ((Monster) TargetManager.target).badgeCount * 1000;
							setState((byte) 12);
							actionType = 0;
						}
					}
					return true;
				case 5: {
					GameMain.addLogEntry(TargetManager.target.label + GameUtil.texts[94], 3);
					return true;
				}
				case 100:
					sendMessage(33554433, TargetManager.target.label);
					return true;
				default:
					break;
				}
			} else {
				if (TargetManager.target.mode == 3) {
					if (((Badge) TargetManager.target).isActive()) {
						pickTargetId = TargetManager.target.id;
						sendMessage(100663320, null);
						PacketHandler.getGame().clearKeys();
						((Badge) TargetManager.target).startCooldown();
					}
					return true;
				}
				if (TargetManager.target.stage != 1) {
					String xmlText = "";
					// Mode 0 targets on the hero's team get leftMenu1, other mode 0 targets
					// leftMenu2; other modes with hasMenu get leftMenu3, and the rest an empty
					// text.
					if (TargetManager.target.mode == 0) {
						xmlText = TargetManager.target.team == team ? GameUtil.readText("/xml/leftMenu1.xml")
								: GameUtil.readText("/xml/leftMenu2.xml");
					} else if (TargetManager.target.hasMenu) {
						xmlText = GameUtil.readText("/xml/leftMenu3.xml");
					}
					InputStream stream = GameUi
							.utf8Stream(GameUi.replaceAll(xmlText, "$id", Long.toString(TargetManager.target.id)));
					PacketHandler.getGame().loadStream(stream);
					isAutoMoving = false;
					isWaitingForPath = false;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reach of the plain attack, defaultDetectRange from readState.
	 */
	public final boolean isTargetInRange() { // 使用普通攻击范围
		return TargetManager.isInRange(TargetManager.target, defaultDetectRange);
	}

	/**
	 * True for a target that is set, not in state 1, visible, active, on screen and within
	 * interactRange pixels: offsets 30 and 20 give 1300, under 1600.
	 */
	public final boolean isInGatherRange() {
		return (TargetManager.target == null || TargetManager.target.colorCode != 1) && TargetManager.target != null
				&& TargetManager.target.visible && TargetManager.isActive(TargetManager.target)
				&& TargetManager.target.screenLeft() >= 0 && TargetManager.target.screenLeft() <= GameMain.screenWidth
				&& TargetManager.target.screenTop() >= 0 && TargetManager.target.screenTop() <= GameMain.screenHeight
				&& Math.abs(TargetManager.target.screenX - screenX) * Math.abs(TargetManager.target.screenX - screenX)
						+ Math.abs(TargetManager.target.screenY - screenY)
								* Math.abs(TargetManager.target.screenY - screenY) < interactRange * interactRange;
	}

	public final void startFastAction() {
		// Mounted, it sends 385875968 at once, which carries false while mounted; otherwise a
		// 3-second timed action of type 1 starts with 385875987, and update sends 385875968,
		// carrying true, when it ends.
		if (mounted) {
			sendMessage(385875968, null);
		} else {
			actionStartTime = GameMain.clockMillis;
			actionDelay = 3000;
			setState((byte) 12);
			actionType = 1;
			sendMessage(385875987, null);
		}
	}

	public final void sendAutoMode() {
		// One of two codes by autoMode, with an empty string as content.
		if (autoMode) {
			sendMessage(536870947, "");
		} else {
			sendMessage(536870946, "");
		}
	}

	/**
	 * Clears per-session state: queues, fly-in, inventory, buffs, skills and cooldowns, slot and
	 * health arrays, and team flags. taskList becomes null, so findTask finds nothing until
	 * applyRaw runs again.
	 */
	public final void resetState() {
		pendingShortcuts.removeAllElements();
		guideIndex = 0;
		isShowingPath = false;
		isAutoMoving = false;
		isWaitingForPath = false;
		slotTypes = new byte[6];
		slotValues = new int[6];
		slotOffsets = new byte[6];
		slotVelocities = new byte[6];
		slotStates = new byte[6];
		pathQueue.removeAllElements();
		commandQueue.removeAllElements();
		InventoryView.clear();
		buffList = null;
		debuffList = null;
		taskList = null;
		cooldownTimes = null;
		for (int i = 0; i < healthValues.length; i++) {
			healthValues[i] = 0;
			stackCounts[i] = 0;
			effectValues[i] = 0;
			timestamps[i] = 0L;
			releaseEffect(i);
		}
		isTeamMode = false;
		isFollowingLeader = false;
	}

	/**
	 * Without a cooldown list, rows 0 and 1 become ready now. With one, non-skill slots become
	 * ready now and skill slots take their learned skill's cooldownTimes entry; an unknown skill
	 * keeps its old time.
	 */
	public final void restoreCooldowns() {
		if (cooldownTimes == null) {
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < readyTimes[i].length; j++) {
					readyTimes[i][j] = BaseScreen.clockMillis;
				}
			}
			return;
		}
		for (int i = 0; i < menuTable.length; i++) {
			for (int j = 0; j < menuTable[i].length; j++) {
				String info = menuTable[i][j];
				String type = GameUi.getField(info, 0);
				String id = GameUi.getField(info, 1);
				if (!type.equals("0") && !type.equals("1")) {
					readyTimes[i][j] = BaseScreen.clockMillis;
				} else if (cooldownTimes != null) {
					int index = indexOfTask(id);
					if (index >= 0) {
						readyTimes[i][j] = cooldownTimes[index];
					}
				} else {
					readyTimes[i][j] = BaseScreen.clockMillis;
				}
			}
		}
	}
}
