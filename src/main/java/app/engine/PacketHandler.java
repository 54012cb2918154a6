/*
 * Decodes binary packets from the server and applies them to shared client state: the main menu,
 * the hero, the world map and several static tables. processMessages takes queued packets from the
 * connection oldest first and reads a leading int id. The top byte of that id routes the buffer
 * either to an inline branch or to one of the group handlers. Each handler reads fields in exactly
 * the order the sender wrote them. Every handler reaches its targets through the static slots
 * array, so setSlot must fill all three slots and connect must run before any message is
 * processed. The two download packets share the downloadActive flag and fall back to
 * copyCacheEntry when decoding throws.
 */
package app.engine;

import app.scene.MapGrid;
import app.scene.MapUnit;
import app.scene.WorldMap;

import app.sprite.Actor;
import app.sprite.BranchNode;
import app.sprite.Badge;
import app.sprite.HeadLabel;
import app.sprite.Hero;
import app.sprite.MapObject;
import app.sprite.Monster;
import app.sprite.PathFollower;
import app.sprite.SpriteLoader;
import app.sprite.TargetManager;
import app.sprite.UnitStats;
import app.sprite.WorldObject;

import game.EffectManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import main.ChatManager;

import javax.microedition.ui.Image;
import main.DataBuffer;
import main.GameMain;
import main.GameUtil;
import main.InventoryView;
import main.Reminder;
import main.TaskRecord;

import ui.BaseScreen;
import ui.Form;
import ui.GameUi;
import ui.Element;
import ui.PageLoader;

/**
 * 消息泵类 — 游戏网络消息分发处理
 *
 * 静态类，负责解析服务器发送的二进制数据包并分发到对应处理器。
 * 持有三个系统处理器的引用：
 * - slots[0] : GameMain（主菜单/UI）
 * - slots[1] : Hero（玩家角色逻辑）
 * - slots[2] : WorldMap（世界地图）
 */
public final class PacketHandler {

    /**
     * Gate for the two download packets. It is set at class load and again at the start of every
     * image download, and it is cleared when either download handler catches an exception. Once
     * cleared, sprite-data packets skip decoding until the next image-download packet sets it
     * again.
     */
    private static boolean downloadActive;

    /** 世界地图处理器索引 */
    public final static byte MAP_SLOT = 2;

    /** 玩家角色处理器索引 */
    public final static byte HERO_SLOT = 1;

    /** 主菜单处理器索引 */
    public final static byte MENU_SLOT = 0;

    /** 三个系统处理器数组 */
    public static Object[] slots;

    /** 网络连接管理器实例 */
    public static ConnectionManager connection;

    static {
        // Starts set, so the very first sprite-data packet is decoded even if no image download
        // has arrived before it.
        downloadActive = true;
    }

    static {
        // One entry per slot constant. setSlot fills the entries, and getGame, getHero and getMap
        // read them back with unchecked casts.
        slots = new Object[3];
    }

    /** 精灵页解码线程，SpriteLoader 首次缺图时创建 */
    public PageLoader loader;

    /**
     * Created on the first getInstance call. It is the only object that carries the loader field.
     */
    private static PacketHandler instance;

    public PacketHandler() {
    }

    /** 唯一实例，持有精灵页解码线程 */
    public static PacketHandler getInstance() {
        // Creates the instance on first use. Every later call returns the same object, so a loader
        // stored on it stays visible to all callers.
        if (instance == null)
            instance = new PacketHandler();
        return instance;
    }

    /** 获取主菜单处理器（主菜单/主界面） */
    public static GameMain getGame() {
        // Unchecked cast. It returns null if setSlot has not filled slot 0, and it throws
        // ClassCastException if that slot holds anything other than a GameMain.
        return ((GameMain) (slots[MENU_SLOT]));
    }

    /**
     * Handles packets whose top byte is 2: map entry, raw map and scene data, icons, resource
     * downloads, loading texts and image registration. Each case reads its fields in wire order.
     * An id with no case goes to default and leaves the body unread. This method never releases
     * the buffer itself.
     */
    private static void handleGroup2Packet(int pid, DataBuffer dbuffer)
            throws IOException {
        switch (pid) {
        default:
            break;

        // ---- 0x02001001 进入地图 ----
        case 33558529: {
            // Cached images and targets are discarded before anything is read, so nothing from the
            // previous map carries over into the new one.
            GameUtil.releaseImages();
            TargetManager.reset();
            getMap().sectors.clearAllNeighbors();
            // Sector sync starts only the first time a map is entered. pendingRequests is emptied
            // right after sync starts, so requests queued before that point are dropped.
            if (!getMap().sectors.initialized) {
                getMap().sectors.startSync();
                getMap().sectors.initialized = true;
                getMap().sectors.pendingRequests.removeAllElements();
            }
            // The refresh, list clearing and flag resets run before the reads below, so the new
            // name, title and origin are written into structures that have already been emptied.
            getGame().refreshAll();
            getMap().clearLists();
            getGame().clearSubScenes();
            getMap().showOverlay = false;
            getMap().showMenu = false;
            getMap().sectors.needsUpdate = true;
            // Wire order for this packet: map name, title, description, hero origin x and y, area
            // byte, int-prefixed map bytes, then two rule bytes.
            getMap().grid.mapName = dbuffer.readUTF();
            getMap().grid.title = dbuffer.readUTF();
            // 标题过宽时滚动显示
            if (GameMain.font.stringWidth(getMap().grid.title) > WorldMap.maxTitleWidth) {
                // Scrolling starts at the map's current viewX with offset 0. For example, with a
                // maxTitleWidth of 200, a title 300 pixels wide scrolls, while one 150 pixels wide
                // is drawn without scrolling.
                getGame().scrolling = true;
                getGame().scrollX = getMap().viewX;
                getGame().titleScroll = 0;
            } else {
                getGame().scrolling = false;
            }
            getMap().grid.description = dbuffer.readUTF();
            getHero().originX = dbuffer.readInt();
            getHero().originY = dbuffer.readInt();
            getMap().grid.areaId = dbuffer.readByte();
            // The length prefix is an int. A negative value makes the allocation throw
            // NegativeArraySizeException, which propagates up through processMessages.
            byte mapData[] = new byte[dbuffer.readInt()];
            for (int k = 0; k < mapData.length; k++) {
                mapData[k] = dbuffer.readByte();
            }

            // These two bytes follow the map bytes on the wire. They are stored in static MapGrid
            // fields before loadData is called on the grid.
            MapGrid.nextFightRule = dbuffer.readByte();
            MapGrid.formatB = dbuffer.readByte();
            getMap().grid.loadData(null, mapData);
            // State 3 is entered only after loadData has returned, so the new state starts with
            // the grid already filled.
            getGame().setState((byte) 3);
            break;
        }

        // ---- 0x02001002 地图原始数据 ----
        case 33558530: {
            // Wire order: map name, short version, int-prefixed raw bytes. mapLoaded is set only
            // after loadRaw returns, so if loadRaw throws, the flag keeps its old value.
            getMap().grid.mapName = dbuffer.readUTF();
            getMap().grid.version = dbuffer.readShort();
            byte rawData[] = new byte[dbuffer.readInt()];
            for (int k = 0; k < rawData.length; k++) {
                rawData[k] = dbuffer.readByte();
            }

            GameUtil.init();
            getMap().grid.loadRaw(null, rawData);
            getMap().mapLoaded = true;
            break;
        }

        // ---- 0x02001003 地图区域 ----
        case 33558531:
            // Only the area id changes; every other grid field is left as it was.
            getMap().grid.areaId = dbuffer.readByte();
            break;

        // ---- 0x02001004 界面数据 ----
        case 33558532: {
            // readBytes takes the int length directly, instead of the byte-by-byte loop used in
            // other cases. The bytes go to worldMap.loadMap before the state changes to 6.
            byte cameraData[] = dbuffer.readBytes(dbuffer.readInt());
            getGame().worldMap.loadMap(cameraData, null);
            getGame().setState((byte) 6);
            break;
        }

        // ---- 0x02001005 子界面 ----
        case 33558533: {
            // The sub scene is both added to the scene list and loaded into sceneMap. Unit and NPC
            // lists from the current grid are attached only when the scene name equals the loaded
            // map name. A scene for any other map therefore gets no nodes.
            String sceneName = dbuffer.readUTF();
            byte sceneData[] = dbuffer.readBytes(dbuffer.readInt());
            getGame().addSubScene(getGame().newSubScene(sceneName, sceneData));
            getGame().sceneMap.loadScene(sceneData);
            if (sceneName.equals(getMap().grid.mapName)) {
                getGame().sceneMap.setNodes(
                        getMap().grid.mapUnits,
                        getMap().grid.taskNpcs,
                        getMap().grid.otherNpcs
                );
            }
            getGame().setState((byte) 7);
            break;
        }

        // ---- 0x02001006 图标图片 ----
        case 33558534: {
            // The leading string is read and discarded to keep the read position aligned with the
            // icon fields that follow.
            dbuffer.readUTF();
            int iconLength = dbuffer.readInt();
            byte iconData[] = new byte[iconLength];
            for (int k = 0; k < iconLength; k++) {
                iconData[k] = dbuffer.readByte();
            }

            // An empty icon (length 0) leaves the previous iconImage, pivot and cursor untouched.
            if (iconLength > 0) {
                getMap().iconImage = Image.createImage(iconData, iconData.length);
                // The pivot is set to the icon's full width and height, and updateCursor is called
                // once both values are in place.
                getMap().pivotX =
                        getMap().iconImage.getWidth();
                getMap().pivotY =
                        getMap().iconImage.getHeight();
                getMap().updateCursor();
            }
            break;
        }

        // ---- 0x02001007 指令队列 ----
        case 33558535: {
            // The queue is replaced, not appended to: it is emptied first, then the strings are
            // enqueued in wire order. The count is a signed byte, so a value above 127 reads as
            // negative and nothing is enqueued.
            getHero().commandQueue.removeAllElements();
            byte commandCount = dbuffer.readByte();
            for (int k = 0; k < commandCount; k++) {
                getHero().enqueueCommand(dbuffer.readUTF());
            }
            break;
        }

        // ---- 0x02001008 地图单元信息 ----
        case 33558536: {
            // All three unit lists are emptied before the map name is checked. A packet naming a
            // different map therefore still empties them, while none of its unit records are read.
            MapGrid mapgrid = getMap().grid;
            mapgrid.mapUnits.removeAllElements();
            mapgrid.taskNpcs.removeAllElements();
            mapgrid.otherNpcs.removeAllElements();

            String mapName = dbuffer.readUTF();
            // Each unit record is a name, x and y shorts, a kind byte and a type byte.
            int unitCount = dbuffer.readInt();
            if (mapName.equals(getMap().grid.mapName)) {
                for (int k = 0; k < unitCount; k++) {
                    String unitName = dbuffer.readUTF();
                    short unitX = dbuffer.readShort();
                    short unitY = dbuffer.readShort();
                    byte unitKind = dbuffer.readByte();
                    byte unitType = dbuffer.readByte();

                    MapUnit mapunit = new MapUnit(
                            unitName, unitX, unitY, unitKind, unitType
                    );
                    // Kind 0 units are placed on the grid and may get a local object. Kind 1 goes
                    // to taskNpcs and kind 2 to otherNpcs, both without iso coordinates. Any other
                    // kind is read and dropped.
                    if (unitKind == 0) {
                        // Iso coordinates are computed at scale 1 and then halved by the two
                        // divisions below. For example, a toIsoX result of 101 gives isoX 50 after
                        // integer division.
                        mapunit.isoX = (short) getMap().toIsoX(
                                mapunit.cellX,
                                mapunit.cellY, 1
                        );
                        mapunit.isoY = (short) getMap().toIsoY(
                                mapunit.cellX,
                                mapunit.cellY, 1
                        );

                        mapunit.isoX /= 2;
                        mapunit.isoY /= 2;

                        getMap().grid.mapUnits.addElement(mapunit);

                        // Sector index: x divided by sectorWidth, times colCount, plus y divided
                        // by sectorHeight. With sectorWidth 20, sectorHeight 15, colCount 10 and a
                        // unit at (45, 32), this gives 2 * 10 + 2 = 22.
                        int cellIndex = unitX / getMap().grid.sectorWidth
                                * getMap().grid.colCount
                                + unitY / getMap().grid.sectorHeight;
                        // indexOf gives the position of that sector among the loaded ones, or -1
                        // when it is not loaded. In the -1 case the unit is kept only in mapUnits
                        // and gets no local object.
                        byte sector = getMap().sectors.indexOf((short) cellIndex);
                        if (sector != -1) {
                            // Local coordinates lay the loaded sectors out three per column: slot
                            // / 3 selects the column block and slot % 3 the row block. For slot 4,
                            // offsets (5, 2) and 20x15 sectors, localX = 5 + 1 * 20 = 25 and
                            // localY = 1 * 15 + 2 = 17.
                            int offsetX =
                                    unitX % getMap().grid.sectorWidth;
                            int offsetY =
                                    unitY % getMap().grid.sectorHeight;
                            int localX = offsetX
                                    + sector / 3 * getMap().grid.sectorWidth;
                            int localY = sector % 3
                                    * getMap().grid.sectorHeight + offsetY;

                            // Types 6, 2 and 5 become Monster fighters placed at the local cell.
                            // Every other type becomes a plain MapUnit copy in local coordinates.
                            if ((unitType == 6) || (unitType == 2)
                                    || (unitType == 5)) {
                                Monster monster = new Monster();
                                // cellY takes unitX and cellX takes unitY. originXOf and originYOf
                                // are then called with (cellY, cellX), which is (unitX, unitY).
                                // Screen position comes from the local cell instead.
                                monster.stage = 100;
                                monster.cellY = unitX;
                                monster.cellX = unitY;
                                monster.cellCol = (short) localX;
                                monster.cellRow = (short) localY;
                                monster.screenX = getMap().pixelX(
                                        monster.cellCol,
                                        monster.cellRow
                                );
                                monster.screenY = getMap().pixelY(
                                        monster.cellCol,
                                        monster.cellRow
                                );
                                monster.originX =
                                        getMap().grid.originXOf(
                                                monster.cellY,
                                                monster.cellX
                                        );
                                monster.originY =
                                        getMap().grid.originYOf(
                                                monster.cellY,
                                                monster.cellX
                                        );
                                // The unit name becomes the label. The task-status case later
                                // matches this label to set badgeIndex.
                                monster.label = mapunit.name;
                                monster.labelOffset = 90;
                                // load receives a fixed descriptor string. The monster is then
                                // added to TargetManager.fighters, and its local cell is marked
                                // occupied through setOccupied.
                                monster.load("-1:613::");
                                TargetManager.fighters.addElement(monster);
                                getMap().setOccupied(
                                        monster.cellCol,
                                        monster.cellRow, true
                                );
                            } else {
                                MapUnit localUnit = new MapUnit(
                                        unitName, (short) localX,
                                        (short) localY, unitKind,
                                        unitType
                                );
                                // units holds copies in local coordinates, while grid.mapUnits
                                // keeps the original in world coordinates.
                                getMap().units.addElement(localUnit);
                            }
                        }
                    } else if (unitKind == 1) {
                        getMap().grid.taskNpcs.addElement(mapunit);
                    } else if (unitKind == 2) {
                        getMap().grid.otherNpcs.addElement(mapunit);
                    }
                }
            }

            String taskNpcLog = "vTaskNpc size()="
                    + getMap().grid.taskNpcs.size();
            GameUtil.init();
            String otherNpcLog = "vOtherNpc size()="
                    + getMap().grid.otherNpcs.size();
            GameUtil.init();
            break;
        }

        // ---- 0x02001009 任务 NPC 状态 ----
        case 33558537: {
            // Wire order: task name, tile x, tile y, status byte. The named task NPC is updated,
            // and its status is copied onto the fighter whose label matches.
            String taskName = dbuffer.readUTF();
            String taskLog = "服务器发送来得任务名称：" + taskName;
            GameUtil.init();
            if (taskName.equals("萨克西")) {
                GameUtil.init();
            }
            short tileX = dbuffer.readShort();
            short tileY = dbuffer.readShort();
            byte status = dbuffer.readByte();
            boolean found = false;
            // Scans from the end and breaks after the first match, so only the last NPC with a
            // given name is changed and earlier duplicates are left alone.
            for (int k = getMap().grid.taskNpcs.size()
                    - 1; k >= 0; k--) {
                MapUnit mapunit = (MapUnit) getMap().grid.taskNpcs.elementAt(
                        k
                );

                if (mapunit.name.equals(taskName)) {
                    found = true;
                    // Status 0 sets the matching fighter's badgeIndex to 0 and removes the NPC.
                    // Any other status moves the NPC to the new tile and stores the status in
                    // kind.
                    if (status == 0) {
                        for (int m = TargetManager.fighters.size()
                                - 1; m >= 0; m--) {
                            WorldObject fighter = (WorldObject) TargetManager.fighters.elementAt(
                                    m
                            );

                            // Only the first matching fighter, scanning from the end, is updated.
                            // The cast assumes any fighter carrying that label is a Monster.
                            if (taskName.equals(fighter.label)) {
                                ((Monster) fighter).badgeIndex = status;
                                break;
                            }
                        }
                        getMap().grid.taskNpcs.removeElement(mapunit);
                    } else {
                        mapunit.cellX = tileX;
                        mapunit.cellY = tileY;
                        mapunit.kind = status;
                        for (int m = TargetManager.fighters.size()
                                - 1; m >= 0; m--) {
                            WorldObject fighter = (WorldObject) TargetManager.fighters.elementAt(
                                    m
                            );

                            if (taskName.equals(fighter.label)) {
                                ((Monster) fighter).badgeIndex = mapunit.kind;
                                break;
                            }
                        }
                        if (mapunit.kind == 0)
                            getMap().grid.taskNpcs.removeElement(mapunit);
                    }
                    break;
                }
            }

            // A name with no matching NPC is appended, with 1 in the kind position of the
            // constructor and the status in the type position. A fighter with that label then gets
            // newUnit.kind as its badgeIndex.
            if (!found) {
                MapUnit newUnit = new MapUnit(
                        taskName, tileX, tileY, (byte) 1, status
                );
                getMap().grid.taskNpcs.addElement(newUnit);
                for (int m = TargetManager.fighters.size()
                        - 1; m >= 0; m--) {
                    WorldObject fighter = (WorldObject) TargetManager.fighters.elementAt(
                            m
                    );

                    if (taskName.equals(fighter.label)) {
                        ((Monster) fighter).badgeIndex = newUnit.kind;
                        break;
                    }
                }
            }
            break;
        }

        // ---- 0x0200100A 表数据 ----
        case 33558538: {
            // The leading string is read and discarded before the int-prefixed table bytes.
            dbuffer.readUTF();
            byte tableData[] = dbuffer.readBytes(dbuffer.readInt());
            getMap().loadTables(null, tableData);
            break;
        }

        // ---- 0x0200100B 图片编号 ----
        case 33558539: {
            // Picture ids arrive as int-prefixed bytes and go to loadPicIds unparsed.
            byte picData[] = dbuffer.readBytes(dbuffer.readInt());
            getMap().loadPicIds(picData);
            break;
        }

        // ---- 0x0200100C 下载图片资源 ----
        case 33558540: {
            // The flag is set again on every image download, so an earlier failure does not block
            // this one. The two indexes are read first so they are available to the fallback copy
            // even if decoding throws.
            downloadActive = true;
            short fromIndex = dbuffer.readShort();
            short toIndex = dbuffer.readShort();

            try {
                // Decoding runs only when bankPages is missing or shorter than toIndex + 1, that
                // is, when slot toIndex is not cached yet. With toIndex 4 and five pages already
                // cached, the body is skipped.
                if (downloadActive
                        && (PageLoader.bankPages == null
                        || PageLoader.bankPages.size() < toIndex + 1)) {
                    // Formats 1, 2 and 3 take the same path. Any other format reads the int and
                    // the discarded short and loads nothing.
                    int format = dbuffer.readInt();
                    dbuffer.readShort();
                    if (format == 1) {
                        // Java evaluates arguments left to right, so the int is consumed before
                        // toByteArray is called.
                        SpriteLoader.loadPakData(
                                dbuffer.readInt(), dbuffer.toByteArray()
                        );
                    } else if (format == 2) {
                        SpriteLoader.loadPakData(
                                dbuffer.readInt(), dbuffer.toByteArray()
                        );
                    } else if (format == 3) {
                        SpriteLoader.loadPakData(
                                dbuffer.readInt(), dbuffer.toByteArray()
                        );
                    }
                }
            } catch (Exception exception) {
                // Any exception stops sprite-data decoding until the next image download. Slot
                // toIndex of every cached table is then filled with the entry at fromIndex.
                System.out.println("dldImg " + exception.toString());
                downloadActive = false;
                copyCacheEntry(fromIndex, toIndex);
            }
            break;
        }

        // ---- 0x0200100D 下载精灵数据 ----
        case 33558541: {
            // Reads the same index pair as the image case, but does not set downloadActive again.
            // After a failure, sprite data stays skipped until an image-download packet arrives.
            short fromIndex = dbuffer.readShort();
            short toIndex = dbuffer.readShort();

            try {
                // Decodes when any of the seven checked SpriteLoader tables is missing or shorter
                // than toIndex + 1. The body is skipped only when all seven already reach slot
                // toIndex. The sprites table is not part of this check.
                if (downloadActive
                        && (SpriteLoader.tiles == null
                        || SpriteLoader.tiles.size() < toIndex + 1
                        || SpriteLoader.frames == null
                        || SpriteLoader.frames.size() < toIndex + 1
                        || SpriteLoader.motions == null
                        || SpriteLoader.motions.size() < toIndex + 1
                        || SpriteLoader.equips == null
                        || SpriteLoader.equips.size() < toIndex + 1
                        || SpriteLoader.effects == null
                        || SpriteLoader.effects.size() < toIndex
                        + 1
                        || SpriteLoader.sorts == null
                        || SpriteLoader.sorts.size() < toIndex + 1
                        || SpriteLoader.motionHeights == null
                        || SpriteLoader.motionHeights.size() < toIndex
                        + 1)) {
                    // The part byte selects which table receives the record. Format 1 passes the
                    // buffer for every part. Format 2 passes null for equips and effects. Format 3
                    // passes null for parts 3 to 6, and its part 7 calls loadMotionPam without
                    // reading the buffer. Other part values read nothing more.
                    int format = dbuffer.readInt();
                    dbuffer.readShort();
                    if (format == 1) {
                        byte part = dbuffer.readByte();
                        if (part == 0)
                            SpriteLoader.addTile(dbuffer);
                        if (part == 1)
                            SpriteLoader.addFrame(dbuffer);
                        if (part == 2)
                            SpriteLoader.addMotion(dbuffer);
                        if (part == 3)
                            SpriteLoader.addEquip(dbuffer);
                        if (part == 4)
                            SpriteLoader.addEffect(dbuffer);
                        if (part == 5)
                            SpriteLoader.addSprite(dbuffer);
                        if (part == 6)
                            SpriteLoader.addMotionHeight(
                                    dbuffer
                            );

                    } else if (format == 2) {
                        byte part = dbuffer.readByte();
                        if (part == 0)
                            SpriteLoader.addTile(dbuffer);
                        if (part == 1)
                            SpriteLoader.addFrame(dbuffer);
                        if (part == 2)
                            SpriteLoader.addMotion(dbuffer);
                        if (part == 3)
                            SpriteLoader.addEquip(null);
                        if (part == 4)
                            SpriteLoader.addEffect(null);
                        if (part == 5)
                            SpriteLoader.addSprite(dbuffer);
                        if (part == 6)
                            SpriteLoader.addMotionHeight(
                                    dbuffer
                            );

                    } else if (format == 3) {
                        byte part = dbuffer.readByte();
                        if (part == 0)
                            SpriteLoader.addTile(dbuffer);
                        if (part == 1)
                            SpriteLoader.addFrame(dbuffer);
                        if (part == 2)
                            SpriteLoader.addMotion(dbuffer);
                        if (part == 3)
                            SpriteLoader.addEquip(null);
                        if (part == 4)
                            SpriteLoader.addEffect(null);
                        if (part == 5)
                            SpriteLoader.addSprite(null);
                        if (part == 6)
                            SpriteLoader.addMotionHeight(
                                    null
                            );

                        if (part == 7)
                            SpriteLoader.loadMotionPam();
                    }
                }
            } catch (Exception exception) {
                // Same fallback as the image case: decoding is disabled and slot toIndex copies
                // the fromIndex entry in every cached table.
                System.out.println("dldData "
                        + exception.toString());
                downloadActive = false;
                copyCacheEntry(fromIndex, toIndex);
            }
            break;
        }

        // ---- 0x0200100E 名称列表 ----
        case 33558542:
            // The array length comes from a signed byte. A count of 0 leaves an empty tip array,
            // and a negative count throws NegativeArraySizeException.
            GameMain.loadingTips = new String[dbuffer.readByte()];
            for (int k = 0; k
                    < GameMain.loadingTips.length; k++)
                GameMain.loadingTips[k] = dbuffer.readUTF();
            break;

        // ---- 0x0200100F 角色名与加载菜单 ----
        case 33558543: {
            // Kind 3 adds a UTF string of form markup. It is turned into UTF-8 bytes and parsed by
            // loadForm into loadingMenu. Other kinds leave loadingMenu as it was.
            byte kind = dbuffer.readByte();
            GameMain.firstRoleName = dbuffer.readUTF();
            GameMain.loadingTip = dbuffer.readUTF();
            if (kind == 3) {
                String menuXml = dbuffer.readUTF();
                GameMain.loadingMenu = getGame().loadForm(
                        new ByteArrayInputStream(menuXml.
                                getBytes("UTF-8"))
                );
            }
            break;
        }

        // ---- 0x02001010 广告信息 ----
        case 33558544:
            // The ad state int comes before the text on the wire.
            GameMain.adState = dbuffer.readInt();
            GameMain.adText = dbuffer.readUTF();
            break;

        // ---- 0x02001030 地图数据 ----
        case 33558576: {
            // This length prefix is a short, unlike the int prefixes in the other data cases, so
            // at most 32767 bytes fit.
            byte mapData[] = dbuffer.readBytes(dbuffer.readShort());
            getMap().loadMap(null, mapData);
            break;
        }

        // ---- 0x02001031 注册图片 ----
        case 33558577: {
            // A short count is followed by, for each image, an id and short-prefixed image bytes.
            // Images are decoded and registered in arrival order. An exception from one image ends
            // the loop and leaves the remaining entries unread.
            short imageCount = dbuffer.readShort();

            String imageLog = "服务器发送过来的图片数量是："
                    + imageCount;
            GameUtil.init();
            for (int k = 0; k
                    < imageCount; k++) {
                short imageId = dbuffer.readShort();

                byte imageData[] = dbuffer.readBytes(
                        dbuffer.readShort()
                );

                Image image = Image.createImage(
                        imageData, imageData.length
                );
                getMap().registerImage(image, imageId);
            }
            break;
        }
        }
    }

    //---------------- 三系统处理器 getter/setter ----------------

    /** 设置处理器槽位 */
    public static void setSlot(Object obj, byte index) {
        // No type or range check is done here. An index outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        slots[index] = obj;
    }

    /** 连接到服务器 */
    public static void connect(String url) {
        // Replaces the connection reference; only setUrl is called here. From then on,
        // processMessages and sendBytes use the new object.
        connection = new ConnectionManager();
        connection.setUrl(url);
    }

    /** 复制缓存（下载失败时） */
    private static void copyCacheEntry(short from, short to) {
        // For each of nine cached tables, the entry at from is written to position to. It
        // overwrites when the table already reaches to, and appends otherwise. An append lands at
        // index to only when the size equals to: size 5 with to 5 lands at 5, but size 3 with to 5
        // lands at 3. Both positions then share the same object. Every table must be non-null and
        // hold index from.
        if (PageLoader.bankPages.size() > to)
            PageLoader.bankPages.setElementAt(
                    PageLoader.bankPages.elementAt(from), to
            );
        else
            PageLoader.bankPages.addElement(
                    PageLoader.bankPages.elementAt(from)
            );
        if (SpriteLoader.sprites.size() > to)
            SpriteLoader.sprites.setElementAt(
                    SpriteLoader.sprites.elementAt(from), to
            );
        else
            SpriteLoader.sprites.addElement(
                    SpriteLoader.sprites.elementAt(from)
            );
        if (SpriteLoader.tiles.size() > to)
            SpriteLoader.tiles.setElementAt(
                    SpriteLoader.tiles.elementAt(from), to
            );
        else
            SpriteLoader.tiles.addElement(
                    SpriteLoader.tiles.elementAt(from)
            );
        if (SpriteLoader.frames.size() > to)
            SpriteLoader.frames.setElementAt(
                    SpriteLoader.frames.elementAt(from), to
            );
        else
            SpriteLoader.frames.addElement(
                    SpriteLoader.frames.elementAt(from)
            );
        if (SpriteLoader.motions.size() > to)
            SpriteLoader.motions.setElementAt(
                    SpriteLoader.motions.elementAt(from), to
            );
        else
            SpriteLoader.motions.addElement(
                    SpriteLoader.motions.elementAt(from)
            );
        if (SpriteLoader.equips.size() > to)
            SpriteLoader.equips.setElementAt(
                    SpriteLoader.equips.elementAt(from), to
            );
        else
            SpriteLoader.equips.addElement(
                    SpriteLoader.equips.elementAt(from)
            );
        if (SpriteLoader.effects.size() > to)
            SpriteLoader.effects.setElementAt(
                    SpriteLoader.effects.elementAt(from), to
            );
        else
            SpriteLoader.effects.addElement(
                    SpriteLoader.effects.elementAt(from)
            );
        if (SpriteLoader.sorts.size() > to)
            SpriteLoader.sorts.setElementAt(
                    SpriteLoader.sorts.elementAt(from), to
            );
        else
            SpriteLoader.sorts.addElement(
                    SpriteLoader.sorts.elementAt(from)
            );
        if (SpriteLoader.motionHeights.size() > to)
            SpriteLoader.motionHeights.setElementAt(
                    SpriteLoader.motionHeights.elementAt(from), to
            );
        else
            SpriteLoader.motionHeights.addElement(
                    SpriteLoader.motionHeights.elementAt(from)
            );
    }

    /** 发送原始字节数组到服务器 */
    public static void sendBytes(byte data[]) {
        // Data is dropped without notice when there is no connection or it is closed; callers get
        // no signal.
        if (connection == null || connection.isClosed())
            return;
        connection.send(data);
    }

    /** 获取玩家角色处理器 */
    public static Hero getHero() {
        // Unchecked cast of slot 1. It returns null until setSlot has filled that slot.
        return ((Hero) slots[HERO_SLOT]);
    }

    /**
     * Handles groups 3, 4 and 12: the hero's own state, creation and removal of world objects,
     * per-actor updates, speech, mounts, followers and summons. Most branches look up an actor by
     * a leading long id and skip the rest of the body when it is not found. The buffer is released
     * at the end, after all branches except the early return for mode-100 actors.
     */
    private static void handleGroup3Packet(int pid, DataBuffer dbuffer)
            throws IOException {
        // readState consumes the rest of the body, and then a redraw is requested.
        if (pid == 50335744) {
            getHero().readState(dbuffer);
            getGame().setRedraw(true);
        } else if (pid == 50335745) {
            // The trailing flag byte is optional. If reading it throws, the exception is
            // swallowed, flag stays 0, and the hero is placed directly instead of walking.
            int x = dbuffer.readInt();
            int y = dbuffer.readInt();
            int flag = 0;
            try {
                flag = dbuffer.readByte();
            } catch (Exception exception) {
            }
            // Flag 1 walks the hero with moveToCell. Otherwise the origin is set directly, and
            // sectors and UI are refreshed so the jump is redrawn.
            if (flag == 1)
                getHero().moveToCell(x, y);
            else {
                getHero().originX = x;
                getHero().originY = y;
                getMap().sectors.refresh();
                getGame().refreshAll();
            }
        } else if (pid == 50335746) {
            // Wire order: speed short, exp int, expMax int. A fixed effect sprite is then added on
            // the hero.
            getHero().speedValue = dbuffer.readShort();
            getHero().exp = dbuffer.readInt();
            getHero().expMax = dbuffer.readInt();
            EffectManager.addSprite(getHero(), 91);
        } else if (pid == 50335747) {
            getHero().minWidth = dbuffer.readInt();
            getHero().minHeight = dbuffer.readInt();
        } else if (pid == 50335748)
            getHero().exp = dbuffer.readInt();
        else if (pid == 50335750)
            getHero().maxWidth = dbuffer.readInt();
        else if (pid == 50335751)
            getHero().maxHeight = dbuffer.readInt();
        else if (pid == 50335752) {
            // Six attributes in int, byte, byte, int, byte, byte order. This order must match the
            // sender exactly.
            getHero().attributeValues[0] = dbuffer.readInt();
            getHero().attributeValues[1] = dbuffer.readByte();
            getHero().attributeValues[2] = dbuffer.readByte();

            getHero().attributeValues[3] = dbuffer.readInt();
            getHero().attributeValues[4] = dbuffer.readByte();
            getHero().attributeValues[5] = dbuffer.readByte();
        } else if (pid == 50335753) {
            getHero().defaultDetectRange = dbuffer.readByte();
        } else if (pid == 50335754) {
            // Replaces the hero's queue with pairs of shorts stored as two-element arrays. The
            // group 2 command packet puts strings into the same commandQueue, so its elements are
            // not all of one type.
            getHero().commandQueue.removeAllElements();
            int count = dbuffer.readInt();
            for (int k = 0; k < count; k++) {
                short first = dbuffer.readShort();

                short second = dbuffer.readShort();

                short command[] = {
                        first, second
                };
                getHero().commandQueue.addElement(command);
            }
            getHero().isTaskRunning = false;
        } else if (pid == 50335757) {
            // Nine flags read in wire order. Adding or reordering one shifts every flag after it.
            getHero().isTransporting = dbuffer.readBoolean();
            getHero().movementLocked = dbuffer.readBoolean();
            getHero().isLocked = dbuffer.readBoolean();
            getHero().attackLocked = dbuffer.readBoolean();
            getHero().hasSkillLink = dbuffer.readBoolean();
            getHero().isSleeping = dbuffer.readBoolean();
            getHero().isFrozen = dbuffer.readBoolean();
            getHero().isBusy = dbuffer.readBoolean();
            getHero().isQueued = dbuffer.readBoolean();
        } else if (pid == 67112960) {
            // The subtype byte picks what to build: 0 a HeadLabel, 1 a Monster, 2 a PathFollower
            // for the hero, 3 a Badge. Each object reads its own state; only the HeadLabel is used
            // further here.
            switch (dbuffer.readByte()) {
                case 0: // '\0'
                    HeadLabel headLabel = new HeadLabel();
                    headLabel.readState(dbuffer);
                    // When colorCode is 1, frame is set to the last frame of the current
                    // animation. The sort row for kindId and action maps getAnimationIndex to a
                    // motion, and frame becomes that motion's length minus 1. For example, a
                    // six-frame motion gives frame 5.
                    if (headLabel.colorCode == 1) {
                        short motions[][] = SpriteLoader.getMotions(
                                headLabel.kindId
                        );

                        short sorts[] = SpriteLoader.getSorts(
                                headLabel.kindId
                        )[headLabel.action];

                        byte direction = headLabel.direction;
                        headLabel.frame = (byte) (motions[sorts[headLabel
                                .getAnimationIndex()]].length - 1);
                    }
                    // Only a label already in the hero's team is replaced, and the new one
                    // inherits isLeader from the old one. A label not in the team is not added
                    // here.
                    Actor existing = getHero().findUnit(headLabel.id);
                    if (existing != null) {
                        if (existing.isLeader)
                            headLabel.isLeader = true;
                        getHero().removeUnit(headLabel.id);
                        getHero().addUnit(headLabel);
                    }
                    GameUtil.init();
                    break;

                case 1: // '\001'
                    Monster monster = new Monster();
                    monster.readState(dbuffer);
                    GameUtil.init();
                    break;

                case 2: // '\002'
                    PathFollower follower = new PathFollower(
                            getHero()
                    );

                    follower.readState(dbuffer);
                    break;

                case 3: // '\003'
                    Badge badge = new Badge();
                    badge.readState(dbuffer);
                    GameUtil.init();
                    break;
            }
        } else if (pid == 67112961) {
            // For actors, effects are cleared and the companion and attached summon are removed
            // before the object itself, so no dependent is left registered after its owner.
            WorldObject gameobject = TargetManager.findById(dbuffer.readLong());
            if (gameobject != null) {
                if (gameobject instanceof Actor) {
                    ((Actor) gameobject).clearEffects();
                    if (((Actor) gameobject).companion != null)
                        TargetManager.remove(((Actor) gameobject).companion);
                    if (gameobject.attached != null) {
                        TargetManager.removeSummon(gameobject.attached.id);
                    }
                }
                if (gameobject.colorCode == 1)
                    TargetManager.remove(gameobject);
                else
                    TargetManager.remove(gameobject);
            }
        } else if (pid == 67112962) {
            // A registered actor walks with moveToCell, except that mode 100 returns before
            // reading the coordinates. If the id is a team unit instead, setPosition places it
            // with false as the third argument. If the id is neither, the coordinates are not
            // read.
            long id = dbuffer.readLong();
            Actor actor = (Actor) TargetManager.findById(id);
            if (actor != null) {
                if (actor.mode == 100)
                    return;
                actor.moveToCell(dbuffer.readInt(), dbuffer.readInt());
            } else if ((actor = getHero().findUnit(id)) != null)
                actor.setPosition(
                        dbuffer.readInt(),
                        dbuffer.readInt(),
                        false
                );
        } else if (pid == 67112963) {
            // A registered actor gets the new speed plus a fixed effect sprite; a team unit gets
            // only the speed.
            long id = dbuffer.readLong();
            Actor actor = (Actor) TargetManager.findById(id);
            if (actor != null) {
                actor.speedValue = dbuffer.readShort();
                EffectManager.addSprite(actor, 91);
            } else if ((actor = getHero().findUnit(id)) != null)
                actor.speedValue = dbuffer.readShort();

        } else if (pid == 67112964) {
            // Same lookup order as the move packet: registered actors first, then team units.
            long id = dbuffer.readLong();
            Actor actor = (Actor) TargetManager.findById(id);
            if (actor != null) {
                actor.minWidth = dbuffer.readInt();
                actor.minHeight = dbuffer.readInt();
            } else if ((actor = getHero().findUnit(id)) != null) {
                actor.minWidth = dbuffer.readInt();
                actor.minHeight = dbuffer.readInt();
            }
        } else if (pid == 67112965) {
            // The state byte is read even when the actor is unknown.
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            byte state = dbuffer.readByte();
            if (actor != null)
                actor.setState(state);
        } else if (pid == 67112966) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null)
                actor.maxWidth = dbuffer.readInt();
        } else if (pid == 67112967) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null)
                actor.maxHeight = dbuffer.readInt();
        } else if (pid == 67112968) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null)
                actor.stage = dbuffer.readByte();
        } else if (pid == 67112970 || pid == 67112971) {
            // load applies the descriptor string, and then the level picks a level effect. The
            // level is clamped to levelEffects.length: with 3 effects, a level of 7 becomes 3 and
            // applies levelEffects[2]. A level of 0 or below calls clampBounds instead.
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                actor.load(dbuffer.readUTF());
                actor.level = dbuffer.readShort();
                if (actor.level > 0) {
                    if (actor.level - 1 >= actor.levelEffects.length)
                        actor.level = (short) actor.levelEffects.length;
                    if (actor.level - 1 < actor.levelEffects.length)
                        actor.setLevelEffect(actor.levelEffects[actor.level - 1]);
                } else
                    actor.clampBounds();
            }
        } else if (pid == 67112972) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                // An empty string is stored as null.
                actor.description = dbuffer.readUTF();
                if ("".equals(actor.description)) {
                    actor.description = null;
                }
            }
        } else if (pid == 67112973) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                // An empty nickname is stored as null, in the same way as description.
                actor.nickname = dbuffer.readUTF();
                if ("".equals(actor.nickname)) {
                    actor.nickname = null;
                }
            }
        } else if (pid == 67112974) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                // stepSizes[0] is forced even and stepSizes[1] becomes half of it: 7 gives 6 and
                // 3, 1 gives 0 and 0, -3 gives -4 and -2. The map is marked dirty only for actors
                // in the hero's mode with both sizes nonzero.
                actor.stepSizes[0] = dbuffer.readByte();
                // 步数取偶数
                if (actor.stepSizes[0] % 2 != 0)
                    actor.stepSizes[0]--;
                actor.stepSizes[1] = (byte) (actor.stepSizes[0] >> 1);
                if (actor.mode == getHero().mode && actor.stepSizes[0] != 0 && actor.stepSizes[1] != 0)
                    getMap().dirty = true;
            }
        } else if (pid == 67112975) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            // The effect sprite id comes from the packet rather than being fixed.
            if (actor != null)
                EffectManager.addSprite(
                        actor,
                        dbuffer.readShort()
                );
        } else if (pid == 67112977) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                // count effects follow, each six values in byte, short, byte, short, short, short
                // order. Because arguments are evaluated left to right, the addEffect parameters
                // match wire order.
                byte count = dbuffer.readByte();
                for (int k = 0; k < count; k++)
                    actor.addEffect(
                            dbuffer.readByte(),
                            dbuffer.readShort(),
                            dbuffer.readByte(),
                            dbuffer.readShort(),
                            dbuffer.readShort(),
                            dbuffer.readShort()
                    );
            }
        } else if (pid == 67112978) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                // The stage selects the trailing payload. Stage 1 carries four ints, a state byte
                // and, for mode 1 actors, a team byte. Stages 3 and 4 carry a badge count. Other
                // stages carry nothing more. The Monster casts assume those actors are Monsters.
                actor.stage = dbuffer.readByte();
                switch (actor.stage) {
                    case 1: // '\001'
                        actor.minWidth = dbuffer.readInt();
                        actor.minHeight = dbuffer.readInt();
                        actor.maxWidth = dbuffer.readInt();

                        actor.maxHeight = dbuffer.readInt();
                        actor.setState(dbuffer.readByte());
                        if (actor.mode == 1)
                            ((Monster) actor).teamId = dbuffer.readByte();
                        break;

                    case 3: // '\003'
                        ((Monster) actor).badgeCount = dbuffer.readByte();
                        break;

                    case 4: // '\004'
                        ((Monster) actor).badgeCount = dbuffer.readByte();
                        break;
                }
            }
        } else if (pid == 67112979) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                byte count = dbuffer.readByte();

                // The badge icon array is replaced rather than merged. A negative count throws
                // NegativeArraySizeException.
                actor.badgeIcons = new short[count];
                for (int k = 0; k < count; k++)
                    actor.badgeIcons[k] = dbuffer.readShort();
            }
        } else if (pid == 67112980) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                // The command string comes before the timer int.
                actor.pendingCommand = dbuffer.readUTF();
                actor.timer = dbuffer.readInt();
            }
        } else if (pid == 201330688) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            // The cast assumes the id belongs to a Monster.
            if (actor != null)
                ((Monster) actor).badgeIndex = dbuffer.readByte();
        } else if (pid == 201330689) {
            short count = dbuffer.readShort();

            byte entries[][] = new byte[count][3];
            for (int k = 0; k < count; k++) {
                entries[k][0] = dbuffer.readByte();

                entries[k][1] = dbuffer.readByte();

                entries[k][2] = dbuffer.readByte();

            }

        } else if (pid == 201330691) {
            // The action is applied only to mode 1 actors, and only if action + 1 does not exceed
            // the motion count for the current frameIndex. With 4 motions, actions 0 to 3 are
            // accepted and 4 is ignored. subState is read even when the action is rejected.
            long id = dbuffer.readLong();
            byte action = dbuffer.readByte();

            byte subState = dbuffer.readByte();

            Actor actor = (Actor) TargetManager.findById(id);
            if (actor != null && actor.mode == 1
                    && action * 1 + 1 <= SpriteLoader.getMotions(
                    actor.kindId)[actor.frameIndex].length) {
                actor.action = action;
                actor.subState = subState;
            }
        } else if (pid == 201330694) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                // This packet creates a mount with a single child named by a string. The next
                // packet builds the children from the buffer.
                actor.mount = new BranchNode(actor);
                actor.mount.setSingleChild(dbuffer.readUTF());
            }
        } else if (pid == 201330695) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                actor.mount = new BranchNode(actor);
                actor.mount.readChildren(dbuffer);
            }
        } else if (pid == 201330696) {
            getHero().setState((byte) 0);
        } else if (pid == 201330697) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                // Lines are wrapped to speechWrapWidth with a fixed prefix in front of the text.
                // speaking is turned off, ticks restart, and speechColor holds the block height: 3
                // lines at a fontHeight of 16 give 48. A trailing byte sets lockedInput.
                actor.speechLines = null;
                actor.speechMode = 1;
                actor.speechLines = Element.wrapText(
                        "*\u952E" + dbuffer.readUTF(),
                        Actor.speechWrapWidth,
                        GameMain.font
                );

                actor.speaking = false;
                actor.speechTicks = 0;
                actor.speechColor = (short) (actor.speechLines.length * BaseScreen.fontHeight);

                actor.lockedInput = dbuffer.readByte();
            }
        } else if (pid == 201330698) {
            // The text is split on backquotes, and talkIndex is reset before showNextTalk so the
            // first piece is shown first.
            getGame().talkLines = GameUtil.split(
                    dbuffer.readUTF(),
                    '`'
            );

            getGame().talkIndex = 0;
            getGame().showNextTalk();
        } else if (pid == 201330699) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                actor.speechLines = null;
                // A mode byte comes first, then the text. Empty text forces mode 2, stops speaking
                // and leaves speechLines null. Non-empty text is wrapped, and only mode 0 speaks.
                actor.speechMode = dbuffer.readByte();

                String text = dbuffer.readUTF();
                if (text.equals("")) {
                    actor.speechMode = 2;
                    actor.speaking = false;
                } else {
                    actor.speechLines = Element.wrapText(
                            text,
                            Actor.speechWrapWidth,
                            GameMain.font
                    );

                    if (actor.speechMode == 0)
                        actor.speaking = true;
                    else
                        actor.speaking = false;
                    actor.speechTicks = 0;
                    actor.speechColor = (short) (actor.speechLines.length * BaseScreen.fontHeight);
                }
            }
        } else if (pid == 251662336) {
            getHero().lastTargetId = dbuffer.readLong();
        } else if (pid == 352325632) {
            // The hero's mount is rebuilt from the buffer, the open form is closed, and the map is
            // marked dirty.
            getHero().mount = new BranchNode(getHero());
            getHero().mount.readChildren(dbuffer);
            getGame().setForm(null);
            EffectManager.addSprite(getHero(), 94);
            getMap().dirty = true;
        } else if (pid == 352325633) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            // Applied only when the actor exists and already has a mount.
            if (actor != null && actor.mount != null)
                actor.mount.setFilledCount(dbuffer.readByte());
        } else if (pid == 536875008)
            new PathFollower(getHero()).readState(dbuffer);
        else if (pid == 536875009) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null)
                EffectManager.addSprite(actor, 91);
        } else if (pid == 536875010) {
            // The follower is detached from its owner before removal, so the owner no longer
            // refers to it. The cast assumes the id belongs to a PathFollower.
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                ((PathFollower) actor).owner.companion = null;
                TargetManager.remove(actor);
            }
        } else if (pid == 536875011) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                ((PathFollower) actor).followUnit(((PathFollower) actor).owner);
            }
        } else if (pid == 536875012) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null)
                actor.name = dbuffer.readUTF();
        } else if (pid == 620822528) {
            // Kind 0 objects carry one long, and kind 1 two longs and a byte. Other kinds create
            // nothing and leave their body unread.
            byte kind = dbuffer.readByte();

            MapObject mapobject = null;
            if (kind == 0)
                mapobject = new MapObject(dbuffer.readLong(), kind);
            else if (kind == 1)
                mapobject = new MapObject(
                        dbuffer.readLong(),
                        dbuffer.readLong(), kind,
                        dbuffer.readByte()
                );

            if (mapobject != null)
                mapobject.readState(dbuffer);
        } else if (pid == 620822529)
            TargetManager.removeSummon(dbuffer.readLong());
        else if (pid == 620822530)
            TargetManager.updateSummon(
                    dbuffer.readLong(),
                    dbuffer.readLong(),
                    dbuffer.readInt()
            );
        else if (pid == 620822531) {
            // A kind 1 object without a kind byte on the wire: two longs and a byte, then its
            // state.
            MapObject mapobject = new MapObject(
                    dbuffer.readLong(),
                    dbuffer.readLong(),
                    (byte) 1,
                    dbuffer.readByte()
            );

            mapobject.readState(dbuffer);
        }
        // Reached after every branch except the early return for mode-100 actors in the move
        // packet.
        dbuffer.release();
    }

    /** 获取世界地图处理器 */
    public static WorldMap getMap() {
        // Unchecked cast of slot 2. It returns null until setSlot has filled that slot.
        return ((WorldMap) slots[MAP_SLOT]);
    }

    /**
     * Handles group 6: the bag grid, whose rows are eleven StringBuffers, and the equipment slots.
     * A single-row bag update rebuilds that row's HTML from itemTemplate and pushes it under key
     * pkg.0:index. A slot update uses slotTemplate and key pkg.1:slot.
     */
    private static void handleGroup6Packet(int pid, DataBuffer dbuffer)
            throws IOException {
        switch (pid) {
        default:
            break;

        case 100667392: {
            // Resizes the bag. Rows below the old length keep their existing arrays, including
            // rows that are null. New rows get defaults: count 0 and cov -1. A shrink drops
            // trailing rows, so an old length of 20 with size 15 keeps rows 0 to 14. A negative
            // size is ignored.
            short size = dbuffer.readShort();
            if (size < 0)
                break;
            StringBuffer grid[][] = new StringBuffer[size][11];

            for (int k = 0; k < grid.length; k++)
                if (k < InventoryView.bagGrid.length) {
                    // The same row array is shared, not copied, so later writes through either
                    // grid reach the same cells.
                    grid[k] = InventoryView.bagGrid[k];
                } else {
                    grid[k] = new StringBuffer[11];
                    grid[k][0] = new StringBuffer("0");
                    grid[k][1] = new StringBuffer("");
                    grid[k][2] = new StringBuffer("");
                    grid[k][3] = new StringBuffer("");
                    grid[k][4] = new StringBuffer("-1");

                    grid[k][5] = new StringBuffer("");
                    grid[k][6] = new StringBuffer("");
                    grid[k][7] = new StringBuffer("");
                    grid[k][8] = new StringBuffer("");
                    grid[k][9] = new StringBuffer("");
                    grid[k][10] = new StringBuffer("");
                }

            InventoryView.bagGrid = grid;
            InventoryView.renderBag();
            break;
        }

        case 100667393: {
            // The write is bounds-checked. A null row is created first, then eleven fields are
            // read in fixed order, with numbers stored as decimal text (an int 3 becomes "3").
            short index = dbuffer.readShort();
            if (index < 0 || index >= InventoryView.bagGrid.length)
                break;
            if (InventoryView.bagGrid[index] == null)
                InventoryView.bagGrid[index] = new StringBuffer[11];
            InventoryView.bagGrid[index][0] = new StringBuffer("" + dbuffer.readInt());

            InventoryView.bagGrid[index][1] = new StringBuffer(dbuffer.readUTF());

            InventoryView.bagGrid[index][2] = new StringBuffer(dbuffer.readUTF());

            InventoryView.bagGrid[index][3] = new StringBuffer(dbuffer.readUTF());

            InventoryView.bagGrid[index][4] = new StringBuffer("" + dbuffer.readShort());
            InventoryView.bagGrid[index][5] = new StringBuffer("" + dbuffer.readByte());
            InventoryView.bagGrid[index][6] = new StringBuffer("" + dbuffer.readByte());
            InventoryView.bagGrid[index][7] = new StringBuffer("" + dbuffer.readByte());
            InventoryView.bagGrid[index][8] = new StringBuffer("" + dbuffer.readUTF());

            InventoryView.bagGrid[index][9] = new StringBuffer("" + dbuffer.readShort());
            InventoryView.bagGrid[index][10] = new StringBuffer("" + dbuffer.readByte());
            // Placeholders are replaced innermost first: {index}, {num}, {cov}, {fullname},
            // {qualitycolor}, {menu}, {type}, {function}. Columns 1, 8, 9 and 10 are stored but
            // not substituted.
            String itemHtml = GameUi.replaceAll(
                    GameUi.replaceAll(
                            GameUi.replaceAll(
                                    GameUi.replaceAll(
                                            GameUi.replaceAll(
                                                    GameUi.replaceAll(
                                                            GameUi.replaceAll(
                                                                    GameUi.replaceAll(
                                                                            InventoryView.itemTemplate, "{index}", "" + index
                                                                    ),
                                                                    "{num}", InventoryView.bagGrid[index][0].toString()
                                                            ),
                                                            "{cov}", InventoryView.bagGrid[index][4].toString()
                                                    ),
                                                    "{fullname}", InventoryView.bagGrid[index][2].toString()
                                            ),
                                            "{qualitycolor}", InventoryView.bagGrid[index][3].toString()
                                    ),
                                    "{menu}", InventoryView.bagGrid[index][5].toString()
                            ),
                            "{type}", InventoryView.bagGrid[index][6].toString()
                    ),
                    "{function}", InventoryView.bagGrid[index][7].toString()
            );

            // Action type 2 with key pkg.0 plus the index; index 7 gives pkg.0:7.
            getGame().applyDataAction(
                    (byte) 2, "pkg.0:" + index, itemHtml
            );

            break;
        }

        case 100667394: {
            short index = dbuffer.readShort();
            if (index < 0 || index >= InventoryView.bagGrid.length)
                break;
            // The row becomes null, but the cell is rendered with the same defaults a new row gets
            // in the resize case: num 0, cov -1, and empty text.
            InventoryView.bagGrid[index] = null;
            String itemHtml = GameUi.replaceAll(
                    GameUi.replaceAll(
                            GameUi.replaceAll(
                                    GameUi.replaceAll(
                                            GameUi.replaceAll(
                                                    GameUi.replaceAll(
                                                            GameUi.replaceAll(
                                                                    GameUi.replaceAll(
                                                                            InventoryView.itemTemplate, "{index}", "" + index
                                                                    ),
                                                                    "{num}", "0"
                                                            ),
                                                            "{cov}", "-1"
                                                    ),
                                                    "{fullname}", ""
                                            ),
                                            "{qualitycolor}", ""
                                    ),
                                    "{menu}", ""
                            ),
                            "{type}", ""
                    ),
                    "{function}", ""
            );

            getGame().applyDataAction(
                    (byte) 2, "pkg.0:" + index,
                    itemHtml
            );

            break;
        }

        case 100667395: {
            short index = dbuffer.readShort();
            byte column = dbuffer.readByte();
            // The column must lie within an existing row. The value is always stored as text from
            // a UTF string, whatever type the column normally holds.
            if (index < 0 || index >= InventoryView.bagGrid.length
                    || InventoryView.bagGrid[index] == null
                    || column < 0 || column >= InventoryView.bagGrid[index].length)
                break;

            InventoryView.bagGrid[index][column] =
                    new StringBuffer(
                            dbuffer.readUTF()
                    );
            String itemHtml = GameUi.replaceAll(
                    GameUi.replaceAll(
                            GameUi.replaceAll(
                                    GameUi.replaceAll(
                                            GameUi.replaceAll(
                                                    GameUi.replaceAll(
                                                            GameUi.replaceAll(
                                                                    GameUi.replaceAll(
                                                                            InventoryView.itemTemplate, "{index}", "" + index
                                                                    ),
                                                                    "{num}", InventoryView.bagGrid[index][0].toString()
                                                            ),
                                                            "{cov}", InventoryView.bagGrid[index][4].toString()
                                                    ),
                                                    "{fullname}", InventoryView.bagGrid[index][2].toString()
                                            ),
                                            "{qualitycolor}", InventoryView.bagGrid[index][3].toString()
                                    ),
                                    "{menu}", InventoryView.bagGrid[index][5].toString()
                            ),
                            "{type}", InventoryView.bagGrid[index][6].toString()
                    ),
                    "{function}", InventoryView.bagGrid[index][7].toString()
            );

            getGame().applyDataAction(
                    (byte) 2, "pkg.0:" + index, itemHtml
            );

            break;
        }

        case 100667396: {
            short count = dbuffer.readShort();
            if (count < 0)
                break;
            // Full replace of the bag. A row with an amount of 0 or less stays null and reads
            // nothing more, so the sender sends only the amount for empty rows. Rendering happens
            // only when the current screen is named pkg.
            InventoryView.bagGrid = new StringBuffer[count][];
            for (int k = 0; k < count; k++) {
                int amount = dbuffer.readInt();
                if (amount > 0) {
                    InventoryView.bagGrid[k] = new StringBuffer[11];
                    InventoryView.bagGrid[k][0] = new StringBuffer("" + amount);
                    InventoryView.bagGrid[k][1] = new StringBuffer(dbuffer.readUTF());

                    InventoryView.bagGrid[k][2] = new StringBuffer(dbuffer.readUTF());

                    InventoryView.bagGrid[k][3] = new StringBuffer(dbuffer.readUTF());

                    InventoryView.bagGrid[k][4] = new StringBuffer("" + dbuffer.readShort());
                    InventoryView.bagGrid[k][5] = new StringBuffer("" + dbuffer.readByte());
                    InventoryView.bagGrid[k][6] = new StringBuffer("" + dbuffer.readByte());
                    InventoryView.bagGrid[k][7] = new StringBuffer("" + dbuffer.readByte());
                    InventoryView.bagGrid[k][8] = new StringBuffer("" + dbuffer.readUTF());

                    InventoryView.bagGrid[k][9] = new StringBuffer("" + dbuffer.readShort());
                    InventoryView.bagGrid[k][10] = new StringBuffer("" + dbuffer.readByte());
                }
            }

            Form form = getGame().getCurrentScreen();
            if (form != null && form.getName().equals("pkg"))
                InventoryView.renderBag();
            break;
        }

        case 100667401: {
            // Column 0 is always sent. The boolean says whether six more columns follow; when it
            // is false, columns 1 to 6 keep their previous values. The HTML uses columns 0, 2, 3
            // and 5.
            byte slot = dbuffer.readByte();
            if (slot < 0 || slot >= InventoryView.slots.length)
                break;
            InventoryView.slots[slot][0] = new StringBuffer(dbuffer.readUTF());
            if (dbuffer.readBoolean()) {
                InventoryView.slots[slot][1] = new StringBuffer(dbuffer.readUTF());
                InventoryView.slots[slot][2] = new StringBuffer(dbuffer.readUTF());
                InventoryView.slots[slot][3] = new StringBuffer(dbuffer.readUTF());
                InventoryView.slots[slot][4] = new StringBuffer(dbuffer.readUTF());
                InventoryView.slots[slot][5] = new StringBuffer("" + dbuffer.readShort());
                InventoryView.slots[slot][6] = new StringBuffer("" + dbuffer.readByte());
            }
            String slotHtml = GameUi.replaceAll(
                    GameUi.replaceAll(
                            GameUi.replaceAll(
                                    GameUi.replaceAll(
                                            GameUi.replaceAll(InventoryView.slotTemplate, "{index}", "" + slot),
                                            "{cov}", InventoryView.slots[slot][5].toString()),
                                    "{fullname}", InventoryView.slots[slot][2].toString()),
                            "{qualitycolor}",
                            InventoryView.slots[slot][3].toString()
                    ),
                    "{class}",
                    InventoryView.slots[slot][0].toString()
            );

            getGame().applyDataAction(
                    (byte) 2, "pkg.1:" + slot,
                    slotHtml
            );

            break;
        }

        case 100667402: {
            byte slot = dbuffer.readByte();
            if (slot < 0 || slot >= InventoryView.slots.length)
                break;
            if (slot < InventoryView.slots.length) {
                // Clears columns 1 to 6, with column 5 set to -1 to match empty bag cells. Column
                // 0, used as {class}, is kept.
                for (int k = 1; k < 7; k++)
                    if (k == 5) {
                        InventoryView.slots[slot][k] = new StringBuffer("-1");
                    } else {
                        InventoryView.slots[slot][k] = new StringBuffer("");
                    }
            }
            String slotHtml = GameUi.replaceAll(
                    GameUi.replaceAll(
                            GameUi.replaceAll(
                                    GameUi.replaceAll(
                                            GameUi.replaceAll(InventoryView.slotTemplate, "{index}", "" + slot),
                                            "{cov}", InventoryView.slots[slot][5].toString()),
                                    "{fullname}", InventoryView.slots[slot][2].toString()),
                            "{qualitycolor}",
                            InventoryView.slots[slot][3].toString()
                    ),
                    "{class}",
                    InventoryView.slots[slot][0].toString()
            );

            getGame().applyDataAction(
                    (byte) 2, "pkg.1:" + slot,
                    slotHtml
            );

            break;
        }

        case 100667403: {
            byte count = dbuffer.readByte();
            // The loop stops at the smaller of count and slots.length, so any extra entries stay
            // unread. No HTML is rebuilt here.
            for (int k = 0; k < count && k < InventoryView.slots.length; k++) {
                InventoryView.slots[k][0] = new StringBuffer(dbuffer.readUTF());
                if (dbuffer.readBoolean()) {
                    InventoryView.slots[k][1] = new StringBuffer(dbuffer.readUTF());

                    InventoryView.slots[k][2] = new StringBuffer(dbuffer.readUTF());

                    InventoryView.slots[k][3] = new StringBuffer(dbuffer.readUTF());

                    InventoryView.slots[k][4] = new StringBuffer(dbuffer.readUTF());

                    InventoryView.slots[k][5] = new StringBuffer("" + dbuffer.readShort());
                    InventoryView.slots[k][6] = new StringBuffer("" + dbuffer.readByte());
                }
            }

            break;
        }

        case 100667406: {
            // The settings string is passed on unparsed.
            String settings = dbuffer.readUTF();
            getGame().setSettings(settings);
            break;
        }
        }
    }

    /**
     * Drains every queued packet in one call, oldest first. The first int of each packet is its
     * id, and the top byte (pid >> 24) picks the handler: 33558529 >> 24 is 2, and 50335744 >> 24
     * is 3. An exception from a read stops the drain and leaves later packets queued for the next
     * call.
     */
    public static void processMessages() throws IOException {
        // connection must already exist, because isOpen is called without a null check.
        if (!connection.isOpen()) {
            return;
        }
        DataBuffer dbuffer = null;
        // dbuffer starts null. The release in the update part runs only after the body has
        // assigned it for the current packet.
        for (; connection.received.size() > 0; dbuffer.release()) {
            // The head is removed before parsing, so a packet that throws is not parsed again on
            // the next call.
            byte packet[] = (byte[]) connection.received.elementAt(0);
            connection.received.removeElementAt(0);
            dbuffer = new DataBuffer(packet);
            int pid = dbuffer.readInt();

            // 高 8 位为消息分组
            switch (pid >> 24) {
                // Packets in unregistered groups are ignored apart from building a message string
                // with their id.
                default: {
                    String unknownLog = "\u6b64\u547d\u4ee4\u672a\u6ce8\u518c" + pid;
                    GameUtil.init();
                    break;
                }

                // Groups 12, 3 and 4 share one handler, which tells them apart by the full id.
                case 12: // '\f'
                case 3: // '\003'
                case 4: // '\004'
                    handleGroup3Packet(pid, dbuffer);
                    break;

                case 1: // '\001'
                    // On billingPlatform 6, the hero is loaded and request 16777219 is sent at
                    // once. Otherwise the state switches to 12 before the hero is loaded. Both
                    // paths clear selectedRole to -1.
                    if (pid == 16781360) {
                        if (GameMain.billingPlatform == 6) {
                            getHero().load(dbuffer.readUTF());
                            getGame().selectedRole = -1;
                            getGame().submitRequest(16777219, null);
                        } else {
                            getGame().setState((byte) 12);
                            getHero().load(dbuffer.readUTF());
                            getGame().selectedRole = -1;
                        }
                    } else if (pid == 16781318) {
                        // Wire order: action type byte, key, value. They are passed straight to
                        // applyDataAction.
                        byte actionType = dbuffer.readByte();
                        String key = dbuffer.readUTF();
                        String value = dbuffer.readUTF();
                        getGame().applyDataAction(
                                actionType, key, value
                        );

                    } else if (pid == 16781315) {
                        byte logType = dbuffer.readByte();
                        String logText = dbuffer.readUTF();
                        GameMain.addLogEntry(logText, logType);

                        getGame().setRedraw(true);
                    } else if (pid == 16781316) {
                        // The rest of the buffer is handed to loadStream as one byte stream.
                        getGame().loadStream(new ByteArrayInputStream(
                                dbuffer.toByteArray()));
                    } else if (pid == 16781319) {
                        // resetGame runs first, and then a count byte is read. roleIds gets count
                        // entries preset to -1, but levels, commands and names are fixed at 4, so
                        // the count must not exceed 4. Each role reads an id, a level, six command
                        // strings and a name. A count of 0 sets all four arrays to null.
                        getGame().resetGame((byte) 1);
                        getGame().roleCount = dbuffer.readByte();
                        if (getGame().roleCount > 0) {
                            getGame().roleIds = new byte[getGame().roleCount];
                            for (int k = getGame().roleCount; --k >= 0; )
                                getGame().roleIds[k] = -1;

                            getGame().roleLevels = new short[4];
                            getGame().roleCommands = new String[4][6];
                            getGame().roleNames = new String[4];
                        }
                        for (int k = 0; k < getGame().roleCount; k++) {
                            getGame().roleIds[k] = dbuffer.readByte();
                            getGame().roleLevels[k] = dbuffer.readShort();
                            for (int m = 0; m < getGame().roleCommands[k].length; m++) {
                                getGame().roleCommands[k][m] = dbuffer.readUTF();
                            }

                            getGame().roleNames[k] = dbuffer.readUTF();
                        }

                        if (getGame().roleCount == 0) {
                            getGame().roleIds = null;
                            getGame().roleLevels = null;
                            getGame().roleCommands = null;
                            getGame().roleNames = null;
                        }
                        getGame().setState((byte) 11);
                        getGame().refreshAll();
                    } else if (pid == 16781328) {
                        // The target string picks a view: main menu XML, task list, bag or chat.
                        // Task and bag open their view only when the named item is absent, and
                        // both then refresh their list.
                        String target = dbuffer.readUTF();
                        if ("maiMenu".equals(target)) {
                            getGame().loadXml(
                                    "/xml/mainMenu_r.xml"
                            );

                        } else if ("task".equals(target)) {
                            if (getGame().findItem("tasks") == null)
                                getGame().openView(new StringBuffer("task"));
                            InventoryView.refreshList();
                        } else if ("bag".equals(target)) {
                            if (getGame().findItem("pkg") == null)
                                getGame().openView(new StringBuffer("bag"));
                            InventoryView.renderBag();
                        } else if ("chat".equals(target)) {
                            getGame().openChat();
                        }
                    } else if (pid == 16781326) {
                        // Fills a hidden child of the current form. The index byte must not exceed
                        // labelCount. The UTF string is parsed as a form and copied into the child
                        // named by the index, which is then marked visited and selected. A redraw
                        // is requested even when no form is open.
                        Form gameform = getGame().getCurrentScreen();
                        if (gameform != null) {
                            byte childIndex = dbuffer.readByte();
                            if (gameform.labelCount >= childIndex) {
                                Form loadedForm = getGame().loadForm(
                                        new ByteArrayInputStream(
                                                dbuffer.readUTF()
                                                        .getBytes("utf-8")
                                        )
                                );

                                gameform.findHiddenChild("" + childIndex).copyFrom(loadedForm);
                                gameform.findHiddenChild("" + childIndex).visited = true;
                                gameform.selectIndex("" + childIndex);
                            }
                        }
                        getGame().setRedraw(true);
                    } else if (pid == 16781324)
                        dbuffer.readUTF();
                    else if (pid == 16781376) {
                        // Both stored binding records are deleted by their keys.
                        GameUtil.deleteRecord(GameMain.bindCode);
                        GameUtil.deleteRecord(GameMain.bindInfo);
                    } else if (pid == 16781344) {
                        GameMain.fullUserName = dbuffer.readUTF();

                    }
                    dbuffer.release();
                    break;

                case 2: // '\002'
                    handleGroup2Packet(pid, dbuffer);
                    break;

                case 11: // '\013'
                    handleGroup11Packet(pid, dbuffer);
                    break;

                case 29: // '\035'
                    handleGroup29Packet(pid, dbuffer);
                    break;

                case 6: // '\006'
                    handleGroup6Packet(pid, dbuffer);
                    break;

                case 8: // '\b'
                    if (pid == 134221824) {
                        getHero().setState((byte) 0);
                    } else if (pid == 134221825) {
                        // colorCode 12 with actionType 2 marks a timed action. It starts at
                        // clockMillis, and its delay is the seconds byte times 1000, so 5 gives
                        // 5000. The repeat count and the action text are read next.
                        getHero().colorCode = 12;
                        getHero().actionStartTime = GameMain.clockMillis;
                        getHero().actionDelay = dbuffer.readByte() * 1000;
                        String delayLog = "\u65F6\u95F4=" + getHero().actionDelay;
                        GameUtil.init();
                        getHero().repeatCount = dbuffer.readByte();
                        String repeatLog = "\u6B21\u6570=" + getHero().repeatCount;
                        GameUtil.init();
                        getHero().actionText = dbuffer.readUTF();
                        String skillLog = "\u6280\u80FD=" + getHero().actionText;
                        GameUtil.init();
                        getHero().actionType = 2;

                    }
                    break;

                case 28: // '\034'
                    if (pid == 469766144) {
                        // Three shorts: player count, opponent count, score limit. The score panel
                        // is shown after they are stored.
                        getGame().playerCount = dbuffer.readShort();
                        getGame().opponentCount = dbuffer.readShort();
                        getGame().scoreMax = dbuffer.readShort();
                        getGame().scoreVisible = true;
                    } else if (pid == 469766145)
                        getGame().scoreVisible = false;
                    else if (pid == 469766146) {
                        // Current count and maximum are stored before the countdown is switched
                        // on.
                        GameMain.currentCount = dbuffer.readShort();
                        GameMain.countdownMax = dbuffer.readShort();
                        GameMain.countdownOn = true;
                    } else if (pid == 469766147) {
                        GameMain.countdownOn = false;
                    } else if (pid == 469766148) {
                        // Splits milliseconds into hours, minutes and seconds. 5025000 ms is 5025
                        // s, which gives 1 hour, then 83 - 60 = 23 minutes, then 5025 - 3600 -
                        // 1380 = 45 seconds.
                        long remaining = dbuffer.readLong();
                        getGame().hoursLeft = (int) (remaining / 1000L / 60L / 60L);
                        getGame().minutesLeft = (int) ((remaining / 1000L / 60L) - (long) (getGame().hoursLeft * 60));
                        getGame().secondsLeft = (int) ((remaining / 1000L) - (long) ((getGame().hoursLeft * 60) * 60) - (long) (getGame().minutesLeft * 60));
                    }
                    break;

                case 50: // '2'
                    if (pid == 838864897) {
                        // The scroll value is read and stored only when the id is the hero's own.
                        Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
                        if (actor != null && actor.id == getHero().id)
                            actor.savedScroll = dbuffer.readShort();
                    }
                    break;

                case 40: // '('
                    break;

                case 7: // '\007'
                    handleUnitPacket(pid, dbuffer);
                    break;

                case 22: // '\026'
                    if (pid == 369102848) {
                        // The cast assumes a HeadLabel. The flag is read even when the id is
                        // unknown.
                        HeadLabel headLabel = (HeadLabel) TargetManager.findById(dbuffer.readLong());
                        boolean flag = dbuffer.readBoolean();
                        if (headLabel != null)
                            headLabel.hostile = flag;
                    }
                    break;

                case 23: // '\027'
                    if (pid == 385880065) {
                        getHero().setState((byte) 0);
                    } else if (pid == 385880064) {
                        // mounted is cleared and then tested, so setAction(0) runs. For the hero,
                        // unless colorCode is 1, the form closes and a fixed effect sprite plays.
                        // labelOffset is recomputed as the resource entry height minus 5.
                        Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
                        if (actor != null) {
                            actor.mounted = false;
                            actor.mount = null;
                            if (!actor.mounted)
                                actor.setAction((byte) 0);

                            if (actor == getHero() && getHero().colorCode != 1) {
                                getGame().setRedraw(true);
                                getGame().setForm(null);
                                EffectManager.addSprite(actor, 94);
                            }
                            actor.labelOffset = (byte) (GameMain.resources.entryHeight(
                                    actor.kindId,
                                    -1
                            ) - 5);
                        }
                    }
                    break;

                case 21: // '\025'
                    break;

                case 37: // '%'
                    break;

                case 38: // '&'
                    break;

                case 5: // '\005'
                    // For another actor, a slot is added from a type byte and an int value, and
                    // then an icon byte is applied.
                    if (pid == 83890176) {
                        Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
                        if (actor != null) {
                            actor.addSlot(
                                    dbuffer.readByte(),
                                    dbuffer.readInt(), false
                            );

                            actor.setIcon(dbuffer.readByte());
                        }
                    } else if (pid == 83890177) {
                        // For the hero, a slot addition also posts log text 78 once, when a
                        // session exists and idle is set, and then clears idle. It ends a pending
                        // colorCode 12 action of type 1, restarts the bubble timer at clockMillis
                        // plus bubbleDuration, and sets the companion moving.
                        getHero().addSlot(
                                dbuffer.readByte(),
                                dbuffer.readInt(), false
                        );

                        getHero().setIcon(dbuffer.readByte());
                        if (getGame().getSession() != null && getGame().idle) {
                            GameMain.addLogEntry(GameUtil.texts[78], 3);

                            getGame().idle = false;
                        }
                        if (getHero().colorCode == 12 && getHero().actionType == 1)
                            getHero().setState((byte) 0);
                        getHero().bubbleUntil =
                                BaseScreen.clockMillis + getHero().bubbleDuration;
                        getHero().bubbleShown = true;

                        if (getHero().companion != null)
                            getHero().companion.moving = true;
                    } else if (pid == 83890178) {
                        // The attacker faces the target, and a mode 2 attacker, cast as a
                        // PathFollower, follows it. The attacker plays action 4, and a visible
                        // target gets a fixed hit effect.
                        Actor attacker = (Actor) TargetManager.findById(dbuffer.readLong());
                        Actor target = (Actor) TargetManager.findById(dbuffer.readLong());
                        if (attacker != null && target != null) {
                            attacker.faceTowards(target);
                            if (attacker.mode == 2)
                                ((PathFollower) attacker).followUnit(target);
                        }
                        if (attacker != null)
                            attacker.setAction((byte) 4);
                        if (target != null && target.visible)
                            EffectManager.addSprite(target, 99);
                        if (target != null && target.mode == 100) {
                            // The attacker becomes the current target when either no bubble is
                            // shown yet, or the current target exists, is not in stage 1, and the
                            // hero is not in a colorCode 12 action. The current target must also
                            // not be a team member, and the hero must not be following a leader.
                            if ((!getHero().bubbleShown || (TargetManager.target != null && TargetManager.target.stage != 1 && getHero().colorCode != 12))
                                    && !getHero().isTeamMember(TargetManager.target)
                                    && !getHero().isFollowingLeader) {
                                TargetManager.setCurrentTarget(attacker);
                            }
                            getHero().bubbleUntil =
                                    BaseScreen.clockMillis + getHero().bubbleDuration;
                            getHero().bubbleShown = true;
                        }
                    } else if (pid == 83890179) {
                        // attackInterval = attackDelay * 1000 / (attackSpeed + 1000). It is
                        // recomputed whenever either input changes, and only for a positive delay.
                        // A delay of 1500 with speed 500 gives 1500000 / 1500 = 1000; with speed 0
                        // it stays 1500.
                        getHero().attackDelay = dbuffer.readShort();
                        if (getHero().attackDelay > 0)
                            getHero().attackInterval = (short) (getHero().attackDelay * 1000 / (getHero().attackSpeed + 1000));
                    } else if (pid == 83890180) {
                        getHero().attackSpeed = dbuffer.readShort();
                        if (getHero().attackDelay > 0)
                            getHero().attackInterval = (short) (getHero().attackDelay * 1000 / (getHero().attackSpeed + 1000));
                    } else if (pid == 83890181) {
                        Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
                        if (actor != null) {
                            actor.addSlot(
                                    dbuffer.readByte(),
                                    dbuffer.readInt(), true
                            );

                            actor.setIcon(dbuffer.readByte());
                        }
                    } else if (pid == 83890182) {
                        getHero().addSlot(
                                dbuffer.readByte(),
                                dbuffer.readInt(), true
                        );

                        getHero().setIcon(dbuffer.readByte());
                        if (getGame().getSession() != null && getGame().idle) {
                            GameMain.addLogEntry(GameUtil.texts[79], 3);

                            getGame().idle = false;
                        }
                    } else if (pid == 83890183) {
                        Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
                        if (actor != null)
                            actor.pkMode = dbuffer.readBoolean();
                    } else if (pid == 83890185) {
                        Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
                        if (actor != null)
                            actor.addSlot((byte) 8, 0, false);
                    } else if (pid == 83890186) {
                        // The start time comes from System.currentTimeMillis, not from clockMillis
                        // like the other timers here.
                        GameMain.bonusCount = dbuffer.readInt();
                        GameMain.bonusSteps = dbuffer.readInt();
                        GameMain.bonusNow = GameMain.bonusStart =
                                System.currentTimeMillis();
                    } else if (pid == 83890187) {
                        // The count is zeroed and slot type 9 is added to the hero.
                        GameMain.bonusCount = 0;
                        getHero().addSlot((byte) 9, 0, false);
                    } else if (pid == 83890188) {
                        // The bar is reset to 0 both when it is shown and when it is hidden. The
                        // next packet sets its value and maximum.
                        GameMain.barValue = 0;
                        GameMain.barVisible = true;
                    } else if (pid == 83890189) {
                        GameMain.barValue = 0;
                        GameMain.barVisible = false;
                    } else if (pid == 83890190) {
                        GameMain.barValue = dbuffer.readInt();
                        GameMain.barMax = dbuffer.readInt();
                    }
                    dbuffer.release();
                    break;

                case 9: // '\t'
                    if (pid == 150999040) {
                        // The cast assumes a HeadLabel. The flag is read before the null test.
                        HeadLabel headLabel = (HeadLabel) TargetManager.findById(dbuffer.readLong());
                        boolean flag = dbuffer.readBoolean();
                        if (headLabel != null)
                            headLabel.highlighted = flag;
                    }
                    break;

                case 10: // '\n'
                    if (pid == 167776257) {
                        // The hero's own id is ignored. A registered label is added to the team if
                        // it is not there already. Otherwise an unknown member is built from its
                        // name and an optional stats block, inheriting the hero's team, and added.
                        // When the team node is open, its text is refreshed with action 2.
                        long memberId = dbuffer.readLong();

                        if (memberId != getHero().id) {
                            HeadLabel headLabel = (HeadLabel) TargetManager.findById(memberId);

                            if (headLabel != null) {
                                if (getHero().findUnit(headLabel.id) == null)
                                    getHero().addUnit(headLabel);
                            } else if (getHero().findUnit(memberId) == null) {
                                headLabel = new HeadLabel();
                                headLabel.id = memberId;
                                headLabel.name = dbuffer.readUTF();

                                if (dbuffer.readBoolean()) {
                                    headLabel.minWidth = dbuffer.readInt();
                                    headLabel.minHeight = dbuffer.readInt();
                                    headLabel.maxWidth = dbuffer.readInt();
                                    headLabel.maxHeight = dbuffer.readInt();
                                    headLabel.speedValue = dbuffer.readShort();
                                    headLabel.load(dbuffer.readUTF());

                                    headLabel.career = dbuffer.readByte();

                                    headLabel.title = dbuffer.readUTF();

                                    headLabel.team = getHero().team;
                                }
                                getHero().addUnit(headLabel);
                            }
                            if (getGame().getSession() != null && getGame().findNode("team") != null)
                                getGame().applyDataAction(
                                        (byte) 2, "team",
                                        getHero().teamName()
                                );

                        }
                    } else if (pid == 167776258) {
                        // The team node is refreshed with action 2 after the removal.
                        getHero().removeUnit(dbuffer.readLong());
                        if (getGame().getSession() != null && getGame().findNode("team") != null)
                            getGame().applyDataAction(
                                    (byte) 2, "team",
                                    getHero().teamName()
                            );

                    } else if (pid == 167776259)
                        getHero().clearTeam();
                    else if (pid == 167776260) {
                        // The active member change refreshes the team node with action 3 rather
                        // than 2.
                        getHero().setActiveMember(dbuffer.readLong());
                        if (getGame().getSession() != null && getGame().findNode("team") != null)
                            getGame().applyDataAction(
                                    (byte) 3, "team",
                                    getHero().teamName()
                            );

                    } else if (pid == 167776262) {
                        // lastDirection is static on Actor, so it applies to all actors.
                        Actor.lastDirection = dbuffer.readByte();
                    } else if (pid == 167776263) {
                        HeadLabel headLabel = (HeadLabel) getHero().findUnit(dbuffer.readLong());
                        if (headLabel != null) {
                            headLabel.lastAction = dbuffer.readByte();
                            headLabel.title = dbuffer.readUTF();
                        }
                    } else if (pid == 167776264) {
                        getHero().teamMode = dbuffer.readByte();
                        if (getGame().getSession() != null && getGame().findNode("team") != null)
                            getGame().applyDataAction(
                                    (byte) 3, "team",
                                    getHero().teamName()
                            );

                    }
                    break;

                case 13: // '\r'
                case 15: // '\017'
                case 17: // '\021'
                    break;

                case 32: // ' '
                    handleGroup32Packet(pid, dbuffer);
                    break;

                case 18: // '\022'
                    if (pid == 301993984) {
                        // colorIndex alternates 0, 1, 0, 1 with each incoming chat line. The
                        // trailing short is read last because arguments are evaluated left to
                        // right.
                        if (++ChatManager.colorIndex > 1)
                            ChatManager.colorIndex = 0;
                        byte channel = dbuffer.readByte();
                        long senderId = dbuffer.readLong();
                        String sender = dbuffer.readUTF();
                        String message = dbuffer.readUTF();
                        ChatManager.addSaying(
                                channel, senderId, -1L, sender, message,
                                false, dbuffer.readShort()
                        );

                        GameUtil.init();
                    } else if (pid == 301993986) {
                        // Kind and text are queued as a pair, kind first, so the list grows two
                        // entries at a time. Nothing is queued in displayMode 2. In team mode,
                        // text is queued only while there is no session or its header has not been
                        // sent.
                        String kind = String.valueOf(dbuffer.readByte());
                        String text = dbuffer.readUTF();
                        if (GameMain.displayMode != 2) {
                            if (getHero().isTeamMode) {
                                if (getGame().getSession() == null || !getGame().getSession().isHeaderSent()) {
                                    getHero().floatingTexts.addElement(kind);
                                    getHero().floatingTexts.addElement(text);
                                }
                            } else {
                                getHero().floatingTexts.addElement(kind);
                                getHero().floatingTexts.addElement(text);
                            }
                        }
                    }
                    break;

                case 44: // ','
                    handleGroup44Packet(pid, dbuffer);
                    break;
            }
        }
    }

    /**
     * Handles group 7: the hero's skill list, kept as taskList with a parallel cooldownTimes
     * array, skill casts and charges by any actor, effects and stacks. The buffer is released at
     * the end, except on the early returns in the skill-removal branch.
     */
    private static void handleUnitPacket(int pid, DataBuffer dbuffer)
            throws IOException {
        if (pid == 117444608) {
            // The stats fields are read in fixed order, and only when the named entry exists.
            UnitStats stats = getHero().findTask(dbuffer.readUTF());
            if (stats != null) {
                stats.level = dbuffer.readByte();

                stats.chargeTime = dbuffer.readShort();

                stats.stage = dbuffer.readByte();

                stats.costBonus = dbuffer.readShort();

                stats.duration = dbuffer.readShort();

                stats.castTime = dbuffer.readByte();

                stats.hint = dbuffer.readUTF();
            }
        } else if (pid == 117444609) {
            // The skill byte is looked up in static UnitStats tables for kind, range, linkedId,
            // level, group, cost and extra. A linkedId of 0 or more launches a trail. Otherwise
            // range is used as the effect sprite, and a group of 0 or more with a cost of 0 or
            // more adds hit effects.
            long sourceId = dbuffer.readLong();
            long targetId = dbuffer.readLong();
            byte skillId = dbuffer.readByte();

            byte kind = UnitStats.getKind(skillId);
            short range = UnitStats.getRange(skillId);
            byte linkedId = UnitStats.getLinkedId(skillId);
            byte level = UnitStats.getLevel(skillId);
            byte group = UnitStats.getGroup(skillId);
            short cost = UnitStats.getCost(skillId);
            Actor source = (Actor) TargetManager.findById(sourceId);
            Actor target = (Actor) TargetManager.findById(targetId);
            byte extra = UnitStats.getExtra(skillId);
            if (source != null && target != null) {
                source.releaseAura();
                // Monsters only play action 4; every other actor goes through applyInteraction
                // with the skill kind.
                if (!(source instanceof Monster))
                    source.applyInteraction(source, kind, false);
                else
                    source.setAction((byte) 4);
                if (linkedId >= 0) {
                    source.launchTrail(linkedId, cost, target);
                } else {
                    // A self-cast puts the effect on the caster. A cast by another actor turns it
                    // to face the target. A cast by the hero adds the effect without turning.
                    if (sourceId == targetId)
                        EffectManager.addSprite(source, range);
                    else if (sourceId == getHero().id)
                        EffectManager.addSprite(target, range);
                    else {
                        source.faceTowards(target);
                        EffectManager.addSprite(target, range);
                    }
                    if (group >= 0 && cost >= 0) {
                        if (group == 0) {
                            EffectManager.addSprite(target, cost);
                        } else {
                            // The area is centred on the source for level 2 and on the target for
                            // level 3.
                            WorldObject center = null;
                            if (level == 2)
                                center = source;
                            else if (level == 3)
                                center = target;
                            // 以中心为圆心，半径 60 以内最多 5 个单位
                            byte hits = 0;
                            for (int k = 0; k < TargetManager.fighters.size(); k++) {
                                Actor fighter = (Actor) TargetManager.fighters.elementAt(
                                        k
                                );

                                // For a hostile area skill (kind 0, extra 0, level 2 or 3), the
                                // caster, team members and fighters not in stage 1 are skipped.
                                if ((fighter == source || getHero().isTeamMember(fighter) || fighter.stage != 1) && kind == 0 && extra == 0 && (level == 2 || level == 3))
                                    continue;
                                // The distance is measured between screen left/top points. A
                                // squared distance under 3600 means within 60: dx 30 and dy 50
                                // give 900 + 2500 = 3400, a hit, while dx 40 and dy 50 give 4100,
                                // a miss.
                                int dx = ((Actor) center).screenLeft() - fighter.screenLeft();

                                int dy = ((Actor) center).screenTop() - fighter.screenTop();

                                if (GameUtil.square(dx) + GameUtil.square(dy) >= 3600)
                                    continue;
                                EffectManager.addSprite(fighter, cost);
                                // Fighters are taken in list order, not nearest first, and the
                                // fifth hit ends the loop.
                                if (++hits >= 5)
                                    break;
                            }

                        }
                    }
                }
            }
        } else if (pid == 117444610) {
            GameUtil.init();
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            // Same six-value layout as the actor effect packet in the group 3 handler.
            if (actor != null)
                actor.addEffect(
                        dbuffer.readByte(),
                        dbuffer.readShort(),
                        dbuffer.readByte(),
                        dbuffer.readShort(),
                        dbuffer.readShort(),
                        dbuffer.readShort()
                );
        } else if (pid == 117444611) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            // Two bytes are passed to reduceStack in wire order.
            if (actor != null)
                actor.reduceStack(
                        dbuffer.readByte(),
                        dbuffer.readByte()
                );
        } else if (pid == 117444612) {
            // The raw payload is short-prefixed and handed to the hero unparsed, together with its
            // type byte.
            byte rawType = dbuffer.readByte();
            byte rawData[] = dbuffer.readBytes(dbuffer.readShort());
            getHero().applyRaw(rawType, rawData);
        } else if (pid == 117444614) {
            // A load error is printed, and the partly loaded stats are still used.
            UnitStats newStats = new UnitStats();
            try {

                newStats.load(dbuffer);

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // A name already in taskList is not added again. Otherwise taskList grows by one with
            // the new stats last, and cooldownTimes grows to match, with the new entry left at 0.
            boolean known = false;
            if (getHero().taskList != null) {
                if (getHero().indexOfTask(newStats.name) != -1) {
                    known = true;
                } else {
                    int oldLength = getHero().taskList.length;
                    UnitStats oldStats[] = getHero().taskList;
                    getHero().taskList = new UnitStats[oldLength + 1];

                    for (int k = 0; k
                            < oldStats.length; k++)
                        getHero().taskList[k] = oldStats[k];
                    getHero().taskList[oldLength] = newStats;
                    long[] statIds = getHero().cooldownTimes;
                    getHero().cooldownTimes = new long[oldLength + 1];
                    for (int k = 0; k
                            < statIds.length; k++)
                        getHero().cooldownTimes[k] = statIds[k];
                }
            } else {
                getHero().taskList = new UnitStats[1];

                getHero().taskList[0] = newStats;
                getHero().cooldownTimes = new long[1];
            }
            // The && short-circuits, so for a known skill the flag byte is left unread. A flag of
            // 1 queues the shortcut string kind:name:power:description and then its icon, as a
            // pair.
            if (!known && dbuffer.readByte() == 1) {
                Hero.pendingShortcut = newStats.kind + ":" + newStats.name + ":" + newStats.power + ":" + newStats.description;
                Hero.pendingIcon = newStats.power;
                Hero.pendingShortcuts.addElement(Hero.pendingShortcut);
                Hero.pendingShortcuts.addElement(String.valueOf(Hero.pendingIcon));
            }
        } else if (pid == 117444615) {
            // Removes by name and shifts later entries of taskList and cooldownTimes down by one,
            // so the two arrays stay aligned by index: removing index 1 of [A, B, C] gives [A, C].
            // Removing the only entry sets both arrays to null.
            String statsName = dbuffer.readUTF();
            if (getHero().taskList == null || getHero().taskList.length == 0)
                return;
            int length = getHero().taskList.length;
            int index = getHero().indexOfTask(statsName);
            if (index != -1) {
                UnitStats removed = getHero().taskList[index];
                if (length != 1) {
                    UnitStats oldStats[] = getHero().taskList;
                    getHero().taskList = new UnitStats[length - 1];
                    long[] statIds = getHero().cooldownTimes;
                    getHero().cooldownTimes = new long[length - 1];
                    for (int k = 0; k
                            < index; k++) {
                        getHero().taskList[k] = oldStats[k];
                        getHero().cooldownTimes[k] = statIds[k];
                    }

                    for (int k = index; k
                            < length - 1; k++) {
                        getHero().taskList[k] = oldStats[k + 1];
                        getHero().cooldownTimes[k] = statIds[k + 1];
                    }

                } else {
                    getHero().taskList = null;
                    getHero().cooldownTimes = null;
                }
                // If the removed skill was bound as the normal skill, the binding and its stored
                // record are cleared.
                if (removed.name.equals(getHero().normalSkill)) {
                    getHero().normalSkill = null;
                    GameUtil.deleteRecord(GameMain.bindCode);
                }
                // For a nonzero group of kind 1, a log line is posted. Every menu entry of kind 1
                // with this name then gets a :x suffix, and shortcuts are saved for each entry
                // changed.
                if (removed.group != 0) {
                    if (removed.kind == 1) {
                        GameMain.addLogEntry(GameUtil.texts[97] + removed.description, 2);

                        for (int row = 0; row < getHero().menuTable.length; row++) {
                            for (int col = 0; col
                                    < getHero().menuTable[row].length; col++) {
                                String entry = getHero().menuTable[row][col];
                                String entryKind = GameUi.getField(entry, 0);
                                String entryName = GameUi.getField(entry, 1);
                                if (entryKind.equals("1") && statsName.equals(entryName)) {
                                    // The suffix is added only once, so repeated removals do not
                                    // stack it.
                                    if (!getHero().menuTable[row][col].endsWith(":x")) {
                                        getHero().menuTable[row][col] += ":x";

                                        GameMain.saveShortcuts();
                                    }
                                }
                            }
                        }

                    }
                } else {
                    return;
                }
            }
        } else if (pid == 117444616) {
            dbuffer.readShort();
            EffectManager.init();
        } else if (pid == 117444617) {
            // Wire order: kind byte, old name, new stats. If the old name is found, the entry is
            // replaced in place. Every menu entry of that kind and old name is rewritten as
            // kind:name:power:description, with :x appended when the new level is 0 or below.
            byte kind = dbuffer.readByte();
            String statsName = dbuffer.readUTF();
            UnitStats newStats = new UnitStats();

            newStats.load(dbuffer);

            int index = getHero().indexOfTask(statsName);
            if (index >= 0) {
                getHero().taskList[index] = newStats;
                boolean changed = false;
                // The inner loop is bounded by the length of the first row, so all rows are taken
                // to have that length. Shortcuts are saved once at the end if any entry changed.
                for (int row = 0; row < getHero().menuTable.length; row++) {
                    for (int col = 0; col
                            < getHero().menuTable[0].length; col++) {
                        String entry = getHero().menuTable[row][col];
                        String entryKind = GameUi.getField(entry, 0);
                        String entryName = GameUi.getField(entry, 1);
                        if (entryKind.equals("" + kind) && entryName.equals(statsName)) {
                            getHero().menuTable[row][col] = kind + ":" + newStats.name + ":" + newStats.power + ":" + newStats.description;

                            if (newStats.level <= 0)
                                if (!getHero().menuTable[row][col].endsWith(":x"))
                                    getHero().menuTable[row][col] += ":x";
                            changed = true;
                        }
                    }

                }

                if (changed) {
                    GameMain.saveShortcuts();
                }
            }
        } else if (pid == 117444618 || pid == 117444623)
            getHero().setState((byte) 0);
        else if (pid == 117444622) {
            String statsName = dbuffer.readUTF();
            // The hero returns to state 0 only if the named stats exist with a stage above 0.
            // removeStatsByName runs in either case.
            if (getHero().findTask(statsName) != null
                    && getHero().findTask(statsName).stage > 0)
                getHero().setState((byte) 0);

            getHero().removeStatsByName(statsName);
        } else if (pid == 117444630) {
            // The name is stored as UTF-8 under bindCode. If saving fails, the failure is printed
            // and the field keeps the new name.
            getHero().normalSkill = dbuffer.readUTF();
            try {
                byte nameBytes[] = getHero().normalSkill.getBytes("UTF-8");
                GameUtil.saveBytes(nameBytes, GameMain.bindCode);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (pid == 117444624) {
            // The source faces the target unless it is a self-cast. The charge starts at
            // clockMillis and lasts seconds * 1000, so 3 gives 3000, and the source enters state
            // 100. Non-Monsters also record the skill kind in targetSlot.
            long sourceId = dbuffer.readLong();
            long targetId = dbuffer.readLong();
            byte skillId = dbuffer.readByte();
            byte seconds = dbuffer.readByte();
            byte kind = UnitStats.getKind(skillId);
            Actor source = (Actor) TargetManager.findById(sourceId);
            Actor target = (Actor) TargetManager.findById(targetId);
            if (source != null && target != null) {
                if (sourceId != targetId)
                    source.faceTowards(target);
                source.chargeStart = BaseScreen.clockMillis;
                source.chargeTime = seconds * 1000;
                source.setState((byte) 100);
                if (!(source instanceof Monster))
                    source.targetSlot = kind;
            }
        } else if (pid == 117444627) {
            // This and the next four packets each update one field of a named skill, and only when
            // it exists.
            UnitStats stats = getHero().findTask(dbuffer.readUTF());
            if (stats != null)
                stats.stage = dbuffer.readByte();
        } else if (pid == 117444625) {
            UnitStats stats = getHero().findTask(dbuffer.readUTF());
            if (stats != null)
                stats.duration = dbuffer.readShort();
        } else if (pid == 117444626) {
            UnitStats stats = getHero().findTask(dbuffer.readUTF());
            if (stats != null)
                stats.chargeTime = dbuffer.readShort();
        } else if (pid == 117444628) {
            UnitStats stats = getHero().findTask(dbuffer.readUTF());
            if (stats != null)
                stats.costBonus = dbuffer.readShort();
        } else if (pid == 117444629) {
            UnitStats stats = getHero().findTask(dbuffer.readUTF());
            if (stats != null)
                stats.castTime = dbuffer.readByte();
        }
        dbuffer.release();
    }

    /**
     * Handles group 11: task records, place names, badges, slot values and follow or target
     * orders. This method never releases the buffer itself.
     */
    private static void handleGroup11Packet(int pid, DataBuffer dbuffer)
            throws IOException {
        if (pid == 184549384) {
            // Wire order: key, title, content, footer, color index, option count, options. An
            // out-of-range color index or a negative option count returns before the record is
            // added, leaving the rest unread.
            TaskRecord entry = new TaskRecord();
            entry.key = dbuffer.readUTF();

            entry.title = dbuffer.readUTF();

            entry.content = dbuffer.readUTF();

            entry.footer = dbuffer.readUTF();

            byte color = dbuffer.readByte();
            if (color < 0 || color >= InventoryView.colorNames.length
                    || color >= InventoryView.colorValues.length)
                return;
            entry.colorName = InventoryView.colorNames[color];

            entry.colorValue = InventoryView.colorValues[color];

            byte optionCount = dbuffer.readByte();
            if (optionCount < 0)
                return;
            entry.options = new String[optionCount];

            entry.optionTypes = new byte[optionCount];

            entry.optionFlags = new byte[optionCount];

            entry.optionArgs = new String[optionCount][];

            // Each option is its text, a type byte, a flag byte, and an argument string split on
            // semicolons.
            for (int k = 0; k
                    < entry.options.length; k++) {
                entry.options[k] = dbuffer.readUTF();

                entry.optionTypes[k] = dbuffer.readByte();
                entry.optionFlags[k] = dbuffer.readByte();
                entry.optionArgs[k] = GameUtil.split(
                        dbuffer.readUTF(),
                        ';'
                );
            }

            InventoryView.addRecord(entry);
        } else if (pid == 184549385) {
            InventoryView.removeRecord(dbuffer.readUTF());
        } else if (pid == 184549386) {
            byte value = 0;
            // Type 2 carries a byte value with null text. Any other type carries text with value
            // 0.
            String recordName = dbuffer.readUTF();
            byte type = dbuffer.readByte();
            String text = null;
            if (type == 2)
                value = dbuffer.readByte();
            else
                text = dbuffer.readUTF();
            InventoryView.updateRecord(recordName, type, text, value);
        } else if (pid == 184549387) {
            // Three parallel arrays of length count are replaced as a whole: the name, the cell
            // x/y pair and the group byte of each place.
            int count = dbuffer.readInt();
            getMap().placeNames = null;
            getMap().placeNames = new String[count];
            getMap().placeCells = null;
            getMap().placeCells = new short[count][2];

            getMap().placeGroups = null;
            getMap().placeGroups = new byte[count];
            for (int k = 0; k < count; k++) {
                getMap().placeNames[k] = dbuffer.readUTF();
                getMap().placeCells[k][0] = dbuffer.readShort();

                getMap().placeCells[k][1] = dbuffer.readShort();

                getMap().placeGroups[k] = dbuffer.readByte();

            }

        } else if (pid == 184549388) {
            // The cast assumes the id belongs to a Monster.
            Monster monster = (Monster) TargetManager.findById(dbuffer.readLong());
            if (monster != null)
                monster.badgeIndex = dbuffer.readByte();
        } else if (pid == 184549390) {
            String slotName = dbuffer.readUTF();
            String slotValue = dbuffer.readUTF();
            byte slotType = dbuffer.readByte();
            InventoryView.setSlotValue(slotName, slotValue, slotType);
        } else if (pid == 184553504) {
            // resetPath runs even when the id is unknown. For a known actor, the target is set and
            // following is flagged. If the hero stands on another cell, it walks there, with the
            // companion moving too. If it is already there, it interacts, unless the target is in
            // stage 1, in which case it auto-moves instead.
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            getHero().resetPath();
            if (actor != null) {
                TargetManager.setCurrentTarget(actor);
                getHero().isFollowingLeader = true;
                if (getHero().cellCol != TargetManager.target.cellCol || getHero().cellRow != TargetManager.target.cellRow) {
                    getHero().isWaitingForPath = true;
                    getHero().moveTo(
                            TargetManager.target.cellCol,
                            TargetManager.target.cellRow, true
                    );

                    if (getHero().companion != null) {
                        getHero().companion.moving = true;
                        getHero().companion.moveTo(
                                TargetManager.target.cellCol,
                                TargetManager.target.cellRow,
                                true
                        );

                    }
                } else {
                    if (TargetManager.target == null || TargetManager.target.stage != 1) {
                        getHero().interact();
                    } else
                        getHero().isAutoMoving = true;
                    getHero().isWaitingForPath = false;

                    if (getHero().companion != null)
                        getHero().companion.moving = false;
                }
            }
        } else if (pid == 184553505) {
            // Sets the target and the following flag without moving the hero.
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                TargetManager.setCurrentTarget(actor);
                getHero().isFollowingLeader = true;
            }
        } else if (pid == 184553506)
            getHero().isFollowingLeader = false;
        else if (pid == 184553507) {
            // Pushes a fixed shortcut string and its icon id, in the same two-entry layout used
            // when a skill is learned.
            Hero.pendingShortcuts.addElement("2:54:175:" + GameUtil.texts[241]);
            Hero.pendingShortcuts.addElement(String.valueOf(175));
        }
    }

    /**
     * Handles group 32: an actor's companion, covering chase orders, creation, rest, stop, rename,
     * charge and cast. Most branches use actor.companion without a null test, so the companion
     * must already exist; the creation branch below is the one that builds it.
     */
    private static void handleGroup32Packet(int pid, DataBuffer dbuffer)
            throws IOException {
        if (pid == 536936484) {
            GameUtil.init();
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                try {
                    // An IOException while reading the target id or range is caught here. State,
                    // chasing and firstStep are reset afterwards in either case.
                    actor.companion.targetId = dbuffer.readLong();
                    actor.companion.arriveRange = dbuffer.readShort();
                    actor.companion.faceTowards(actor);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                actor.companion.state = 1;
                actor.companion.chasing = false;
                actor.companion.firstStep = true;
            }
        } else if (pid == 536936482) {
            // The mercenary and owner ids are stored in static fields before the owner lookup. A
            // companion is created only when the owner has none, so an existing companion is
            // updated in place by readState.
            PathFollower.mercenaryId = dbuffer.readLong();
            PathFollower.ownerId = dbuffer.readLong();
            Actor actor = (Actor) TargetManager.findById(PathFollower.ownerId);
            if (actor != null) {
                if (actor.companion == null)
                    actor.companion = new PathFollower(actor);
                actor.companion.readState(dbuffer);
                if (!actor.companionShown)
                    actor.setAction((byte) 0);

                if (actor == getHero() && getHero().colorCode != 1) {
                    getGame().setRedraw(true);
                    getGame().setForm(null);
                    EffectManager.addSprite(actor, 94);
                }
            }

            GameUtil.init();
        } else if (pid == 536936483) {
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null) {
                // companionShown is cleared and then tested, so setAction(0) runs. labelOffset is
                // recomputed as in the dismount packet.
                actor.companionShown = false;
                if (!actor.companionShown)
                    actor.setAction((byte) 0);

                if (actor == getHero() && getHero().colorCode != 1) {
                    getGame().setRedraw(true);
                    getGame().setForm(null);
                    EffectManager.addSprite(actor, 94);
                }
                actor.labelOffset = (byte) (GameMain.resources.entryHeight(
                        actor.kindId,
                        -1
                ) - 5);
            }

            String restLog = " ------------------ > \u4f63\u5175\u5f00\u59cb\u4f11\u606f + ID == " + PathFollower.mercenaryId
                    + " owerID == " + PathFollower.ownerId;
            GameUtil.init();
        } else if (pid == 536936485) {
            GameUtil.init();
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            if (actor != null)
                actor.companion.stopMoving();
        } else if (pid == 536936498) {
            // The first long is discarded; the actor id comes second, and a short is skipped
            // before the name.
            dbuffer.readLong();
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            dbuffer.readShort();

            if (actor != null) {
                actor.companion.name = dbuffer.readUTF();
            }

        } else if (pid == 536936515) {
            // Same as the hero's charge packet, but the companion faces the target, takes the
            // timer and enters state 4 instead of 100.
            GameUtil.init();
            long sourceId = dbuffer.readLong();
            long targetId = dbuffer.readLong();
            byte skillId = dbuffer.readByte();
            byte seconds = dbuffer.readByte();
            byte kind = UnitStats.getKind(skillId);
            Actor source = (Actor) TargetManager.findById(sourceId);
            Actor target = (Actor) TargetManager.findById(targetId);
            if (source != null && target != null) {
                if (sourceId != targetId)
                    source.companion.faceTowards(target);
                source.companion.chargeStart = BaseScreen.clockMillis;
                source.companion.chargeTime = seconds * 1000;
                source.companion.setState((byte) 4);
                if (!(source instanceof Monster))
                    source.companion.targetSlot = kind;
            }
        } else if (pid == 536936516) {
            // Mirrors the skill cast in handleUnitPacket with the companion acting: it releases
            // its aura, plays action 4, and launches the trail or faces the target. Level 2
            // centres the area on the companion.
            GameUtil.init();
            long sourceId = dbuffer.readLong();
            long targetId = dbuffer.readLong();
            byte skillId = dbuffer.readByte();
            byte kind = UnitStats.getKind(skillId);
            short range = UnitStats.getRange(skillId);
            byte linkedId = UnitStats.getLinkedId(skillId);
            byte level = UnitStats.getLevel(skillId);
            byte group = UnitStats.getGroup(skillId);
            short cost = UnitStats.getCost(skillId);
            byte extra = UnitStats.getExtra(skillId);
            Actor source = (Actor) TargetManager.findById(sourceId);
            Actor target = (Actor) TargetManager.findById(targetId);
            if (source != null && target != null) {
                source.companion.releaseAura();
                source.companion.setAction((byte) 4);
                if (linkedId >= 0) {
                    source.companion.launchTrail(linkedId, cost, target);
                } else {
                    if (sourceId == targetId)
                        EffectManager.addSprite(source.companion, range);
                    else if (sourceId == getHero().id)
                        EffectManager.addSprite(target, range);
                    else {
                        source.companion.faceTowards(target);
                        EffectManager.addSprite(target, range);
                    }
                    if (group >= 0 && cost >= 0) {
                        if (group == 0) {
                            EffectManager.addSprite(target, cost);
                        } else {
                            Actor center = null;
                            if (level == 2)
                                center = source.companion;
                            else if (level == 3)
                                center = target;
                            // 以中心为圆心，半径 60 以内最多 5 个单位
                            byte hits = 0;
                            for (int k = 0; k < TargetManager.fighters.size(); k++) {
                                Actor fighter = (Actor) TargetManager.fighters.elementAt(
                                        k
                                );

                                // For a hostile area skill, the exclusion list also skips the
                                // companion itself, along with the owner, team members and
                                // fighters not in stage 1.
                                if ((fighter == source || fighter == source.companion || getHero().isTeamMember(fighter) || fighter.stage != 1) && kind == 0 && extra == 0 && (level == 2 || level == 3))
                                    continue;
                                int dx = center.screenLeft() - fighter.screenLeft();

                                int dy = center.screenTop() - fighter.screenTop();


                                if (GameUtil.square(dx) + GameUtil.square(dy) >= 3600)
                                    continue;
                                EffectManager.addSprite(fighter, cost);
                                if (++hits >= 5)
                                    break;
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Handles group 44: auto-play settings and a walk-to-target order.
     */
    private static void handleGroup44Packet(int pid, DataBuffer dbuffer)
            throws IOException {
        if (pid == 738201600) {
            // When enabled, three string arrays are filled up to their current lengths, so sender
            // and client must agree on those lengths. When disabled, nothing more is read and the
            // old values remain.
            getHero().isTeamMode = dbuffer.readBoolean();
            if (getHero().isTeamMode) {
                for (int k = 0; k < getHero().taskNames.length; k++)
                    getHero().taskNames[k] = dbuffer.readUTF();
                for (int k = 0; k < getHero().hpRules.length; k++)
                    getHero().hpRules[k] = dbuffer.readUTF();
                for (int k = 0; k < getHero().mpRules.length; k++)
                    getHero().mpRules[k] = dbuffer.readUTF();
            }
        } else if (pid == 738201601) {
            // Like the group 11 follow order, but it neither sets isFollowingLeader nor interacts.
            // The hero walks to a target on another cell with the companion marked stuck. If it is
            // already there, it switches to auto-move with the companion waiting.
            Actor actor = (Actor) TargetManager.findById(dbuffer.readLong());
            getHero().resetPath();
            if (actor != null) {
                TargetManager.setCurrentTarget(actor);
                if (getHero().cellCol != TargetManager.target.cellCol || getHero().cellRow != TargetManager.target.cellRow) {
                    getHero().isWaitingForPath = true;
                    getHero().moveTo(
                            TargetManager.target.cellCol,
                            TargetManager.target.cellRow, true
                    );

                    if (getHero().companion != null) {
                        getHero().companion.stuck = true;
                        getHero().companion.moveTo(
                                TargetManager.target.cellCol,
                                TargetManager.target.cellRow,
                                true
                        );

                    }
                } else {
                    getHero().isAutoMoving = true;
                    getHero().isWaitingForPath = false;
                    if (getHero().companion != null) {
                        getHero().companion.waiting = true;
                        getHero().companion.stuck = false;
                    }
                }
            }
        }
    }

    /**
     * Handles group 29: a timed notice and reminders kept one per kind.
     */
    private static void handleGroup29Packet(int pid, DataBuffer dbuffer)
            throws IOException {
        if (pid == 486543362) {
            // The notice start time is taken from clockMillis, and duration is read from the
            // packet.
            GameMain.noticeVisible = true;
            GameMain.statusText = dbuffer.readUTF();
            GameMain.duration = dbuffer.readInt();
            GameMain.elapsedTime =
                    BaseScreen.clockMillis;
        } else if (pid == 486543364) {
            GameMain.noticeVisible = false;
            GameMain.noticeClosed = true;
        } else if (pid == 486543363) {
            // Kind 6 reminders carry a startTime and get endTime set to clockMillis. Both forms
            // then read a status byte and a key.
            Reminder savedrecord = new Reminder();
            savedrecord.kind = dbuffer.readByte();
            if (savedrecord.kind == 6) {
                savedrecord.level = dbuffer.readShort();
                savedrecord.label = dbuffer.readUTF();
                savedrecord.text = dbuffer.readUTF();
                savedrecord.description = dbuffer.readUTF();
                savedrecord.startTime = dbuffer.readLong();
                savedrecord.endTime =
                        BaseScreen.clockMillis;
            } else {
                savedrecord.level = dbuffer.readShort();
                savedrecord.label = dbuffer.readUTF();
                savedrecord.text = dbuffer.readUTF();
                savedrecord.description = dbuffer.readUTF();

            }
            savedrecord.status = dbuffer.readByte();
            savedrecord.key = dbuffer.readUTF();
            // 同类提醒只保留一条
            for (int k = 0; k < getGame().reminders.size(); k++) {
                // The first reminder of the same kind is removed before the new one is inserted,
                // so each arrival replaces the earlier one of its kind.
                if (((Reminder) getGame().reminders.elementAt(k)).kind == savedrecord.kind) {
                    getGame().reminders.removeElementAt(k);

                    break;
                }
            }

            // Kind 6 goes to the front of the list and every other kind to the end.
            if (savedrecord.kind == 6)
                getGame().reminders.insertElementAt(savedrecord, 0);
            else
                getGame().reminders.addElement(savedrecord);
            // Status 1 shows the reminder at its new index, which is 0 for kind 6. The byte cast
            // limits this to indexes up to 127.
            if (savedrecord.status == 1)
                getGame().showReminder(
                        (byte) 1, (byte) getGame().reminders.indexOf(savedrecord)
                );
        }
    }
}
