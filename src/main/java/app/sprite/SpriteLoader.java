/*
 * Holds the sprite tables for every drawable kind and draws actors and looping animations from
 * them. Kinds 0 to 49, and always 2, 3 and 4, are read from the Vectors by index, which only works
 * if entries were appended in kind order. Kinds 50 to 499 come from the mid Hashtables and 500 and
 * up from the large ones, keyed by the kind as a string. Images come from pak data, which appends
 * to sprites and PageLoader.bankPages in step, so loadAll must have created the Vectors first.
 * Drawing goes from sort to motion to frame tables, and drawSprite then places each tile with its
 * transform or queues a missing image on PageLoader.
 */
package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

import app.engine.PacketHandler;
import app.scene.WorldMap;
import main.DataBuffer;
import main.GameMain;
import main.GameUtil;
import ui.PageLoader;

public final class SpriteLoader {

    /**
     * Image array of the pak being built. Part 0 sizes it from the pak's total, and later parts of
     * the same pak write into it.
     */
    public static Image[] pakSprites = null;
    /**
     * Rebuilt image byte arrays of the pak being built, sized together with pakSprites on part 0.
     */
    public static byte[][] pakFrames;
    /**
     * Tile tables indexed by kind. An entry's index is its position of insertion, so loadAll and
     * the add methods must append kinds in order.
     */
    public static Vector tiles;
    /**
     * Frame tables by kind. Each frame is a short array read as triples of (flag word, x, y) by
     * drawSprite.
     */
    public static Vector frames;
    /**
     * Motion tables by kind. A motion row lists frame ids, and a step within the row picks one.
     */
    public static Vector motions;
    /**
     * Equip tables by kind. Entries for kinds 2, 3 and 4 are null, and drawSprite never reads
     * those kinds.
     */
    public static Vector equips;
    /**
     * Effect tables by kind, each mapping a tile to an equip slot and an entry. They are null for
     * kinds 2, 3 and 4.
     */
    public static Vector effects;
    /**
     * Sort tables by kind, mapping a row and column to a motion index. The entry for kind 4 is
     * null.
     */
    public static Vector sorts;
    /**
     * Image arrays by kind. Entries are appended by loadPak and loadPakData, not by loadAll.
     */
    public static Vector sprites;
    /**
     * Motion height tables by kind. Row 0, columns 1 and 2, are used to place animations
     * vertically. The entry for kind 4 is null.
     */
    public static Vector motionHeights;
    /**
     * Tables for kinds 500 and up, keyed by the decimal kind string such as "512". clearLarge sets
     * all eight to null.
     */
    public static Hashtable largeTiles;
    public static Hashtable largeFrames;
    public static Hashtable largeMotions;
    public static Hashtable largeSorts;
    public static Hashtable largeEquips;
    public static Hashtable largeEffects;
    public static Hashtable largeSprites;
    public static Hashtable largeMotionHeights;
    /**
     * Tables for kinds 50 to 499, keyed the same way. There are no mid equip or effect tables, so
     * drawSprite always uses variant 0 for these kinds.
     */
    public static Hashtable midTiles;
    public static Hashtable midFrames;
    public static Hashtable midMotions;
    public static Hashtable midSorts;
    public static Hashtable midSprites;
    public static Hashtable midMotionHeights;
    /**
     * Filled by loadMotionPam and read by getMotionPamByte. It is null until loadMotionPam has
     * run.
     */
    public static byte[] motionPam;
    /**
     * Eight bytes that are written in front of each image body read from a pak.
     */
    public static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Twelve bytes, set in the static block, that are written after each image body read from a
     * pak.
     */
    public static final byte[] pngTrailer;

    /**
     * Plain array lookup. It throws if loadMotionPam has not run or if npcID is outside the count
     * that was read.
     */
    public static byte getMotionPamByte(int npcID) {
        return motionPam[npcID];
    }

    /**
     * Maps an actor to a system sprite index by adding num to a base chosen by kind. For example,
     * kind 7 with num 1 gives 437. Kinds 5 and 10 share base 430, and kinds 8 and 12 share 439.
     * Kinds 0 and 1 get a base only in modes 100 and 0 and otherwise stay at 278. Any unlisted
     * kind gives 279.
     */
    public static int getStateIndex(Actor actor, int num) {
        int idxState = 278;
        switch (actor.kindId) {
            case 0:
                // Both mode branches add the same base, so modes 100 and 0 behave alike here.
                if (actor.mode == 100)
                    idxState = 472 + num;
                else {
                    if (actor.mode == 0)
                        idxState = 472 + num;
                }
                break;

            case 1:
                if (actor.mode == 100)
                    idxState = 477 + num;
                else {
                    if (actor.mode == 0)
                        idxState = 477 + num;
                }
                break;

            case 2:
                idxState = 359 + num;
                break;

            case 5:
                idxState = 430 + num;
                break;

            case 6:
                idxState = 433 + num;
                break;

            case 7:
                idxState = 436 + num;
                break;

            case 8:
            case 12:
                idxState = 439 + num;
                break;

            case 9:
                idxState = 442 + num;
                break;

            case 10:
                idxState = 430 + num;
                break;

            default:
                idxState = 279;
                break;
        }
        return idxState;
    }

    /**
     * Appends one entry per kind 0 to 10 to each table, with null where a kind has no such data,
     * so index equals kind. This holds only if the Vectors were empty, because a second call
     * appends eleven more entries per table.
     */
    public static void loadAll() {
        if (tiles == null)
            tiles = new Vector();
        if (frames == null)
            frames = new Vector();
        if (motions == null)
            motions = new Vector();
        if (equips == null)
            equips = new Vector();
        if (effects == null)
            effects = new Vector();
        if (sorts == null)
            sorts = new Vector();
        if (sprites == null)
            sprites = new Vector();
        if (motionHeights == null)
            motionHeights = new Vector();

        // Kind 0. Each block below fills the same index in all seven tables.
        tiles.addElement(GameUtil.loadTiles("/tile0.dat"));
        frames.addElement(GameUtil.loadFrames("/frame0.dat"));
        motions.addElement(GameUtil.loadMotions("/motion0.dat"));
        equips.addElement(GameUtil.loadEquips("/equip0.dat"));
        effects.addElement(GameUtil.loadEffects("/eg0.dat"));
        sorts.addElement(GameUtil.loadSorts("/sort0.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight0.dat"));

        tiles.addElement(GameUtil.loadTiles("/tile1.dat"));
        frames.addElement(GameUtil.loadFrames("/frame1.dat"));
        motions.addElement(GameUtil.loadMotions("/motion1.dat"));
        equips.addElement(GameUtil.loadEquips("/equip1.dat"));
        effects.addElement(GameUtil.loadEffects("/eg1.dat"));
        sorts.addElement(GameUtil.loadSorts("/sort1.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight1.dat"));

        tiles.addElement(GameUtil.loadTiles("/tile2.dat"));
        frames.addElement(GameUtil.loadFrames("/frame2.dat"));
        motions.addElement(GameUtil.loadMotions("/motion2.dat"));
        // Kinds 2 and 3 have no equip or effect data, which matches drawSprite skipping both
        // tables for them.
        equips.addElement(null);
        effects.addElement(null);
        sorts.addElement(GameUtil.loadSorts("/sort2.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight2.dat"));

        tiles.addElement(GameUtil.loadTiles("/tile3.dat"));
        frames.addElement(GameUtil.loadFrames("/frame3.dat"));
        motions.addElement(GameUtil.loadMotions("/motion3.dat"));
        equips.addElement(null);
        effects.addElement(null);
        sorts.addElement(GameUtil.loadSorts("/sort3.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight3.dat"));

        tiles.addElement(GameUtil.loadTiles("/tile4.dat"));
        frames.addElement(GameUtil.loadFrames("/frame4.dat"));
        motions.addElement(GameUtil.loadMotions("/motion4.dat"));
        equips.addElement(null);
        effects.addElement(null);
        // Kind 4 has no sorts or motion heights, so getSorts and getMotionHeights return null for
        // it and it is drawn only by drawPart.
        sorts.addElement(null);
        motionHeights.addElement(null);
        // Fills only motionPam, so its place in the sequence does not shift any Vector index.
        loadMotionPam();

        tiles.addElement(GameUtil.loadTiles("/tile5.dat"));
        frames.addElement(GameUtil.loadFrames("/frame5.dat"));
        motions.addElement(GameUtil.loadMotions("/motion5.dat"));
        equips.addElement(GameUtil.loadEquips("/equip5.dat"));
        effects.addElement(GameUtil.loadEffects("/eg5.dat"));
        sorts.addElement(GameUtil.loadSorts("/sort5.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight5.dat"));

        tiles.addElement(GameUtil.loadTiles("/tile6.dat"));
        frames.addElement(GameUtil.loadFrames("/frame6.dat"));
        motions.addElement(GameUtil.loadMotions("/motion6.dat"));
        equips.addElement(GameUtil.loadEquips("/equip6.dat"));
        effects.addElement(GameUtil.loadEffects("/eg6.dat"));
        sorts.addElement(GameUtil.loadSorts("/sort6.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight6.dat"));

        tiles.addElement(GameUtil.loadTiles("/tile7.dat"));
        frames.addElement(GameUtil.loadFrames("/frame7.dat"));
        motions.addElement(GameUtil.loadMotions("/motion7.dat"));
        equips.addElement(GameUtil.loadEquips("/equip7.dat"));
        effects.addElement(GameUtil.loadEffects("/eg7.dat"));
        sorts.addElement(GameUtil.loadSorts("/sort7.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight7.dat"));

        tiles.addElement(GameUtil.loadTiles("/tile8.dat"));
        frames.addElement(GameUtil.loadFrames("/frame8.dat"));
        motions.addElement(GameUtil.loadMotions("/motion8.dat"));
        equips.addElement(GameUtil.loadEquips("/equip8.dat"));
        effects.addElement(GameUtil.loadEffects("/eg8.dat"));
        sorts.addElement(GameUtil.loadSorts("/sort8.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight8.dat"));

        tiles.addElement(GameUtil.loadTiles("/tile9.dat"));
        frames.addElement(GameUtil.loadFrames("/frame9.dat"));
        motions.addElement(GameUtil.loadMotions("/motion9.dat"));
        equips.addElement(GameUtil.loadEquips("/equip9.dat"));
        effects.addElement(GameUtil.loadEffects("/eg9.dat"));
        sorts.addElement(GameUtil.loadSorts("/sort9.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight9.dat"));

        // Kind 10 is the last base kind. sprites is left empty here, so the pak loaders must add
        // image arrays in the same kind order.
        tiles.addElement(GameUtil.loadTiles("/tile10.dat"));
        frames.addElement(GameUtil.loadFrames("/frame10.dat"));
        motions.addElement(GameUtil.loadMotions("/motion10.dat"));
        equips.addElement(GameUtil.loadEquips("/equip10.dat"));
        effects.addElement(GameUtil.loadEffects("/eg10.dat"));
        sorts.addElement(GameUtil.loadSorts("/sort10.dat"));
        motionHeights.addElement(GameUtil.loadMotionHeights("/motionHeight10.dat"));
    }

    /**
     * Parses num pak parts stored one after another in pakData. Part 0 starts with a short total
     * that sizes both arrays. Each part then has a count byte and count records, each an int
     * length followed by the body. Every body is wrapped into a full image buffer, decoded, and
     * kept both as an Image and as raw bytes. With num 0 nothing is read and nothing is appended.
     */
    public static void loadPakData(int num, byte[] pakData) throws IOException {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(pakData));
        for (int part = 0; part < num; part++) {
            if (part == 0) {
                pakFrames = null;
                short total = stream.readShort();
                pakFrames = new byte[total][];
                pakSprites = new Image[total];
            }

            byte count = stream.readByte();
            // The slot index starts at the part number. For example, part 0 with count 3 fills
            // slots 0, 1 and 2.
            for (int index = part * 1; index < part * 1 + count; index++) {
                int length = stream.readInt();
                // Twenty extra bytes: 8 before the body and 12 after it. With length 100 the
                // buffer is 120 bytes, the body sits at 8 to 107 and the trailer at 108 to 119.
                byte[] png = new byte[length + 20];
                stream.read(png, 8, length);
                // the pak stores only the PNG body; signature and IEND trailer are added here
                System.arraycopy(pngSignature, 0, png, 0, 8);
                // The trailer starts right after the body, at offset length + 8.
                System.arraycopy(pngTrailer, 0, png, length + 8, 12);
                pakSprites[index] = Image.createImage(png, png.length);
                pakFrames[index] = png;
            }

            // Appends to both lists only after the last part, so each call adds exactly one entry
            // to each, keeping kind indexes aligned.
            if (part == num - 1) {
                PageLoader.bankPages.addElement(pakFrames);
                sprites.addElement(pakSprites);
            }
        }
    }

    /**
     * Loads one pak part from the resource "/" + pakName + ".pak1". A null name appends null to
     * both lists, which keeps the kind slot aligned. isSpriteData chooses between decoding Images
     * and keeping raw bytes. Only the call with lastBody appends to the lists. On any exception
     * the stack trace is printed and that call appends nothing.
     */
    public static void loadPak(String pakName, boolean lastBody, boolean isSpriteData) {
        if (pakName == null) {
            sprites.addElement(null);
            PageLoader.bankPages.addElement(null);
        } else {
            try {
                InputStream input = GameUtil.openResource("/" + pakName + ".pak1");
                // The part number is the text after the first underscore, so "body_2" gives 2.
                // With no underscore, indexOf returns -1 and the whole name is parsed. A
                // non-number lands in the catch below.
                int part = Integer.parseInt(pakName.substring(pakName.indexOf("_") + 1));
                DataInputStream stream = new DataInputStream(input);
                // Part 0 must load first for each pak, because later parts write into the arrays
                // it allocates.
                if (part == 0) {
                    pakFrames = null;
                    short total = stream.readShort();
                    pakFrames = new byte[total][];
                    pakSprites = new Image[total];
                }

                byte count = stream.readByte();
                for (int index = part * 1; index < part * 1 + count; index++) {
                    int length = stream.readInt();
                    byte[] png = new byte[length + 20];
                    // readFully either fills all length bytes or throws EOFException, which the
                    // catch below handles.
                    stream.readFully(png, 8, length);
                    System.arraycopy(pngSignature, 0, png, 0, 8);
                    System.arraycopy(pngTrailer, 0, png, length + 8, 12);
                    if (isSpriteData)
                        pakSprites[index] = Image.createImage(png, png.length);
                    else
                        pakFrames[index] = png;
                }
                stream.close();

                // sprites always receives pakSprites. In raw mode that is the array from part 0,
                // with its slots left null. bankPages receives the raw frames or null.
                if (lastBody) {
                    sprites.addElement(pakSprites);
                    if (!isSpriteData) {
                        PageLoader.bankPages.addElement(pakFrames);
                        // The list keeps the array, and clearing the field makes the next pak's
                        // part 0 allocate a fresh one.
                        pakFrames = null;
                    } else {
                        PageLoader.bankPages.addElement(null);
                        pakSprites = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Kind 4 has no sort table, so motion and step index its motion table directly. No equip slots
     * or actor are passed, which means variant 0 and no child parts.
     */
    public static void drawPart(Graphics graphics, int x, int y, int motion, byte step) {
        short kind = 4;
        short[][] tileData = getTiles(kind);
        short[][] frameData = getFrames(kind);
        short[][] motionData = getMotions(kind);
        Image[] images = getSprites(kind);
        short[] frame = frameData[motionData[motion][step]];
        drawSprite(graphics, images, frame, tileData, (short[]) null, x, y, false,
                kind, (BranchNode) null);
    }

    /**
     * Centres the linked pair vertically using both part offsets. ">>" binds after "-", so the
     * half is taken of (height - totalOffset). For example, a mount of kind 0 (26) and own kind 6
     * (38) give 64; with height 100 that is 64 + 18 = 82 below y.
     */
    public static void drawCentered(Graphics graphics, int x, int y, int width, int height, Actor actor) {
        // actor.mount must be non-null here. A kind not listed in getPartOffset adds 0 to the
        // offset.
        short mountOffset = getPartOffset(actor.mount.kindId);
        short ownOffset = getPartOffset(actor.kindId);
        int totalOffset = mountOffset + ownOffset;
        drawLinked(graphics, (width >> 1) + x, totalOffset + (height - totalOffset >> 1)
                + y, actor);
        // The frame advances only after drawing, so the next call shows the next step.
        actor.advanceFrame();
    }

    public static void drawEntity(Graphics graphics, int x, int y, Actor actor) {
        // Only an actor with no mount and no parts uses the simple paths. Kind -3 draws an icon
        // shifted 8 left and up from the point. Kind -1 is drawn by the player object in screen
        // space.
        if (actor.mount == null) {
            if ((actor.parts == null || actor.parts.length <= 0)) {
                if (actor.kindId == -3) {
                    GameMain.resources.drawSysSprite(graphics, actor.frameIndex, x - 8, y - 8);
                } else if (actor.kindId == -1)
                    PacketHandler.getMap().drawObject(graphics, actor.frameIndex,
                            x,
                            y,
                            WorldMap.layerIds[actor.rank], actor.frame);
                else if (actor.kindId == 2 || actor.kindId == 3) {
                    if (actor.kindId != -1) {
                        Image[] images = getSprites(actor.kindId);
                        short[][] frameData = getFrames(actor.kindId);
                        short[][] motionData = getMotions(actor.kindId);
                        short[][] sortData = getSorts(actor.kindId);
                        short[][] tileData = getTiles(actor.kindId);

                        // Kinds 2 and 3 pick the sort row by frameIndex and the column by action.
                        // A frame that is past the end of the motion, or negative, restarts at 0.
                        if (actor.frame >= motionData[sortData[(int) actor.frameIndex][actor.action]]
                                .length || actor.frame < 0) {
                            actor.frame = 0;
                        }
                        short[] frame = frameData[motionData[sortData[(int) actor.frameIndex][actor.action]][actor.frame]];
                        // The result of isBlocked is passed as drawSprite's flipped flag, which
                        // mirrors every tile and child offset.
                        drawSprite(graphics, images, frame, tileData, (short[]) null, x, y, actor.isBlocked(), actor.kindId, (BranchNode) null);
                    } else
                        PacketHandler.getMap().drawObject(graphics, actor.frameIndex,
                                x,
                                y,
                                WorldMap.layerIds[actor.rank], actor.frame);
                }
            } else {
                // Actors with parts go through drawFromFrame, which passes the parts as equip
                // slots.
                drawFromFrame(graphics, x, y, actor);
            }
        } else {
            // For a mounted actor, only drawLinked runs, and it draws the mount.
            drawLinked(graphics, x, y, actor);
        }
    }

    /**
     * Resolves the frame as sort row by action, column by getAnimationIndex, then the motion row,
     * then actor.frame. Actor passes its parts as equip slots. An actor that is a BranchNode is
     * passed as the node, so frame parts flagged as children can draw its children.
     */
    private static void drawFromFrame(Graphics graphics, int x, int y, Actor actor) {
        Image[] images = getSprites(actor.kindId);
        short[][] frameData = getFrames(actor.kindId);
        short[][] motionData = getMotions(actor.kindId);
        short[][] sortData = getSorts(actor.kindId);
        short[][] tileData = getTiles(actor.kindId);
        byte frameNo = actor.frame;
        short[] sortRow = sortData[actor.action];
        byte direction = actor.direction;
        // Checks the frame read before the reset. The lookup below reads actor.frame again, so it
        // sees the reset value.
        if (frameNo >= motionData[sortRow[actor.getAnimationIndex()]].length || actor.frame < 0) {
            actor.frame = 0;
        }
        sortRow = sortData[actor.action];
        direction = actor.direction;

        short[] frame = frameData[motionData[sortRow[actor
                .getAnimationIndex()]][actor.frame]];
        drawSprite(graphics, images, frame, tileData, actor.parts, x, y,
                actor.isBlocked(), actor.kindId,
                actor instanceof BranchNode ? (BranchNode) actor : null);
    }

    public static void drawFrame(Graphics graphics, Actor actor, int x, int y) {
        int stateIndex = 0;
        // Modes 100 and 0 use career. Other modes use frameIndex, and a negative frameIndex
        // becomes 0.
        if (actor.mode != 100 && actor.mode != 0)
            if (actor.frameIndex < 0)
                stateIndex = getStateIndex(actor, 0);
            else
                stateIndex = getStateIndex(actor, actor.frameIndex);
        else
            stateIndex = getStateIndex(actor, actor.career);

        // Team 1 in modes 100 or 0 is shifted by 133 icons. For example, kind 0 with career 2
        // gives 474, and 607 for team 1.
        if ((actor.mode == 100 || actor.mode == 0) && actor.team == 1)
            stateIndex += 133;
        // Drawn at x, y with no centring.
        GameMain.resources.drawSysSprite(graphics, stateIndex, x, y);
    }

    /**
     * Advances and draws a looping animation held in sequence, which the caller owns and this
     * method changes. The last element is a step counter increased on every call. At 10000 or
     * above, the sort row is taken from sequence[last - 1] and the step is the counter mod 10000.
     * Below 10000, the row is taken from sequence[last - 2], so the array needs at least three
     * elements. The whole array is also passed to drawSprite as equip slots.
     */
    public static void drawAnimated(Graphics graphics, short kind, byte dir,
                                    short[] sequence, int x, int y) {
        if (sequence != null) {
            int last = sequence.length - 1;
            ++sequence[last];
            short frameId;
            if (sequence[last] >= 10000) {
                short sortIndex = sequence[last - 1];
                // Sort row 4 is shifted by the direction, so dir 2 gives row 6.
                if (sequence[last - 1] == 4)
                    sortIndex = (short) (sortIndex + dir);
                // Row 0 with a positive direction maps to dir + 11. For example, dir 2 gives row
                // 13.
                if (sortIndex == 0 && dir > 0)
                    sortIndex = (short) (sortIndex + (dir - 1 + 12));
                // Only column 0 of the sort row is used. Wrapping resets to 10000, not 0, so the
                // counter stays in its mode. A 4-frame motion at 10003 becomes 10004 and then
                // resets to 10000, which is frame 0.
                if (sequence[last] % 10000 >= getMotions(kind)[getSorts(kind)[sortIndex][0]].length)
                    sequence[last] = 10000;
                frameId = getMotions(kind)[getSorts(kind)[sortIndex][0]][sequence[last] % 10000];
            } else {
                short sortIndex = sequence[last - 2];
                if (sequence[last - 2] == 4)
                    sortIndex = (short) (sortIndex + dir);
                if (sortIndex == 0 && dir > 0)
                    sortIndex = (short) (sortIndex + (dir - 1 + 12));
                // In this mode the counter itself is the step and wraps back to 0. A 4-frame
                // motion counts 1, 2, 3 and then 4 resets to 0.
                if (sequence[last] >= getMotions(kind)[getSorts(kind)[sortIndex][0]].length)
                    sequence[last] = 0;
                frameId = getMotions(kind)[getSorts(kind)[sortIndex][0]][sequence[last]];
            }

            short[][] tileData = getTiles(kind);
            Image[] images = getSprites(kind);
            drawSprite(graphics, images, getFrames(kind)[frameId], tileData, sequence, x,
                    y, false, kind, (BranchNode) null);
        }
    }

    /**
     * Same counter scheme as drawAnimated, but centred in a width by height box. In counter mode
     * below 10000, the direction shifts apply only to kinds 0 and 1.
     */
    public static void drawAnimatedAt(Graphics graphics, short kind, byte dir,
                                      short[] sequence, int x, int y, int width, int height) {
        if (sequence != null) {
            int last = sequence.length - 1;
            ++sequence[last];
            short frameId;
            if (sequence[last] >= 10000) {
                short sortIndex = sequence[last - 1];
                if (sequence[last - 1] == 4)
                    sortIndex = (short) (sortIndex + dir);
                if (sortIndex == 0 && dir > 0)
                    sortIndex = (short) (sortIndex + (dir - 1 + 12));
                if (sequence[last] % 10000 >= getMotions(kind)[getSorts(kind)[sortIndex][0]].length)
                    sequence[last] = 10000;
                frameId = getMotions(kind)[getSorts(kind)[sortIndex][0]][sequence[last] % 10000];
            } else {
                short sortIndex = sequence[last - 2];
                if (kind == 0 || kind == 1) {
                    if (sequence[last - 2] == 4)
                        sortIndex = (short) (sortIndex + dir);
                    if (sortIndex == 0 && dir > 0)
                        sortIndex = (short) (sortIndex + (dir - 1 + 12));
                }
                if (sequence[last] >= getMotions(kind)[getSorts(kind)[sortIndex][0]].length)
                    sequence[last] = 0;
                frameId = getMotions(kind)[getSorts(kind)[sortIndex][0]][sequence[last]];
            }


            short[][] tileData = getTiles(kind);
            Image[] images = getSprites(kind);
            byte baseHeight = isSpecialType(kind) ? getMotionHeights(kind)[0][1] : 0;
            x += width >> 1;
            // The shift is y += height - ((height - base) >> 1) - row0[2]. With height 100, base
            // 20 and row0[2] 10, y moves down by 100 - 40 - 10 = 50.
            y += height - (height - baseHeight >> 1)
                    - getMotionHeights(kind)[0][2];
            drawSprite(graphics, images, getFrames(kind)[frameId], tileData, sequence, x,
                    y, false, kind, (BranchNode) null);
        }
    }

    /**
     * Uses sequence[0] as the sort row and sequence[last - 1] or [last - 2] as the column, with no
     * direction shift. The counter wraps as in drawAnimated. No equip slots are passed, so every
     * tile uses variant 0.
     */
    public static void drawSequence(Graphics graphics, short kind, short[] sequence,
                                    int x, int y, int width, int height) {
        if (sequence != null) {
            int last = sequence.length - 1;
            ++sequence[last];
            short frameId;
            if (sequence[last] >= 10000) {
                short column = sequence[last - 1];
                if (sequence[last] % 10000 >= getMotions(kind)[getSorts(kind)[sequence[0]][column]].length)
                    sequence[last] = 10000;
                frameId = getMotions(kind)[getSorts(kind)[sequence[0]][column]][sequence[last] % 10000];
            } else {
                short column = sequence[last - 2];
                if (sequence[last] >= getMotions(kind)[getSorts(kind)[sequence[0]][column]].length)
                    sequence[last] = 0;
                frameId = getMotions(kind)[getSorts(kind)[sequence[0]][column]][sequence[last]];
            }

            short[][] tileData = getTiles(kind);
            Image[] images = getSprites(kind);
            // Column 1 of motion-height row 0 is always the base here. For example, height 80,
            // base 20 and row0[2] 5 move y down by 80 - 30 - 5 = 45. The x centring is applied in
            // the call below.
            y += height - (height - getMotionHeights(kind)[0][1] >> 1)
                    - getMotionHeights(kind)[0][2];
            drawSprite(graphics, images, getFrames(kind)[frameId], tileData,
                    (short[]) null, x + (width >> 1), y, false, kind,
                    (BranchNode) null);
        }
    }

    /**
     * Draws each part of one frame in order. A frame is a list of triples: a flag word, then x,
     * then y. A part either draws a child actor of node at an offset, or draws one tile variant
     * with a rotation and mirror at (x + posX - anchorX, y + posY - anchorY).
     */
    private static void drawSprite(Graphics graphics, Image[] images,
                                   short[] frame, short[][] tileData, short[] equipSlots, int x, int y,
                                   boolean flipped, short kind, BranchNode node) {
        // Row is chosen by mirrored, column by rotation 0 to 3.
        int[][] transforms = new int[][]{
                {GameUtil.transformNone, GameUtil.transformFlipY,
                        GameUtil.transformRotate180, GameUtil.transformFlipX},
                {GameUtil.transformRotate90, GameUtil.transformFlipXY,
                        GameUtil.transformRotate270, GameUtil.transformIdentity}};
        byte[][] effectData;
        if (effects != null && effects.size() != 0) {
            // Effect and equip tables are used only for kinds 0 to 49 other than 2, 3 and 4, and
            // for kinds 500 and up. For every other kind they stay null and every tile uses
            // variant 0.
            if (kind != -1 && kind != 4 && kind != 2 && kind != 3
                    && (kind < 50 || kind >= 500)) {
                if (kind >= 500)
                    effectData = (byte[][]) largeEffects.get("" + kind);
                else
                    effectData = (byte[][]) effects.elementAt(kind);
            } else
                effectData = null;
        } else
            effectData = null;

        byte[][][] equipData;
        if (equips != null && equips.size() != 0) {
            if (kind != -1 && kind != 4 && kind != 2 && kind != 3
                    && (kind < 50 || kind >= 500)) {
                if (kind >= 500)
                    equipData = (byte[][][]) largeEquips.get("" + kind);
                else
                    equipData = (byte[][][]) equips.elementAt(kind);
            } else
                equipData = null;
        } else
            equipData = null;

        // Three shorts per part. Any leftover elements after the last full triple are ignored.
        int partCount = frame.length / 3;

        for (int part = 0; part < partCount; ++part) {
            // the lowest bit marks a part that draws a child actor instead of a tile
            boolean isChild = (frame[part * 3] & 1) == 1;
            if (isChild) {
                // The child number is one-based, so the slot used is childIndex - 1.
                int childIndex = (short) (frame[part * 3] >> 1);
                short offsetX = (short) ((flipped ? -1 : 1) * frame[part * 3 + 1]);
                short offsetY = frame[part * 3 + 2];
                // The child is drawn only if node is present, the slot is in range and non-null,
                // and the child is visible.
                if (node != null && childIndex - 1 < node.children.length
                        && node.children[childIndex - 1] != null
                        && node.children[childIndex - 1].visible) {
                    // The child takes the parent's facing before drawing, so a flipped parent
                    // draws matching children.
                    node.children[childIndex - 1].setDirection(node.direction);
                    node.children[childIndex - 1].previousDirection = node.previousDirection;
                    int mountedIndex = 0;
                    // Finds the first child marked mounted and copies its action to the drawn
                    // child. With none mounted, child 0's action is used.
                    for (; mountedIndex < node.children.length; mountedIndex++) {
                        if (node.children[mountedIndex] != null && node.children[mountedIndex].mounted)
                            break;
                    }
                    if (mountedIndex >= node.children.length)
                        mountedIndex = 0;
                    node.children[childIndex - 1].action = node.children[mountedIndex].action;
                    // Recursive call, so a child that has parts and its own children draws them
                    // the same way.
                    drawFromFrame(graphics, x + offsetX, y + offsetY,
                            node.children[childIndex - 1]);
                }
            } else {
                // The tile id is word >> 5. Bit 4 is the mirror flag and bits 1 to 3 are the
                // rotation. For example, word 82 is tile 2, mirrored, rotation 1. Because the
                // shift keeps the sign, words from -32 to -1 give -1, and that part is skipped.
                short tile = (short) (frame[part * 3] >> 5);
                if (tile != -1) {
                    byte variant;
                    // Without all three tables, variant 0 is used.
                    if (effectData == null || equipData == null || equipSlots == null) {
                        variant = 0;
                    } else {
                        // effectData[tile] holds the slot and the entry, with the entry read
                        // unsigned. For example, with tile effect {1, 2}, equipSlots[1] = 5 and
                        // equipData[1][5][2] = 1, the tile uses variant 1, which is columns 5 to 9
                        // of its row.
                        int entry = effectData[tile][1] & 255;
                        byte slot = effectData[tile][0];
                        short equipped = equipSlots[slot];
                        variant = equipData[slot][equipped][entry];
                    }

                    // A variant of -1 draws nothing for this part.
                    if (variant != -1) {
                        boolean mirrored = ((frame[part * 3] & 0x1f) >> 4) == 1;
                        byte rotation = (byte) (frame[part * 3] >> 1 & 7);
                        // Each variant takes five shorts. The first two go to drawTransformedImage
                        // ahead of the region size. Column 2 holds width << 8 | height, column 3
                        // holds pivotX << 8 | pivotY, and column 4 holds the image index.
                        byte regionW = (byte) (tileData[tile][variant * 5
                                + 2] >> 8);
                        byte regionH = (byte) (tileData[tile][variant * 5
                                + 2] & 255);
                        byte pivotX = (byte) (tileData[tile][variant * 5
                                + 3] >> 8);
                        byte pivotY = (byte) (tileData[tile][variant * 5
                                + 3] & 255);
                        short posX = frame[part * 3 + 1];
                        short posY = frame[part * 3 + 2];
                        byte drawnHeight;
                        byte drawnWidth;
                        // A quarter turn swaps the drawn width and height.
                        if (rotation == 1 || rotation == 3) {
                            drawnHeight = regionW;
                            drawnWidth = regionH;
                        } else {
                            drawnHeight = regionH;
                            drawnWidth = regionW;
                        }

                        if (flipped) {
                            // Flipping mirrors the rotation, so 1 and 3 trade places and 0 and 2
                            // stay. It also negates posX and toggles the mirror flag.
                            rotation = (byte) ((4 - rotation) % 4);
                            posX = (short) -posX;
                            mirrored = flipped ^ mirrored;
                        }

                        byte anchorX = mirrored ? (byte) (drawnWidth - pivotX) : pivotX;
                        byte anchorY;
                        // Moves the pivot to where it lands in the rotated region, so the pivot,
                        // not the corner, sits at posX, posY.
                        switch (rotation) {
                            case 1:
                                anchorY = pivotX;
                                anchorX = (byte) (drawnWidth - pivotY);
                                break;
                            case 2:
                                anchorY = (byte) (drawnHeight - pivotY);
                                if (flipped)
                                    anchorX = pivotX;
                                else
                                    anchorX = (byte) (drawnWidth - pivotX);
                                break;
                            case 3:
                                if (flipped)
                                    anchorY = pivotX;
                                else
                                    anchorY = (byte) (drawnHeight - pivotX);
                                anchorX = pivotY;
                                break;
                            default:
                                anchorY = pivotY;
                                break;
                        }

                        if (images == null || images[tileData[tile][variant * 5 + 4]] == null) {
                            // image not available yet: hand the tile to the page loader and stop
                            if (PacketHandler.getInstance().loader == null)
                                PacketHandler.getInstance().loader = new PageLoader();
                            // Parts already drawn stay on screen, and the parts after this one are
                            // skipped until a later call finds the image.
                            PageLoader.enqueue(kind, tile, (short) variant);
                            return;
                        }
                        GameUtil.drawTransformedImage(graphics, images[tileData[tile][variant * 5 + 4]], tileData[tile][variant * 5], tileData[tile][variant * 5 + 1], regionW, regionH, transforms[mirrored ? 1 : 0][rotation], x + (posX - anchorX),
                                y + (posY - anchorY));
                    }
                }
            }
        }
    }

    /**
     * Appends one kind's tiles read from buffer. Its index is the Vector's size before the call.
     */
    public static void addTile(DataBuffer buffer) {
        if (tiles == null)
            tiles = new Vector();
        tiles.addElement(GameUtil.readTiles(buffer));
    }

    /**
     * Kind -1 gives null. Kinds 2, 3, 4 and anything below 50 read the Vector. Kinds 50 to 499
     * read midTiles and 500 and up read largeTiles, keyed by the kind string. After clearMid or
     * clearLarge, a lookup in that range throws NullPointerException until the table is set again.
     */
    public static short[][] getTiles(short kind) {
        return kind == -1 ? null : (kind != 4 && kind != 2 && kind != 3 ? (kind >= 50 && kind < 500 ? (short[][]) midTiles
                .get("" + kind) : (kind >= 500 ? (short[][]) largeTiles.get("" + kind) : (short[][]) tiles.elementAt(kind))) : (short[][]) tiles.elementAt(kind));
    }

    /**
     * Drops every large table at once. There are no mid equip or effect tables to match.
     */
    public static void clearLarge() {
        largeTiles = null;
        largeFrames = null;
        largeMotions = null;
        largeSorts = null;
        largeEquips = null;
        largeEffects = null;
        largeSprites = null;
        largeMotionHeights = null;
    }

    public static void addFrame(DataBuffer buffer) {
        if (frames == null)
            frames = new Vector();
        frames.addElement(GameUtil.readFrames(buffer));
    }

    public static void addMotion(DataBuffer buffer) {
        if (motions == null)
            motions = new Vector();
        motions.addElement(GameUtil.readMotions(buffer));
    }

    /**
     * Same routing as getTiles, but it also returns null while motions is null or empty.
     */
    public static short[][] getMotions(short kind) {
        return (motions == null || motions.size() == 0 || kind == -1)
                ? null
                : (kind != 4 && kind != 2 && kind != 3
                ? (kind >= 50 && kind < 500
                ? (short[][]) midMotions
                .get("" + kind)
                : (kind >= 500
                ? (short[][]) largeMotions
                .get("" + kind)
                : (short[][]) motions.elementAt(kind)))
                : (short[][]) motions.elementAt(kind));
    }

    /**
     * Clears the six mid tables. Lookups for kinds 50 to 499 then fail until they are filled
     * again.
     */
    public static void clearMid() {
        midTiles = null;
        midFrames = null;
        midMotions = null;
        midSorts = null;
        midSprites = null;
        midMotionHeights = null;
    }

    /**
     * The mount faces the same way as its rider. Rider actions 41 and up map to mount action
     * (action - 41), and anything above 3 becomes 0. For example, 43 gives 2 and 46 gives 0. Below
     * 41 the mount keeps its own action. Only the mount is drawn here.
     */
    private static void drawLinked(Graphics graphics, int x, int y, Actor actor) {
        if (actor.mount != null) {
            actor.mount.setDirection(actor.direction);
            actor.mount.previousDirection = actor.previousDirection;
            if (actor.action >= 41) {
                actor.mount.action = (byte) (actor.action - 41);
                if (actor.mount.action > 3)
                    actor.mount.action = 0;
            }

            drawFromFrame(graphics, x, y, actor.mount);
        }
    }

    /**
     * Reads a count byte, then that many bytes, into motionPam. An IOException is printed, which
     * can leave motionPam partly filled.
     */
    public static void loadMotionPam() {
        InputStream input = GameUtil.openResource("/motionPam4.dat");
        DataInputStream stream = new DataInputStream(input);

        try {
            byte count = stream.readByte();
            motionPam = new byte[count];

            for (int index = 0; index < count; ++index) {
                motionPam[index] = stream.readByte();
            }

            stream.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads sort data, not images, and appends it to sorts.
     */
    public static void addSprite(DataBuffer buffer) {
        if (sorts == null)
            sorts = new Vector();
        sorts.addElement(GameUtil.readSorts(buffer));
    }

    /**
     * Same routing as getTiles, over sprites, midSprites and largeSprites.
     */
    public static Image[] getSprites(short kind) {
        return kind == -1 ? null : (kind != 4 && kind != 2 && kind != 3 ? (kind >= 50 && kind < 500 ? (Image[]) midSprites.get("" + kind) : (kind >= 500 ? (Image[]) largeSprites.get("" + kind) : (Image[]) sprites.elementAt(kind))) : (Image[]) sprites.elementAt(kind));
    }

    public static void addEquip(DataBuffer buffer) {
        if (equips == null)
            equips = new Vector();
        equips.addElement(GameUtil.readEquips(buffer));
    }

    /**
     * Kind 4 has no sorts, so this returns null for it as well as for -1 and the icon kind -3.
     */
    public static short[][] getSorts(short kind) {
        return kind >= 0 && kind != 4
                ? (kind != 2 && kind != 3
                ? (kind >= 50 && kind < 500
                ? (short[][]) midSorts
                .get("" + kind)
                : (kind >= 500
                ? (short[][]) largeSorts
                .get("" + kind)
                : (short[][]) sorts.elementAt(kind)))
                : (short[][]) sorts.elementAt(kind))
                : null;
    }

    /**
     * Null for -1 and 4. Kinds 2 and 3 fall below 50 and read the Vector.
     */
    public static byte[][] getMotionHeights(short kind) {
        return kind == -1 ? null
                : kind != 4
                ? (kind >= 50 && kind < 500
                ? (byte[][]) midMotionHeights.get("" + kind)
                : (kind >= 500
                ? (byte[][]) largeMotionHeights.get("" + kind)
                : (byte[][]) motionHeights.elementAt(kind)))
                : null;
    }

    /**
     * Vertical offset per kind used by drawCentered. Kinds 1 and 8 give 33. Any unlisted kind,
     * such as 2, 3 or 4, gives 0.
     */
    public static short getPartOffset(short npcId) {
        int partOffset = 33;
        switch (npcId) {
            case 0:
                partOffset = 26;
                break;

            case 1:
            case 8:
                partOffset = 33;
                break;

            case 5:
                partOffset = 30;
                break;

            case 6:
                partOffset = 38;
                break;

            case 7:
                partOffset = 30;
                break;

            case 9:
                partOffset = 34;
                break;

            case 10:
                partOffset = 42;
                break;

            case 12:
                partOffset = 35;
                break;

            default:
                partOffset = 0;
        }
        return (short) partOffset;
    }

    public static void addEffect(DataBuffer buffer) {
        if (effects == null)
            effects = new Vector();
        effects.addElement(GameUtil.readEffects(buffer));
    }

    public static void addMotionHeight(DataBuffer buffer) {
        if (motionHeights == null)
            motionHeights = new Vector();
        motionHeights.addElement(GameUtil.readMotionHeights(buffer));
    }

    /**
     * Same routing as getTiles, over frames, midFrames and largeFrames.
     */
    private static short[][] getFrames(short kind) {
        return kind == -1 ? null : (kind != 4 && kind != 2 && kind != 3 ? (kind >= 50 && kind < 500 ? (short[][]) midFrames.get("" + kind) : (kind >= 500 ? (short[][]) largeFrames.get("" + kind) : (short[][]) frames.elementAt(kind))) : (short[][]) frames.elementAt(kind));
    }

    /**
     * True for kinds 0, 1, 5 to 49 and 500 and up. && binds before ||, so the range tests group as
     * written.
     */
    public static boolean isSpecialType(short kind) {
        return kind == 0 || kind == 1 || kind >= 5 && kind < 50 || kind >= 500;
    }

    static {
        // Set once at class load, before either pak loader can use it.
        pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    }
}
