/*
 * Keeps a three-by-three window of world blocks around the hero loaded into the shared WorldMap,
 * as a background thread that polls the hero's grid cell every 100 ms. When the hero comes within
 * viewThreshold cells of a grid edge, run builds a move command and applyMove shifts tiles, record
 * layers, units, path queues and sprites by one block. It then refills the uncovered slots from an
 * in-memory block cache, or sends requests whose replies arrive through receiveMapData. A queue of
 * pending request counts holds back further shifts, and the cacheUsed, serverRequested and
 * allDataArrived flags decide when mapState.dirty is raised.
 */
package app.scene;

import java.util.Vector;

import app.engine.PacketHandler;
import app.sprite.Actor;
import app.sprite.MapObject;
import app.sprite.Monster;
import app.sprite.TargetManager;
import app.sprite.WorldObject;
import main.DataBuffer;
import main.GameMain;
import main.GameUtil;
import path.PathStep;

/**
 * Slots are numbered 0 to 8 row by row: slot s covers grid rows from s / 3 * blockWidth and
 * columns from s % 3 * blockHeight, so the first index of the tile arrays runs along blockWidth
 * and the second along blockHeight. Layer records are 6 bytes each, with bytes 0 and 1 holding
 * that grid row and column, always read unsigned with & 0xff, so a coordinate must stay within 0
 * to 255.
 */
public final class MapSyncThread extends Thread {

    /**
     * 单个世界地图块的宽度（格子数，取自 grid.sectorWidth）.
     */
    public static int blockWidth;

    /**
     * 单个世界地图块的高度（格子数，取自 grid.sectorHeight）.
     */
    public static int blockHeight;

    /**
     * 取自 grid.rowCount.
     */
    private byte worldRowCount;

    /**
     * 取自 grid.colCount.
     */
    private byte worldColCount;

    /** 平移时精灵屏幕坐标的偏移（按方向索引）. */
    public short[][] halfBlockOffsets;

    /** 平移时精灵格子坐标的偏移（按方向索引）. */
    public short[][] blockOffsets;

    /**
     * 九宫格的总行数 (单元宽度 x 3).
     */
    public short worldWidth;

    /**
     * 九宫格的总列数 (单元高度 x 3).
     */
    public short worldHeight;

    /** 正在请求或读取的世界ID. */
    public short currentMapId;

    /** 是否已从缓冲中取到地图数据. */
    public boolean cacheUsed;

    /** 服务器发来的数据是否已全部到达. */
    public boolean allDataArrived;

    /** 三个图层中每个九宫格块的数据长度. */
    public short[][] blockStatus;

    /** 直向平移时一行或一列中的三个块. */
    public byte[][] shiftTable;

    /** 斜向平移时移动的四个块. */
    public byte[][] swapTable;

    /** 斜向平移后要清空的五个块. */
    public byte[][] clearTable;

    /** 移动方向 (0-8) 到平移表的起点和步长. */
    public byte[][] moveTable;

    /** 移动方向 (0-8) 到世界ID的行列偏移. */
    public byte[][] neighborOffsets;

    /**
     * 方向 (0-8) 到需要重新加载或清空的块索引.
     */
    public byte[][] ringIndices;

    /**
     * 触发平移的块边缘距离.
     */
    public short viewThreshold;

    /**
     * 是否已向服务器请求地图数据.
     */
    public boolean serverRequested;

    public boolean suspended;

    /** 当前移动命令. */
    public byte[] moveCommand;

    /**
     * Set true by run each time it issues a move; after the constructor, no code in this class
     * sets it back to false.
     */
    public boolean moving;

    /**
     * The map model this thread reads and rewrites: the tile arrays, the object, ground and top
     * record layers, the unit list and the grid header with sizes and the scene name.
     */
    WorldMap mapState;

    /** 九宫格中 9 个世界的ID，-1 表示不存在. */
    public short[] neighborIds;

    /** 平移前的九宫格世界ID. */
    public short[] neighborIdsCopy;

    /** 等待服务器返回的请求 [方向, 剩余张数]. */
    public Vector pendingRequests;

    /** 地图块缓冲. */
    public Vector cacheEntries;

    /**
     * Only builds the fixed lookup tables and empty containers; everything that depends on block
     * size is left to init, so blockOffsets and halfBlockOffsets stay null until init runs.
     */
    public MapSyncThread(WorldMap mapState) {
        // The first index is a record layer, not a layer id: 0 is the object layer (id 0), 1 the
        // ground layer (id 2) and 2 the top layer (id 3). Each cell holds the byte count of that
        // slot's records, and only a value above 0 is read as meaning the slot has records to
        // move, copy or clear.
        blockStatus = new short[3][9];

        // Rows 0 to 2 are the grid columns and rows 3 to 5 the grid rows. A straight move reads
        // three consecutive rows from moveTable's base by its step; direction 1 (base 3, step 1)
        // reads rows 3, 4 and 5, that is slots {0,1,2}, {3,4,5} and {6,7,8}.
        shiftTable = new byte[][]{
            new byte[]{0, 3, 6},
            new byte[]{1, 4, 7},
            new byte[]{2, 5, 8},
            new byte[]{0, 1, 2},
            new byte[]{3, 4, 5},
            new byte[]{6, 7, 8}
        };

        // Used in pairs: position n of row base is a source slot and position n of row base + step
        // its destination one block along the diagonal. Rows 0 and 1 pair 0 with 4, 3 with 7, 4
        // with 8 and 1 with 5; rows 2 and 3 pair 2 with 4, 1 with 3, 4 with 6 and 5 with 7.
        swapTable = new byte[][]{
            new byte[]{0, 3, 4, 1},
            new byte[]{4, 7, 8, 5},
            new byte[]{2, 1, 4, 5},
            new byte[]{4, 3, 6, 7}
        };

        // Indexed by the diagonal move's base, each row lists the five slots, one grid row plus
        // one grid column, whose tiles are zeroed after the four-block swap; row 0 zeroes slots 2,
        // 1, 0, 3 and 6, the top row and the left column.
        clearTable = new byte[][]{
            new byte[]{2, 1, 0, 3, 6},
            new byte[]{6, 7, 8, 5, 2},
            new byte[]{8, 5, 2, 1, 0},
            new byte[]{0, 3, 6, 7, 8}
        };

        // Odd directions point into shiftTable and even ones into swapTable; direction 4 is never
        // produced by run. For direction 7, base 5 and step -1 read shiftTable rows 5, 4 and 3, so
        // grid row 1 moves to row 0 and row 2 moves to row 1.
        moveTable = new byte[][]{
            new byte[]{0, 1},
            new byte[]{3, 1},
            new byte[]{2, 1},
            new byte[]{0, 1},
            new byte[]{0, 0},
            new byte[]{2, -1},
            new byte[]{3, -1},
            new byte[]{5, -1},
            new byte[]{1, -1}
        };

        // Each entry is a row and column step across the world map, with the row step scaled by
        // grid.colCount: from center world 23 in a 10-column map, direction 1 (-1, 0) gives 13 and
        // direction 8 (1, 1) gives 34. The empty entry for 4 is skipped by computeNeighborIds and
        // is not issued as a move.
        neighborOffsets = new byte[][]{
            new byte[]{-1, -1},
            new byte[]{-1, 0},
            new byte[]{-1, 1},
            new byte[]{0, -1},
            new byte[0],
            new byte[]{0, 1},
            new byte[]{1, -1},
            new byte[]{1, 0},
            new byte[]{1, 1}};

        // Serves two roles: after a move in direction d, entry d lists the slots that must be
        // refilled; in computeNeighborIds, entry e lists the slots that lie off the world map when
        // the center sits on edge or corner e. Entry 0 is the top row plus left column, entry 1
        // just the top row, and entry 4 is empty for an interior center.
        ringIndices = new byte[][]{
            new byte[]{0, 1, 3, 2, 6},
            new byte[]{1, 0, 2},
            new byte[]{2, 1, 5, 0, 8},
            new byte[]{3, 0, 6},
            new byte[0],
            new byte[]{5, 2, 8},
            new byte[]{6, 3, 7, 0, 8},
            new byte[]{7, 6, 8},
            new byte[]{8, 5, 7, 2, 6}
        };

        // init overwrites this with half the block width.
        viewThreshold = 30;
        // Starting true means that the first time run sees cacheUsed it also waits for
        // allDataArrived before clearing the flags.
        serverRequested = true;
        suspended = false;
        // run copies each command here before applying it; applyMove later rewrites the count in
        // its own command array, not in this copy.
        moveCommand = new byte[2];
        moving = false;

        // 数据初始化
        this.mapState = mapState;
        // Every entry is 0 until initNeighborRequests sets the center and marks absent neighbors
        // with -1.
        this.neighborIds = new short[9];
        this.neighborIdsCopy = new short[9];
        this.pendingRequests = new Vector();
        // Kept in use order: new entries are appended and entries that are hit are rotated to the
        // end, while trimCacheEntries looks from the front. The cap of 27 is checked before each
        // insert.
        this.cacheEntries = new Vector();
    }

    /**
     * 把九宫格中某一块的数据复制成一个缓冲块，整块为空时返回 null.
     */
    private CachedBlock createCacheEntry(String mapName, int mapId, int slot) {
        // Copies the slot's blockWidth rows of blockHeight cells into the entry starting at its
        // row 0 and column 0, so the entry holds the block in slot-local positions. With 60-cell
        // blocks, slot 5 covers grid rows 60 to 119 and columns 120 to 179.
        CachedBlock entry = new CachedBlock(this);
        int row = slot / 3 * blockWidth;
        int rowEnd = row + blockWidth;
        int column = slot % 3;
        int colStart = blockHeight * column;
        int target = 0;
        while (row < rowEnd) {
            System.arraycopy(this.mapState.tileFlags[row], colStart, entry.tileFlags[target], 0, blockHeight);
            System.arraycopy(this.mapState.tileData[row], colStart, entry.tileData[target], 0, blockHeight);
            row++;
            target++;
        }
        // A block whose 60 by 60 tile flags in the entry are all zero is not cached at all and
        // null is returned, so slots that were zeroed or never filled do not take cache space.
        boolean hasTiles = false;
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 60; x++) {
                if (entry.tileFlags[y][x] != 0) {
                    hasTiles = true;
                    break;
                }
            }
            if (hasTiles) {
                break;
            }
        }
        if (!hasTiles) {
            entry = null;
        } else {
            // The scan takes the first run of records whose slot matches and stops at the first
            // mismatch after it, which relies on one slot's records forming a single run, as
            // writeBlockData appends them. Coordinates are then reduced modulo the block size;
            // with 60-cell blocks, a record at grid row 75 in slot 3 is stored as row 15.
            int length = this.mapState.groundLayer.length;
            if (blockStatus[1][slot] > 0) {
                int start = 0;
                int count = 0;
                for (int n = 0; n < length; n += 6) {
                    int recordX = this.mapState.groundLayer[n] & 0xff;
                    int recordY = this.mapState.groundLayer[n + 1] & 0xff;
                    if (recordX / blockWidth * 3 + recordY / blockHeight == slot) {
                        if (count == 0) {
                            start = n;
                        }
                        count++;
                    } else if (count > 0) {
                        break;
                    }
                }
                entry.groundLayer = new byte[count * 6];
                System.arraycopy(this.mapState.groundLayer, start, entry.groundLayer, 0, count * 6);
                for (int n = 0; n < entry.groundLayer.length; n += 6) {
                    int recordX = entry.groundLayer[n] & 0xff;
                    int recordY = entry.groundLayer[n + 1] & 0xff;
                    entry.groundLayer[n] = (byte) (recordX % blockWidth);
                    entry.groundLayer[n + 1] = (byte) (recordY % blockHeight);
                }
            } else {
                entry.groundLayer = new byte[0];
            }
            // The object layer goes through the same run search and reduction to local
            // coordinates, gated on its own blockStatus row; an empty array stands for no records.
            if (blockStatus[0][slot] > 0) {
                int objectLength = this.mapState.objectLayer.length;
                int start = 0;
                int count = 0;
                for (int n = 0; n < objectLength; n += 6) {
                    int recordX = this.mapState.objectLayer[n] & 0xff;
                    int recordY = this.mapState.objectLayer[n + 1] & 0xff;
                    if (recordX / blockWidth * 3 + recordY / blockHeight == slot) {
                        if (count == 0) {
                            start = n;
                        }
                        count++;
                    } else if (count > 0) {
                        break;
                    }
                }
                entry.objectLayer = new byte[count * 6];
                System.arraycopy(this.mapState.objectLayer, start, entry.objectLayer, 0, count * 6);
                for (int n = 0; n < entry.objectLayer.length; n += 6) {
                    int recordX = entry.objectLayer[n] & 0xff;
                    int recordY = entry.objectLayer[n + 1] & 0xff;
                    entry.objectLayer[n] = (byte) (recordX % blockWidth);
                    entry.objectLayer[n + 1] = (byte) (recordY % blockHeight);
                }
            } else {
                entry.objectLayer = new byte[0];
            }
            // The top layer is handled exactly like the other two, gated on blockStatus row 2.
            if (blockStatus[2][slot] > 0) {
                int topLength = this.mapState.topLayer.length;
                int start = 0;
                int count = 0;
                for (int n = 0; n < topLength; n += 6) {
                    int recordX = this.mapState.topLayer[n] & 0xff;
                    int recordY = this.mapState.topLayer[n + 1] & 0xff;
                    if (recordX / blockWidth * 3 + recordY / blockHeight == slot) {
                        if (count == 0) {
                            start = n;
                        }
                        count++;
                    } else if (count > 0) {
                        break;
                    }
                }
                entry.topLayer = new byte[count * 6];
                System.arraycopy(this.mapState.topLayer, start, entry.topLayer, 0, count * 6);
                for (int n = 0; n < entry.topLayer.length; n += 6) {
                    int recordX = entry.topLayer[n] & 0xff;
                    int recordY = entry.topLayer[n + 1] & 0xff;
                    entry.topLayer[n] = (byte) (recordX % blockWidth);
                    entry.topLayer[n + 1] = (byte) (recordY % blockHeight);
                }
            } else {
                entry.topLayer = new byte[0];
            }
            // Entries are keyed by both world id and scene name, so the same id from another scene
            // is a separate entry and never matches.
            entry.mapId = mapId;
            entry.mapName = mapName;
        }
        return entry;
    }

    /**
     * 将所有角色（冒险者、召唤兽等）按指定方向平移一个地图块。
     *
     * @param direction 移动方向（0-8）
     */
    private void shiftSprites(byte direction) {
        // Fighters get the pixel step on screenX and screenY and the cell step on every cell
        // field; sprY and tileY take the row component and sprX and tileX the column component,
        // the same pairing updatePlayerPosition uses for cellCol and cellRow. Direction 1 with
        // 60-cell blocks adds 60 to cellCol, so a hero at 29 lands at 89.
        int size = TargetManager.fighters.size();
        for (int n = 0; n < size; n++) {
            WorldObject sprite = (WorldObject) TargetManager.fighters.elementAt(n);
            sprite.screenX += halfBlockOffsets[direction][0];
            sprite.screenY += halfBlockOffsets[direction][1];
            sprite.cellCol += blockOffsets[direction][0];
            sprite.cellRow += blockOffsets[direction][1];
            sprite.sprY += blockOffsets[direction][0];
            sprite.sprX += blockOffsets[direction][1];
            sprite.tileY += blockOffsets[direction][0];
            sprite.tileX += blockOffsets[direction][1];
        }
        // Summons carry only a pixel position in path, so they take just the screen step.
        int summonCount = TargetManager.summons.size();
        for (int n = 0; n < summonCount; n++) {
            MapObject summon = (MapObject) TargetManager.summons.elementAt(n);
            summon.path.x += halfBlockOffsets[direction][0];
            summon.path.y += halfBlockOffsets[direction][1];
        }
        // Companion waypoints move only while the companion exists, is active and is not in state
        // 2; each waypoint is an int pair changed in place and written back at the same index.
        if (PacketHandler.getHero().companion != null && PacketHandler.getHero().companion.state != 2
            && PacketHandler.getHero().companion.active) {
            int pointCount = PacketHandler.getHero().companion.waypoints.size();
            for (int n = 0; n < pointCount; n++) {
                int[] point = (int[]) PacketHandler.getHero().companion.waypoints.elementAt(n);
                point[0] += halfBlockOffsets[direction][0];
                point[1] += halfBlockOffsets[direction][1];
                PacketHandler.getHero().companion.waypoints.setElementAt(point, n);
            }
        }
    }

    /**
     * 斜向平移时交换逻辑内存中的块数据.
     *
     * @param base 平移表的起点
     * @param step 平移表的步长
     */
    private void swapBlocks(byte base, byte step) {
        // Before any block is overwritten, each destination slot that held a world before the
        // move, judged by the old ids in neighborIdsCopy, is saved to the cache unless it is
        // already there, trimming first when the cache holds 27 entries.
        for (int n = 0; n < 4; n++) {
            if (neighborIdsCopy[swapTable[base + step][n]] >= 0) {
                int size = cacheEntries.size();
                boolean cached = false;
                for (int m = 0; m < size; m++) {
                    if (((CachedBlock) cacheEntries.elementAt(m)).mapId == neighborIdsCopy[swapTable[base + step][n]]
                        && mapState.grid.mapName.equals(((CachedBlock) cacheEntries.elementAt(m)).mapName)) {
                        cached = true;
                        break;
                    }
                }
                if (!cached) {
                    if (cacheEntries.size() >= 27) {
                        trimCacheEntries();
                    }
                    CachedBlock entry = createCacheEntry(mapState.grid.mapName,
                        neighborIdsCopy[swapTable[base + step][n]], swapTable[base + step][n]);
                    if (entry != null) {
                        cacheEntries.addElement(entry);
                    }
                }
            }
        }
        PacketHandler.getHero().pathQueue.size();
        // Each pair swapTable[base][n] to swapTable[base + step][n] moves one block a step along
        // the diagonal. Example: direction 8 has base 1 and step -1, giving 4 to 0, 7 to 3, 8 to 4
        // and 5 to 1. Slot 4 must move on before it is overwritten, so with step 1 the pairs run
        // from the last: direction 0 gives 1 to 5, 4 to 8, 3 to 7 and 0 to 4.
        for (int n = 0; n < 4; n++) {
            byte from = swapTable[base][step > 0 ? 3 - n : n];
            byte to = swapTable[base + step][step > 0 ? 3 - n : n];
            // Tiles are copied a row at a time from the source block to the destination block; the
            // records, path steps and units moved below get the same one-block shift so they stay
            // on these tiles.
            int targetRow = to / 3 * blockWidth;
            int targetCol = to % 3 * blockHeight;
            int sourceRow = from / 3 * blockWidth;
            int sourceCol = from % 3 * blockHeight;
            int sourceEnd = blockWidth + sourceRow;
            while (sourceRow < sourceEnd) {
                System.arraycopy(mapState.tileFlags[sourceRow], sourceCol, mapState.tileFlags[targetRow], targetCol, blockHeight);
                System.arraycopy(mapState.tileData[sourceRow], sourceCol, mapState.tileData[targetRow], targetCol, blockHeight);
                sourceRow++;
                targetRow++;
            }
            // Records and units still sitting in the destination are dropped first, so the
            // arriving block's records do not mix with the old ones; this happens only when the
            // destination held a world before the move.
            if (neighborIdsCopy[to] >= 0) {
                if (blockStatus[1][to] > 0) {
                    clearBlockData(2, to);
                    blockStatus[1][to] = 0;
                }
                if (blockStatus[0][to] > 0) {
                    clearBlockData(0, to);
                    blockStatus[0][to] = 0;
                }
                if (blockStatus[2][to] > 0) {
                    clearBlockData(3, to);
                    blockStatus[2][to] = 0;
                }
                clearBlockData(4, to);
            }
            // Records in from shift by one block on both axes: a delta of plus or minus 4 moves
            // down-right or up-left, adding (60, 60) for 0 to 4 with 60-cell blocks; plus or minus
            // 2 moves down-left or up-right, so 2 to 4 adds 60 to the row and subtracts 60 from
            // the column. The byte count then moves with the block.
            if (blockStatus[1][from] > 0) {
                for (int m = 0; m < mapState.groundLayer.length; m += 6) {
                    if ((mapState.groundLayer[m] & 0xff) / blockWidth * 3 + (mapState.groundLayer[m + 1] & 0xff) / blockHeight == from) {
                        if (Math.abs(to - from) == 4) {
                            mapState.groundLayer[m] += blockWidth * ((to - from) / 4);
                            mapState.groundLayer[m + 1] += blockHeight * ((to - from) / 4);
                        } else if (Math.abs(to - from) == 2) {
                            mapState.groundLayer[m] += blockWidth * ((to - from) / 2);
                            mapState.groundLayer[m + 1] -= blockHeight * ((to - from) / 2);
                        }
                    }
                }
                blockStatus[1][to] = blockStatus[1][from];
                blockStatus[1][from] = 0;
            }
            // The object layer takes the same shift as the ground layer, and its byte count moves
            // from from to to.
            if (blockStatus[0][from] > 0) {
                for (int m = 0; m < mapState.objectLayer.length; m += 6) {
                    if ((mapState.objectLayer[m] & 0xff) / blockWidth * 3 + (mapState.objectLayer[m + 1] & 0xff) / blockHeight == from) {
                        if (Math.abs(to - from) == 4) {
                            mapState.objectLayer[m] += blockWidth * ((to - from) / 4);
                            mapState.objectLayer[m + 1] += blockHeight * ((to - from) / 4);
                        } else if (Math.abs(to - from) == 2) {
                            mapState.objectLayer[m] += blockWidth * ((to - from) / 2);
                            mapState.objectLayer[m + 1] -= blockHeight * ((to - from) / 2);
                        }
                    }
                }
                blockStatus[0][to] = blockStatus[0][from];
                blockStatus[0][from] = 0;
            }
            // The top layer takes the same shift, and its byte count moves too.
            if (blockStatus[2][from] > 0) {
                for (int m = 0; m < mapState.topLayer.length; m += 6) {
                    if ((mapState.topLayer[m] & 0xff) / blockWidth * 3 + (mapState.topLayer[m + 1] & 0xff) / blockHeight == from) {
                        if (Math.abs(to - from) == 4) {
                            mapState.topLayer[m] += blockWidth * ((to - from) / 4);
                            mapState.topLayer[m + 1] += blockHeight * ((to - from) / 4);
                        } else if (Math.abs(to - from) == 2) {
                            mapState.topLayer[m] += blockWidth * ((to - from) / 2);
                            mapState.topLayer[m + 1] -= blockHeight * ((to - from) / 2);
                        }
                    }
                }
                blockStatus[2][to] = blockStatus[2][from];
                blockStatus[2][from] = 0;
            }
            // 更新所有角色寻路队列中的目标格子
            int count = TargetManager.count();
            // Path steps store tileIndex as row * worldHeight + col, and steps lying in from get
            // the same one-block shift. With worldHeight 180, index 10 (row 0, column 10) moving
            // from 0 to 4 becomes row 60, column 70, index 10870.
            for (int m = 0; m < count; m++) {
                WorldObject obj = TargetManager.getAt(m);
                if (obj instanceof Actor) {
                    int pathSize = ((Actor) obj).pathQueue.size();
                    if (pathSize > 0) {
                        for (int index = 0; index < pathSize; index++) {
                            PathStep node = (PathStep) ((Actor) obj).pathQueue.elementAt(index);
                            int col = node.tileIndex % worldHeight;
                            int row = node.tileIndex / worldHeight;
                            if (row / blockWidth * 3 + col / blockHeight == from) {
                                int delta = to - from;
                                if (Math.abs(delta) == 4) {
                                    row += blockWidth * delta / 4;
                                    col += delta * blockHeight / 4;
                                } else if (Math.abs(delta) == 2) {
                                    row += blockWidth * delta / 2;
                                    col -= delta * blockHeight / 2;
                                }
                                node.tileIndex = row * worldHeight + col;
                            }
                        }
                    }
                }
            }
            // Map units lying in from get the same coordinate shift as the records.
            int unitCount = mapState.units.size();
            if (unitCount > 0) {
                for (int m = 0; m < unitCount; m++) {
                    MapUnit record = (MapUnit) mapState.units.elementAt(m);
                    if (record.cellX / blockWidth * 3 + record.cellY / blockHeight == from) {
                        if (Math.abs(to - from) == 4) {
                            record.cellX += blockWidth * ((to - from) / 4);
                            record.cellY += blockHeight * ((to - from) / 4);
                        } else if (Math.abs(to - from) == 2) {
                            record.cellX += blockWidth * ((to - from) / 2);
                            record.cellY -= blockHeight * ((to - from) / 2);
                        }
                    }
                }
            }
        }
        // After the four moves, the five slots from clearTable have their tiles zeroed, so slots
        // whose world does not exist read as empty and the rest are filled again by applyMove's
        // refill loop.
        for (int n = 0; n < 5; n++) {
            int row = clearTable[base][n] / 3 * blockWidth;
            int rowEnd = row + blockWidth;
            int colStart = clearTable[base][n] % 3 * blockHeight;
            int colEnd = colStart + blockHeight;
            for (; row < rowEnd; row++) {
                for (int col = colStart; col < colEnd; col++) {
                    mapState.tileFlags[row][col] = 0;
                    mapState.tileData[row][col] = 0;
                }
            }
        }
        GameUtil.init();
    }

    /**
     * 把已经获得的图层2,0,3,4的相关数据写到逻辑地图中
     *
     * @param layer 图层索引：0=建筑，2=地表，3=上层，4=单元。
     * @param slot  目标九宫格索引（0-8）。
     * @param data  要写入的 6 字节记录数组。
     */
    private void writeBlockData(int layer, byte slot, byte[] data) {
        // Layer 4 ignores data: it walks every unit in grid.mapUnits, finds the world each one
        // lies in from its world coordinates, and keeps only those whose world sits in this slot.
        // With 60-cell sectors and colCount 10, a unit at (130, 70) lies in world 2 * 10 + 1 = 21.
        if (layer == 4) {
            int size = this.mapState.grid.mapUnits.size();
            for (int n = 0; n < size; n++) {
                MapUnit record = (MapUnit) this.mapState.grid.mapUnits.elementAt(n);
                short recordX = record.cellX;
                short recordY = record.cellY;
                int sector = recordX / this.mapState.grid.sectorWidth * this.mapState.grid.colCount
                    + recordY / this.mapState.grid.sectorHeight;
                byte sectorSlot = this.mapState.sectors.indexOf((short) sector);
                if (sectorSlot == slot) {
                    // The local position plus the slot origin gives the grid cell; for that unit
                    // in slot 4, cellCol is 60 + 10 = 70 and cellRow is 60 + 10 = 70.
                    int localX = recordX % this.mapState.grid.sectorWidth;
                    int localY = recordY % this.mapState.grid.sectorHeight;
                    int cellCol = sectorSlot / 3 * this.mapState.grid.sectorWidth + localX;
                    int cellRow = sectorSlot % 3 * this.mapState.grid.sectorHeight + localY;
                    // Kinds 2, 5 and 6 become Monster fighters; every other kind is copied with
                    // its grid cell into the unit list of the map returned by
                    // PacketHandler.getMap.
                    if (record.kind != 6 && record.kind != 2 && record.kind != 5) {
                        MapUnit copy = new MapUnit(record.name, (short) cellCol, (short) cellRow, record.state, record.kind);
                        PacketHandler.getMap().units.addElement(copy);
                    } else {
                        // 这几类单元以角色的形式出现在地图上
                        Monster monster = new Monster();
                        // Stage 100 is how clearBlockData recognises these fighters when their
                        // slot is cleared. The world row goes into cellY and the world column into
                        // cellX, the same order updatePlayerPosition uses for the hero.
                        monster.stage = 100;
                        monster.cellY = record.cellX;
                        monster.cellX = record.cellY;
                        monster.cellCol = (short) cellCol;
                        monster.cellRow = (short) cellRow;
                        monster.screenX = this.mapState.pixelX(monster.cellCol, monster.cellRow);
                        monster.screenY = this.mapState.pixelY(monster.cellCol, monster.cellRow);
                        monster.originX = this.mapState.grid.originXOf(monster.cellY, monster.cellX);
                        monster.originY = this.mapState.grid.originYOf(monster.cellY, monster.cellX);
                        monster.label = record.name;
                        monster.labelOffset = 90;
                        monster.load("-1:613::");
                        TargetManager.fighters.addElement(monster);
                        // setOccupied(..., true) here pairs with the setOccupied(..., false) in
                        // clearBlockData when the monster is removed.
                        PacketHandler.getMap().setOccupied(monster.cellCol, monster.cellRow, true);
                    }
                }
            }
            return;
        }
        // For layers 0, 2 and 3 a new array replaces the layer: old records come first and the new
        // ones are appended as one run, converted from slot-local to grid coordinates. In slot 5
        // with 60-cell blocks, 60 is added to byte 0 and 120 to byte 1, so (10, 20) becomes (70,
        // 140).
        int length = data.length;
        int oldLength;
        if (layer == 0) {
            oldLength = this.mapState.objectLayer.length;
        } else if (layer == 2) {
            oldLength = this.mapState.groundLayer.length;
        } else if (layer == 3) {
            oldLength = this.mapState.topLayer.length;
        } else {
            oldLength = 0;
        }
        byte[] merged = new byte[oldLength + length];
        if (layer == 0) {
            System.arraycopy(this.mapState.objectLayer, 0, merged, 0, oldLength);
        } else if (layer == 2) {
            System.arraycopy(this.mapState.groundLayer, 0, merged, 0, oldLength);
        } else if (layer == 3) {
            System.arraycopy(this.mapState.topLayer, 0, merged, 0, oldLength);
        }
        for (int n = 0; n < length; n += 6) {
            merged[oldLength + n] = (byte) (data[n] + slot / 3 * blockWidth);
            merged[oldLength + n + 1] = (byte) (data[n + 1] + slot % 3 * blockHeight);
            merged[oldLength + n + 2] = data[n + 2];
            merged[oldLength + n + 3] = data[n + 3];
            merged[oldLength + n + 4] = data[n + 4];
            merged[oldLength + n + 5] = data[n + 5];
        }
        // Only the array of the given layer is replaced; callers store the byte count in
        // blockStatus afterwards.
        if (layer == 0) {
            this.mapState.objectLayer = merged;
        } else {
            if (layer == 2) {
                this.mapState.groundLayer = merged;
                return;
            }
            if (layer == 3) {
                this.mapState.topLayer = merged;
            }
        }
    }

    /**
     * 在逻辑图层数据中把 startID 块的要素移动到 aimID 块，适用于直向平移。
     *
     * @param layer   图层标识符
     * @param startID 源地图块索引（0-8）
     * @param aimID   目标地图块索引（0-8）
     */
    private void moveBlockData(int layer, int startID, int aimID) {
        String str = "startID===" + startID + "aimID===" + aimID;
        GameUtil.init();
        // Records in startID move by one block in place, so runs and their order stay intact: a
        // delta of plus or minus 1 is a column step and changes byte 1 by blockHeight, a delta of
        // plus or minus 3 is a row step and changes byte 0 by blockWidth. For 4 to 7 with 60-cell
        // blocks, a record at row 75 goes to row 135.
        if (layer == 0) {
            int length = this.mapState.objectLayer.length;
            for (int n = 0; n < length; n += 6) {
                int recordX = this.mapState.objectLayer[n] & 0xff;
                int recordY = this.mapState.objectLayer[n + 1] & 0xff;
                if (recordX / blockWidth * 3 + recordY / blockHeight == startID) {
                    if (Math.abs(aimID - startID) == 1) {
                        this.mapState.objectLayer[n + 1] = (byte) (recordY + blockHeight * (aimID - startID));
                    } else if (Math.abs(aimID - startID) == 3) {
                        int shift = blockWidth * ((aimID - startID) / 3);
                        this.mapState.objectLayer[n] = (byte) (recordX + shift);
                    }
                }
            }
            return;
        }
        if (layer == 2) {
            int length = this.mapState.groundLayer.length;
            for (int n = 0; n < length; n += 6) {
                int recordX = this.mapState.groundLayer[n] & 0xff;
                int recordY = this.mapState.groundLayer[n + 1] & 0xff;
                if (recordX / blockWidth * 3 + recordY / blockHeight == startID) {
                    if (Math.abs(aimID - startID) == 1) {
                        this.mapState.groundLayer[n + 1] = (byte) (recordY + blockHeight * (aimID - startID));
                    } else if (Math.abs(aimID - startID) == 3) {
                        int shift = blockWidth * ((aimID - startID) / 3);
                        this.mapState.groundLayer[n] = (byte) (recordX + shift);
                    }
                }
            }
        } else if (layer == 3) {
            int length = this.mapState.topLayer.length;
            for (int n = 0; n < length; n += 6) {
                int recordX = this.mapState.topLayer[n] & 0xff;
                int recordY = this.mapState.topLayer[n + 1] & 0xff;
                if (recordX / blockWidth * 3 + recordY / blockHeight == startID) {
                    if (Math.abs(aimID - startID) == 1) {
                        this.mapState.topLayer[n + 1] = (byte) (recordY + blockHeight * (aimID - startID));
                    } else if (Math.abs(aimID - startID) == 3) {
                        int shift = blockWidth * ((aimID - startID) / 3);
                        this.mapState.topLayer[n] = (byte) (recordX + shift);
                    }
                }
            }
        } else if (layer == 4) {
            // Units use cellX and cellY the same way records use bytes 0 and 1.
            int size = this.mapState.units.size();
            for (int n = 0; n < size; n++) {
                MapUnit record = (MapUnit) this.mapState.units.elementAt(n);
                if (record.cellX / blockWidth * 3 + record.cellY / blockHeight == startID) {
                    if (Math.abs(aimID - startID) == 1) {
                        record.cellY += blockHeight * (aimID - startID);
                    } else if (Math.abs(aimID - startID) == 3) {
                        record.cellX = (short) (blockWidth * ((aimID - startID) / 3) + record.cellX);
                    }
                }
            }
        }
    }

    /**
     * 核心方法：按移动命令平移九宫格和地图数据，
     * 已缓冲的块直接写入，缺少的块向服务器请求。
     *
     * @param command 移动命令 [方向, 预计请求数]
     */
    private void applyMove(byte[] command) {
        // 将当前 neighborIds 保存到 neighborIdsCopy
        System.arraycopy(neighborIds, 0, this.neighborIdsCopy, 0, this.neighborIdsCopy.length);
        // 根据移动方向更新中心世界ID
        neighborIds[4] = (short) (neighborIds[4] + neighborOffsets[command[0]][0] * mapState.grid.colCount
            + neighborOffsets[command[0]][1]);
        // The center has already moved by one world, for example 23 to 13 in a 10-column map for
        // direction 1; the eight neighbors are rebuilt from it, while neighborIdsCopy keeps the
        // old ids that the cache saves and block moves below must use.
        clearNeighborIds();
        computeNeighborIds();
        // 奇数方向为直向移动，一次平移一行或一列
        if (command[0] % 2 != 0) {
            // Straight moves shift two lines in order, middle to target and then source to middle,
            // so the middle line moves on before it is overwritten; the target line is cached
            // first because its contents are lost. For direction 1 the target is slots {6,7,8},
            // the middle {3,4,5} and the source {0,1,2}.
            byte base = moveTable[command[0]][0];
            byte step = moveTable[command[0]][1];
            for (int n = 0; n < 3; n++) {
                if (this.neighborIdsCopy[shiftTable[base + step + step][n]] >= 0) {
                    int size = cacheEntries.size();
                    boolean cached = false;
                    for (int m = 0; m < size; m++) {
                        CachedBlock entry = (CachedBlock) cacheEntries.elementAt(m);
                        if (entry.mapId == this.neighborIdsCopy[shiftTable[base + step + step][n]]
                            && mapState.grid.mapName.equals(entry.mapName)) {
                            cached = true;
                            break;
                        }
                    }
                    if (!cached) {
                        if (cacheEntries.size() >= 27) {
                            trimCacheEntries();
                        }
                        CachedBlock entry = createCacheEntry(mapState.grid.mapName,
                            this.neighborIdsCopy[shiftTable[base + step + step][n]], shiftTable[base + step + step][n]);
                        if (entry != null) {
                            cacheEntries.addElement(entry);
                        }
                    }
                }
            }
            // 中间一排移到目标一排
            for (int n = 0; n < 3; n++) {
                byte target = shiftTable[base + step + step][n];
                byte middle = shiftTable[base + step][n];
                int targetRow = target / 3 * blockWidth;
                int targetCol = target % 3 * blockHeight;
                int sourceRow = middle / 3 * blockWidth;
                int sourceCol = middle % 3 * blockHeight;
                int sourceEnd = blockWidth + sourceRow;
                while (sourceRow < sourceEnd) {
                    System.arraycopy(mapState.tileFlags[sourceRow], sourceCol, mapState.tileFlags[targetRow], targetCol, blockHeight);
                    System.arraycopy(mapState.tileData[sourceRow], sourceCol, mapState.tileData[targetRow], targetCol, blockHeight);
                    sourceRow++;
                    targetRow++;
                }
                // As in swapBlocks, the old records and units of a target that held a world are
                // removed before the middle line's records arrive.
                if (this.neighborIdsCopy[target] >= 0) {
                    if (blockStatus[1][target] > 0) {
                        String str = "删除1层数据的世界ID是：" + (int) this.neighborIdsCopy[target];
                        GameUtil.init();
                        clearBlockData(2, target);
                        blockStatus[1][target] = 0;
                    }
                    if (blockStatus[0][target] > 0) {
                        String str = "删除0层数据的世界ID是：" + (int) this.neighborIdsCopy[target];
                        GameUtil.init();
                        clearBlockData(0, target);
                        blockStatus[0][target] = 0;
                    }
                    if (blockStatus[2][target] > 0) {
                        String str = "删除3层数据的世界ID是：" + (int) this.neighborIdsCopy[target];
                        GameUtil.init();
                        clearBlockData(3, target);
                        blockStatus[2][target] = 0;
                    }
                    clearBlockData(4, target);
                }
                // 更新寻路队列中的目标格子
                int pathSize = PacketHandler.getHero().pathQueue.size();
                if (pathSize > 0) {
                    for (int m = 0; m < pathSize; m++) {
                        PathStep node = (PathStep) PacketHandler.getHero().pathQueue.elementAt(m);
                        int col = node.tileIndex % worldHeight;
                        int row = node.tileIndex / worldHeight;
                        if (row / blockWidth * 3 + col / blockHeight == middle) {
                            int delta = target - middle;
                            if (Math.abs(delta) == 1) {
                                col += delta * blockHeight;
                            } else if (Math.abs(delta) == 3) {
                                row += delta / 3 * blockWidth;
                            }
                            node.tileIndex = row * worldHeight + col;
                        }
                    }
                }
                // Record counts move with their block, leaving the middle slot marked empty for
                // the source block.
                if (blockStatus[1][middle] > 0) {
                    moveBlockData(2, middle, target);
                    blockStatus[1][target] = blockStatus[1][middle];
                    blockStatus[1][middle] = 0;
                }
                if (blockStatus[0][middle] > 0) {
                    moveBlockData(0, middle, target);
                    blockStatus[0][target] = blockStatus[0][middle];
                    blockStatus[0][middle] = 0;
                }
                if (blockStatus[2][middle] > 0) {
                    moveBlockData(3, middle, target);
                    blockStatus[2][target] = blockStatus[2][middle];
                    blockStatus[2][middle] = 0;
                }
                moveBlockData(4, middle, target);
            }
            // 起始一排移到中间一排
            for (int n = 0; n < 3; n++) {
                byte middle = shiftTable[base + step][n];
                byte source = shiftTable[base][n];
                int targetRow = middle / 3 * blockWidth;
                int targetCol = middle % 3 * blockHeight;
                int sourceRow = source / 3 * blockWidth;
                int sourceCol = source % 3 * blockHeight;
                int sourceEnd = blockWidth + sourceRow;
                while (sourceRow < sourceEnd) {
                    System.arraycopy(mapState.tileFlags[sourceRow], sourceCol, mapState.tileFlags[targetRow], targetCol, blockHeight);
                    System.arraycopy(mapState.tileData[sourceRow], sourceCol, mapState.tileData[targetRow], targetCol, blockHeight);
                    sourceRow++;
                    targetRow++;
                }
                // For the source-to-middle step every Actor's path queue is remapped with the same
                // arithmetic.
                int count = TargetManager.count();
                for (int m = 0; m < count; m++) {
                    WorldObject obj = TargetManager.getAt(m);
                    if (obj instanceof Actor) {
                        int pathSize = ((Actor) obj).pathQueue.size();
                        if (pathSize > 0) {
                            for (int index = 0; index < pathSize; index++) {
                                PathStep node = (PathStep) ((Actor) obj).pathQueue.elementAt(index);
                                int col = node.tileIndex % worldHeight;
                                int row = node.tileIndex / worldHeight;
                                if (row / blockWidth * 3 + col / blockHeight == source) {
                                    int delta = middle - source;
                                    if (Math.abs(delta) == 1) {
                                        col += delta * blockHeight;
                                    } else if (Math.abs(delta) == 3) {
                                        row += delta / 3 * blockWidth;
                                    }
                                    node.tileIndex = row * worldHeight + col;
                                }
                            }
                        }
                    }
                }
                if (blockStatus[1][source] > 0) {
                    moveBlockData(2, source, middle);
                    blockStatus[1][middle] = blockStatus[1][source];
                    blockStatus[1][source] = 0;
                }
                if (blockStatus[0][source] > 0) {
                    moveBlockData(0, source, middle);
                    blockStatus[0][middle] = blockStatus[0][source];
                    blockStatus[0][source] = 0;
                }
                if (blockStatus[2][source] > 0) {
                    moveBlockData(3, source, middle);
                    blockStatus[2][middle] = blockStatus[2][source];
                    blockStatus[2][source] = 0;
                }
                moveBlockData(4, source, middle);
            }
            // 不存在的世界清空地块
            for (int n = 0; n < 3; n++) {
                if (neighborIds[shiftTable[base][n]] == -1) {
                    int row = shiftTable[base][n] / 3 * blockWidth;
                    int rowEnd = row + blockWidth;
                    int colStart = shiftTable[base][n] % 3 * blockHeight;
                    int colEnd = colStart + blockHeight;
                    for (; row < rowEnd; row++) {
                        for (int col = colStart; col < colEnd; col++) {
                            mapState.tileFlags[row][col] = 0;
                            mapState.tileData[row][col] = 0;
                        }
                    }
                }
            }
            String str = "进行了3平移之后第0层数据长度="
                + mapState.objectLayer.length / 6 + "第二层数据长度=" + mapState.groundLayer.length / 6;
            GameUtil.init();
        } else {
            swapBlocks(moveTable[command[0]][0], moveTable[command[0]][1]);
        }
        // Sprites shift after the grid by the same block, so they stay on the same tiles in their
        // new grid positions.
        shiftSprites(command[0]);
        byte requested = 0;
        byte missing = 0;
        GameUtil.init();
        int ringLength = ringIndices[command[0]].length;
        for (int n = 0; n < ringLength; n++) {
            System.out.print(" " + (int) neighborIds[ringIndices[command[0]][n]]);
        }
        GameUtil.init();
        // Each slot uncovered by this move is filled from the cache when possible; otherwise
        // currentMapId is set and a request is sent, since sendMapRequest reads the id from that
        // field.
        int ringCount = ringIndices[command[0]].length;
        for (int n = 0; n < ringCount; n++) {
            currentMapId = neighborIds[ringIndices[command[0]][n]];
            // -1 表示该方向上的世界不存在
            if (currentMapId >= 0) {
                CachedBlock entry = findCacheEntry(currentMapId);
                if (entry != null) {
                    cacheUsed = true;
                    String str = "从缓冲里获取的地图ID是：" + (int) currentMapId
                        + "场景ID是：" + entry.mapName;
                    GameUtil.init();
                    // A cached block is pasted with the same steps as a server reply: tiles into
                    // the slot region, then the three record layers with their byte counts, then
                    // the units.
                    byte cell = ringIndices[command[0]][n];
                    for (int row = 0; row < mapState.grid.sectorWidth; row++) {
                        System.arraycopy(entry.tileFlags[row], 0, mapState.tileFlags[cell / 3 * blockWidth + row], cell % 3 * blockHeight, 60);
                        System.arraycopy(entry.tileData[row], 0, mapState.tileData[cell / 3 * blockWidth + row], cell % 3 * blockHeight, 60);
                    }
                    if (entry.groundLayer.length > 0) {
                        writeBlockData(2, cell, entry.groundLayer);
                        blockStatus[1][cell] = (short) entry.groundLayer.length;
                    }
                    if (entry.objectLayer.length > 0) {
                        writeBlockData(0, cell, entry.objectLayer);
                        blockStatus[0][cell] = (short) entry.objectLayer.length;
                    }
                    if (entry.topLayer.length > 0) {
                        writeBlockData(3, cell, entry.topLayer);
                        blockStatus[2][cell] = (short) entry.topLayer.length;
                    }
                    writeBlockData(4, cell, null);
                    // Rotating the hit to the end keeps recently used entries away from the front,
                    // where trimCacheEntries looks first.
                    cacheEntries = rotateCacheEntries(indexOfCacheEntry(currentMapId));
                    GameUtil.init();
                    for (int x = 0; x < 9; x++) {
                        System.out.print(" " + (int) blockStatus[0][x]);
                    }
                    GameUtil.init();
                    for (int x = 0; x < 9; x++) {
                        System.out.print(" " + (int) blockStatus[1][x]);
                    }
                    GameUtil.init();
                    String summary = "九宫格中第0层数据个数是：" + mapState.objectLayer.length / 6
                        + "    九宫格中第2层数据个数是：" + mapState.groundLayer.length / 6;
                    GameUtil.init();
                    continue;
                }
                serverRequested = true;
                sendMapRequest();
                String str = "客户端向服务器发送的地图ID是：" + (int) currentMapId;
                GameUtil.init();
                requested++;
            } else {
                missing++;
            }
        }
        // command[1] still holds the count run expected (3 or 5, the size of the ring); when every
        // slot in the ring is off the map, nothing will arrive, so the map is marked dirty at
        // once.
        if (missing == command[1]) {
            mapState.dirty = true;
            GameUtil.init();
        }
        GameUtil.init();
        // The same array is queued with the number of requests actually sent, and receiveMapData
        // counts it down; with no requests nothing is queued and run may shift again on its next
        // pass.
        command[1] = requested;
        String str = "向服务器请求了" + (int) requested + "张地图数据";
        GameUtil.init();
        if (command[1] > 0) {
            pendingRequests.addElement(command);
        }
    }

    /**
     * Linear search by world id and current scene name; returns null when nothing matches.
     */
    private CachedBlock findCacheEntry(short mapId) {
        int size = cacheEntries.size();
        for (int n = 0; n < size; n++) {
            CachedBlock entry = (CachedBlock) cacheEntries.elementAt(n);
            if (entry.mapId == mapId && mapState.grid.mapName.equals(entry.mapName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 将 index 处的缓冲块移到最后一位.
     */
    private Vector rotateCacheEntries(int index) {
        // Builds a new Vector without the entry and appends the entry at the end, and the caller
        // must store the result. An index of size - 1, which indexOfCacheEntry also returns for a
        // miss, returns the same Vector, so a miss changes nothing.
        int size = cacheEntries.size();
        if (index != size - 1) {
            Vector rotated = new Vector();
            CachedBlock moved = null;
            for (int n = 0; n < size; n++) {
                if (n == index) {
                    moved = (CachedBlock) cacheEntries.elementAt(n);
                } else {
                    rotated.addElement(cacheEntries.elementAt(n));
                }
            }
            rotated.addElement(moved);
            return rotated;
        }
        return cacheEntries;
    }

    /**
     * Returns the last index when nothing matches, which is -1 for an empty cache;
     * rotateCacheEntries treats both as no change.
     */
    private int indexOfCacheEntry(int mapId) {
        int size = cacheEntries.size();
        for (int n = 0; n < size; n++) {
            CachedBlock entry = (CachedBlock) cacheEntries.elementAt(n);
            if (entry.mapId == mapId && mapState.grid.mapName.equals(entry.mapName)) {
                return n;
            }
        }
        return cacheEntries.size() - 1;
    }

    /**
     * 清除指定九宫格块中的某一个图层数据.
     *
     * @param layer 图层类型：0=建筑物，2=地面，3=上层，4=单元
     * @param slot  九宫格索引
     */
    private void clearBlockData(int layer, byte slot) {
        // Layers 0, 2 and 3 count every record in the slot and cut count * 6 bytes starting at the
        // first one, so one slot's records must form a single run. With records of slots 0, 4, 4
        // and 8, start is 6 and count is 2, leaving the records of slots 0 and 8; with no match
        // the array is left as it is.
        switch (layer) {
            case 0: {
                // 建筑层
                int length = mapState.objectLayer.length;
                int start = 0;
                int count = 0;
                for (int n = 0; n < length; n += 6) {
                    int recordX = mapState.objectLayer[n] & 0xff;
                    int recordY = mapState.objectLayer[n + 1] & 0xff;
                    if (recordX / blockWidth * 3 + recordY / blockHeight == slot) {
                        if (count == 0) {
                            start = n;
                        }
                        count++;
                    }
                }
                if (count > 0) {
                    byte[] remaining = new byte[mapState.objectLayer.length - count * 6];
                    System.arraycopy(mapState.objectLayer, 0, remaining, 0, start);
                    System.arraycopy(mapState.objectLayer, count * 6 + start, remaining, start, length - (count * 6 + start));
                    mapState.objectLayer = remaining;
                }
                break;
            }
            case 2: {
                // 地表层
                int length = mapState.groundLayer.length;
                int start = 0;
                int count = 0;
                for (int n = 0; n < length; n += 6) {
                    int recordX = mapState.groundLayer[n] & 0xff;
                    int recordY = mapState.groundLayer[n + 1] & 0xff;
                    if (recordX / blockWidth * 3 + recordY / blockHeight == slot) {
                        if (count == 0) {
                            start = n;
                        }
                        count++;
                    }
                }
                if (count > 0) {
                    byte[] remaining = new byte[mapState.groundLayer.length - count * 6];
                    System.arraycopy(mapState.groundLayer, 0, remaining, 0, start);
                    System.arraycopy(mapState.groundLayer, count * 6 + start, remaining, start, length - (count * 6 + start));
                    mapState.groundLayer = remaining;
                }
                break;
            }
            case 3: {
                // 上层
                int length = mapState.topLayer.length;
                int start = 0;
                int count = 0;
                for (int n = 0; n < length; n += 6) {
                    int recordX = mapState.topLayer[n] & 0xff;
                    int recordY = mapState.topLayer[n + 1] & 0xff;
                    if (recordX / blockWidth * 3 + recordY / blockHeight == slot) {
                        if (count == 0) {
                            start = n;
                        }
                        count++;
                    }
                }
                if (count > 0) {
                    byte[] remaining = new byte[mapState.topLayer.length - count * 6];
                    System.arraycopy(mapState.topLayer, 0, remaining, 0, start);
                    System.arraycopy(mapState.topLayer, count * 6 + start, remaining, start, length - (count * 6 + start));
                    mapState.topLayer = remaining;
                }
                break;
            }
            // Units are scanned backwards so a removal does not skip the next element; stage-100
            // fighters in the slot free their cell before they leave the fighter list.
            case 4:
                // 单元层数据
                for (int n = mapState.units.size() - 1; n >= 0; n--) {
                    MapUnit record = (MapUnit) mapState.units.elementAt(n);
                    short recordX = record.cellX;
                    short recordY = record.cellY;
                    if (recordX / blockWidth * 3 + recordY / blockHeight == slot) {
                        mapState.units.removeElement(record);
                    }
                }
                for (int n = TargetManager.fighters.size() - 1; n >= 0; n--) {
                    WorldObject obj = (WorldObject) TargetManager.fighters.elementAt(n);
                    if (obj.stage == 100) {
                        short col = obj.cellCol;
                        short row = obj.cellRow;
                        if (col / blockWidth * 3 + row / blockHeight == slot) {
                            PacketHandler.getMap().setOccupied(obj.cellCol, obj.cellRow, false);
                            TargetManager.fighters.removeElement(obj);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 加载最初的地图.
     */
    private void loadStartMaps() {
        // Any earlier queue is dropped, including the batch initNeighborRequests has just queued,
        // so this call's batch is the only one receiveMapData counts down.
        pendingRequests.removeAllElements();
        // The ready flag of PacketHandler.getMap() is lowered here; below, ready is raised on
        // mapState only when the center comes from the cache.
        PacketHandler.getMap().ready = false;
        currentMapId = neighborIds[4];
        CachedBlock entry = findCacheEntry(currentMapId);
        int requested;
        // When the center is cached it is pasted into slot 4 with the same steps as applyMove's
        // refill, and the map is made usable at once, even while neighbor requests are still
        // pending.
        if (entry != null) {
            cacheUsed = true;
            // 中心块
            for (int row = 0; row < mapState.grid.sectorWidth; row++) {
                System.arraycopy(entry.tileFlags[row], 0, mapState.tileFlags[blockWidth + row], blockHeight, 60);
                System.arraycopy(entry.tileData[row], 0, mapState.tileData[blockWidth + row], blockHeight, 60);
            }
            if (entry.groundLayer.length > 0) {
                writeBlockData(2, (byte) 4, entry.groundLayer);
                blockStatus[1][4] = (short) entry.groundLayer.length;
            }
            if (entry.objectLayer.length > 0) {
                writeBlockData(0, (byte) 4, entry.objectLayer);
                blockStatus[0][4] = (short) entry.objectLayer.length;
            }
            if (entry.topLayer.length > 0) {
                writeBlockData(3, (byte) 4, entry.topLayer);
                blockStatus[2][4] = (short) entry.topLayer.length;
            }
            writeBlockData(4, (byte) 4, null);
            cacheEntries = rotateCacheEntries(indexOfCacheEntry(currentMapId));
            mapState.ready = true;
            mapState.dirty = true;
            PacketHandler.getGame().setActive(true);
            requested = 0;
        } else {
            serverRequested = true;
            sendMapRequest();
            String str = "向服务器请求的地图ID是：" + (int) currentMapId
                + "这是人物所在的地图";
            GameUtil.init();
            requested = 1;
        }
        // Neighbors are filled from the cache or requested the same way; currentMapId is reused
        // for each one, so it is left holding the last neighbor checked.
        for (int n = 0; n < neighborIds.length; n++) {
            if (n != 4 && neighborIds[n] != -1) {
                currentMapId = neighborIds[n];
                CachedBlock neighbor = findCacheEntry(currentMapId);
                if (neighbor != null) {
                    cacheUsed = true;
                    String str = "从缓冲里获取的地图ID是：" + (int) neighborIds[n];
                    GameUtil.init();
                    byte cell = (byte) n;
                    for (int row = 0; row < mapState.grid.sectorWidth; row++) {
                        System.arraycopy(neighbor.tileFlags[row], 0, mapState.tileFlags[cell / 3 * blockWidth + row], cell % 3 * blockHeight, 60);
                        System.arraycopy(neighbor.tileData[row], 0, mapState.tileData[cell / 3 * blockWidth + row], cell % 3 * blockHeight, 60);
                    }
                    if (neighbor.groundLayer.length > 0) {
                        writeBlockData(2, cell, neighbor.groundLayer);
                        blockStatus[1][cell] = (short) neighbor.groundLayer.length;
                    }
                    if (neighbor.objectLayer.length > 0) {
                        writeBlockData(0, cell, neighbor.objectLayer);
                        blockStatus[0][cell] = (short) neighbor.objectLayer.length;
                    }
                    if (neighbor.topLayer.length > 0) {
                        writeBlockData(3, cell, neighbor.topLayer);
                        blockStatus[2][cell] = (short) neighbor.topLayer.length;
                    }
                    writeBlockData(4, cell, null);
                    cacheEntries = rotateCacheEntries(indexOfCacheEntry(currentMapId));
                    continue;
                }
                serverRequested = true;
                sendMapRequest();
                requested = (byte) (requested + 1);
                String str = "向服务器请求的地图ID是：" + (int) currentMapId;
                GameUtil.init();
            }
        }
        // request[0] stays 0; receiveMapData reads only the count.
        byte[] request = new byte[2];
        request[1] = (byte) requested;
        if (requested > 0) {
            pendingRequests.addElement(request);
        }
    }

    /**
     * 缓冲已满时删除一个缓冲块：优先删除其他场景的块，否则删除第一个非中心世界的块.
     */
    private void trimCacheEntries() {
        // When the front entry is from another scene it is removed at once; otherwise the first
        // entry of another scene anywhere in the cache goes, and failing that the first entry that
        // is not the current center world. Callers invoke this only at 27 entries, so index 0
        // exists.
        CachedBlock first = (CachedBlock) cacheEntries.elementAt(0);
        if (mapState.grid.mapName.equals(first.mapName)) {
            int size = cacheEntries.size();
            boolean removed = false;
            for (int n = 0; n < size; n++) {
                CachedBlock entry = (CachedBlock) cacheEntries.elementAt(n);
                if (!mapState.grid.mapName.equals(entry.mapName)) {
                    cacheEntries.removeElementAt(n);
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                int remaining = cacheEntries.size();
                for (int n = 0; n < remaining; n++) {
                    if (((CachedBlock) cacheEntries.elementAt(n)).mapId != neighborIds[4]) {
                        cacheEntries.removeElementAt(n);
                        return;
                    }
                }
            }
            return;
        }
        cacheEntries.removeElementAt(0);
    }

    /**
     * 将中心以外的 8 个世界ID设为 -1
     */
    private void clearNeighborIds() {
        // Leaves the center id in slot 4 so computeNeighborIds can derive the other eight from it.
        int length = neighborIds.length;
        for (int n = 0; n < length; n++) {
            if (n != 4) {
                neighborIds[n] = -1;
            }
        }
    }

    /**
     * 计算并设置九宫格相邻世界的 ID。
     */
    private void computeNeighborIds() {
        int edge = 2;
        // worldRowCount holds rowCount and worldColCount holds colCount (see init). The arithmetic
        // path is used only with at least three worlds in each direction.
        if (worldRowCount >= 3 && worldColCount >= 3) {
            // Neighbors are first computed as if the center had all eight, then those off the map
            // are cleared by edge code.
            for (int n = 0; n < 9; n++) {
                if (n != 4) {
                    neighborIds[n] = (short) (neighborIds[4] + neighborOffsets[n][0] * mapState.grid.colCount
                        + neighborOffsets[n][1]);
                }
            }
            // 判断中心世界是否处于世界地图的边缘
            short center = neighborIds[4];
            // Edge codes follow the slot numbering: 0 top-left, 2 top-right (the initial value,
            // kept when the center is colCount - 1), 6 bottom-left, 8 bottom-right, then 1, 5, 7
            // and 3 for the top, right, bottom and left sides, and 4 for the interior. In a 4 by 5
            // map, center 4 gets code 2 and clears slots 2, 1, 5, 0 and 8.
            if (center == 0) {
                edge = 0;
            } else if (center != mapState.grid.colCount - 1) {
                if (center == (mapState.grid.rowCount - 1) * mapState.grid.colCount) {
                    edge = 6;
                } else if (center == mapState.grid.rowCount * mapState.grid.colCount - 1) {
                    edge = 8;
                } else if (center > 0 && center < mapState.grid.colCount - 1) {
                    edge = 1;
                } else if ((center + 1) % mapState.grid.colCount == 0) {
                    edge = 5;
                } else if (center < mapState.grid.rowCount * mapState.grid.colCount - 1
                    && center > (mapState.grid.rowCount - 1) * mapState.grid.colCount) {
                    edge = 7;
                } else if (center % mapState.grid.colCount == 0) {
                    edge = 3;
                } else {
                    edge = 4;
                }
            }
            int length = ringIndices[edge].length;
            for (int n = 0; n < length; n++) {
                neighborIds[ringIndices[edge][n]] = -1;
            }
            return;
        }
        // Maps smaller than 3 by 3 use fixed tables: a 1 by 1 map keeps only the center, and in
        // each table the listed slots are the worlds that exist around that center id, while all
        // others stay -1. In a 2 by 2 map, center 0 fills the right, below and below-right slots
        // with 1, 2 and 3.
        if (worldRowCount != 1 || worldColCount != 1) {
            if (worldRowCount == 2 && worldColCount == 2) {
                if (neighborIds[4] == 0) {
                    neighborIds[5] = 1;
                    neighborIds[7] = 2;
                    neighborIds[8] = 3;
                } else if (neighborIds[4] == 1) {
                    neighborIds[3] = 0;
                    neighborIds[6] = 2;
                    neighborIds[7] = 3;
                } else if (neighborIds[4] == 2) {
                    neighborIds[1] = 0;
                    neighborIds[2] = 1;
                    neighborIds[5] = 3;
                } else if (neighborIds[4] == 3) {
                    neighborIds[0] = 0;
                    neighborIds[1] = 1;
                    neighborIds[3] = 2;
                }
            } else if (worldRowCount == 1 && worldColCount == 2) {
                if (neighborIds[4] == 0) {
                    neighborIds[5] = 1;
                } else if (neighborIds[4] == 1) {
                    neighborIds[3] = 0;
                }
            } else if (worldRowCount == 2 && worldColCount == 1) {
                if (neighborIds[4] == 0) {
                    neighborIds[7] = 1;
                } else if (neighborIds[4] == 1) {
                    neighborIds[1] = 0;
                }
            } else if (worldRowCount == 1 && worldColCount == 3) {
                if (neighborIds[4] == 0) {
                    neighborIds[5] = 1;
                } else if (neighborIds[4] == 1) {
                    neighborIds[3] = 0;
                    neighborIds[5] = 2;
                } else if (neighborIds[4] == 2) {
                    neighborIds[3] = 1;
                }
            } else if (worldRowCount == 3 && worldColCount == 1) {
                if (neighborIds[4] == 0) {
                    neighborIds[7] = 1;
                } else if (neighborIds[4] == 1) {
                    neighborIds[1] = 0;
                    neighborIds[7] = 2;
                } else if (neighborIds[4] == 2) {
                    neighborIds[1] = 1;
                }
            } else if (worldRowCount == 2 && worldColCount == 3) {
                if (neighborIds[4] == 0) {
                    neighborIds[5] = 1;
                    neighborIds[7] = 3;
                    neighborIds[8] = 4;
                } else if (neighborIds[4] == 1) {
                    neighborIds[3] = 0;
                    neighborIds[5] = 2;
                    neighborIds[6] = 3;
                    neighborIds[7] = 4;
                    neighborIds[8] = 5;
                } else if (neighborIds[4] == 2) {
                    neighborIds[3] = 1;
                    neighborIds[6] = 4;
                    neighborIds[7] = 5;
                } else if (neighborIds[4] == 3) {
                    neighborIds[1] = 0;
                    neighborIds[2] = 1;
                    neighborIds[5] = 4;
                } else if (neighborIds[4] == 4) {
                    neighborIds[0] = 0;
                    neighborIds[1] = 1;
                    neighborIds[2] = 2;
                    neighborIds[3] = 3;
                    neighborIds[5] = 5;
                } else if (neighborIds[4] == 5) {
                    neighborIds[0] = 1;
                    neighborIds[1] = 2;
                    neighborIds[3] = 4;
                }
            } else if (worldRowCount == 3 && worldColCount == 2) {
                if (neighborIds[4] == 0) {
                    neighborIds[5] = 1;
                    neighborIds[7] = 2;
                    neighborIds[8] = 3;
                } else if (neighborIds[4] == 1) {
                    neighborIds[3] = 0;
                    neighborIds[6] = 2;
                    neighborIds[7] = 3;
                } else if (neighborIds[4] == 2) {
                    neighborIds[1] = 0;
                    neighborIds[2] = 1;
                    neighborIds[5] = 3;
                    neighborIds[7] = 4;
                    neighborIds[8] = 5;
                } else if (neighborIds[4] == 3) {
                    neighborIds[0] = 0;
                    neighborIds[1] = 1;
                    neighborIds[3] = 2;
                    neighborIds[6] = 4;
                    neighborIds[7] = 5;
                } else if (neighborIds[4] == 4) {
                    neighborIds[1] = 2;
                    neighborIds[2] = 3;
                    neighborIds[5] = 5;
                } else if (neighborIds[4] == 5) {
                    neighborIds[0] = 2;
                    neighborIds[1] = 3;
                    neighborIds[3] = 4;
                }
            }
        }
    }

    /**
     * 使用当前位置计算九宫格并登记初始的地图请求。
     */
    private void initNeighborRequests() {
        // The center id comes from the hero's world row and column, so updatePlayerPosition must
        // run first. The queued count is the number of existing worlds, center included, and
        // nothing is queued when screenState is 12.
        int count = 0;
        clearNeighborIds();
        neighborIds[4] = mapState.grid.blockIdOf(PacketHandler.getHero().cellY, PacketHandler.getHero().cellX);
        computeNeighborIds();
        for (int n = 0; n < 9; n++) {
            if (neighborIds[n] != -1) {
                count = (byte) (count + 1);
            }
        }
        byte[] request = new byte[2];
        request[1] = (byte) count;
        if (count > 0 && GameMain.screenState != 12) {
            pendingRequests.addElement(request);
        }
        GameUtil.init();
    }

    /**
     * Writes the fixed leading int, the scene name and currentMapId, so callers must set
     * currentMapId before calling; the buffer is released once its bytes are handed to
     * PacketHandler.sendBytes.
     */
    private void sendMapRequest() {
        DataBuffer buffer = new DataBuffer();
        buffer.writeInt(33554432);
        buffer.writeUTF(mapState.grid.mapName);
        // 请求的世界ID
        buffer.writeShort(currentMapId);
        PacketHandler.sendBytes(buffer.toByteArray());
        buffer.release();
    }

    /**
     * Returns the first slot holding the id, or -1; receiveMapData uses -1 to drop replies for
     * worlds that have left the grid.
     */
    public final byte indexOf(short mapId) {
        for (int n = 0; n < 9; n++) {
            if (neighborIds[n] == mapId) {
                return (byte) n;
            }
        }
        return -1;
    }

    public final short getNeighbor(int direction) {
        return neighborIds[direction];
    }

    /**
     * Maps a world row to the grid row in slot cell: with 60-cell sectors, row 130 in cell 7 gives
     * 2 * 60 + 10 = 130, and in cell 1 it gives 10.
     */
    public final short toGridRow(int row, byte cell) {
        return (short) (cell / 3 * mapState.grid.sectorWidth + row % mapState.grid.sectorWidth);
    }

    /**
     * Called once the map header is in grid; resetMapState repeats the later steps for a rebuild
     * without recomputing the sizes or offset tables.
     */
    public final void init() {
        // Everything below depends on these sizes, so this must run after grid is filled
        // and before any shift. Example: 60-cell blocks give viewThreshold 30 and a 180 by 180
        // grid.
        blockWidth = this.mapState.grid.sectorWidth;
        blockHeight = this.mapState.grid.sectorHeight;
        worldRowCount = this.mapState.grid.rowCount;
        worldColCount = this.mapState.grid.colCount;
        pendingRequests.removeAllElements();
        // Half a block means a hero cannot be near both the low and the high edge of one axis:
        // with 60-cell blocks, cell < 30 and cell > 150 cannot both hold.
        viewThreshold = (short) (blockWidth >> 1);
        worldWidth = (short) (blockWidth * 3);
        worldHeight = (short) (blockHeight * 3);
        // 初始化网格地图的宽高
        this.mapState.mapWidth = worldWidth;
        this.mapState.mapHeight = worldHeight;
        // 网格中瓦片的宽高
        this.mapState.tileW = this.mapState.grid.tileW;
        this.mapState.tileH = this.mapState.grid.tileH;
        this.mapState.heightStep = this.mapState.grid.heightStep;
        // 原点偏移
        this.mapState.originX = this.mapState.tileW * worldHeight >> 1;
        this.mapState.tileFlags = new short[worldWidth][worldHeight];
        this.mapState.tileData = new byte[worldWidth][worldHeight];
        this.mapState.groundLayer = new byte[0];
        this.mapState.objectLayer = new byte[0];
        this.mapState.topLayer = new byte[0];
        // Position comes before neighbors because initNeighborRequests reads the hero's world
        // cells that updatePlayerPosition sets.
        updatePlayerPosition();
        initNeighborRequests();
        // blockOffsets hold cell steps per direction and halfBlockOffsets pixel steps. With
        // 60-cell blocks and 64 by 32 tiles, direction 1 moves sprites 60 cells on the row axis
        // and (1920, 960) pixels, and direction 3 moves them 60 cells on the column axis and
        // (-1920, 960) pixels.
        int blockTotalW = blockWidth * this.mapState.grid.tileW;
        int blockTotalH = blockHeight * this.mapState.grid.tileH;
        blockOffsets = new short[][]{
            new short[]{(short) blockWidth, (short) blockHeight},
            new short[]{(short) blockWidth, 0},
            new short[]{(short) blockWidth, (short) -blockHeight},
            new short[]{0, (short) blockHeight},
            new short[2],
            new short[]{0, (short) -blockHeight},
            new short[]{(short) -blockWidth, (short) blockHeight},
            new short[]{(short) -blockWidth, 0},
            new short[]{(short) -blockWidth, (short) -blockHeight}};
        halfBlockOffsets = new short[][]{
            new short[]{0, (short) blockTotalH},
            new short[]{(short) (blockTotalW >> 1), (short) (blockTotalH >> 1)},
            new short[]{(short) blockTotalW, 0},
            new short[]{(short) -(blockTotalW >> 1), (short) (blockTotalH >> 1)},
            new short[2],
            new short[]{(short) (blockTotalW >> 1), (short) -(blockTotalH >> 1)},
            new short[]{(short) -blockTotalW, 0},
            new short[]{(short) -(blockTotalW >> 1), (short) -(blockTotalH >> 1)},
            new short[]{0, (short) -blockTotalH}};
        // When screenState is 12 no start load happens, in line with initNeighborRequests, which
        // queues nothing in that state.
        if (GameMain.screenState != 12) {
            loadStartMaps();
        }
    }

    /**
     * 写入服务器发来的一块地图数据。
     *
     * @param mapId 世界ID
     * @param data  [0]=tileFlags，[1]=tileData，[2]=地表层，[3]=建筑层，[4]=上层
     */
    public final void receiveMapData(short mapId, short[][][] data) {
        // Replies for ids outside the nine-grid are ignored. Tile data and record values arrive as
        // shorts and are narrowed to bytes, while tile flags are copied as shorts.
        byte slot = indexOf(mapId);
        if (slot >= 0) {
            byte[][] tileData = new byte[data[1].length][data[1][0].length];
            byte[] ground = new byte[data[2][0].length];
            byte[] objects = new byte[data[3][0].length];
            byte[] top = new byte[data[4][0].length];
            for (int row = 0; row < tileData.length; row++) {
                for (int col = 0; col < tileData[0].length; col++) {
                    tileData[row][col] = (byte) data[1][row][col];
                }
            }
            for (int n = 0; n < ground.length; n++) {
                ground[n] = (byte) data[2][0][n];
            }
            for (int n = 0; n < objects.length; n++) {
                objects[n] = (byte) data[3][0][n];
            }
            for (int n = 0; n < top.length; n++) {
                top[n] = (byte) data[4][0][n];
            }
            // The block goes into its slot region; with 60-cell blocks, slot 7 starts at row 120
            // and column 60.
            int rowStart = blockWidth * (slot / 3);
            int colStart = blockHeight * (slot % 3);
            for (int row = 0; row < blockWidth; row++) {
                System.arraycopy(data[0][row], 0, this.mapState.tileFlags[rowStart + row], colStart, blockHeight);
                System.arraycopy(tileData[row], 0, this.mapState.tileData[rowStart + row], colStart, blockHeight);
            }
            // Layers and units are written with the same steps as a cache hit, so a slot filled
            // either way looks the same.
            if (ground.length > 0) {
                writeBlockData(2, slot, ground);
                blockStatus[1][slot] = (short) ground.length;
            }
            if (objects.length > 0) {
                writeBlockData(0, slot, objects);
                blockStatus[0][slot] = (short) objects.length;
            }
            if (top.length > 0) {
                writeBlockData(3, slot, top);
                blockStatus[2][slot] = (short) top.length;
            }
            writeBlockData(4, slot, null);
            String str = "服务器发来的地图ID是：" + (int) mapId
                + "  第0层数据个数是：" + objects.length / 6
                + "   第二层数据个数是：" + ground.length / 6;
            GameUtil.init();
            GameUtil.init();
            // Responses count against the first queued batch only. When that batch reaches 0,
            // allDataArrived lets run flush it, and the center world is moved to the end of the
            // cache.
            if (pendingRequests.size() > 0) {
                byte[] request = (byte[]) pendingRequests.elementAt(0);
                request[1]--;
                if (request[1] == 0) {
                    pendingRequests.removeElementAt(0);
                    allDataArrived = true;
                    cacheEntries = rotateCacheEntries(indexOfCacheEntry(neighborIds[4]));
                    GameUtil.init();
                }
            }
        }
    }

    /**
     * 将格子坐标转换为九宫格中指定块的绝对坐标
     *
     * @param col  格子坐标
     * @param cell 九宫格的哪一格
     * @return 九宫格中的绝对坐标
     */
    public final short toGridCol(int col, byte cell) {
        // Column counterpart of toGridRow: col 70 in cell 5 with 60-cell sectors gives 2 * 60 + 10
        // = 130.
        return (short) (cell % 3 * mapState.grid.sectorHeight + col % mapState.grid.sectorHeight);
    }

    /**
     * 启动地图同步线程.
     */
    public final void startSync() {
        // Thread.start may be called only once per thread; a second call throws
        // IllegalThreadStateException.
        start();
    }

    /**
     * 缓存九宫格中的世界地图.
     */
    public final void cacheNeighbors() {
        // Saves every existing slot under the current scene name and old ids, skipping slots
        // already cached or with all-zero tiles, so it must run while the grid still holds those
        // worlds.
        for (int n = 0; n < 9; n++) {
            if (neighborIds[n] >= 0) {
                int size = cacheEntries.size();
                boolean cached = false;
                for (int m = 0; m < size; m++) {
                    CachedBlock entry = (CachedBlock) cacheEntries.elementAt(m);
                    if (entry.mapId == neighborIds[n] && mapState.grid.mapName.equals(entry.mapName)) {
                        cached = true;
                        break;
                    }
                }
                if (!cached) {
                    if (cacheEntries.size() >= 27) {
                        trimCacheEntries();
                    }
                    CachedBlock entry = createCacheEntry(mapState.grid.mapName, neighborIds[n], n);
                    if (entry != null) {
                        cacheEntries.addElement(entry);
                    }
                }
            }
        }
    }

    /**
     * 将所有元素都设置为-1
     */
    public final void clearAllNeighbors() {
        // Unlike clearNeighborIds, this also clears the center, so indexOf finds no world at all
        // until the center is set again.
        int length = neighborIds.length;
        for (int n = 0; n < length; n++) {
            neighborIds[n] = -1;
        }
    }

    /**
     * 将逻辑模型的数据清空并重新加载。
     */
    public final void resetMapState() {
        // The map's sectors object saves to the cache before the arrays are replaced; position,
        // the neighbor queue and the start load then follow in the same order as in init.
        TargetManager.clear();
        this.mapState.units.removeAllElements();
        PacketHandler.getMap().sectors.cacheNeighbors();
        this.mapState.tileFlags = new short[worldWidth][worldHeight];
        this.mapState.tileData = new byte[worldWidth][worldHeight];
        this.mapState.groundLayer = new byte[0];
        this.mapState.objectLayer = new byte[0];
        this.mapState.topLayer = new byte[0];
        updatePlayerPosition();
        initNeighborRequests();
        loadStartMaps();
        // gridRebuilt runs last, after the start load has been issued.
        this.mapState.gridRebuilt();
    }

    /**
     * 根据世界坐标计算玩家在九宫格中的格子和屏幕位置。
     */
    public final void updatePlayerPosition() {
        // The hero's world cell comes from its world pixel origin, and its grid cell puts it in
        // the center slot: with 60-cell blocks, world row 130 gives cellCol 130 % 60 + 60 = 70.
        PacketHandler.getHero().cellY = mapState.grid.toCellRow(PacketHandler.getHero().originX, PacketHandler.getHero().originY);
        PacketHandler.getHero().cellX = mapState.grid.toCellCol(PacketHandler.getHero().originX, PacketHandler.getHero().originY);
        PacketHandler.getHero().tileY = PacketHandler.getHero().cellCol = (short) (PacketHandler.getHero().cellY % blockWidth + blockWidth);
        PacketHandler.getHero().tileX = PacketHandler.getHero().cellRow = (short) (PacketHandler.getHero().cellX % blockHeight + blockHeight);
        int originXOffset = mapState.grid.originXOf(PacketHandler.getHero().cellY, PacketHandler.getHero().cellX);
        int originYOffset = mapState.grid.originYOf(PacketHandler.getHero().cellY, PacketHandler.getHero().cellX);
        int screenYBase = mapState.pixelY(PacketHandler.getHero().cellY % blockWidth + blockWidth,
            PacketHandler.getHero().cellX % blockHeight + blockHeight);
        int screenXBase = mapState.pixelX(PacketHandler.getHero().cellY % blockWidth + blockWidth,
            PacketHandler.getHero().cellX % blockHeight + blockHeight);
        // The screen position is the pixel position of the grid cell plus the hero's offset inside
        // its tile, which is its origin minus the tile's own world origin.
        PacketHandler.getHero().screenX = screenXBase + PacketHandler.getHero().originX - originXOffset;
        PacketHandler.getHero().screenY = screenYBase + PacketHandler.getHero().originY - originYOffset;
        if (PacketHandler.getHero().companion != null) {
            PacketHandler.getHero().companion.placeNearOwner();
        }
    }

    @Override
    public final void run() {
        // An InterruptedException only prints its trace and restarts the polling loop.
        while (true) {
            try {
                while (true) {
                    // 玩家在九宫格中的格子位置
                    short cellCol = PacketHandler.getHero().cellCol;
                    short cellRow = PacketHandler.getHero().cellRow;
                    // cacheUsed means some slot came from the cache, serverRequested that some
                    // slot was requested, and allDataArrived that all requested data arrived.
                    // When both cache and server were used, the flags clear only after the last
                    // response; a cache-only update is flushed on the next pass.
                    if (cacheUsed && serverRequested) {
                        if (allDataArrived) {
                            GameUtil.init();
                            allDataArrived = false;
                            cacheUsed = false;
                            serverRequested = false;
                            mapState.dirty = true;
                        }
                    } else if (cacheUsed) {
                        GameUtil.init();
                        cacheUsed = false;
                        mapState.dirty = true;
                    } else if (serverRequested && allDataArrived) {
                        GameUtil.init();
                        allDataArrived = false;
                        serverRequested = false;
                        mapState.dirty = true;
                    }
                    // 没有等待中的请求时，检查玩家是否接近九宫格边缘
                    if (pendingRequests.size() <= 0 && cellCol >= 0 && cellRow >= 0) {
                        int edges;
                        boolean nearMinCol;
                        // Each axis can add at most one edge, so edges is 0, 1 or 2.
                        if (cellCol < viewThreshold) {
                            edges = 1;
                            nearMinCol = true;
                            GameUtil.init();
                        } else {
                            edges = 0;
                            nearMinCol = false;
                        }
                        boolean nearMinRow;
                        if (cellRow < viewThreshold) {
                            edges = (byte) (edges + 1);
                            nearMinRow = true;
                            GameUtil.init();
                        } else {
                            nearMinRow = false;
                        }
                        boolean nearMaxCol;
                        if (cellCol > worldWidth - viewThreshold) {
                            edges = (byte) (edges + 1);
                            nearMaxCol = true;
                            GameUtil.init();
                        } else {
                            nearMaxCol = false;
                        }
                        boolean nearMaxRow;
                        if (cellRow > worldHeight - viewThreshold) {
                            edges = (byte) (edges + 1);
                            nearMaxRow = true;
                            GameUtil.init();
                        } else {
                            nearMaxRow = false;
                        }
                        if (edges > 0) {
                            moving = true;
                            byte[] command = new byte[2];
                            // One edge gives a straight move expecting 3 slots, two edges a
                            // diagonal move expecting 5, the sizes of the matching ringIndices
                            // entries. cellCol below the threshold gives direction 1, whose new
                            // center is the world one row above.
                            if (edges == 1) {
                                if (nearMinCol) {
                                    command[0] = 1;
                                } else if (nearMaxCol) {
                                    command[0] = 7;
                                } else if (nearMaxRow) {
                                    command[0] = 5;
                                } else if (nearMinRow) {
                                    command[0] = 3;
                                }
                                command[1] = 3;
                            } else if (edges == 2) {
                                if (nearMinCol && nearMaxRow) {
                                    command[0] = 2;
                                } else if (nearMaxCol && nearMaxRow) {
                                    command[0] = 8;
                                } else if (nearMinCol && nearMinRow) {
                                    command[0] = 0;
                                } else if (nearMaxCol && nearMinRow) {
                                    command[0] = 6;
                                }
                                command[1] = 5;
                            }
                            String str = "地图更新前人物所在的世界ID：" + (neighborIds[command[0]] + 1);
                            GameUtil.init();
                            GameUtil.init();
                            for (int n = 0; n < neighborIds.length; n++) {
                                System.out.print(neighborIds[n] + " ");
                            }
                            GameUtil.init();
                            moveCommand[0] = command[0];
                            moveCommand[1] = command[1];
                            applyMove(command);
                        }
                    }
                    // wait needs the object's monitor, so it is held for the 100 ms pause; a
                    // notify on this object ends the pause early.
                    synchronized (this) {
                        wait(100L);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** Whether the thread has been started (it can start only once). */
    public boolean initialized;

    /** Set on entering a map; WorldMap.update then lays the grid out from the new header. */
    public boolean needsUpdate;

    /** Set when the grid was rebuilt; followers drop their paths and ask again. */
    public boolean pathReset;

    /** Rebuilds the grid around the hero's world position after a teleport. */
    public final void refresh() {
        // The flag is raised before the rebuild, and no code in this class clears it.
        pathReset = true;
        resetMapState();
    }
}
