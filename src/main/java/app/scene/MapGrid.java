/*
 * Parses the current map's header and its tables of tile pictures and map objects, and converts
 * between world cells, world pixels and world block ids. loadData fills in the block and cell
 * sizes, derives originX, and only then applies the pending fight rule. loadRaw replaces picIds
 * and objects and sets the owning WorldMap's dirty flag, so that its object layer is sorted again
 * on the next paint. The two pixel formulas and the two cell formulas invert each other on the
 * diamond grid. The static bytes carry fight-rule values from one packet to the next.
 */
package app.scene;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 场景地图的头信息和几何：名称、世界块的划分、格子大小、单元列表、地块图片和物件表.
 * <p>
 * A map is a diamond (isometric) grid of world cells (a, b). The world is cut into rowCount by
 * colCount world blocks of sectorWidth by sectorHeight cells, numbered row-major:
 * id = a / sectorWidth * colCount + b / sectorHeight. The centre of cell (a, b) lies at world
 * pixel (originX + (a - b) * tileW / 2, (a + b) * tileH / 2 + tileH / 2).
 * <p>
 * Map header (0x02001001, loadData), all big-endian:
 * <pre>
 * s sectorWidth   cells of a world block along a
 * s sectorHeight  cells of a world block along b
 * b rowCount      world blocks along a
 * b colCount      world blocks along b
 * s tileW         pixel width of a cell's diamond
 * s tileH         pixel height of a cell's diamond
 * s heightStep    pixels one height level lifts a cell
 * </pre>
 * Raw map (0x02001002, loadRaw): the map's tile pictures, then its object table:
 * <pre>
 * s n, n x s imageId                       tile number t (1..n) is drawn with image imageId[t - 1]
 * s m, m x (s imageId, s frameW, s frameH, b frames, s anchorX, s anchorY)   object m's frames
 *                                          lie side by side in the image; (anchorX, anchorY) is
 *                                          the point of the frame that stands on the cell
 * </pre>
 */
public final class MapGrid {

    /** The fight rule byte and the second format byte sent after the header. */
    public static byte nextFightRule;

    public static byte formatB;

    /** Fight rule of the current map: 0 and 2 forbid attacking other players. */
    public static byte fightRule;

    /**
     * The WorldMap whose dirty flag loadRaw sets after reading the tables.
     */
    final WorldMap owner;

    /** 场景名称（地图请求和缓冲的键）. */
    public String mapName;

    /** 场景标题（显示用，也与队员所在地图比较）. */
    public String title;

    public String description;

    public byte areaId;

    public short version;

    /** Cells of a world block along a. */
    public int sectorWidth;

    /** Cells of a world block along b. */
    public int sectorHeight;

    /** World blocks along b, the stride of the world ids. */
    public byte colCount;

    /** World blocks along a. */
    public byte rowCount;

    public int tileW;

    public int tileH;

    public int heightStep;

    /** World pixel x of the line a == b. */
    public int originX;

    /** All map units (list 0) in world cells. */
    public Vector mapUnits = new Vector();

    /** Task NPCs (list 1). */
    public Vector taskNpcs = new Vector();

    /** Other NPCs (list 2). */
    public Vector otherNpcs = new Vector();

    /** Image id of each tile number, from the raw map or 0x0200100B. */
    public short[] picIds = new short[0];

    /** Object table rows {imageId, frameW, frameH, frames, anchorX, anchorY}. */
    public short[][] objects = new short[0][];

    public MapGrid(WorldMap owner) {
        this.owner = owner;
    }

    /**
     * Reads the map header from in, or from data when in is null. WorldMap.update lays out the
     * nine-grid from it on the next frame.
     */
    public final void loadData(InputStream in, byte[] data) {
        // When in is given, data is ignored. Closing the DataInputStream also closes the stream
        // underneath, so a caller's stream ends with this read.
        DataInputStream input = new DataInputStream(in != null ? in : new ByteArrayInputStream(data));
        try {
            sectorWidth = input.readShort();
            sectorHeight = input.readShort();
            rowCount = input.readByte();
            colCount = input.readByte();
            tileW = input.readShort();
            tileH = input.readShort();
            heightStep = input.readShort();
            input.close();
        } catch (IOException e) {
            // Returning here skips both originX and fightRule, so a short header leaves them at
            // their old values, even though the fields read before the failure are already
            // overwritten.
            e.printStackTrace();
            return;
        }
        // Half the world's pixel width along b. For example, colCount 3, sectorHeight 20 and tileW
        // 64 give 1920, so cell (0, 59) centres at 32 and its left corner touches x 0.
        originX = colCount * sectorHeight * tileW >> 1;
        // The pending rule takes effect only after a complete header has been read.
        fightRule = nextFightRule;
    }

    /**
     * Reads the raw map (tile pictures and object table) from in, or from data when in is null.
     */
    public final void loadRaw(InputStream in, byte[] data) {
        DataInputStream input = new DataInputStream(in != null ? in : new ByteArrayInputStream(data));
        try {
            readPicIds(input);
            readObjects(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is set even when the read fails, so WorldMap re-sorts its objects either way.
        owner.dirty = true;
    }

    /** s n, then n image ids. */
    final void readPicIds(DataInputStream input) throws IOException {
        // A count of 0 leaves the table empty, and every tile is then drawn without art.
        short[] ids = new short[input.readShort()];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = input.readShort();
        }
        // The table is assigned only after every id is read, so a failed read keeps the previous
        // table.
        picIds = ids;
    }

    /** s m, then m object rows. */
    final void readObjects(DataInputStream input) throws IOException {
        short[][] table = new short[input.readShort()][];
        for (int n = 0; n < table.length; n++) {
            // The frames value is read as a signed byte and widened into the short row, so a value
            // above 127 comes out negative, and frameCountOf then counts it as 1.
            table[n] = new short[]{input.readShort(), input.readShort(), input.readShort(),
                input.readByte(), input.readShort(), input.readShort()};
        }
        objects = table;
    }

    /** World pixel x of the centre of world cell (a, b). */
    public final int originXOf(int a, int b) {
        // For example, with originX 1920 and tileW 64, cell (5, 2) gives 1920 + 3 * 64 / 2 = 2016.
        return originX + (a - b) * tileW / 2;
    }

    /** World pixel y of the centre of world cell (a, b). */
    public final int originYOf(int a, int b) {
        // For example, with tileH 32, cell (5, 2) gives 7 * 32 / 2 + 16 = 128.
        return (a + b) * tileH / 2 + tileH / 2;
    }

    /** The world cell's a under world pixel (x, y). */
    public final short toCellRow(int x, int y) {
        // This inverts the two pixel formulas. Pixel (2016, 128) gives (96 * 32 + 128 * 64) / 2048
        // = 5.5, which floors to a = 5. floorDiv makes pixels before the origin map to negative
        // cells instead of rounding toward 0.
        return (short) WorldMap.floorDiv((x - originX) * tileH + y * tileW, tileW * tileH);
    }

    /** The world cell's b under world pixel (x, y). */
    public final short toCellCol(int x, int y) {
        // For the same pixel, (128 * 64 - 96 * 32) / 2048 = 2.5, which floors to b = 2.
        return (short) WorldMap.floorDiv(y * tileW - (x - originX) * tileH, tileW * tileH);
    }

    /** The id of the world block that holds world cell (a, b). */
    public final short blockIdOf(short a, short b) {
        // For example, with 20 by 20 blocks and colCount 3, cell (45, 30) lies in block 2 * 3 + 1
        // = 7. Integer division truncates toward zero for negative cells.
        return (short) (a / sectorWidth * colCount + b / sectorHeight);
    }
}
