/*
 * Holds one running Game and steps it like a player. enterWorld goes from the server list through
 * the role list into the map with fixed presses. walkTo taps the nearest reachable cell toward a
 * goal until the hero stands on it. tapActor and kill select and fight an actor, and tapLink taps
 * a focusable element by its text. The hero, the target and the forms are read afresh each time,
 * and private fields are read by reflection. Failed waits end the test through assertTrue.
 */
package app.sprite;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.engine.PacketHandler;
import harness.Game;
import main.GameMain;
import ui.Element;
import ui.Form;

import static org.junit.Assert.assertTrue;

/**
 * Drives the game as a player does for the play jobs' tests: it enters the world from the program's start (the
 * server list's fire, the second role by down and fire), walks by tapping cells of the map, and taps actors. The
 * stand-in's first map has the hero start on cell (116, 116) (tileX, tileY), the slimes 20000-20003 beyond the
 * fence north-west of him, the ogre 20004 east of them, the Elder 30000, the Smith 30001, the herb 35000 and the
 * wandering player 9000.
 */
final class PlayDriver {
	final Game game;

	private PlayDriver(Game game) {
		this.game = game;
	}

	static PlayDriver enterWorld() throws Exception {
		Game game = Game.start();
		PlayDriver p = new PlayDriver(game);
		// getGame is tested for null first so that the condition can be polled right from the
		// start.
		p.waitFor(30000, () -> PacketHandler.getGame() != null && PacketHandler.getGame().findScreen("server") != null,
				"the server list did not come");
		game.run(300);
		game.key("fire");
		p.waitFor(20000, () -> GameMain.screenState == 11, "the role list did not come");
		game.key("down");
		game.run(200);
		game.key("fire");
		// Entry counts only once slime 20000 is listed and the hero's task list has arrived, not
		// on state 4 alone.
		p.waitFor(30000, () -> GameMain.screenState == 4 && TargetManager.findById(20000) != null && hero().taskList != null,
				"the hero did not enter the map");
		game.run(500);
		return p;
	}

	static Hero hero() {
		return PacketHandler.getHero();
	}

	static GameMain main() {
		return PacketHandler.getGame();
	}

	void waitFor(long ms, BooleanSupplier condition, String failure) throws InterruptedException {
		assertTrue(failure, game.runUntil(ms, condition));
	}

	/** Where cell (tileX, tileY) is on the screen: the grid's cells are 32 by 16 pixels, tileY - tileX across. */
	static int[] screenOf(int tileX, int tileY) {
		Hero h = hero();
		// x moves 16 px per step of (tileY - tileX) from the hero and y 8 px per step of (tileX +
		// tileY); one tileY more puts the cell 16 px right and 8 px down.
		return new int[] { h.screenLeft() + 16 * ((tileY - h.tileY) - (tileX - h.tileX)), h.screenTop() + 8 * ((tileX - h.tileX) + (tileY - h.tileY)) };
	}

	/**
	 * A tap there walks: it is on the map (of the small screen's layout, Hero.onTouch), off the buttons of the left
	 * edge (x to 50 above y 152), the team heads (x 50 to 100, 44 high every 65 from y 85), the target and fire buttons
	 * and icons on the right and the shortcut bar, and it hits no actor.
	 */
	static boolean tappable(int tileX, int tileY) {
		int[] at = screenOf(tileX, tileY);
		int x = at[0], y = at[1];
		// The team-head test uses the row modulo 65: y 150 gives (150 - 85) % 65 = 0, inside a
		// head, while y 140 gives 55, in a gap.
		return x >= 8 && x <= 215 && y >= 30 && y <= 235 && !(x <= 50 && y < 152) && !(x >= 50 && x <= 100 && y >= 85 && (y - 85) % 65 <= 44)
				&& TargetManager.findAt(x, y) == null && PacketHandler.getMap().isWalkable((short) tileY, (short) tileX);
	}

	/** Walks to the cell by taps, a part of the way at a time while the cell is off the screen. */
	void walkTo(int tileX, int tileY) throws Exception {
		// At most 8 taps, each going as far as the nearest tappable cell allows, so a far goal
		// takes several.
		for (int tries = 0; tries < 8 && (hero().tileX != tileX || hero().tileY != tileY); tries++) {
			// the tappable cell nearest to the goal (the game finds the way there)
			int[] cell = null;
			// best starts at the hero's own distance, so only cells strictly closer to the goal
			// qualify; if none is tappable, the assertion fails.
			int best = Math.abs(tileX - hero().tileX) + Math.abs(tileY - hero().tileY);
			// Scans a 25 by 25 square around the hero; on a tie, the cell found first in x-then-y
			// order wins.
			for (int x = hero().tileX - 12; x <= hero().tileX + 12; x++)
				for (int y = hero().tileY - 12; y <= hero().tileY + 12; y++) {
					int d = Math.abs(tileX - x) + Math.abs(tileY - y);
					if (d < best && tappable(x, y)) {
						best = d;
						cell = new int[] { x, y };
					}
				}
			assertTrue("no cell to tap on the way to " + tileX + "," + tileY, cell != null);
			int[] at = screenOf(cell[0], cell[1]);
			game.tap(at[0], at[1]);
			final int[] to = cell;
			// The outcome is not asserted here; the loop condition and the final check decide.
			game.runUntil(8000, () -> hero().tileX == to[0] && hero().tileY == to[1] && hero().pathQueue.size() == 0);
		}
		assertTrue("the hero did not reach " + tileX + "," + tileY + " (he is on " + hero().tileX + "," + hero().tileY + ")",
				hero().tileX == tileX && hero().tileY == tileY);
	}

	/** A tap on the actor: the first selects it, a second on the target interacts with it or attacks it. */
	void tapActor(long id) {
		WorldObject o = TargetManager.findById(id);
		assertTrue("no actor " + id, o != null);
		// Taps 20 px above the foot point, on the figure.
		game.tap(o.screenLeft(), o.screenTop() - 20);
	}

	/** Selects the monster (a tap, or walking nearer first) and fights it with fire until it is gone. */
	void kill(long id) throws Exception {
		// Up to five taps until the target is this actor, waiting up to 3 s after each.
		for (int n = 0; n < 5 && (TargetManager.target == null || TargetManager.target.id != id); n++) {
			tapActor(id);
			game.runUntil(3000, () -> TargetManager.target != null && TargetManager.target.id == id);
		}
		assertTrue("monster " + id + " could not be selected", TargetManager.target != null && TargetManager.target.id == id);
		// fire in the cooldown of the last blow does nothing (Hero.handleTarget): the player presses again
		Actor monster = actor(id);
		// minWidth, which the failure message reports as hp, is watched for a drop.
		int hp = monster.minWidth;
		for (int n = 0; n < 4; n++) {
			game.key("fire");
			// A press counts once the hero starts moving or waits for a path, or once minWidth
			// drops; otherwise fire is pressed again, up to four times.
			if (game.runUntil(1500, () -> hero().isAutoMoving || hero().isWaitingForPath || monster.minWidth < hp))
				break;
		}
		// Death means the actor leaving TargetManager; on timeout, the message dumps the hero, the
		// target, the pause flag, the form and the log.
		if (!game.runUntil(20000, () -> TargetManager.findById(id) == null)) {
			Actor m = actor(id);
			throw new AssertionError("monster " + id + " did not die: hp " + m.minWidth + " at " + m.tileX + "," + m.tileY + ", the hero at "
					+ hero().tileX + "," + hero().tileY + " state " + hero().colorCode + " target " + (TargetManager.target == null ? null : TargetManager.target.id)
					+ " auto " + hero().isAutoMoving + " waiting " + hero().isWaitingForPath + " paused " + ui.BaseScreen.paused + " form " + formName() + " log " + lastLog());
		}
	}

	static Actor actor(long id) {
		return (Actor) TargetManager.findById(id);
	}

	/** The newest line of the message log (GameMain.addLogEntry, the server's 0x01001003), or null. */
	static String lastLog() throws Exception {
		Field f = GameMain.class.getDeclaredField("logTexts");
		f.setAccessible(true);
		// Index 0 holds the newest line.
		return ((String[]) f.get(null))[0];
	}

	/** Whether any line of the log holds text. */
	static boolean logged(String text) {
		return main.MenuDriver.logHas(text);
	}

	/** The form on top: the current screen, or the last form stacked over it (Form.above). */
	static Form form() {
		Form f = main().getCurrentScreen();
		try {
			Field above = Form.class.getDeclaredField("above");
			above.setAccessible(true);
			// Follows the above chain to its last form.
			while (f != null && above.get(f) != null)
				f = (Form) above.get(f);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return f;
	}

	static String formName() {
		Form f = form();
		return f == null ? null : f.getName();
	}

	/** Taps the link or button of the form on top whose text holds text (a tap both focuses and runs it). */
	void tapLink(String text) throws Exception {
		Form f = form();
		assertTrue("no form open to find \"" + text + "\" in", f != null);
		java.util.Vector v = Form.collectFocusable(f, null);
		Field grid = Element.class.getDeclaredField("hitAreas");
		grid.setAccessible(true);
		// Twenty rounds with 100 ms runs between them, in case no element has matching text and
		// hit areas yet.
		for (int tries = 0; tries < 20; tries++, game.run(100))
			for (int i = 0; i < v.size(); i++) {
				Element e = (Element) v.elementAt(i);
				short[][] areas = (short[][]) grid.get(e);
				if (e.getText() != null && e.getText().indexOf(text) >= 0 && areas != null && areas.length > 0) {
					// Taps the centre of the first hit area, its four values taken as left, top,
					// right and bottom.
					game.tap((areas[0][0] + areas[0][2]) / 2, (areas[0][1] + areas[0][3]) / 2);
					game.run(200);
					return;
				}
			}
		// On failure, lists each focusable's class, text and hit-area count.
		StringBuffer seen = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			Element e = (Element) v.elementAt(i);
			short[][] areas = (short[][]) grid.get(e);
			seen.append(" [").append(e.getClass().getSimpleName()).append(' ').append(e.getText()).append(' ').append(areas == null ? "-" : areas.length + "").append(']');
		}
		throw new AssertionError("no \"" + text + "\" in the form " + formName() + ":" + seen);
	}

	static Element node(String name) {
		return main().findNode(name);
	}
}
