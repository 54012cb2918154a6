/*
 * Represents a tile-grid actor that walks, animates and draws floating labels, buff effects and
 * speech bubbles above itself. A move starts in walkTo or moveTo, which set the target cell and
 * needsPath. Each update tick then runs processMovement, which asks the map for a path, takes
 * PathStep entries from the end of pathQueue, picks one of eight headings and shifts screen and
 * origin by stepSizes; update then derives the cell from the new screen position and marks map
 * occupancy. Action codes go through setAction, which ranks requests and folds variant and a +41
 * mounted offset into the stored code, so the is*Action helpers strip that offset first. Mode 100
 * marks the hero: many branches cast this to Hero and drive PacketHandler's hero state, while the
 * other modes choose which sprite tables advanceFrame and paint read.
 */
package app.sprite;

import java.util.Vector;

import app.engine.PacketHandler;

import javax.microedition.ui.Graphics;
import game.EffectManager;
import game.PathNode;
import game.Walker;
import main.DataBuffer;
import main.GameMain;
import main.GameUtil;
import path.PathStep;
import ui.BaseScreen;
import ui.Form;
import ui.Element;

/**
 * The mode field selects behaviour throughout. 100 is the hero, so code in mode 100 branches casts
 * this to Hero. 0 through 3 pick the animation tables and draw paths in advanceFrame and paint.
 */
public class Actor
  extends WorldObject
{
  public static byte startDirection = 0;
  /**
   * drawSpeech passes this to Form.drawBubble as the bubble width and also subtracts it from the
   * bubble's left edge. speechWrapWidth below is computed from it once at class initialisation, so
   * later changes here do not reach that wrap width.
   */
  public static byte drawOffset = 80;
  public static int[] levelColors = new int[] { 16737792, 16776960, 13209, 10079743, 104756, 10898373 };
  public static byte lastDirection;
  /**
   * In paint with displayMode 3, a marker of 0 draws the full body and 1 draws only
   * GameUtil.headIcon. ownMarker applies to actors on the hero's team and otherMarker to the rest.
   * Both markers also gate the mode 0 level effect.
   */
  public static byte ownMarker = 0;
  public static byte otherMarker = 0;
  public static byte reserveState = 0;
  public static byte reserveFlag = 0;
  public static byte stateFlag = 0;
  public short savedScroll;
  public byte team;
  public byte faction;
  public byte career;
  public int timer;
  public byte phase;
  /**
   * Holds PathStep entries from map.findPath and is read from the end, so the last element is
   * always the next cell to enter. processMovement also appends a midpoint step here when a step
   * is two cells away.
   */
  public Vector pathQueue = new Vector();
  /**
   * Queued destinations, each a short[] of {col, row}. When the current path is done,
   * processMovement removes index 0 and passes it to walkTo as (command[1], command[0]).
   */
  public Vector commandQueue = new Vector();
  /**
   * slotTypes through slotTimers are six parallel floating-label slots. A slotValues entry of 0
   * marks the slot free, a positive value rises and a negative value falls in drawSlots.
   * slotOffsets is the vertical lift, slotVelocities its speed, slotStates the phase (0 rising, 1
   * settling, 2 fading) and slotTimers a hero-only start delay.
   */
  byte[] slotTypes = new byte[6];
  int[] slotValues = new int[6];
  byte[] slotOffsets = new byte[6];
  byte[] slotVelocities = new byte[6];
  byte[] slotStates = new byte[6];
  byte[] slotTimers = new byte[6];
  /**
   * Filled by setIcon. drawSlots reads the entry at the same index as a label slot, and a value of
   * 1 there makes that label drift 5 px per draw while the actor faces 2 or 3.
   */
  byte[] statusSlotTypes = new byte[6];
  /**
   * Horizontal drift of each label slot. setDirection replaces the whole array, so any turn snaps
   * all labels back to zero drift.
   */
  byte[] slotOffsetsX = new byte[6];
  /**
   * Holds -1 when there is no choice. While a charge arc is drawn for a non-Monster, paint passes
   * this value to applyStateAction, where 0, 1 and 2 pick actions 19, 33 and 32.
   */
  public byte targetSlot = -1;
  public short speedValue;
  /**
   * Set true only by processMovement's move type 0 branch on reaching the target, and cleared by
   * walkTo when a new walk is accepted.
   */
  boolean arrived = false;
  public short level = 0;
  /**
   * setAction(2) zeroes minWidth, and clampBounds resets either pair to 1 when a minimum is
   * negative, a maximum is not positive or the maximum is below the minimum.
   */
  public int maxWidth;
  public int minWidth;
  public int maxHeight;
  public int minHeight;
  /**
   * levelEffectLayer reads only this array's length.
   */
  public short[] levelEffects = new short[] { 1, 2, 65, 76, 102, 42, 43, 44, 64, 87, 106, 56, 60, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122 };
  /**
   * hasMoveAnim gates only the mode 0 level effect. drawBody matters in mode 2 with displayMode 3,
   * where false draws the head icon instead. canDraw false in mode 2 makes paint return before the
   * attached object and the front trail are drawn.
   */
  public boolean hasMoveAnim = true;
  public boolean drawBody = true;
  public boolean canDraw = true;
  public PathNode pendingAura;
  public String pendingCommand = null;
  public byte variant = 0;
  public byte tier = 2;
  /**
   * Created by setLevelEffect. Paint draws it behind the body when levelEffectLayer is 0 and in
   * front when it is 1, and advances its frame each time it is drawn.
   */
  public PathNode levelEffect;
  public PathFollower companion;
  public short speechColor = 0;
  /**
   * Pixel step per moving tick. Headings 0 and 1 move y by stepSizes[0], headings 2 and 3 move x
   * by stepSizes[0], and headings 4 to 7 move x by stepSizes[0] and y by stepSizes[1]; heading 7
   * moves (+4, +2) with the defaults.
   */
  public byte[] stepSizes = new byte[] { 4, 2 };
  /**
   * healthValues, stackCounts, effectValues, timestamps and effects are parallel per-slot buff
   * arrays of size 10, indexed by the slot passed to addEffect and reduceStack.
   */
  public short[] healthValues = new short[10];
  public byte[] stackCounts = new byte[10];
  public short[] effectValues = new short[10];
  public long[] timestamps = new long[10];
  public PathNode[] effects = new PathNode[10];
  public boolean companionShown;
  public byte maxItemsCount = 10;
  /**
   * Smoothed ground depth. update raises it to the new cell's depth when the cell changes and it
   * is not above that depth. paint lowers it by 2 per frame while it is above the current depth
   * and otherwise sets it to that depth.
   */
  public byte threatLevel = 0;
  /**
   * When true, setAction adds 41 to the stored action after all variant adjustments.
   */
  public boolean mounted;
  /**
   * Set by walkTo and consumed by processMovement, which calls findPath once and then clears it.
   */
  boolean needsPath;
  public boolean highlighted;
  public String name;
  public String description;
  public boolean aggressive;
  public boolean holdAction;
  public Walker trail;
  public byte spawnState;
  public short[] extraIds;
  public byte maxItems;
  /**
   * While colorCode is 100, paint draws a growing arc for chargeTime milliseconds after
   * chargeStart.
   */
  public long chargeStart;
  public long chargeTime;
  public byte extraState;
  public boolean pending;
  /**
   * drawSpeech increments this on every call and clears speaking once the pre-increment value
   * exceeds 10. Starting from 0, the bubble shows for 12 calls.
   */
  public int speechTicks;
  public boolean speaking;
  public String[] speechLines;
  public BranchNode mount;
  public boolean selected;
  /**
   * Heading 0 to 7, always stored as abs(value) % 8 by setDirection. processMovement compares it
   * with directionBeforePrevious to detect a turn, and isBlocked also reads previousDirection.
   */
  public byte direction;
  public byte previousDirection;
  public byte directionBeforePrevious;
  /**
   * Base codes sit below 41, and the mounted form adds 41. Walk codes are 4 to 11 (4 plus
   * variant), cast codes 19 to 23, 32 and 33, and jump codes 24 to 28, 34 and 35.
   */
  public byte action;
  /**
   * For mode 1, a value of 1 with action 5 or higher makes setAction ignore every request.
   * advanceFrame clears it when such an action finishes its cycle.
   */
  public byte subState;
  /**
   * Set to -1 when a walk or jump starts, so the next advanceFrame increment shows frame 0.
   */
  public byte frame;
  // Cell the current walk is heading for; processMovement has arrived when the actor's cell equals it.
  public short targetRow;
  public short targetCol;
  // Badge icons drawn in a row above the name (packet 0x04001013).
  public short[] badgeIcons;
  // Team leader flag, set by Hero.setActiveMember for the hero and each team member.
  public boolean isLeader;
  public boolean pkMode;
  public boolean pathBlocked;
  // Speech bubble mode of packets 0x0C001009/0B: 0 shows the text at once, 1 waits for the * key, 2 hides it.
  public byte speechMode;
  public byte lockedInput;
  public String nickname;
  // Set on objects that open the generic leftMenu3 menu when the hero interacts with them.
  public boolean hasMenu;
  // Bubble text is wrapped to the bubble width less its 2 px insets.
  public static int speechWrapWidth = drawOffset - 4;

  /**
   * Maps a state of 0, 1 or 2 to action 19, 33 or 32 on the target, and ignores any other state.
   * The request is skipped while the target is already in a cast action, so a running cast is not
   * restarted; setAction may still reject or offset the code.
   */
  public static void applyStateAction(Actor target, byte state)
  {
    if (!isCastAction(target.action)) {
      switch (state)
      {
      case 0: 
        target.setAction((byte)19);
        break;
      case 1: 
        target.setAction((byte)33);
        break;
      case 2: 
        target.setAction((byte)32);
        break;
      }
    }
  }
  
  /**
   * With animate false, row and col are block coordinates and are turned into grid cells through
   * the map's sectors. With animate true they are used as grid cells directly. The path itself is
   * only computed later, by processMovement, from needsPath.
   */
  private void walkTo(short row, short col, boolean animate) {
    if (!animate) {
      // An index of -1 means the block is in no loaded sector. The hero then records the mark cell
      // on Hero and sends a message, and the walk is dropped.
      byte tileType = PacketHandler.getMap().sectors.indexOf(PacketHandler.getMap().grid.blockIdOf(col, row));
      if (tileType == -1)
      {
        if (mode == 100) {
          ((Hero)this).markRow = row;
          ((Hero)this).markColumn = col;
          PacketHandler.getHero().sendMessage(50331657, null);
        }
        return;
      }
      row = PacketHandler.getMap().sectors.toGridCol(row, tileType);
      col = PacketHandler.getMap().sectors.toGridRow(col, tileType);
    }
    // An unwalkable destination leaves the previous target and path untouched. The hero logs
    // texts[82], plus a message in team mode.
    if (PacketHandler.getMap().isWalkable(col, row) == false) {
      if (mode == 100) {
        if (((Hero)this).isTeamMode) {
          PacketHandler.getHero().sendMessage(738197527, null);
        }
        GameMain.addLogEntry(GameUtil.texts[82], 4);
      }
      return;
    }
    targetRow = row;
    targetCol = col;
    // Already standing on the target: needsPath stays false so nothing moves, and the hero only
    // asks for a refresh.
    if ((targetRow == cellRow) && (targetCol == cellCol)) {
      if (mode == 100) {
        PacketHandler.getHero().needsRefresh = true;
      }
      return;
    }
    // A manual walk by the hero cancels auto-moving and releases a waiting companion.
    if (PacketHandler.getHero().id == id)
    {
      PacketHandler.getHero().isAutoMoving = false;
      if (PacketHandler.getHero().companion != null)
      {
        PacketHandler.getHero().companion.waiting = false;
      }
    }
    // arrived is cleared so the next processMovement tick treats the new target as unfinished.
    needsPath = true;
    arrived = false;
  }
  
  /**
   * Strips the mounted offset first, so mounted walk code 45 counts as 4 and returns true.
   */
  public static boolean isWalkAction(byte action) {
    if (action >= 41)
      action = (byte)(action - 41);
    return (action >= 4) && (action <= 11);
  }
  
  private static boolean isCastAction(byte action) {
    if (action >= 41)
      action = (byte)(action - 41);
    return ((action >= 19) && (action <= 23)) || (action == 32) || (action == 33);
  }
  
  private static boolean isJumpAction(byte action) {
    if (action >= 41)
      action = (byte)(action - 41);
    return ((action >= 24) && (action <= 28)) || (action == 34) || (action == 35);
  }
  
  /**
   * Used only by paint to decide whether levelEffect is drawn behind (0) or in front of (1) the
   * body; 2 means not drawn.
   */
  private int levelEffectLayer() {
    // Levels 1..5 give 0, levels 6..levelEffects.length (28) give 1, and level 0, negative levels
    // or anything above 28 give 2.
    return (level > 0) && (level <= levelEffects.length) ? level - 1 < 5 ? 0 : 1 : 2;
  }
  
  /**
   * The per-tick driver: movement, cell and occupancy bookkeeping, then animation. Actors with
   * colorCode 1 skip movement entirely.
   */
  @Override
  public void update() {
    // Only the hero uses move type 1. The aggressive branch reaches type 0 for every non-hero, the
    // same as the final else.
    if (colorCode != 1) {
      if (mode == 100) {
        processMovement((byte)1);
      } else if (aggressive) {
        if (mode == 100) {
          processMovement((byte)1);
        } else {
          processMovement((byte)0);
        }
      } else {
        processMovement((byte)0);
      }
    }
    // The cell is derived from the screen position that processMovement just moved, so walking
    // advances cellRow and cellCol here rather than in processMovement.
    setCell(PacketHandler.getMap().toCellRow(screenX, screenY), PacketHandler.getMap().toCellCol(screenX, screenY));
    setCellPos(PacketHandler.getMap().grid.toCellCol(originX, originY), PacketHandler.getMap().grid.toCellRow(originX, originY));
    // tileX and tileY hold the last occupied cell. When the actor leaves it, that cell's occupied
    // flag is cleared before the new cell is marked below.
    if ((cellCol != tileY) || (cellRow != tileX)) {
      PacketHandler.getMap().setOccupied(tileY, tileX, false);
      tileY = cellCol;
      tileX = cellRow;
      byte distance = PacketHandler.getMap().groundDepthAt(cellCol, cellRow);
      if (threatLevel <= distance)
      {
        threatLevel = PacketHandler.getMap().groundDepthAt(tileY, tileX);
      }
    }
    advanceFrame();
    // Marked on every tick, so the current cell stays occupied even if another actor leaving the
    // same cell cleared it.
    PacketHandler.getMap().setOccupied(cellCol, cellRow, true);
    
    // While colorCode is 1 the action is pinned to 2 on every tick; advanceFrame then holds on
    // that animation's last frame.
    switch (colorCode) { case 1: 
      if (action != 2)
        setAction((byte)2);
      break;
    }
  }

  /**
   * previousDirection changes only when the heading really changes and the two values sum to more
   * than 1, so a switch between 0 and 1 leaves it alone. directionBeforePrevious always takes the
   * old heading. An input of -3 is stored as 3 and 9 as 1.
   */
  public final void setDirection(byte value)
  {
    if ((direction != value) && (direction + value > 1)) {
      previousDirection = direction;
    }
    directionBeforePrevious = direction;
    direction = ((byte)(Math.abs(value) % 8));
    slotOffsetsX = new byte[6];
  }
  
  /**
   * Subtracts from the slot's stack. At zero or below, the slot's health, value and timestamp are
   * cleared and its effect node is released; for example, stack 2 minus 3 ends at 0.
   */
  public final void reduceStack(byte slot, byte amount) {
    stackCounts[slot] = ((byte)(stackCounts[slot] - amount));
    if (stackCounts[slot] <= 0) {
      stackCounts[slot] = 0;
      healthValues[slot] = 0;
      effectValues[slot] = 0;
      timestamps[slot] = 0L;
      releaseEffect(slot);
    }
  }
  
  /**
   * Takes the first slot whose value is 0; if all six are busy, slot 0 is overwritten without
   * resetting its state or velocity. Types 1, 2, 4, 8 and 9 store 1 instead of the amount, so even
   * a negated request becomes a rising icon. A zero amount of another type leaves the slot free.
   */
  public final void addSlot(byte type, int value, boolean negative) {
    if (negative) {
      value = 0 - value;
    }
    boolean useIndex = true;
    for (byte index = 0; index < 6; index = (byte)(index + 1)) {
      if (slotValues[index] == 0)
      {
        slotTypes[index] = type;
        slotValues[index] = value;
        slotOffsets[index] = 0;
        // Hero labels wait 3 drawSlots calls before they start moving.
        if (mode == 100) {
          slotTimers[index] = 3;
        }
        if ((type == 1) || (type == 2) || (type == 4) || (type == 8) || (type == 9)) {
          slotValues[index] = 1;
        }
        useIndex = false;
        break;
      }
    }
    if (useIndex) {
      slotTypes[0] = type;
      slotValues[0] = value;
      slotOffsets[0] = 0;
      if (mode == 100) {
        slotTimers[0] = 3;
      }
      if ((type == 1) || (type == 2) || (type == 4) || (type == 8)) {
        slotValues[0] = 1;
      }
    }
  }
  
  /**
   * Adds stack to the slot rather than replacing it, and always overwrites health. A non-negative
   * effectType reuses the slot's node when the type matches and only refreshes value and
   * timestamp. A different type releases the old node and registers a new PathNode with
   * EffectManager. A negative effectType keeps whatever node is there.
   */
  public final void addEffect(byte slot, short health, byte stack, short sourceId, short effectType, short value) {
    healthValues[slot] = health;
    stackCounts[slot] = ((byte)(stackCounts[slot] + stack));
    if (sourceId >= 0) {
      EffectManager.addSprite(this, sourceId);
    }
    if (effectType >= 0) {
      if (effects[slot] != null) {
        if (effects[slot].type == effectType) {
          effectValues[slot] = value;
          timestamps[slot] = BaseScreen.clockMillis;
          return;
        }
        releaseEffect(slot);
      }
      if (effectType >= 0) {
        effects[slot] = new PathNode(this, effectType, false);
        EffectManager.addNode(effects[slot]);
      }
    }
    effectValues[slot] = value;
    timestamps[slot] = BaseScreen.clockMillis;
  }
  
  /**
   * A negative kind starts nothing. The trail starts at the actor's left, two thirds of
   * labelOffset above its top (40 px for a labelOffset of 60). The fifth argument is whether the
   * target's top is above this actor's top.
   */
  public final void launchTrail(byte kind, short hitEffect, WorldObject target) {
    if (kind >= 0) {
      trail = new Walker(kind, screenLeft(), screenTop() - labelOffset * 2 / 3, target, target.screenTop() < screenTop(), hitEffect);
    }
  }
  
  /**
   * In relative mode the origin shifts by the old screen position minus the new one: screenX 100
   * moved to 90 adds 10 to originX. In absolute mode only the origin is set, and screenX and
   * screenY are left as they are.
   */
  public void setPosition(int x, int y, boolean relative) {
    if (relative) {
      originX += screenX - x;
      originY += screenY - y;
      screenX = x;
      screenY = y;
    } else {
      originX = x;
      originY = y;
    }
  }
  
  /**
   * Writes the int type and, only when content is non-null, a UTF string, then hands the bytes to
   * PacketHandler and releases the buffer.
   */
  public void sendMessage(int type, String content) {
    DataBuffer buf = new DataBuffer();
    buf.writeInt(type);
    if (content != null) {
      buf.writeUTF(content);
    }
    PacketHandler.sendBytes(buf.toByteArray());
    buf.release();
  }
  
  /**
   * Draws nothing for 0. The negative flag negates value before splitting it, so a falling -57 is
   * drawn as 57. digits[0] is left unused for the value, because index 0 is drawn as glyph sign +
   * 10 ahead of the digits.
   */
  public static void drawNumber(Graphics g, int x, int y, int value, byte style, boolean flag, boolean negative)
  {
    if (value != 0)
    {
      if (negative == true) {
        value = 0 - value;
      }
      // digitCount returns one more than the number of digits, so 57 gives length 3, digits[1] =
      // 57 / 10 = 5 and digits[2] = (57 - 50) % 10 = 7. For 345, length 4 and the middle digit is
      // (345 - 300) / 10 = 4.
      byte length = digitCount(value);
      byte[] digits = new byte[length];
      int index = 1;
      for (index = 1; index < length; index++) {
        if (index == 1) {
          digits[index] = ((byte)(value / powerOfTen(length - 2)));
        } else if (index != length - 1) {
          int result = 0;
          for (int k = 2; k <= index; k++) {
            result += digits[(k - 1)] * powerOfTen(length - k);
          }
          digits[index] = ((byte)((value - result) / powerOfTen(length - index - 1)));
        } else {
          digits[index] = ((byte)((value - digits[(index - 1)] * powerOfTen(length - index)) % 10));
        }
      }
      // The sprite base and spacing come from the first matching rule: negative 348/10, style 5
      // 313/18, flag false 280/12, style 0 291/12, style 6 302/14. Otherwise base 0 and spacing
      // 10. Callers pass stage == 1 as the flag.
      int sign = 0;
      int unit = 10;
      if (negative == true) {
        sign = 348;
        unit = 10;
      } else if (style == 5) {
        sign = 313;
        unit = 18;
      } else if (!flag) {
        sign = 280;
        unit = 12;
      } else if (style == 0) {
        sign = 291;
        unit = 12;
      } else if (style == 6) {
        sign = 302;
        unit = 14;
      }
      // Centres the run on x: for 57 with spacing 12, 3 * 12 >> 1 = 18 px to the left.
      x -= (digitCount(value) * unit >> 1);
      for (index = 0; index < length; index++) {
        if (index == 0) {
          GameUtil resources = GameMain.resources;GameUtil.drawSysSprite(g, sign + 10, x + index * unit, y);
        } else {
          GameUtil resources = GameMain.resources;GameUtil.drawSysSprite(g, sign + digits[index], x + index * unit, y);
        }
      }
    }
  }
  
  /**
   * Returns exponent + 1 for the smallest exponent 1 to 8 with value < 10^exponent, so 7 gives 2
   * and 57 gives 3. Values of 100000000 or more keep 1.
   */
  public static byte digitCount(int value)
  {
    byte count = 1;
    for (int exponent = 1; exponent <= 8; exponent++) {
      if (value < powerOfTen(exponent)) {
        count = (byte)(exponent + 1);
        break;
      }
    }
    return count;
  }
  
  /**
   * Exponent 0 gives 1, and n gives 10 multiplied up n times (3 gives 1000).
   */
  private static int powerOfTen(int exponent) {
    int result = 1;
    if (exponent != 0) {
      result = 10;
      for (int i = 1; i < exponent; i++)
        result *= 10;
    }
    return result;
  }
  
  /**
   * Picks this actor's heading from the cell offsets and, when allowed, turns the other actor back
   * using only headings 0 to 3. The other actor is not turned if it has colorCode 1, is the hero,
   * or is walking or casting. Identical cells change nothing.
   */
  public final void faceTowards(Actor other)
  {
    if (other != null) {
      boolean flag = true;
      if ((other.colorCode == 1) || (other.mode == 100) || (isWalkAction(other.action)) || (isCastAction(other.action))) {
        flag = false;
      }
      if ((cellCol != other.cellCol) && (cellRow != other.cellRow)) {
        // Both offsets positive: heading 0 is set first and then replaced. A larger column gap
        // gives 2, so (10,8) against (6,7) ends at 2 with the other at 3; otherwise 3.
        if ((cellCol > other.cellCol) && (cellRow > other.cellRow)) {
          setDirection((byte)0);
          if (flag) {
            other.setDirection((byte)1);
          }
          if (cellCol - other.cellCol > cellRow - other.cellRow) {
            setDirection((byte)2);
            if (flag) {
              other.setDirection((byte)3);
            }
          } else {
            setDirection((byte)3);
            if (flag) {
              other.setDirection((byte)2);
            }
          }
        } else if ((cellCol < other.cellCol) && (cellRow < other.cellRow)) {
          setDirection((byte)1);
          if (flag) {
            other.setDirection((byte)0);
          }
          if (other.cellCol - cellCol > other.cellRow - cellRow) {
            setDirection((byte)3);
            if (flag) {
              other.setDirection((byte)2);
            }
          } else {
            setDirection((byte)2);
            if (flag) {
              other.setDirection((byte)3);
            }
          }
        } else if ((cellCol > other.cellCol) && (cellRow < other.cellRow)) {
          setDirection((byte)2);
          if (flag) {
            other.setDirection((byte)3);
          }
        } else if ((cellCol < other.cellCol) && (cellRow > other.cellRow)) {
          setDirection((byte)3);
          if (flag) {
            other.setDirection((byte)2);
          }
        }
      } else if ((cellCol != other.cellCol) && (cellRow == other.cellRow)) {
        if (cellCol > other.cellCol) {
          setDirection((byte)4);
          if (flag) {
            other.setDirection((byte)3);
          }
        } else {
          setDirection((byte)7);
          if (flag) {
            other.setDirection((byte)2);
          }
        }
      } else if ((cellCol == other.cellCol) && (cellRow != other.cellRow)) {
        if (cellRow > other.cellRow) {
          setDirection((byte)5);
          if (flag) {
            other.setDirection((byte)2);
          }
        } else {
          setDirection((byte)6);
          if (flag) {
            other.setDirection((byte)3);
          }
        }
      }
    }
  }
  
  /**
   * Turns the other actor toward TargetManager.target, not toward this one. flag sets this actor's
   * holdAction to its inverse. Kinds 0, 1 and 2 request jump actions 24, 35 and 34 on the other
   * actor; other kinds set no action.
   */
  public final void applyInteraction(Actor other, byte kind, boolean flag) {
    other.faceTowards(TargetManager.target);
    if (flag) {
      holdAction = false;
    } else {
      holdAction = true;
    }
    switch (kind) {
    case 0: 
      other.setAction((byte)24);
      break;
    case 1: 
      other.setAction((byte)35);
      break;
    case 2: 
      other.setAction((byte)34);
    }
  }
  
  @Override
  public final void load(String kindStr)
  {
    super.load(kindStr);
    // For special kinds, variant mirrors frameIndex, and setAction uses it to offset walk, idle,
    // cast and jump codes.
    if (SpriteLoader.isSpecialType(kindId)) {
      variant = ((byte)frameIndex);
    }
  }

  /**
   * Draw order is charge arc, target marker, rear trail, attached level 0, body with level effect,
   * attached level 1, then front trail. drawX and drawY are only refreshed while visible.
   */
  @Override
  public void paint(Graphics g)
  {
    int left = screenLeft();
    int top = screenTop();
    if (colorCode == 100) {
      g.setChargeColor();
      if (GameMain.clockMillis - chargeStart < chargeTime) {
        if (!(this instanceof Monster)) {
          if (targetSlot >= 0)
            applyStateAction(this, targetSlot);
        }
        // The sweep grows with elapsed time. For chargeTime 2000 and 1000 ms elapsed, 380000 /
        // 2000 = 190 and 1000 * 190 / 1000 gives 190 degrees. The arc box is 64 by 40 px, centred
        // on left and starting 20 px above top.
        g.fillArc(left - 32, top -= 20, 64, 40, 180, (int)((GameMain.clockMillis - chargeStart) * (380000L / chargeTime) / 1000L));
      }
    }
    
    // The marker for the current target pairs icon 0 with icon 2 at stage 1 and with icon 3 for
    // hero team members. Any other target pairs icon 3 with icon 1.
    if (this == TargetManager.target) {
      int targetX = screenLeft();
      int targetY = screenTop();
      if (stage == 1) {
        // The icon alternates on tickCount % 3: one value in three shows the other icon.
        if (GameMain.tickCount % 3 == 0) {
          GameMain.drawIcon(g, targetX, targetY, (byte)0);
        } else {
          GameMain.drawIcon(g, targetX, targetY, (byte)2);
        }
      } else if (PacketHandler.getHero().isTeamMember(this)) {
        if (GameMain.tickCount % 3 == 0) {
          GameMain.drawIcon(g, targetX, targetY, (byte)0);
        } else {
          GameMain.drawIcon(g, targetX, targetY, (byte)3);
        }
      } else if (GameMain.tickCount % 3 == 0) {
        GameMain.drawIcon(g, targetX, targetY, (byte)3);
      } else {
        GameMain.drawIcon(g, targetX, targetY, (byte)1);
      }
    }
    
    if ((trail != null) && (trail.drawnBehind)) {
      trail.update(g);
    }
    byte distance = PacketHandler.getMap().groundDepthAt(cellCol, cellRow);
    if (threatLevel > distance) {
      threatLevel = ((byte)(threatLevel - 2));
    } else {
      threatLevel = ((byte)distance);
    }
    // While colorCode is 1, the attached summon is removed from TargetManager by its id on every
    // paint.
    if ((colorCode == 1) && (attached != null)) {
      TargetManager.removeSummon(attached.id);
    }
    // The attached object's level picks its layer: 0 is drawn before the body and 1 after it.
    if ((attached != null) && (attached.level == 0)) {
      attached.paint(g);
    }
    if (visible) {
      // drawX and drawY keep the screen left and top for the draw calls below.
      drawY = screenTop();
      drawX = screenLeft();
      switch (mode) {
      case 0: 
        // The rear level effect needs hasMoveAnim, layer 0, ownMarker 0 and a levelEffect. Actors
        // on another team additionally need otherMarker 0.
        if ((hasMoveAnim) && (levelEffectLayer() == 0) && (ownMarker == 0) && (((team == PacketHandler.getHero().team) && (ownMarker == 0)) || ((team != PacketHandler.getHero().team) && (otherMarker == 0))) && (levelEffect != null))
        {
          levelEffect.draw(g);
          levelEffect.nextFrame();
        }
        // In displayMode 3 the hero's own team members always get the full body. Other actors use
        // their marker, and a marker other than 0 or 1 draws no body.
        if (GameMain.displayMode == 3) {
          if (team == PacketHandler.getHero().team) {
            if ((PacketHandler.getHero().isTeamMember(this)) || (ownMarker == 0)) {
              SpriteLoader.drawEntity(g, drawX, drawY, this);
            } else if (ownMarker == 1) {
              g.drawImage(GameUtil.headIcon.image, drawX, drawY, 3);
            }
          } else if (otherMarker == 0) {
            SpriteLoader.drawEntity(g, drawX, drawY, this);
          } else if (otherMarker == 1) {
            g.drawImage(GameUtil.headIcon.image, drawX, drawY, 3);
          }
        } else {
          SpriteLoader.drawEntity(g, drawX, drawY, this);
        }
        if ((hasMoveAnim) && (levelEffectLayer() == 1) && (ownMarker == 0) && (((team == PacketHandler.getHero().team) && (ownMarker == 0)) || ((team != PacketHandler.getHero().team) && (otherMarker == 0))) && (levelEffect != null))
        {
          levelEffect.draw(g);
          levelEffect.nextFrame();
        }
        break;
      // Modes 1, 3 and 100 always draw the body. Only the hero draws its level effect, with no
      // marker or hasMoveAnim checks.
      case 1: 
      case 3: 
      case 100: 
        if ((mode == 100) && (levelEffectLayer() == 0) && (levelEffect != null)) {
          levelEffect.draw(g);
          levelEffect.nextFrame();
        }
        SpriteLoader.drawEntity(g, drawX, drawY, this);
        if ((mode == 100) && (levelEffectLayer() == 1) && (levelEffect != null)) {
          levelEffect.draw(g);
          levelEffect.nextFrame();
        }
        break;
      case 2: 
        if (canDraw) {
          if ((GameMain.displayMode == 3) && (!drawBody)) {
            g.drawImage(GameUtil.headIcon.image, drawX, drawY, 3);
          } else {
            SpriteLoader.drawEntity(g, drawX, drawY, this);
          }
          break;
        }
        return;
      }
      
      if ((attached != null) && (attached.level == 1)) {
        attached.paint(g);
      }
      if ((trail != null) && (!trail.drawnBehind)) {
        trail.update(g);
      }
    }
  }
  
  /**
   * An actor standing on an unwalkable cell is placed directly on a walkable destination and set
   * idle, with no path. Otherwise the walk goes through walkTo and any queued commands are
   * discarded.
   */
  public final void moveTo(short row, short col, boolean animate) {
    if ((PacketHandler.getMap().isWalkable(cellCol, cellRow) == false) && (PacketHandler.getMap().isWalkable(col, row) == true))
    {
      cellCol = col;
      cellRow = row;
      screenX = (short)PacketHandler.getMap().pixelX(cellCol, cellRow);
      screenY = (short)PacketHandler.getMap().pixelY(cellCol, cellRow);
      setAction((byte)0);
    } else {
      walkTo(row, col, animate);
      commandQueue.removeAllElements();
    }
  }
  
  /**
   * Hero side effects compare the old colorCode with the new state before colorCode is
   * overwritten. Leaving colorCode 1 clears the game UI, pending actions and target. Entering 12
   * makes the game inactive. A screen named "death" is accepted and closed while not in state 1.
   * States other than 0 and 1 only store the code.
   */
  public final void setState(byte state)
  {
    if (mode == 100) {
      if ((colorCode != 1) && (PacketHandler.getGame().getCurrentScreen() != null) && (PacketHandler.getGame().getCurrentScreen().getName() != null) && (PacketHandler.getGame().getCurrentScreen().getName().equals("death")))
      {
        PacketHandler.getGame().accept((Form)null);
      }
      if ((colorCode == 1) && (state != 1)) {
        EffectManager.addSprite(this, 92);
        PacketHandler.getGame().clearChildren();
        PacketHandler.getHero().clearPending();
        TargetManager.setCurrentTarget(PacketHandler.getHero());
        PacketHandler.getGame().setInactive(true);
        GameMain.setPauseState((byte)0);
        PacketHandler.getMap().dirty = true;
      }
      else if ((colorCode != 12) || (state == 12)) {
        if ((colorCode != 12) && (state == 12)) {
          PacketHandler.getGame().setInactive(true);
        }
      }
    } else if ((colorCode == 1) && (state != 1)) {
      EffectManager.addSprite(this, 92);
    }
    
    colorCode = state;
    
    switch (state) {
    case 0: 
      setAction((byte)0);
      break;
    // Entering state 1 releases the hero's focus on this actor and restores the hero as target
    // before the body animation is chosen.
    case 1: 
      if (this == TargetManager.target) {
        PacketHandler.getHero().isFollowingLeader = false;
        TargetManager.setCurrentTarget(PacketHandler.getHero());
        PacketHandler.getHero().lastActionTime = BaseScreen.clockMillis;
        PacketHandler.getHero().taskDone = false;
        if (PacketHandler.getHero().companion != null) {
          PacketHandler.getHero().companion.moving = false;
        }
      }
      // Special kinds with variant 5 or more reload as "-1:50::" and drop their mount instead of
      // playing action 2.
      if ((SpriteLoader.isSpecialType(kindId)) && (variant >= 5)) {
        load("-1:50::");
        if (mount != null) {
          mount = null;
          mounted = false;
        }
      } else {
        setAction((byte)2);
      }
      if ((mode == 1) && 
        (((Monster)this).flagged)) {
        EffectManager.addSprite(this, 96);
      }
      // The hero's label and icon slots are replaced with empty arrays; slotStates and slotTimers
      // keep their values.
      if (mode == 100) {
        slotTypes = new byte[6];
        slotValues = new int[6];
        slotOffsets = new byte[6];
        statusSlotTypes = new byte[6];
        slotOffsetsX = new byte[6];
      }
      // A Monster at stage 3 is set back to idle action 0 after the state-1 handling above.
      if ((this instanceof Monster)) {
        Monster monster = (Monster)this;
        if (monster.stage == 3) {
          setAction((byte)0);
        }
      }
      frame = 0;
      
      break;
    }
  }
  
  /**
   * Converts a pixel position with the grid and moves there. grid.toCellCol is passed as row and
   * grid.toCellRow as col, and animate false makes walkTo treat them as block coordinates.
   */
  public final void moveToCell(int x, int y)
  {
    moveTo(PacketHandler.getMap().grid.toCellCol(x, y), PacketHandler.getMap().grid.toCellRow(x, y), false);
  }
  
  /**
   * Move type 0 serves other actors and 1 the hero. The switch handles arrival and path requests;
   * the code after it takes one step along pathQueue. Screen and origin always move by the same
   * delta so they stay aligned.
   */
  public final void processMovement(byte moveType) {
    int dy = 0;
    switch (moveType) {
    case 0: 
      // Arrived: an actor that is not walking is set idle. A walk animation is left to finish its
      // cycle, and advanceFrame then sets idle.
      if ((targetCol == cellCol) && (targetRow == cellRow)) {
        if (!isWalkAction(action)) {
          setAction((byte)0);
        }
        pathQueue.removeAllElements();
        arrived = true;
        return;
      }
      if (needsPath) {
        pathQueue = PacketHandler.getMap().findPath(moveType, cellCol, cellRow, targetCol, targetRow);
        needsPath = false;
        screenX = PacketHandler.getMap().pixelX(cellCol, cellRow);
        screenY = PacketHandler.getMap().pixelY(cellCol, cellRow);
        // With no path, the actor is placed on the target cell at once; the next tick then sees it
        // as arrived.
        if (pathQueue == null) {
          // No path found: jump straight to the target cell.
          cellCol = targetCol;
          cellRow = targetRow;
          screenX = (short)PacketHandler.getMap().pixelX(targetCol, targetRow);
          screenY = (short)PacketHandler.getMap().pixelY(targetCol, targetRow);
          setAction((byte)0);
          pathQueue = new Vector();
        }
      }
      break;
    case 1: 
      // Hero arrival: if steps remained and no refresh or commands are pending, a refresh is
      // requested unless a focusable UI node has focus. Any "stop" node is activated, and the next
      // queued command, if valid, starts a new walk.
      if ((targetCol == cellCol) && (targetRow == cellRow)) {
        PacketHandler.getHero().walking = false;
        if ((pathQueue.size() > 0) && (!PacketHandler.getHero().needsRefresh) && (commandQueue.size() == 0)) {
          Element focused = PacketHandler.getGame().getFocusedNode();
          if ((focused == null) || (!focused.isFocusable())) {
            PacketHandler.getHero().needsRefresh = true;
          }
        }
        pathQueue.removeAllElements();
        Element stopNode = PacketHandler.getGame().findNode("stop");
        if (stopNode != null) {
          stopNode.activate();
        }
        if (commandQueue.size() != 0) {
          short[] command = (short[])commandQueue.elementAt(0);
          commandQueue.removeElementAt(0);
          if (PacketHandler.getMap().sectors.indexOf(PacketHandler.getMap().grid.blockIdOf(command[0], command[1])) == -1) {
            resetPath();
            return;
          }
          walkTo(command[1], command[0], false);
        }
      }
      if (needsPath) {
        // A locked hero logs texts[80] and drops the request, so the hero stays put until walkTo
        // is called again.
        if (((Hero)this).movementLocked) {
          GameMain.addLogEntry(GameUtil.texts[80], 5);
          needsPath = false;
          return;
        }
        pathQueue = PacketHandler.getMap().findPath(moveType, cellCol, cellRow, targetCol, targetRow);
        needsPath = false;
        // The screen snaps to the current cell's pixel centre, and the origin shifts by the same
        // delta so it keeps its relation to the screen.
        int oldX = screenX;
        int oldY = screenY;
        screenX = PacketHandler.getMap().pixelX(cellCol, cellRow);
        screenY = PacketHandler.getMap().pixelY(cellCol, cellRow);
        originX += screenX - oldX;
        originY += screenY - oldY;
      }
      // While the hero waits for a path toward a target, the walk stops early once a usable task
      // or skill matches, or the target is in range (stage 1). For stages 3 and 4 it stops once
      // the target is in gather range and then interacts.
      if ((PacketHandler.getHero().id == id) && (mode == 100) && (PacketHandler.getHero().isWaitingForPath)) {
        if ((TargetManager.target.stage != 3) && (TargetManager.target.stage != 4)) {
          if (TargetManager.target.stage == 1) {
            if (((Hero)this).isTeamMode) {
              boolean found = false;
              for (int i = 0; i < ((Hero)this).taskNames.length; i++) {
                UnitStats npc = ((Hero)this).findTask(((Hero)this).taskNames[i]);
                if ((npc != null) && (Hero.canUse(npc, false)) && (npc.name.equals(((Hero)this).currentTaskName))) {
                  found = true;
                  break;
                }
              }
              if ((!found) && (((Hero)this).isTargetInRange())) {
                found = true;
              }
              if ((!found) && (((Hero)this).normalSkill != null)) {
                UnitStats npc = ((Hero)this).findTask(((Hero)this).normalSkill);
                if ((npc != null) && (Hero.canUse(npc, false))) {
                  found = true;
                }
              }
              if (found) {
                PacketHandler.getHero().isAutoMoving = true;
                PacketHandler.getHero().isWaitingForPath = false;
                pathQueue.removeAllElements();
                return;
              }
            } else if (((PacketHandler.getHero().normalSkill != null) && (Hero.canUse(PacketHandler.getHero().findTask(PacketHandler.getHero().normalSkill), false))) || (PacketHandler.getHero().isTargetInRange())) {
              PacketHandler.getHero().isAutoMoving = true;
              PacketHandler.getHero().isWaitingForPath = false;
              pathQueue.removeAllElements();
              return;
            }
          }
        } else if (PacketHandler.getHero().isInGatherRange()) {
          PacketHandler.getHero().isWaitingForPath = false;
          pathQueue.removeAllElements();
          PacketHandler.getHero().interact();
          return;
        }
      }
      break;
    }
    boolean stepped;
    if (pathQueue.size() > 0) {
      PacketHandler.getHero().walking = true;
      int last = pathQueue.size() - 1;
      PathStep step = (PathStep)pathQueue.elementAt(last);
      // tileIndex packs col * columns + row. With 50 columns, index 207 gives row 7 and col 4.
      int stepRow = step.tileIndex % PacketHandler.getMap().columns;
      int stepCol = step.tileIndex / PacketHandler.getMap().columns;
      // The next step is reached: it is popped, the hero gets onStep, and the following step is
      // read. When none is left the method returns without moving.
      if ((cellRow == stepRow) && (cellCol == stepCol)) {
        pathQueue.removeElementAt(last);
        if (mode == 100) {
          ((Hero)this).onStep(cellCol, cellRow);
        }
        if (pathQueue.size() <= 0) {
          return;
        }
        last = pathQueue.size() - 1;
        step = (PathStep)pathQueue.elementAt(last);
        stepRow = step.tileIndex % PacketHandler.getMap().columns;
        stepCol = step.tileIndex / PacketHandler.getMap().columns;
      }
      // Adjacent steps pick a heading from the offset; for example, a step one row and one column
      // higher gives 1. Any offset other than the eight neighbours leaves stepped false, so the
      // actor does not move this tick.
      if ((Math.abs(cellRow - stepRow) != 2) && (Math.abs(cellCol - stepCol) != 2)) {
        stepped = true;
        if ((cellRow == stepRow - 1) && (cellCol == stepCol - 1)) {
          setDirection((byte)1);
        } else if ((cellRow == stepRow + 1) && (cellCol == stepCol + 1)) {
          setDirection((byte)0);
        } else if ((cellRow == stepRow + 1) && (cellCol == stepCol - 1)) {
          setDirection((byte)3);
        } else if ((cellRow == stepRow - 1) && (cellCol == stepCol + 1)) {
          setDirection((byte)2);
        } else if ((cellRow == stepRow) && (cellCol == stepCol - 1)) {
          setDirection((byte)7);
        } else if ((cellRow == stepRow) && (cellCol == stepCol + 1)) {
          setDirection((byte)4);
        } else if ((cellRow == stepRow - 1) && (cellCol == stepCol)) {
          setDirection((byte)6);
        } else if ((cellRow == stepRow + 1) && (cellCol == stepCol)) {
          setDirection((byte)5);
        } else {
          stepped = false;
        }
        // A turn is detected by comparing with the heading before this tick's setDirection. The
        // position then snaps to the cell centre so the new direction starts from the middle of
        // the cell.
        if (direction != directionBeforePrevious) {
          int oldX = screenX;
          int oldY = screenY;
          screenX = PacketHandler.getMap().pixelX(cellCol, cellRow);
          screenY = PacketHandler.getMap().pixelY(cellCol, cellRow);
          originX += screenX - oldX;
          originY += screenY - oldY;
        }
      } else {
        // Two cells away: insert the intermediate cell.
        if (cellRow - stepRow == 2) {
          // For cellRow 5 and stepRow 3 this adds cellCol * columns + 4. Being last in the queue,
          // the midpoint is walked to first on the next tick.
          pathQueue.addElement(new PathStep(cellCol * PacketHandler.getMap().columns + (cellRow - 1), 0, 0));
        } else if (stepRow - cellRow == 2) {
          pathQueue.addElement(new PathStep(cellCol * PacketHandler.getMap().columns + (cellRow + 1), 0, 0));
        } else if (cellCol - stepCol == 2) {
          pathQueue.addElement(new PathStep((cellCol - 1) * PacketHandler.getMap().columns + cellRow, 0, 0));
        } else if (stepCol - cellCol == 2) {
          pathQueue.addElement(new PathStep((cellCol + 1) * PacketHandler.getMap().columns + cellRow, 0, 0));
        }
        stepped = false;
      }
      // last is 0 when the step being walked is the final one. The hero then requests a refresh
      // unless more commands are queued.
      if ((mode == 100) && (last == 0) && (commandQueue.size() == 0)) {
        PacketHandler.getHero().needsRefresh = true;
      }
    } else {
      // With an empty path, the next queued command starts a walk. A command whose block lies in
      // no sector resets the whole path instead.
      if (commandQueue.size() > 0) {
        short[] command = (short[])commandQueue.elementAt(0);
        commandQueue.removeElementAt(0);
        if (PacketHandler.getMap().sectors.indexOf(PacketHandler.getMap().grid.blockIdOf(command[0], command[1])) == -1) {
          resetPath();
          return;
        }
        walkTo(command[1], command[0], false);
        return;
      }
      PacketHandler.getHero().walking = false;
      // The blocked notice is logged once and then cleared.
      if (PacketHandler.getHero().showBlockedNotice) {
        GameMain.addLogEntry(GameUtil.texts[81], 4);
        PacketHandler.getHero().showBlockedNotice = false;
      }
      stepped = false;
    }
    if (stepped) {
      // Only the hero in free movement (not team, following, auto or waiting, and with its task
      // not done) looks for a new target on each step.
      if ((mode == 100) && (!((Hero)this).isTeamMode) && (!((Hero)this).isFollowingLeader) && (!((Hero)this).isAutoMoving) && (!((Hero)this).isWaitingForPath) && (!((Hero)this).taskDone)) {
        TargetManager.chooseTarget();
      }
      setAction((byte)1);
      int dx;
      // dy starts at 0, so headings 2 and 3 move only along x. For heading 5 with default
      // stepSizes, the move is (+4, -2).
      switch (direction) {
      case 0: 
        dy = -stepSizes[0];
        dx = 0;
        break;
      case 1: 
        dx = 0;
        dy = stepSizes[0];
        break;
      case 2: 
        dx = -stepSizes[0];
        break;
      case 3: 
        dx = stepSizes[0];
        break;
      case 4: 
        dx = -stepSizes[0];
        dy = -stepSizes[1];
        break;
      case 5: 
        dx = stepSizes[0];
        dy = -stepSizes[1];
        break;
      case 6: 
        dx = -stepSizes[0];
        dy = stepSizes[1];
        break;
      case 7: 
        dx = stepSizes[0];
        dy = stepSizes[1];
        break;
      default: 
        dx = 0;
        break;
      }
      screenX += dx;
      screenY += dy;
      originX += dx;
      originY += dy;
      // Only the hero's movement refreshes the map view.
      if (mode == 100) {
        PacketHandler.getMap().updateView();
      }
    }
  }
  
  public final void releaseEffect(int slot) {
    EffectManager.remove(effects[slot]);
    effects[slot] = null;
  }
  
  // Called when a path step is reached; subclasses override.
  public void onStep(int col, int row) {}
  
  /**
   * speechTicks is not reset here, so the text setter must reset it for a new bubble to show its
   * full 12 calls. The bubble sits BaseScreen.fontHeight + 5 px above the label offset.
   */
  public final void drawSpeech(Graphics g) {
    if (speaking) {
      if (speechTicks++ > 10) {
        speaking = false;
      }
      Form.drawBubble(g, speechLines, drawOffset, speechColor, screenLeft() - 18 - drawOffset, screenTop() - labelOffset - BaseScreen.fontHeight - 5);
    }
  }
  
  public final byte powerType() {
    // Hero and mode 0 actors take their power type from career, with 0 and 1 giving 1, 4 giving 2
    // and anything else 0. Mode 2 gives 1, and all other modes give 0.
    int layer = 1;
    if ((mode != 100) && (mode != 0)) {
      if (mode != 2) {
        layer = 0;
      }
    } else {
      switch (career) {
      case 0: 
      case 1: 
        break;
      case 2: 
      case 3: 
        layer = 0;
        break;
      case 4: 
        layer = 2;
        break;
      default: 
        layer = 0;
        break;
      }
    }
    return (byte)layer;
  }

  /**
   * Value 1 also sets the hero's companion to action 4, whichever actor receives the icon. The
   * icon takes the first statusSlotTypes entry that is 0, or overwrites entry 0 when all six are
   * set; value 1 also gives the slot an 8-call delay.
   */
  public final void setIcon(byte value)
  {
    if ((value == 1) && 
      (PacketHandler.getHero().companion != null)) {
      PacketHandler.getHero().companion.setAction((byte)4);
    }
    
    boolean useIndex = true;
    for (byte index = 0; index < 6; index = (byte)(index + 1)) {
      if (statusSlotTypes[index] == 0)
      {
        statusSlotTypes[index] = value;
        slotOffsetsX[index] = 0;
        if (value == 1) {
          slotTimers[index] = 8;
        }
        useIndex = false;
        break;
      }
    }
    if (useIndex) {
      statusSlotTypes[0] = value;
      slotOffsetsX[0] = 0;
      if (value == 1) {
        slotTimers[0] = 8;
      }
    }
  }
  
  /**
   * Any existing effect is cancelled first. A negative type leaves levelEffect pointing at that
   * cancelled node, so paint keeps drawing it.
   */
  public final void setLevelEffect(int type) {
    if (levelEffect != null)
      cancelEffect();
    if (type >= 0) {
      levelEffect = new PathNode(this, type, false);
    }
  }
  
  // Draws and animates only the first non-empty slot per call.
  public final void drawSlots(Graphics g) {
    // The first active slot ends the loop even while its hero delay is counting down, so later
    // slots wait behind it.
    for (byte index = 0; index < 6; index = (byte)(index + 1)) {
      if (slotValues[index] > 0) {
        // Hero slots wait slotTimers calls, 3 from addSlot and 8 from setIcon, before they
        // start drawing.
        if ((mode == 100) && (slotTimers[index] > 0)) {
          slotTimers[index] = ((byte)(slotTimers[index] - 1));
        } else {
          if (slotTypes[index] == 5) {
            int offset = 0;
            if (slotStates[index] == 2)
              offset = GameMain.tickCount % 2 * 4;
            if ((statusSlotTypes[index] == 1) && (slotStates[index] < 2)) {
              if (direction == 2) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] + 5));
              } else if (direction == 3) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] - 5));
              }
            }
            drawNumber(g, screenLeft() + slotOffsetsX[index] + offset, screenTop() - labelOffset - slotOffsets[index], slotValues[index], slotTypes[index], stage == 1, false);
          }
          else if (slotTypes[index] == 2) {
            if ((statusSlotTypes[index] == 1) && (slotStates[index] < 2)) {
              if (direction == 2) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] + 5));
              } else if (direction == 3) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] - 5));
              }
            }
            // slotValues is 1 for icon types, so the icon is placed at -20 px when isBlocked is
            // true and at -18 px otherwise.
            GameUtil resources = GameMain.resources;GameUtil.drawSysSprite(g, 324, screenLeft() + slotOffsetsX[index] - 19 - slotValues[index] * (isBlocked() ? 1 : -1), screenTop() - labelOffset - slotOffsets[index]);
          }
          else if (slotTypes[index] == 1) {
            if ((statusSlotTypes[index] == 1) && (slotStates[index] < 2)) {
              if (direction == 2) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] + 5));
              } else if (direction == 3) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] - 5));
              }
            }
            GameUtil resources = GameMain.resources;GameUtil.drawSysSprite(g, 346, screenLeft() + slotOffsetsX[index] - 25 - slotValues[index] * (isBlocked() ? 1 : -1), screenTop() - labelOffset - slotOffsets[index]);
          }
          else if (slotTypes[index] == 4) {
            if ((statusSlotTypes[index] == 1) && (slotStates[index] < 2)) {
              if (direction == 2) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] + 5));
              } else if (direction == 3) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] - 5));
              }
            }
            GameUtil resources = GameMain.resources;GameUtil.drawSysSprite(g, 344, screenLeft() + slotOffsetsX[index] - 18 - slotValues[index] * (isBlocked() ? 1 : -1), screenTop() - slotOffsets[index]);
          }
          else if (slotTypes[index] == 8) {
            if ((statusSlotTypes[index] == 1) && (slotStates[index] < 2)) {
              if (direction == 2) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] + 5));
              } else if (direction == 3) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] - 5));
              }
            }
            GameUtil resources = GameMain.resources;GameUtil.drawSysSprite(g, 345, screenLeft() + slotOffsetsX[index] - 19 - slotValues[index] * (isBlocked() ? 1 : -1), screenTop() - slotOffsets[index]);
          }
          else if ((slotTypes[index] == 0) || (slotTypes[index] == 6)) {
            if ((statusSlotTypes[index] == 1) && (slotStates[index] < 2)) {
              if (direction == 2) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] + 5));
              } else if (direction == 3) {
                slotOffsetsX[index] = ((byte)(slotOffsetsX[index] - 5));
              }
            }
            drawNumber(g, slotOffsetsX[index] + screenLeft(), screenTop() - labelOffset - slotOffsets[index], slotValues[index], slotTypes[index], stage == 1, false);
          }
          else if (slotTypes[index] == 9) {
            GameUtil resources = GameMain.resources;GameUtil.drawSysSprite(g, 5, screenLeft() - 19 - slotValues[index] * (isBlocked() ? 1 : -1), screenTop() - labelOffset - slotOffsets[index]);
          }
          // Rise: velocity grows by 6 and the offset by velocity + 12. From 0 that gives 18 and
          // then 42, capped to 35, which moves to state 1. State 1 drops 4 per draw (35, 31, 27)
          // and enters state 2 with velocity -4. State 2 counts that up to 0 in four draws and
          // frees the slot.
          if ((slotOffsets[index] < 35) && (slotStates[index] == 0)) {
            slotVelocities[index] = ((byte)(slotVelocities[index] + 6));
            slotOffsets[index] = ((byte)(slotOffsets[index] + slotVelocities[index] + 12));
            if (slotOffsets[index] > 35) {
              slotOffsets[index] = 35;
              slotStates[index] = 1;
            }
          } else if (slotStates[index] == 1) {
            slotOffsets[index] = ((byte)(slotOffsets[index] - 4));
            if (slotOffsets[index] < 31) {
              slotVelocities[index] = -4;
              slotStates[index] = 2;
            }
          } else {
            slotVelocities[index] = ((byte)(slotVelocities[index] + 1));
            if (slotVelocities[index] == 0) {
              slotValues[index] = 0;
              slotStates[index] = 0;
            }
          }
        }
        break;
      } else if (slotValues[index] < 0) {
        if (slotTypes[index] == 5) {
          GameUtil resources = GameMain.resources;GameUtil.drawSysSprite(g, 325, screenLeft() - 16, screenTop() - 110 + slotOffsets[index]);
        }
        drawNumber(g, screenLeft(), screenTop() - 40 - slotOffsets[index], slotValues[index], slotTypes[index], stage == 1, true);
        if (slotOffsets[index] < 20) {
          slotOffsets[index] = ((byte)(slotOffsets[index] + 4));
        } else {
          slotOffsets[index] = ((byte)(slotOffsets[index] + 2));
        }
        if (slotOffsets[index] >= 30)
          slotValues[index] = 0;
        return;
      }
    }
  }
  
  /**
   * Releases every non-null buff node in the effects array and leaves the numeric slot arrays
   * unchanged.
   */
  public final void clearEffects() {
    for (int index = 0; index < effects.length; index++) {
      if (effects[index] != null) {
        releaseEffect(index);
      }
    }
  }
  
  /**
   * The input is a base code. The stored code may become a variant or mounted form, or the request
   * may be dropped without any signal to the caller.
   */
  public final void setAction(byte newAction)
  {
    byte currentAction = 0;
    // A walk request while already walking is ignored, so the current walk code and its frame
    // continue.
    if ((!isWalkAction(action)) || (!isWalkAction(newAction)))
    {
      if (mode == 1) {
        if ((action >= 5) && (subState == 1))
          return;
        subState = 0;
      }
      // While holdAction is set, a jump, action 38 or action 3 can only be replaced by the same
      // kind.
      if ((!holdAction) || (((!isJumpAction(action)) || (isJumpAction(newAction))) && ((action != 38) || (newAction == 38)) && ((action != 3) || (newAction == 3))))
      {
        // Ranks 2, walk, 3, 19, 32 and 33. A change is allowed when either side is unranked or the
        // new rank is not higher. A walk may replace 19 (rank 3 to 1), but 19 may not replace a
        // walk, and nothing ranked replaces 2. Stored codes carrying a variant or the mounted
        // offset match only through the walk check.
        byte[] actionOrder = new byte[]{ 2, 4, 3, 19, 32, 33 };
        byte currentIndex = -1;
        byte newIndex = -1;
        for (byte i = 0; i < actionOrder.length; i++) {
          if (i == 1) {
            if (isWalkAction(action))
              currentIndex = i;
            if (isWalkAction(newAction))
              newIndex = i;
          } else {
            if (action == actionOrder[i])
              currentIndex = i;
            if (newAction == actionOrder[i])
              newIndex = i;
          }
        }
        boolean shouldUpdate = (currentIndex < 0) || (newIndex < 0) || (newIndex <= currentIndex);
        if (shouldUpdate) {
          action = newAction;
          // Walk code 4 with variant 2 becomes 6.
          if (isWalkAction(action)) {
            if (variant > 0) {
              action = ((byte)(action + variant));
            }
            frame = -1;
          }
          if (action == 2) {
            minWidth = 0;
          }
          if ((action == 0) && (variant > 0)) {
            // Idle with variant maps into the 12..18 band: variant 1 gives 12, variant 3 gives 14.
            action = ((byte)(action + variant - 1 + 12));
          }
          // Cast 19 with variant 3 becomes 22, and jump 24 with variant 1 becomes 25; jumps also
          // restart at frame -1.
          if ((action == 19) && (variant > 0)) {
            action = ((byte)(action + variant));
          }
          if (action == 24) {
            if (variant > 0) {
              action = ((byte)(action + variant));
            }
            frame = -1;
          }
          // While the hero's target is at stage 1, any idle form (0 or 12 to 18) is stored as 30
          // instead.
          if ((mode == 100) && (TargetManager.target != null) && (TargetManager.target.stage == 1)) {
            byte actionCheck = action;
            if (actionCheck >= 41)
              actionCheck = (byte)(actionCheck - 41);
            if ((actionCheck == 0) || ((actionCheck >= 12) && (actionCheck <= 18)))
              currentAction = 1;
            if (currentAction != 0)
              action = 30;
          }
          if (mounted) {
            // The mounted offset is added last, after every variant adjustment, which is why the
            // is*Action checks subtract 41 before testing.
            action = ((byte)(action + 41));
            return;
          }
        }
      }
    }
  }
  
  public final void releaseAura()
  {
    if (pendingAura != null) {
      EffectManager.remove(pendingAura);
      pendingAura = null;
    }
  }
  
  /**
   * Marks the level effect fixed and calls isArrived. The field is not cleared, so setLevelEffect
   * replaces it afterwards.
   */
  public final void cancelEffect() {
    if (levelEffect != null) {
      levelEffect.fixed = true;
      levelEffect.isArrived();
    }
  }
  
  public final void advanceFrame()
  {
    // Action 2 with colorCode 1, or mounted action 43, holds on its last frame. Once there,
    // non-heroes are handed to TargetManager.addDummy on every call and no frame advances. A
    // kindId of -1 counts as finished at once.
    if (((colorCode == 1) && (action == 2)) || (action == 43)) {
      boolean finished;
      if (kindId != -1) {
        // Actors with parts index their table as [action][animation index]; others use
        // [frameIndex][action].
        if ((parts != null) && (parts.length > 0)) {
          finished = frame == SpriteLoader.getMotions(kindId)[SpriteLoader.getSorts(kindId)[action][getAnimationIndex()]].length - 1;
        } else {
          finished = frame == SpriteLoader.getMotions(kindId)[SpriteLoader.getSorts(kindId)[frameIndex][action]].length - 1;
        }
      } else {
        finished = true;
      }
      if (finished) {
        if (mode != 100) {
          TargetManager.addDummy(this);
        }
        return;
      }
    }
    switch (mode) {
    case 0: 
    case 100: 
      // At the end of a cycle a walk falls back to idle. A held jump, 38, 79, 3 or 44 also clears
      // holdAction and goes idle.
      if (++frame >= SpriteLoader.getMotions(kindId)[SpriteLoader.getSorts(kindId)[action][getAnimationIndex()]].length)
      {
        frame = 0;
        if (isWalkAction(action)) {
          setAction((byte)0);
        }
        if ((holdAction) && ((isJumpAction(action)) || (action == 38) || (action == 79) || (action == 3) || (action == 44)))
        {
          holdAction = false;
          setAction((byte)0);
        }
      }
      // The mount frame advances with the rider. Each mount child listed before this actor
      // advances too; the loop stops at this actor's own entry.
      if (mount != null) {
        if (++mount.frame >= SpriteLoader.getMotions(mount.kindId)[SpriteLoader.getSorts(mount.kindId)[mount.action][mount.getAnimationIndex()]].length) {
          mount.frame = 0;
        }
        // Advances the mount and every child listed before this actor, stopping at this actor's
        // own entry.
        for (int i = 0; 
            (mount.children != null) && (i < mount.children.length); i++) {
          if (mount.children[i] == this)
            break;
          if ((mount.children[i] != null) && (++mount.children[i].frame >= SpriteLoader.getMotions(mount.children[i].kindId)[SpriteLoader.getSorts(mount.children[i].kindId)[mount.children[i].action][mount.getAnimationIndex()]].length))
            mount.children[i].frame = 0;
        }
      }
      break;
    case 1: 
    case 2: 
    case 3: 
      if (kindId >= 0) {
        // Non-special kinds use the [frameIndex][action] table and loop action 2 at frame 0.
        // Special kinds use [action][animation index], and a mode 1 action of 5 or more that is
        // not 2 or 43 releases subState and goes idle at cycle end.
        if (!SpriteLoader.isSpecialType(kindId))
        {
          if (++frame >= SpriteLoader.getMotions(kindId)[SpriteLoader.getSorts(kindId)[frameIndex][action]].length)
          {
            frame = 0;
            if (isWalkAction(action)) {
              setAction((byte)0);
            } else if (action == 2) {
              frame = 0;
            }
          }
        }
        else
        {
          if (++frame >= SpriteLoader.getMotions(kindId)[SpriteLoader.getSorts(kindId)[action][getAnimationIndex()]].length)
          {
            frame = 0;
            if (isWalkAction(action)) {
              setAction((byte)0);
            } else if ((action != 2) && (action != 43))
            {
              if ((mode == 1) && (action >= 5)) {
                subState = 0;
                setAction((byte)0);
              }
            } else {
              frame = 0;
            }
          }
        }
      } else if (kindId == -1) {
        // Actors without a sprite kind take their frame count from the map, indexed by frameIndex.
        if (++frame >= PacketHandler.getMap().frameCountOf(frameIndex))
        {
          frame = 0;
        }
      }
      if (mount != null) {
        // In modes 1 to 3 the mount and its children use this actor's animation index rather than
        // the mount's.
        if (++mount.frame >= SpriteLoader.getMotions(mount.kindId)[SpriteLoader.getSorts(mount.kindId)[mount.action][getAnimationIndex()]].length) {
          mount.frame = 0;
        }
        for (int i = 0; 
            (mount.children != null) && (i < mount.children.length); i++) {
          if (mount.children[i] == this)
            break;
          if ((mount.children[i] != null) && (++mount.children[i].frame >= SpriteLoader.getMotions(mount.children[i].kindId)[SpriteLoader.getSorts(mount.children[i].kindId)[mount.children[i].action][getAnimationIndex()]].length))
            mount.children[i].frame = 0;
        }
      }
      break;
    }
  }
  
  /**
   * Returns true when facing 3, or when the hero holds right, before checking left. Facing 2, or
   * the hero holding left, gives false. Headings 0 and 1 give true only for the hero or a
   * BranchNode whose previousDirection was 3, 5 or 7. Heading 7 or 5 gives true, and 6 or 4 false.
   */
  public final boolean isBlocked()
  {
    boolean blocked = true;
    if ((direction != 3) && ((mode != 100) || (!PacketHandler.getGame().isActionHeld(GameMain.gameRight)))) {
      if ((direction != 2) && ((mode != 100) || (!PacketHandler.getGame().isActionHeld(GameMain.gameLeft)))) {
        if (direction == 0) {
          if (((mode == 100) || ((this instanceof BranchNode))) && ((previousDirection == 3) || (previousDirection == 5) || (previousDirection == 7)))
          {
            return blocked;
          }
        } else if (direction == 1) {
          if (((mode == 100) || ((this instanceof BranchNode))) && ((previousDirection == 3) || (previousDirection == 5) || (previousDirection == 7)))
          {
            return blocked;
          }
        } else {
          if ((direction == 6) || (direction == 4)) {
            return false;
          }
          if ((direction == 7) || (direction == 5))
            return blocked;
        }
        blocked = false;
      } else {
        blocked = false;
      }
    }
    return blocked;
  }
  
  /**
   * Setting the target to the current cell makes processMovement see an arrival on the next tick.
   * A heading of 4 or more is replaced by GameUtil.randomInt(4).
   */
  public final void resetPath() {
    pathQueue.removeAllElements();
    commandQueue.removeAllElements();
    targetCol = cellCol;
    targetRow = cellRow;
    if (direction >= 4) {
      setDirection((byte)GameUtil.randomInt(4));
    }
    needsPath = false;
  }
  
  public final byte getAnimationIndex()
  {
    byte offset = 0;
    // The mounted offset is removed so the action ranges below match both plain and mounted codes.
    byte currentAction = action;
    if (currentAction >= 41)
      currentAction = (byte)(currentAction - 41);
    // A kind-5 BranchNode whose owner has variant of 5 or more always uses animation index 0.
    if ((kindId == 5) && ((this instanceof BranchNode)) && (((BranchNode)this).owner.variant >= 5))
    {
      return 0;
    }
    // Index 1 is used for headings 0, 4 and 5 with listed kinds and actions. Index 2 is used for
    // walking kind 0 or 1 toward 1, 6 or 7 when there is no mount. Everything else uses 0.
    if ((direction == 0) || (direction == 4) || (direction == 5)) {
      if ((kindId == 0) || (kindId == 1) || (kindId == 5) || (kindId == 6) || (kindId == 7) || (kindId == 8) || (kindId == 9) || (kindId == 10) || (SpriteLoader.isSpecialType(kindId)))
      {
        if ((currentAction == 0) || ((currentAction >= 12) && (currentAction <= 18)) || ((currentAction == 1) && (variant < 5)) || ((currentAction >= 19) && (currentAction <= 23)) || ((currentAction >= 24) && (currentAction <= 28)) || (currentAction == 30) || (currentAction == 31) || ((currentAction >= 4) && (currentAction <= 11)) || (currentAction == 3) || (currentAction == 37) || ((currentAction >= 32) && (currentAction <= 35)))
        {
          return 1; }
      } } else if (((direction == 1) || (direction == 6) || (direction == 7)) && (mount == null) && ((kindId == 0) || (kindId == 1)) && (currentAction >= 4) && (currentAction <= 11))
    {
      return 2;
    }
    return offset;
  }
  
  /**
   * An invalid pair is reset to 1 and 1: minWidth 5 with maxWidth 3 becomes 1 and 1, and so does a
   * maxWidth of 0.
   */
  public final void clampBounds() {
    if ((minWidth < 0) || (maxWidth <= 0) || (maxWidth < minWidth)) {
      maxWidth = (minWidth = 1);
    }
    if ((minHeight < 0) || (maxHeight <= 0) || (maxHeight < minHeight)) {
      maxHeight = (minHeight = 1);
    }
  }
}
