/*
 * One map of the game-server stand-in (see GameServer): made by this code, not read from any
 * file. A map is an isometric grid of cells (a, b) cut into blocks of 60 by 60 cells (the size
 * app.scene.MapSyncThread copies); walls are blocked cells, the rest is floor, with a pond, a
 * raised terrace, trees, flowers and an arch. Its header, raw map and blocks are written in the
 * forms app.scene.MapGrid.loadData/loadRaw and app.scene.WorldMap.loadMap read, and its cell and
 * pixel sums are MapGrid's. It also makes the plain placeholder pictures the stand-in sends (map
 * tiles and objects, and one figure per sprite kind).
 */
package stand;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;

final class GameMap {
	static final int BLOCK = 60;
	static final int TILE_W = 32, TILE_H = 16, HEIGHT_STEP = 4;

	/** Tile numbers: floor, floor (second shade), wall, water. */
	static final short FLOOR = 1, FLOOR2 = 2, WALL = 3, WATER = 4;

	/** Object ids of the raw map's object table: tree, flowers (ground), arch (top). */
	static final short TREE = 0, FLOWERS = 1, ARCH = 2;

	final int index;
	final String name, title, description;
	/** Blocks along a and along b. */
	final int rows, cols;
	final short[][] tiles;
	final byte[][] attrs;
	/** Layer records {a, b, object, dx, dy}: ground, object and top layer. */
	final Vector[] layers = { new Vector(), new Vector(), new Vector() };
	/** Units {name, a, b, list, type, destination map, destination a, destination b} (Object[]). */
	final Vector units = new Vector();
	/** NPCs {name, a, b, appearance, lines}, monsters {name, a, b, level}, herbs {name, a, b} (Object[]). */
	final Vector npcs = new Vector(), monsters = new Vector(), herbs = new Vector();
	int startA, startB;
	/** The loop the wandering player walks, as cells {a, b}. */
	int[][] walk;

	GameMap(int index) {
		this.index = index;
		if (index == 0) {
			name = "m1";
			title = "Green Field";
			description = "Fields around the old village";
			rows = cols = 2;
		} else {
			name = "m2";
			// wider than the client's title box: it scrolls
			title = "Stone Hall under the Grey Mountains";
			description = "A hall of grey pillars";
			// three blocks long: from one end the far end lies outside the blocks the client keeps
			rows = 1;
			cols = 3;
		}
		tiles = new short[rows * BLOCK][cols * BLOCK];
		attrs = new byte[rows * BLOCK][cols * BLOCK];
		int h = rows * BLOCK, w = cols * BLOCK;
		for (int a = 0; a < h; a++)
			for (int b = 0; b < w; b++)
				if (a == 0 || b == 0 || a == h - 1 || b == w - 1)
					wall(a, b);
				else
					tiles[a][b] = (a / 6 + b / 6) % 2 == 0 ? FLOOR : FLOOR2;
		if (index == 0) {
			// a fence across the field with a gap, a house, a pond and a terrace
			for (int b = 30; b <= 90; b++)
				if (b < 58 || b > 62)
					wall(50, b);
			for (int a = 70; a <= 80; a++)
				for (int b = 20; b <= 30; b++)
					wall(a, b);
			for (int a = 30; a <= 36; a++)
				for (int b = 70; b <= 78; b++) {
					tiles[a][b] = WATER;
					attrs[a][b] = 2 << 4;
				}
			for (int a = 85; a <= 95; a++)
				for (int b = 85; b <= 95; b++)
					attrs[a][b] = 1 << 1;
			for (int n = 0; n < 12; n++) {
				wall(8 + n * 9, 8);
				record(1, 8 + n * 9, 8, TREE);
				record(0, 12 + n * 8, 40 + n % 3, FLOWERS);
			}
			record(2, 100, 99, ARCH);
			startA = 56;
			startB = 56;
			unit("Gate to Stone Hall", 62, 54, 0, 2, 1, 30, 8);
			unit("Door to Stone Hall", 100, 100, 0, 1, 1, 30, 8);
			unit("Elder", 60, 50, 1, 1, 0, 0, 0);
			unit("Smith", 52, 62, 2, 0, 0, 0, 0);
			npcs.addElement(new Object[] { "Elder", Integer.valueOf(60), Integer.valueOf(50), "5:0:00:",
					"Welcome, traveller.`Slimes spoil the field west of the fence." });
			npcs.addElement(new Object[] { "Smith", Integer.valueOf(52), Integer.valueOf(62), "6:0:00:",
					"Good steel needs good hands.`Come back when you have ore." });
			for (int n = 0; n < 4; n++)
				monsters.addElement(new Object[] { "Slime", Integer.valueOf(40 + n * 3), Integer.valueOf(60 + n * 3), Integer.valueOf(1 + n % 2) });
			// east of the slimes, an ogre far above a new hero: its blows fell one in a few strikes
			monsters.addElement(new Object[] { "Ogre", Integer.valueOf(44), Integer.valueOf(76), Integer.valueOf(12) });
			herbs.addElement(new Object[] { "Herb", Integer.valueOf(58), Integer.valueOf(66) });
			walk = loop(64, 64, 4);
		} else {
			for (int a = 10; a < h - 5; a += 10)
				for (int b = 10; b < w - 5; b += 10)
					wall(a, b);
			record(2, 30, 5, ARCH);
			startA = 30;
			startB = 8;
			unit("Gate to Green Field", 30, 4, 0, 2, 0, 56, 56);
			unit("Guard", 26, 12, 2, 0, 0, 0, 0);
			npcs.addElement(new Object[] { "Guard", Integer.valueOf(26), Integer.valueOf(12), "7:0:00:",
					"Halt.`The hall is quiet today." });
			monsters.addElement(new Object[] { "Bat", Integer.valueOf(42), Integer.valueOf(42), Integer.valueOf(2) });
			monsters.addElement(new Object[] { "Bat", Integer.valueOf(22), Integer.valueOf(73), Integer.valueOf(3) });
			walk = loop(24, 24, 4);
		}
	}

	/**
	 * The scene map (app.scene.SceneMap.loadScene): short cells along a, short cells along b, then
	 * a byte per cell (a by a), the colour of elemColor.dat it takes: floor 0 and 1, water 2, wall 4.
	 */
	byte[] scene() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(tiles.length);
		out.writeShort(tiles[0].length);
		for (int a = 0; a < tiles.length; a++)
			for (int b = 0; b < tiles[a].length; b++)
				out.writeByte(tiles[a][b] == WALL ? 4 : tiles[a][b] == WATER ? 2 : tiles[a][b] == FLOOR2 ? 1 : 0);
		return bytes.toByteArray();
	}

	private void wall(int a, int b) {
		tiles[a][b] = WALL;
		attrs[a][b] = 1;
	}

	private void record(int layer, int a, int b, short object) {
		layers[layer].addElement(new int[] { a, b, object, 0, 0 });
	}

	private void unit(String name, int a, int b, int list, int type, int map, int toA, int toB) {
		units.addElement(new Object[] { name, Integer.valueOf(a), Integer.valueOf(b), Integer.valueOf(list), Integer.valueOf(type),
				Integer.valueOf(map), Integer.valueOf(toA), Integer.valueOf(toB) });
	}

	/** A square of side cells walked round from (a, b). */
	private static int[][] loop(int a, int b, int side) {
		int[][] cells = new int[side * 4][];
		for (int n = 0; n < side; n++) {
			cells[n] = new int[] { a + n, b };
			cells[side + n] = new int[] { a + side, b + n };
			cells[side * 2 + n] = new int[] { a + side - n, b + side };
			cells[side * 3 + n] = new int[] { a, b + side - n };
		}
		return cells;
	}

	Object[] findUnit(String unitName) {
		for (int n = 0; n < units.size(); n++) {
			Object[] u = (Object[]) units.elementAt(n);
			if (u[0].equals(unitName))
				return u;
		}
		return null;
	}

	// ---- MapGrid's sums ----

	int originX() {
		return cols * BLOCK * TILE_W >> 1;
	}

	int pixelX(int a, int b) {
		return originX() + (a - b) * TILE_W / 2;
	}

	int pixelY(int a, int b) {
		return (a + b) * TILE_H / 2 + TILE_H / 2;
	}

	int cellA(int x, int y) {
		return Math.floorDiv((x - originX()) * TILE_H + y * TILE_W, TILE_W * TILE_H);
	}

	int cellB(int x, int y) {
		return Math.floorDiv(y * TILE_W - (x - originX()) * TILE_H, TILE_W * TILE_H);
	}

	boolean walkable(int a, int b) {
		return a >= 0 && b >= 0 && a < tiles.length && b < tiles[0].length && tiles[a][b] != 0 && (attrs[a][b] & 1) == 0;
	}

	// ---- what the client reads ----

	/** The map header (MapGrid.loadData). */
	byte[] header() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(BLOCK);
		out.writeShort(BLOCK);
		out.writeByte(rows);
		out.writeByte(cols);
		out.writeShort(TILE_W);
		out.writeShort(TILE_H);
		out.writeShort(HEIGHT_STEP);
		return bytes.toByteArray();
	}

	/** The raw map (MapGrid.loadRaw): tile numbers 1-4 are images 0-3, objects use images 4-6. */
	byte[] raw() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(4);
		for (int n = 0; n < 4; n++)
			out.writeShort(n);
		short[][] objects = { { 4, 16, 32, 1, 8, 30 }, { 5, 16, 8, 2, 8, 4 }, { 6, 48, 40, 1, 24, 38 } };
		out.writeShort(objects.length);
		for (int n = 0; n < objects.length; n++) {
			out.writeShort(objects[n][0]);
			out.writeShort(objects[n][1]);
			out.writeShort(objects[n][2]);
			out.writeByte(objects[n][3]);
			out.writeShort(objects[n][4]);
			out.writeShort(objects[n][5]);
		}
		return bytes.toByteArray();
	}

	/** World block id (row-major, cols a row), or -1 outside the map. */
	boolean hasBlock(int id) {
		return id >= 0 && id < rows * cols;
	}

	/** A map block (WorldMap.loadMap), cells and records in block-local coordinates. */
	byte[] block(int id) throws IOException {
		int a0 = id / cols * BLOCK, b0 = id % cols * BLOCK;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeShort(id);
		out.writeShort(BLOCK);
		out.writeShort(BLOCK);
		for (int a = 0; a < BLOCK; a++)
			for (int b = 0; b < BLOCK; b++)
				out.writeShort(tiles[a0 + a][b0 + b]);
		for (int a = 0; a < BLOCK; a++)
			for (int b = 0; b < BLOCK; b++)
				out.writeByte(attrs[a0 + a][b0 + b]);
		for (int layer = 0; layer < 3; layer++) {
			Vector inside = new Vector();
			for (int n = 0; n < layers[layer].size(); n++) {
				int[] r = (int[]) layers[layer].elementAt(n);
				if (r[0] >= a0 && r[0] < a0 + BLOCK && r[1] >= b0 && r[1] < b0 + BLOCK)
					inside.addElement(r);
			}
			out.writeShort(inside.size());
			for (int n = 0; n < inside.size(); n++) {
				int[] r = (int[]) inside.elementAt(n);
				out.writeByte(r[0] - a0);
				out.writeByte(r[1] - b0);
				out.writeShort(r[2]);
				out.writeByte(r[3]);
				out.writeByte(r[4]);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The cells from (a, b) to (toA, toB), start left out, eight ways without cutting a wall's
	 * corner (as WorldMap.findPath walks); null when there is no way.
	 */
	int[][] route(int a, int b, int toA, int toB) {
		if (!walkable(toA, toB) || a < 0 || b < 0 || a >= tiles.length || b >= tiles[0].length)
			return null;
		int w = tiles[0].length;
		int[] from = new int[tiles.length * w];
		java.util.Arrays.fill(from, -1);
		int[] queue = new int[from.length];
		int head = 0, tail = 0, start = a * w + b, goal = toA * w + toB;
		from[start] = start;
		queue[tail++] = start;
		while (head < tail && from[goal] < 0) {
			int node = queue[head++], na = node / w, nb = node % w;
			for (int da = -1; da <= 1; da++)
				for (int db = -1; db <= 1; db++) {
					int ta = na + da, tb = nb + db;
					if ((da != 0 || db != 0) && walkable(ta, tb) && from[ta * w + tb] < 0
							&& (da == 0 || db == 0 || walkable(na + da, nb) && walkable(na, nb + db))) {
						from[ta * w + tb] = node;
						queue[tail++] = ta * w + tb;
					}
				}
		}
		if (from[goal] < 0)
			return null;
		int count = 0;
		for (int n = goal; n != start; n = from[n])
			count++;
		int[][] cells = new int[count][];
		for (int n = goal; n != start; n = from[n])
			cells[--count] = new int[] { n / w, n % w };
		return cells;
	}

	// ---- placeholder art (0x02001031): plain PNG pictures made here ----

	/** Images 0-6: two floors, a wall block, water, a tree, two frames of flowers, an arch. */
	static byte[][] images() throws IOException {
		return new byte[][] { diamond(0x5a8a3c, 0), diamond(0x4f7d35, 0), diamond(0x8a8a8a, 10), diamond(0x3a6ab0, 0),
				tree(), flowers(), arch() };
	}

	/** A cell's diamond TILE_W by TILE_H; a raised one stands lift pixels higher on grey sides. */
	private static byte[] diamond(int rgb, int lift) throws IOException {
		int w = TILE_W, h = TILE_H + lift;
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (inDiamond(x, y))
					px[y * w + x] = 0xff000000 | rgb;
				else if (lift > 0 && y >= TILE_H / 2 && (y < TILE_H / 2 + lift || inDiamond(x, y - lift)))
					px[y * w + x] = x < w / 2 ? 0xff5c5c5c : 0xff484848;
		return png(w, h, px);
	}

	private static boolean inDiamond(int x, int y) {
		return y >= 0 && y < TILE_H && Math.abs(2 * x + 1 - TILE_W) * TILE_H + Math.abs(2 * y + 1 - TILE_H) * TILE_W <= TILE_W * TILE_H;
	}

	private static byte[] tree() throws IOException {
		int[] px = new int[16 * 32];
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 16; x++)
				if (y >= 20 && x >= 6 && x < 10)
					px[y * 16 + x] = 0xff6b4a2a;
				else if ((x - 8) * (x - 8) + (y - 11) * (y - 11) < 64)
					px[y * 16 + x] = 0xff2f7a2a;
		return png(16, 32, px);
	}

	private static byte[] flowers() throws IOException {
		int[] px = new int[32 * 8];
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 32; x++)
				if ((x + y * 3 + (x / 16) * 2) % 5 == 0)
					px[y * 32 + x] = (x / 16 == 0 ? 0xffe8d040 : 0xffe060a0);
		return png(32, 8, px);
	}

	private static byte[] arch() throws IOException {
		int[] px = new int[48 * 40];
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 48; x++)
				if (x < 8 || x >= 40 || y < 8)
					px[y * 48 + x] = 0xff9a8060;
		return png(48, 40, px);
	}

	/** Colours of the sprite kinds' placeholder figures (kind 11 is the server's own). */
	static final int[] KIND_COLORS = { 0x3060c0, 0xc04040, 0x909090, 0x9050c0, 0xf0d040, 0x8a6a40, 0x309090, 0x3a7a3a,
			0xb07030, 0x707070, 0xc0a0a0, 0x50c050 };

	/**
	 * A sprite kind's one picture, 32 by 48 (the region its tile table cuts, standing on (16, 44)):
	 * a plain figure, a ball for objects and effects (kinds 2 to 4), a blob for kind 11.
	 */
	static byte[] figure(int kind) throws IOException {
		int[] px = new int[32 * 48];
		int color = 0xff000000 | KIND_COLORS[kind];
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 32; x++) {
				boolean on;
				if (kind >= 2 && kind <= 4)
					on = (x - 16) * (x - 16) + (y - 34) * (y - 34) < 100;
				else if (kind == 11)
					on = (x - 16) * (x - 16) * 4 + (y - 38) * (y - 38) * 9 < 900;
				else
					on = (x - 16) * (x - 16) + (y - 12) * (y - 12) < 40 || x >= 9 && x < 23 && y >= 19 && y < 36
							|| y >= 36 && y < 45 && (x >= 10 && x < 15 || x >= 17 && x < 22);
				if (on)
					px[y * 32 + x] = y < 19 && kind != 11 && (kind < 2 || kind > 4) ? 0xffe8c8a0 : color;
			}
		return png(32, 48, px);
	}

	/** A true-colour PNG with alpha. */
	static byte[] png(int w, int h, int[] argb) throws IOException {
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			rows.write(0);
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				rows.write(c >> 16);
				rows.write(c >> 8);
				rows.write(c);
				rows.write(c >>> 24);
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(ihdr);
		head.writeInt(w);
		head.writeInt(h);
		head.write(new byte[] { 8, 6, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", GameServer.deflate(rows.toByteArray()));
		chunk(out, "IEND", new byte[0]);
		return file.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
