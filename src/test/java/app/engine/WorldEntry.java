/*
 * Helpers that drive the game through its real input. enter starts it and steps through the server
 * list, the role list and map loading by key presses. press repeats a key until a condition holds.
 * spot, point and walkTo turn a world object, or a cell relative to the hero, into screen
 * coordinates for taps. All of them read the game's state through the PacketHandler and GameMain
 * statics.
 */
package app.engine;

import app.scene.WorldMap;
import app.sprite.Hero;
import app.sprite.WorldObject;

import harness.Game;

import java.util.function.BooleanSupplier;

import main.GameMain;
import main.GameUtil;

/**
 * What the world's tests share: the way in from the program's start (the server list, the role list,
 * the map) and the player's presses and taps on the world.
 */
public final class WorldEntry {
	private WorldEntry() {
	}

	/** The game from its start to play on the first map with the role of the given row (0 or 1). */
	public static Game enter(int row) throws Exception {
		Game g = Game.start();
		if (!g.runUntil(10000, () -> PacketHandler.getGame().findScreen("server") != null))
			throw new AssertionError("no server list");
		press(g, "fire", () -> GameMain.screenState == 11, 8000);
		for (int n = 0; n < row; n++) {
			// Captured fresh each round, so each down press must change the selected role before
			// the next one is sent; row 1 takes exactly one move.
			int before = PacketHandler.getGame().selectedRole;
			press(g, "down", () -> PacketHandler.getGame().selectedRole != before, 3000);
		}
		press(g, "fire", () -> GameMain.screenState != 11, 8000);
		// Waits for the map's ready flag as well as screen state 4, not for the state alone.
		if (!g.runUntil(15000, () -> GameMain.screenState == 4 && PacketHandler.getMap().ready))
			throw new AssertionError("not in the world: state " + GameMain.screenState);
		g.run(1000);
		return g;
	}

	/**
	 * Presses key, again each second, until the condition holds. A press between the loop's update and its
	 * paint goes unseen (the harness's key is down and up at once), so one press alone may be lost.
	 */
	public static void press(Game g, String key, BooleanSupplier until, long ms) throws Exception {
		// The deadline bounds the whole wait, and each round gives one press a second to take
		// effect. A condition that is already true still costs one press before returning.
		long end = System.currentTimeMillis() + ms;
		do {
			g.key(key);
			if (g.runUntil(1000, until))
				return;
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("key " + key + " changed nothing");
	}

	/** A point of o's tap box (35 px either side, 60 px over its foot to 10 under) clear of the HUD's buttons. */
	public static int[] spot(WorldObject o) {
		int bagH = GameUtil.remainIcons[2].image.getHeight(), taskH = GameUtil.remainIcons[3].image.getHeight();
		// Offsets tried row by row, centre first: dy from -30 above the foot down to 5 under it,
		// dx spreading out to ±34, all inside the 35 px box.
		int[] dxs = { 0, -25, 25, -34, 34 }, dys = { -30, -5, -50, 5 };
		for (int dy : dys)
			for (int dx : dxs) {
				int x = o.screenLeft() + dx, y = o.screenTop() + dy;
				boolean bag = x >= GameMain.bagIconX && y >= GameMain.bagIconY && y <= GameMain.bagIconY + bagH;
				boolean task = x >= GameMain.taskIconX + 10 && x <= GameMain.taskIconX + 70 && y >= GameMain.taskIconY
						&& y <= GameMain.taskIconY + taskH;
				// Besides avoiding both icons, the point must lie right of x 50 and between y 0
				// and 220. For example, an object at (120, 100) clear of the icons yields (120,
				// 70).
				if (!bag && !task && x > 50 && x < GameMain.screenWidth && y > 0 && y < 220)
					return new int[] { x, y };
			}
		throw new AssertionError(o.label + " is not on the screen");
	}

	/** The screen point of world cell (a, b), counted from the hero's cell; the game's own cellAt finds the cell there. */
	public static int[] point(int a, int b) {
		Hero hero = PacketHandler.getHero();
		WorldMap map = PacketHandler.getMap();
		// The hero's tile plus the offset of (a, b) from its cell gives the grid cell; with tileY
		// 56, cellY 56 and a = 53, ga is 53.
		int ga = hero.tileY + a - hero.cellY, gb = hero.tileX + b - hero.cellX;
		int x = map.pixelX(ga, gb) - map.viewX, y = map.pixelY(ga, gb) - map.viewY;
		int cell = map.cellAt(map.viewX + x, map.viewY + y);
		// cellAt packs the row into the low 16 bits, read as a signed short, and the column above
		// them. The round trip proves the screen point maps back to the same cell.
		if ((short) (cell & 0xffff) != ga || cell >> 16 != gb)
			throw new AssertionError("cell " + a + "," + b + " is not under " + x + "," + y);
		return new int[] { x, y };
	}

	/** Taps world cell (a, b) and waits until the hero stands there. */
	public static void walkTo(Game g, int a, int b) throws Exception {
		int[] p = point(a, b);
		g.tap(p[0], p[1]);
		Hero hero = PacketHandler.getHero();
		// Needs an empty path queue too, so passing through the cell on the way elsewhere does not
		// count.
		if (!g.runUntil(10000, () -> hero.cellY == a && hero.cellX == b && hero.pathQueue.size() == 0))
			throw new AssertionError("the hero did not get to " + a + "," + b);
	}
}
