package app.engine;

import app.sprite.*;
import harness.Game;
import harness.GameRunner;
import main.GameMain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Temporary probe of ISSUE7 (removed before the end). */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProbeIssue7Test {
	static void p(String s) { System.out.println("PROBE " + s); }
	static void hero(String tag) {
		Hero h = PacketHandler.getWorld();
		p(tag + " state=" + GameMain.screenState + " hero " + h.name + " cell(Y,X)=" + h.cellY + "," + h.cellX + " tile " + h.tileX + "," + h.tileY
			+ " origin " + h.originX + "," + h.originY + " scr " + h.screenX + "," + h.screenY + " view " + PacketHandler.getPlayer().viewX + "," + PacketHandler.getPlayer().viewY
			+ " hstate " + h.colorCode + " q=" + h.commandQueue.size() + (h.commandQueue.size() > 0 ? " head " + ((short[]) h.commandQueue.elementAt(0))[0] + "," + ((short[]) h.commandQueue.elementAt(0))[1] : "") + " path " + h.pathQueue.size());
	}
	static void GameMap2info() {
		p("grid rows/cols " + PacketHandler.getPlayer().rows + "," + PacketHandler.getPlayer().columns);
	}
	static int[] spot(WorldObject o) {
		int bagH = main.GameUtil.remainIcons[2].image.getHeight(), taskH = main.GameUtil.remainIcons[3].image.getHeight();
		int[] dxs = { 0, -25, 25, -34, 34 }, dys = { -30, -5, -50, 5 };
		for (int dy : dys) for (int dx : dxs) {
			int x = o.screenLeft() + dx, y = o.screenTop() + dy;
			boolean bag = x >= GameMain.bagIconX && y >= GameMain.bagIconY && y <= GameMain.bagIconY + bagH;
			boolean task = x >= GameMain.taskIconX + 10 && x <= GameMain.taskIconX + 70 && y >= GameMain.taskIconY && y <= GameMain.taskIconY + taskH;
			if (!bag && !task && x > 50 && x < GameMain.screenWidth && y > 0 && y < 220) return new int[] { x, y };
		}
		return new int[] { o.screenLeft(), o.screenTop() - 30 };
	}
	@Test
	public void probe() throws Exception {
		System.setProperty("issue7.debug", "1");
		Game g = Game.start();
		g.run(1500);
		g.key("fire");
		g.runUntil(8000, () -> GameMain.screenState == 11);
		p("screen " + GameMain.screenWidth + "x" + GameMain.screenHeight + " bag " + GameMain.bagIconX + "," + GameMain.bagIconY + " task " + GameMain.taskIconX + "," + GameMain.taskIconY); p("state " + GameMain.screenState + " roles " + java.util.Arrays.toString(PacketHandler.getGame().roleNames));
		g.key("down");
		g.run(300);
		p("before fire: selected " + PacketHandler.getGame().selectedRole + " screen " + PacketHandler.getGame().getCurrentScreen() + " cmd " + (PacketHandler.getGame().cmdTable == null ? null : PacketHandler.getGame().cmdTable[1][0]) + " conn " + PacketHandler.connection + " open " + (PacketHandler.connection != null && PacketHandler.connection.isOpen()));
		g.key("fire");
		g.run(300);
		p("after fire: selected " + PacketHandler.getGame().selectedRole + " screen " + PacketHandler.getGame().getCurrentScreen() + " state " + GameMain.screenState);
		long t0 = System.currentTimeMillis();
		StringBuilder seen = new StringBuilder();
		int last = -1;
		while (GameMain.screenState != 4 && System.currentTimeMillis() - t0 < 15000) {
			if (GameMain.screenState != last) { last = GameMain.screenState; seen.append(last).append(' '); }
			g.run(20);
		}
		p("states " + seen + " -> " + GameMain.screenState);
		g.run(1500);
		hero("entered");
		for (int i = 0; i < TargetManager.fighters.size(); i++) {
			WorldObject a = (WorldObject) TargetManager.fighters.elementAt(i);
			p("fighter " + a.getClass().getSimpleName() + " id=" + a.id + " " + a.label + " stage=" + a.stage + " mode=" + a.mode + " tile " + a.tileX + "," + a.tileY + " scr " + a.screenX() + "," + a.screenY());
		}
		g.snap(new java.io.File("/tmp/probe7-0.png"));
		java.lang.reflect.Field kd = ui.BaseScreen.class.getDeclaredField("keysDown"); kd.setAccessible(true);
		java.lang.reflect.Field kp = ui.BaseScreen.class.getDeclaredField("keysPressed"); kp.setAccessible(true);
		for (int k = 0; k < 3; k++) {
			g.key("right");
			long t1 = System.currentTimeMillis();
			for (int n = 0; n < 25; n++) {
				p("t=" + (System.currentTimeMillis() - t1) + " x=" + PacketHandler.getWorld().originX + " down=" + kd.get(PacketHandler.getGame()) + " pressed=" + kp.get(PacketHandler.getGame()) + " tick=" + GameMain.savedWidth + " action=" + PacketHandler.getWorld().action);
				g.run(40);
			}
		}
		g.stop();
		g.run(500);
	}
}
