/*
 * Holds the loaded nine-grid: tile numbers and attribute bits per cell, three layers of 6-byte
 * records, and server images by id. Packet readers (loadMap, loadTables, loadPicIds,
 * registerImage) fill it. update lays out the grid once a header exists. paint and then paintTop
 * draw back to front, with the camera following the hero. The cell queries and the A* search serve
 * movement. The dirty flag links the loaders to drawing, because any table change forces
 * sortObjects on the next paint. The search's scratch arrays are reused across calls and told
 * apart by a generation counter.
 */
package app.scene;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

import app.engine.PacketHandler;
import app.sprite.Hero;
import path.PathStep;
import ui.BaseScreen;

/**
 * 场景地图：九宫格中已加载的地块、图层和单元，负责坐标换算、占位、寻路和绘制.
 * <p>
 * The loaded area is a grid of rows (a) by columns (b) cells, three world blocks each way, that
 * MapSyncThread fills block by block around the hero. A grid cell (a, b) has its centre at grid
 * pixel (originX + (a - b) * tileW / 2, (a + b) * tileH / 2 + tileH / 2); actors keep their
 * position in these pixels (screenX/screenY) and the camera (viewX, viewY) is the grid pixel at the
 * top-left of the screen.
 * <p>
 * tileFlags[a][b] holds the cell's tile number (0 = no ground). tileData[a][b] holds its
 * attributes: bit 0 blocked, bits 1-3 height level, bits 4-6 ground depth, bit 7 set while an actor
 * stands there. A layer record is 6 bytes: a, b (unsigned), object id (short), dx, dy (signed
 * pixels from the cell centre).
 * <p>
 * Map block (0x02001030, the answer to 0x02000000, loadMap):
 * <pre>
 * U mapName, s worldId, s rows, s cols,
 * rows x cols x s tile number, rows x cols x b attributes (row by row),
 * s n + n x 6 bytes ground layer, s n + n x 6 bytes object layer, s n + n x 6 bytes top layer
 * </pre>
 * with block-local cell coordinates in the records.
 */
public final class WorldMap {

    /** Width of the map title box; wider titles scroll. */
    public static int maxTitleWidth;

    /** Height of the team list panel on the right of the map screen. */
    public static int panelHeight = 40;

    /** Layer code (0 object, 2 ground, 3 top) that a map-object actor of a rank is drawn as. */
    public static byte[] layerIds = {0, 2, 3};

    /** 地图头信息. */
    public final MapGrid grid;

    /** 九宫格同步线程. */
    public final MapSyncThread sectors;

    /** 镜头. */
    public final Camera camera;

    /**
     * Indexed [a][b]. It is null until a grid is installed, and paint, paintTop and every cell
     * query treat null as nothing loaded.
     */
    public short[][] tileFlags;

    /**
     * Has the same shape as tileFlags. Drawing and the cell queries index it only after checking
     * tileFlags, so it has to be present whenever tileFlags is.
     */
    public byte[][] tileData;

    /**
     * Records are drawn in stored order before the actors.
     */
    public byte[] groundLayer = new byte[0];

    /**
     * Records are drawn in the order objectOrder gives. A length mismatch with objectOrder
     * triggers a re-sort.
     */
    public byte[] objectLayer = new byte[0];

    /**
     * Drawn by paintTop in stored order, over the actors.
     */
    public byte[] topLayer = new byte[0];

    /** Map units (doors, portals) inside the grid, in grid cells. */
    public Vector units = new Vector();

    /** Named places sent with 0x0B00000B: name, cell {a, b}, group. */
    public String[] placeNames;

    /**
     * Parallel to placeNames, with each entry holding {a, b}.
     */
    public short[][] placeCells;

    public byte[] placeGroups;

    /** Tap cursor image and its anchor point. */
    public Image iconImage;

    /**
     * Offset subtracted from the tapped cell's centre when the cursor is drawn. updateCursor
     * derives it from iconImage, so it has to run after that image is set.
     */
    public int pivotX;

    public int pivotY;

    /** Two 8 by 23 map pins: x 0 marks a player, x 8 a portal (mini-map and world map). */
    public Image mapIcon;

    /** Name of the door the hero last stepped on. */
    public String doorName;

    /**
     * Rewritten on every paint from the hero's position, unless the camera is held.
     */
    public int viewX;

    public int viewY;

    /**
     * Refreshed from the screen height on every camera update, even while the camera is held.
     */
    public int viewHeight;

    /**
     * Pixels at the top of the screen that are left out of the vertical centring: the hero is
     * centred in the area below them.
     */
    public int topOffset;

    /** Cells along b (the stride of a PathStep index) and along a. */
    public int columns;

    /**
     * Copied from mapWidth in enterMap, and together with columns it sizes the search arrays.
     */
    public int rows;

    /**
     * enterMap copies it into rows, and mapHeight into columns.
     */
    public int mapWidth;

    public int mapHeight;

    public int tileW;

    public int tileH;

    public int heightStep;

    /**
     * Grid pixel x of the line a == b, used by pixelX and by the cell conversions.
     */
    public int originX;

    /** Pixels per height level. */
    public int tileScale;

    /**
     * Set once the hero's own cell has a tile. Position reports wait for it.
     */
    public boolean ready;

    /**
     * Set by the loaders and by gridRebuilt, and consumed by paint to re-sort the object layer.
     */
    public boolean dirty;

    public boolean mapLoaded;

    /**
     * Set by a tap. paint consumes it and shows the cursor.
     */
    public boolean touched;

    public boolean showOverlay;

    public boolean showMenu;

    /** Images by id (0x02001031). */
    private Image[] images = new Image[0];

    /** Record offsets of objectLayer in drawing order. */
    private int[] objectOrder = new int[0];

    /**
     * Cleared when the hero's path empties, on entering a map, and by clearLists.
     */
    private boolean cursorShown;

    /**
     * Cost from the start per cell index a * columns + b, counting 10 for a straight step and 14
     * for a diagonal one.
     */
    private int[] costs;

    /**
     * The previous cell on the best known way. findPath follows it back from the goal.
     */
    private int[] parents;

    /**
     * Generation stamps, so the arrays never need clearing between searches.
     */
    private int[] marks;

    /**
     * Rises by 2 for each search, which leaves mark and mark + 1 to tell open cells from closed
     * ones.
     */
    private int mark;

    /**
     * A binary min-heap of cell indices ordered by heapKeys. It starts at 256 entries, doubles
     * when full and never shrinks.
     */
    private int[] heapNodes = new int[256];

    private int[] heapKeys = new int[256];

    /**
     * Number of live heap entries. search resets it to 0 at the start.
     */
    private int heapSize;

    /**
     * Fallback colours for tiles without a picture, picked by tile number modulo 6.
     */
    private static final int[] floorColors = {0x4f7a3c, 0x6b8a45, 0x8a7550, 0x5f6f80, 0x7a6a3a, 0x3f6a5a};

    public WorldMap() {
        grid = new MapGrid(this);
        sectors = new MapSyncThread(this);
        camera = new Camera();
        // The title box leaves 124 pixels of the screen width free.
        maxTitleWidth = BaseScreen.screenWidth - 124;
        viewHeight = BaseScreen.screenHeight;
        // Both pins share one 16 by 23 image: the yellow pin at x 0 and the blue one at x 8.
        mapIcon = Image.createImage(16, 23);
        Graphics g = mapIcon.getGraphics();
        drawPin(g, 0, 0xffd800);
        drawPin(g, 8, 0x38a0ff);
    }

    /**
     * Draws an 8 by 8 coloured head with a 2 by 2 white highlight, on a 2-pixel dark stem running
     * from y 8 to y 23.
     */
    private static void drawPin(Graphics g, int x, int color) {
        g.setColor(0x202020);
        g.fillRect(x + 3, 8, 2, 15);
        g.setColor(color);
        g.fillRect(x, 0, 8, 8);
        g.setColor(0xffffff);
        g.fillRect(x + 2, 2, 2, 2);
    }

    /**
     * 镜头：跟随主角；剧情可以让它停住（stop），reset 让它重新跟随.
     */
    public final class Camera {

        /**
         * Set by stop. While it is set, update changes only viewHeight.
         */
        private boolean held;

        /**
         * Centres the hero. For example, on a 240 by 320 screen with topOffset 40 and the hero at
         * (500, 600), viewX is 380 and viewY is 600 - 40 - 140 = 420, which puts the hero at
         * screen y 180, the middle of the area below the offset.
         */
        public final void update() {
            viewHeight = BaseScreen.screenHeight;
            Hero hero = PacketHandler.getHero();
            if (!held && hero != null) {
                viewX = hero.screenX - (BaseScreen.screenWidth >> 1);
                viewY = hero.screenY - topOffset - (viewHeight - topOffset >> 1);
            }
        }

        public final void reset() {
            held = false;
            update();
        }

        public final void stop() {
            held = true;
        }
    }

    /**
     * Per frame while the game shows or loads a map: once a map was entered (its header read),
     * lays out the nine-grid around the hero and asks for its blocks.
     */
    public final void update() {
        // A positive tileW shows that a header has been read, and the hero must exist because the
        // camera and the grid centre on him.
        if (sectors.needsUpdate && grid.tileW > 0 && PacketHandler.getHero() != null) {
            // Cleared before enterMap runs, so the grid is laid out once per request.
            sectors.needsUpdate = false;
            enterMap();
        }
    }

    private void enterMap() {
        // Starts the sync thread's layout, copies the grid size into the search dimensions, drops
        // the old draw order and cursor, and points the camera at the hero.
        sectors.init();
        rows = mapWidth;
        columns = mapHeight;
        tileScale = heightStep;
        sectors.pathReset = true;
        // An empty order no longer matches a non-empty object layer, so the next paint sorts it
        // again.
        objectOrder = new int[0];
        cursorShown = false;
        camera.update();
    }

    /**
     * Draws the tiles around the hero, then the ground and object layers; the actors are drawn
     * after this (TargetManager.paint) and paintTop covers them.
     */
    public final void paint(Graphics g) {
        int width = BaseScreen.screenWidth;
        int height = BaseScreen.screenHeight;
        g.setColor(0);
        // Cells without ground are skipped, so they show this black background.
        g.fillRect(0, 0, width, height);
        camera.update();
        // The length check also catches an object layer that was replaced without dirty being set.
        if (dirty || objectOrder.length * 6 != objectLayer.length) {
            dirty = false;
            sortObjects();
        }
        if (touched) {
            // touched is consumed here, so each tap turns the cursor on once.
            touched = false;
            cursorShown = true;
        }
        short[][] flags = tileFlags;
        byte[][] data = tileData;
        // A tileW or tileH below 2 would make halfW or halfH zero, and those are divisors below.
        if (flags == null || tileW < 2 || tileH < 2) {
            return;
        }
        int halfW = tileW >> 1;
        int halfH = tileH >> 1;
        // Seven is the highest height level (3 bits), so lifted tiles whose cells lie below the
        // screen bottom are still visited.
        int lift = 7 * tileScale;
        // Loops run over s = a + b, the rows on screen, and d = a - b, the columns on screen, with
        // a tile plus one step of margin on each side.
        int sFirst = floorDiv(viewY - tileH, halfH) - 1;
        int sLast = floorDiv(viewY + height + tileH + lift, halfH) + 1;
        int dFirst = floorDiv(viewX - tileW - originX, halfW) - 1;
        int dLast = floorDiv(viewX + width + tileW - originX, halfW) + 1;
        // Rows of equal a + b are drawn from the back (top of the screen) to the front.
        for (int s = sFirst; s <= sLast; s++) {
            for (int d = dFirst; d <= dLast; d++) {
                // Only values of s and d with the same parity give whole cells.
                if (((s + d) & 1) != 0) {
                    continue;
                }
                // For example, s = 7 and d = 3 give cell (5, 2).
                int a = s + d >> 1;
                int b = s - d >> 1;
                // Each row's own length is checked, so rows of different lengths are handled.
                if (a < 0 || b < 0 || a >= flags.length || b >= flags[a].length || flags[a][b] == 0) {
                    continue;
                }
                // The odd flag shades a checkerboard on plain floors. The position passed is the
                // cell centre on screen.
                drawTile(g, flags[a][b], data[a][b], pixelX(a, b) - viewX, pixelY(a, b) - viewY, (a + b & 1) != 0);
            }
        }
        drawLayer(g, groundLayer, null, 2);
        drawLayer(g, objectLayer, objectOrder, 0);
    }

    /** Draws what covers the actors: the top layer and the tap cursor. */
    public final void paintTop(Graphics g) {
        if (tileFlags != null) {
            drawLayer(g, topLayer, null, 3);
            drawCursor(g);
        }
    }

    private void drawTile(Graphics g, short tile, byte attributes, int x, int y, boolean odd) {
        // The cell is lifted by its height level, for example level 3 with tileScale 8 gives 24
        // pixels.
        y -= (attributes >> 1 & 7) * tileScale;
        // Tile numbers start at 1, so tile t uses picIds[t - 1]. Numbers outside the table fall
        // back to plain drawing.
        Image image = tile > 0 && tile <= grid.picIds.length ? imageOf(grid.picIds[tile - 1]) : null;
        if (image != null) {
            // The tile picture stands on the bottom corner of the cell's diamond.
            g.drawImage(image, x, y + (tileH >> 1), 33);
            return;
        }
        if ((attributes & 1) != 0) {
            // A blocked cell without art is drawn as a raised grey block.
            fillDiamond(g, x, y, 0x3a3a3a);
            fillDiamond(g, x, y - (tileH >> 1), 0x707070);
        } else {
            // Without art the floor is coloured by tile number, every other cell a shade darker.
            fillDiamond(g, x, y, floorColors[(tile & 0xffff) % floorColors.length] - (odd ? 0x080808 : 0));
        }
    }

    /**
     * Fills the diamond one scan line at a time, growing by halfW / halfH per line to the middle
     * and then shrinking. With 64 by 32 tiles the lines run from 4 pixels wide at the top to 64 at
     * the middle, starting halfH above y.
     */
    private void fillDiamond(Graphics g, int x, int y, int color) {
        int halfW = tileW >> 1;
        int halfH = tileH >> 1;
        g.setColor(color);
        for (int r = 0; r < tileH; r++) {
            int half = halfW * (r < halfH ? r + 1 : tileH - r) / halfH;
            g.fillRect(x - half, y - halfH + r, half << 1, 1);
        }
    }

    private void drawLayer(Graphics g, byte[] layer, int[] order, int code) {
        int count = layer.length / 6;
        // The sorted order is used only while it matches the record count. Otherwise the records
        // go in stored order.
        boolean ordered = order != null && order.length == count;
        // The animation clock advances every 150 ms and wraps as a byte, and drawObject reads it
        // unsigned.
        byte frame = (byte) (BaseScreen.clockMillis / 150);
        for (int n = 0; n < count; n++) {
            int at = ordered ? order[n] : n * 6;
            // Cell coordinates are unsigned, so 0 to 255.
            int a = layer[at] & 0xff;
            int b = layer[at + 1] & 0xff;
            // The dx and dy bytes are signed, so a piece may sit left of or above the cell centre.
            int x = pixelX(a, b) + layer[at + 4] - viewX;
            int y = pixelY(a, b) + layer[at + 5] - viewY - tileHeightAt((short) a, (short) b) * tileScale;
            // The margins are wide because tall objects reach far above their anchor point.
            if (x < -tileW * 4 || x > BaseScreen.screenWidth + tileW * 4 || y < -tileH * 2
                || y > BaseScreen.screenHeight + tileH * 16) {
                continue;
            }
            // The object id is big-endian, taken from bytes 2 and 3.
            drawObject(g, (short) ((layer[at + 2] & 0xff) << 8 | layer[at + 3] & 0xff), x, y, code, frame);
        }
    }

    /** Orders the object records by depth (a + b), back to front. */
    private void sortObjects() {
        // A stable insertion sort, so records of equal depth keep their layer order. For example,
        // depths 5, 3 and 5 at offsets 0, 6 and 12 give the order 6, 0, 12.
        byte[] layer = objectLayer;
        int count = layer.length / 6;
        int[] order = new int[count];
        for (int n = 0; n < count; n++) {
            int at = n * 6;
            int depth = (layer[at] & 0xff) + (layer[at + 1] & 0xff);
            int m = n;
            while (m > 0 && (layer[order[m - 1]] & 0xff) + (layer[order[m - 1] + 1] & 0xff) > depth) {
                order[m] = order[m - 1];
                m--;
            }
            order[m] = at;
        }
        objectOrder = order;
    }

    private void drawCursor(Graphics g) {
        Vector path = PacketHandler.getHero().pathQueue;
        if (!cursorShown || iconImage == null) {
            return;
        }
        // The hero's path empties on arrival, which hides the cursor for good until the next tap.
        if (path.size() == 0) {
            cursorShown = false;
            return;
        }
        // The first step of the hero's path is the tapped cell.
        int index = ((PathStep) path.elementAt(0)).tileIndex;
        // Indices are a * columns + b. For example, with 60 columns, index 305 is cell (5, 5).
        int a = index / columns;
        int b = index % columns;
        g.drawImage(iconImage, pixelX(a, b) - viewX - pivotX, pixelY(a, b) - viewY - pivotY, 20);
    }

    /**
     * Draws map object id at view point (x, y). Objects and top pieces stand on the point by their
     * anchor; ground pieces (layer 2) are centred on it. An object without art is drawn as a plain
     * marker.
     */
    public final void drawObject(Graphics g, short id, int x, int y, int layer, byte frame) {
        // An unknown id or an image not yet registered falls through to the marker.
        short[] object = id >= 0 && id < grid.objects.length ? grid.objects[id] : null;
        Image image = object != null ? imageOf(object[0]) : null;
        if (image != null) {
            int frames = object[3] > 0 ? object[3] : 1;
            // A frame count of 0 or less counts as 1. For example, clock byte 13 with 4 frames
            // picks frame 1, taken from x = frameW in the strip.
            int index = (frame & 0xff) % frames;
            if (layer == 2) {
                x -= object[1] >> 1;
                y -= object[2] >> 1;
            } else {
                x -= object[4];
                y -= object[5];
            }
            g.drawRegion(image, index * object[1], 0, object[1], object[2], 0, x, y, 20);
            return;
        }
        int size = tileW > 0 ? tileW : 16;
        // Non-ground markers vary their red channel by the low 6 bits of the id.
        g.setColor(layer == 2 ? 0x6a5a40 : 0x40a0ff ^ (id & 0x3f) << 16);
        if (layer == 2) {
            // Ground pieces get a flat ellipse, and other pieces two nested ovals standing above
            // the point.
            g.drawOval(x - (size >> 2), y - (size >> 3), size >> 1, size >> 2);
        } else {
            g.drawOval(x - (size >> 2), y - size, size >> 1, size);
            g.drawOval(x - (size >> 3), y - size + (size >> 3), size >> 2, size - (size >> 2));
        }
    }

    /** Frames of map object id. */
    public final int frameCountOf(short id) {
        // A frame count of 0 or less, or an id outside the table, counts as a single frame.
        return id >= 0 && id < grid.objects.length && grid.objects[id][3] > 0 ? grid.objects[id][3] : 1;
    }

    /** Width of one frame (oneFrame) or of the whole strip of map object id. */
    public final int getFrameWidth(boolean oneFrame, int id) {
        if (id < 0 || id >= grid.objects.length) {
            // Ids outside the table report the cell width, and getFrameHeight does the same.
            return tileW;
        }
        return oneFrame ? grid.objects[id][1] : grid.objects[id][1] * frameCountOf((short) id);
    }

    public final int getFrameHeight(boolean oneFrame, int id) {
        return id < 0 || id >= grid.objects.length ? tileW : grid.objects[id][2];
    }

    private Image imageOf(int id) {
        return id >= 0 && id < images.length ? images[id] : null;
    }

    /** Keeps an image the server sent under its id. */
    public final void registerImage(Image image, short id) {
        // The array grows to exactly id + 1 and keeps the earlier entries. Gaps stay null, and
        // null images are drawn without art.
        if (id >= images.length) {
            Image[] grown = new Image[id + 1];
            System.arraycopy(images, 0, grown, 0, images.length);
            images = grown;
        }
        images[id] = image;
    }

    /** The cursor image stands on the tapped point by its bottom centre. */
    public final void updateCursor() {
        pivotX = iconImage.getWidth() >> 1;
        pivotY = iconImage.getHeight();
    }

    /**
     * Reads a map block from in, or from data when in is null, and hands it to the sync thread.
     * Blocks of another scene are dropped.
     */
    public final void loadMap(InputStream in, byte[] data) {
        DataInputStream input = new DataInputStream(in != null ? in : new ByteArrayInputStream(data));
        try {
            String name = input.readUTF();
            short worldId = input.readShort();
            int blockRows = input.readShort();
            int blockCols = input.readShort();
            // Slots 0 and 1 hold the tile numbers and attributes, with the attribute bytes widened
            // to short. Slots 2 to 4 each hold one row with a layer's record bytes.
            short[][][] block = new short[5][][];
            block[0] = new short[blockRows][blockCols];
            block[1] = new short[blockRows][blockCols];
            for (int a = 0; a < blockRows; a++) {
                for (int b = 0; b < blockCols; b++) {
                    block[0][a][b] = input.readShort();
                }
            }
            for (int a = 0; a < blockRows; a++) {
                for (int b = 0; b < blockCols; b++) {
                    block[1][a][b] = input.readByte();
                }
            }
            for (int layer = 2; layer < 5; layer++) {
                // Each layer takes its record count times 6 bytes, and every byte is sign-extended
                // into the short.
                block[layer] = new short[1][input.readShort() * 6];
                for (int n = 0; n < block[layer][0].length; n++) {
                    block[layer][0][n] = input.readByte();
                }
            }
            input.close();
            // The whole block is read before the name check, so a block of another scene is
            // consumed and then dropped.
            if (name.equals(grid.mapName)) {
                sectors.receiveMapData(worldId, block);
                Hero hero = PacketHandler.getHero();
                // The map goes live only once and only for the hero's own cell, and ready stays
                // set afterwards.
                if (!ready && isLoaded(hero.cellCol, hero.cellRow)) {
                    // The hero's block is in: the map goes live, as MapSyncThread does for a
                    // cached one.
                    ready = true;
                    PacketHandler.getGame().setActive(true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The object table (0x0200100A): s m, then m rows as in the raw map. */
    public final void loadTables(InputStream in, byte[] data) {
        DataInputStream input = new DataInputStream(in != null ? in : new ByteArrayInputStream(data));
        try {
            grid.readObjects(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is set even when the read fails, so the object order is rebuilt regardless.
        dirty = true;
    }

    /** The tile pictures (0x0200100B): s n, then n image ids. */
    public final void loadPicIds(byte[] data) {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        try {
            grid.readPicIds(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        dirty = true;
    }

    /** On entering a map: drops the grid's units and the tap cursor. */
    public final void clearLists() {
        // Emptying objectOrder makes the next paint sort the object layer again.
        units.removeAllElements();
        cursorShown = false;
        objectOrder = new int[0];
    }

    /** After the grid was rebuilt around the hero (teleport). */
    public final void gridRebuilt() {
        // Forces a re-sort and moves the camera to the hero's new place.
        dirty = true;
        camera.update();
    }

    public final void updateView() {
        camera.update();
    }

    // ---- grid pixels and grid cells ----

    public final int pixelX(int a, int b) {
        // Uses the grid's own origin and tile size, which enterMap and the sync thread keep
        // aligned with the loaded area.
        return originX + (a - b) * tileW / 2;
    }

    public final int pixelY(int a, int b) {
        return (a + b) * tileH / 2 + tileH / 2;
    }

    /** The cell's a under grid pixel (x, y). */
    public final short toCellCol(int x, int y) {
        // Inverts pixelX and pixelY. For example, with originX 1920 and 64 by 32 tiles, pixel
        // (2016, 128) gives 5.
        return (short) floorDiv((x - originX) * tileH + y * tileW, tileW * tileH);
    }

    /** The cell's b under grid pixel (x, y). */
    public final short toCellRow(int x, int y) {
        return (short) floorDiv(y * tileW - (x - originX) * tileH, tileW * tileH);
    }

    /** The cell under grid pixel (x, y), packed as a in the low and b in the high 16 bits (Hero.onTouch walks to it). */
    public final int cellAt(int x, int y) {
        // The low half is masked, so a negative a cannot spill into b. For example, cell (5, 2)
        // packs as 0x00020005.
        return toCellCol(x, y) & 0xffff | toCellRow(x, y) << 16;
    }

    /** Isometric x of world cell (a, b) at a scale. */
    public final int toIsoX(short a, short b, int scale) {
        // Works in world cells through the map header's origin, not the loaded grid's.
        return grid.originXOf(a, b) * scale;
    }

    /** Isometric depth (y) of world cell (a, b) at a scale. */
    public final int toIsoY(short a, short b, int scale) {
        return grid.originYOf(a, b) * scale;
    }

    static int floorDiv(int value, int divisor) {
        // Java's / truncates toward zero. For example, -3 / 2 gives -1, the remainder is non-zero
        // and the signs differ, so the result becomes -2. The divisor must not be 0.
        int quotient = value / divisor;
        return (value % divisor != 0 && (value < 0) != (divisor < 0)) ? quotient - 1 : quotient;
    }

    // ---- cells ----

    private boolean isInside(int a, int b) {
        short[][] flags = tileFlags;
        // Checks the length of each row, so rows of different lengths are safe.
        return flags != null && a >= 0 && b >= 0 && a < flags.length && b < flags[a].length;
    }

    private boolean isLoaded(int a, int b) {
        // Tile 0 means no ground, as for a block that has not arrived yet.
        return isInside(a, b) && tileFlags[a][b] != 0;
    }

    public final boolean isWalkable(short a, short b) {
        return isLoaded(a, b) && (tileData[a][b] & 1) == 0;
    }

    /** Height level of a cell (lifts what stands on it by tileScale pixels a level). */
    public final int tileHeightAt(short a, short b) {
        // The & 7 removes sign bits, so an occupied cell, whose byte is negative, still reads 0 to
        // 7.
        return isInside(a, b) ? tileData[a][b] >> 1 & 7 : 0;
    }

    /** Ground depth of a cell (water, grass) that an actor sinks into. */
    public final byte groundDepthAt(short a, short b) {
        return (byte) (isInside(a, b) ? tileData[a][b] >> 4 & 7 : 0);
    }

    /** Marks or clears a cell as stood on. */
    public final void setOccupied(short a, short b, boolean occupied) {
        if (isInside(a, b)) {
            // Only bit 7 changes, and blocking, height and depth are kept.
            tileData[a][b] = (byte) (occupied ? tileData[a][b] | 0x80 : tileData[a][b] & 0x7f);
        }
    }

    /** A free walkable cell on the same level as the leader's cell. */
    public final boolean canPlaceAt(int a, int b, short leaderA, short leaderB) {
        // isWalkable has already confirmed the cell is inside before tileData is indexed here.
        return isWalkable((short) a, (short) b) && (tileData[a][b] & 0x80) == 0
            && tileHeightAt((short) a, (short) b) == tileHeightAt(leaderA, leaderB);
    }

    /**
     * Whether the hero, on cell (row, column), may step to grid pixel (x, y): the cell there must
     * be walkable and next to his, and a diagonal step may not cut a blocked corner.
     */
    public final boolean canReach(int x, int y, short column, short row) {
        short a = toCellCol(x, y);
        short b = toCellRow(x, y);
        // The target may differ by at most one in each coordinate, so the hero's own cell also
        // passes.
        if (!isWalkable(a, b) || Math.abs(a - row) > 1 || Math.abs(b - column) > 1) {
            return false;
        }
        // A diagonal step needs both side cells walkable, the same corner rule as search.
        return a == row || b == column || isWalkable(a, column) && isWalkable(row, b);
    }

    /** A position report is due only for a loaded cell of a live map. */
    public final boolean needsReport(short column, short row) {
        return ready && isLoaded(row, column);
    }

    // ---- path finding ----

    /**
     * A* over the grid's walkable cells, eight ways without cutting corners. The steps come target
     * first, so the next step is the last element; the start cell is not included. When there is
     * no way, moveType 0 gets null and moveType 1 (the hero) an empty path and a notice.
     */
    public final Vector findPath(byte moveType, short fromA, short fromB, short toA, short toB) {
        Vector path = new Vector();
        // The start only has to lie inside the grid and may itself be blocked, but the goal must
        // be walkable.
        if (isInside(fromA, fromB) && isWalkable(toA, toB)) {
            int start = fromA * columns + fromB;
            int goal = toA * columns + toB;
            if (start == goal) {
                // Already there gives an empty path, never null.
                return path;
            }
            if (search(start, goal)) {
                // Walks the parents back from the goal. For example, two straight steps give the
                // entries at cost 20 and then 10.
                for (int n = goal; n != start; n = parents[n]) {
                    path.addElement(new PathStep(n, costs[n], costs[n] + estimate(n, goal)));
                }
                return path;
            }
        }
        if (moveType == 0) {
            return null;
        }
        PacketHandler.getHero().showBlockedNotice = true;
        return path;
    }

    private int estimate(int from, int to) {
        // Octile distance in the same units as the step costs. For example, da 3 and db 1 give 40
        // - 6 = 34, one diagonal plus two straight steps, so it never overestimates.
        int da = Math.abs(from / columns - to / columns);
        int db = Math.abs(from % columns - to % columns);
        return 10 * (da + db) - 6 * Math.min(da, db);
    }

    private boolean search(int start, int goal) {
        int total = rows * columns;
        // The arrays are reallocated only when the grid size changes, and the counter then
        // restarts at 0.
        if (marks == null || marks.length != total) {
            costs = new int[total];
            parents = new int[total];
            marks = new int[total];
            mark = 0;
        }
        // marks[n] == mark: open; mark + 1: closed; anything else: not seen in this search.
        mark += 2;
        heapSize = 0;
        costs[start] = 0;
        marks[start] = mark;
        push(start, estimate(start, goal));
        while (heapSize > 0) {
            int node = pop();
            // A cell can be pushed again with a lower key. Copies left in the heap after it closed
            // are skipped here.
            if (marks[node] == mark + 1) {
                continue;
            }
            // The goal is checked when popped, not when pushed, so its cost is final.
            if (node == goal) {
                return true;
            }
            marks[node] = mark + 1;
            int a = node / columns;
            int b = node % columns;
            for (int da = -1; da <= 1; da++) {
                for (int db = -1; db <= 1; db++) {
                    // isWalkable also rejects neighbours outside the grid.
                    if (da == 0 && db == 0 || !isWalkable((short) (a + da), (short) (b + db))) {
                        continue;
                    }
                    if (da != 0 && db != 0 && (!isWalkable((short) (a + da), (short) b) || !isWalkable((short) a, (short) (b + db)))) {
                        continue;
                    }
                    int next = (a + da) * columns + b + db;
                    int cost = costs[node] + (da != 0 && db != 0 ? 14 : 10);
                    // Skips closed cells, and open cells whose known cost is already as low as
                    // this one.
                    if (marks[next] == mark + 1 || marks[next] == mark && costs[next] <= cost) {
                        continue;
                    }
                    marks[next] = mark;
                    costs[next] = cost;
                    parents[next] = node;
                    push(next, cost + estimate(next, goal));
                }
            }
        }
        return false;
    }

    private void push(int node, int key) {
        if (heapSize == heapNodes.length) {
            // Doubles both arrays together, so nodes and keys stay paired.
            int[] nodes = new int[heapSize * 2];
            int[] keys = new int[heapSize * 2];
            System.arraycopy(heapNodes, 0, nodes, 0, heapSize);
            System.arraycopy(heapKeys, 0, keys, 0, heapSize);
            heapNodes = nodes;
            heapKeys = keys;
        }
        int n = heapSize++;
        // Sifts the new key up past larger parents, keeping the smallest key at index 0.
        while (n > 0 && heapKeys[(n - 1) >> 1] > key) {
            heapNodes[n] = heapNodes[(n - 1) >> 1];
            heapKeys[n] = heapKeys[(n - 1) >> 1];
            n = (n - 1) >> 1;
        }
        heapNodes[n] = node;
        heapKeys[n] = key;
    }

    private int pop() {
        // Needs a non-empty heap. The last entry moves to the root and sinks.
        int top = heapNodes[0];
        int node = heapNodes[--heapSize];
        int key = heapKeys[heapSize];
        int n = 0;
        while (true) {
            int child = n * 2 + 1;
            if (child >= heapSize) {
                break;
            }
            // Picks the smaller of the two children.
            if (child + 1 < heapSize && heapKeys[child + 1] < heapKeys[child]) {
                child++;
            }
            // Sinking stops once no child is smaller than the moved key.
            if (heapKeys[child] >= key) {
                break;
            }
            heapNodes[n] = heapNodes[child];
            heapKeys[n] = heapKeys[child];
            n = child;
        }
        heapNodes[n] = node;
        heapKeys[n] = key;
        return top;
    }
}
