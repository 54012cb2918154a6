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
			+ " hstate " + h.colorCode + " q=" + h.commandQueue.size());
	}
	static void GameMap2info() {
		p("grid rows/cols " + PacketHandler.getPlayer().rows + "," + PacketHandler.getPlayer().columns);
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
		WorldObject gate = TargetManager.findByName("Gate to Stone Hall");
		for (int k = 0; k < 6 && GameMain.screenState == 4 && PacketHandler.getPlayer().grid.mapName.equals("m1"); k++) {
			gate = TargetManager.findByName("Gate to Stone Hall");
			int x = gate.screenLeft(), y = gate.screenTop() - 20;
			p("tap gate at " + x + "," + y + " target=" + (TargetManager.target == null ? null : TargetManager.target.label));
			g.tap(x, y);
			g.run(1500);
			hero("after gate tap " + k);
		}
		p("map " + PacketHandler.getPlayer().grid.mapName + " title " + PacketHandler.getPlayer().grid.title + " scrolling " + PacketHandler.getGame().scrolling + " sw " + PacketHandler.getGame().scrollWidth);
		g.run(1000);
		p("scroll " + PacketHandler.getGame().scrollWidth);
		g.snap(new java.io.File("/tmp/probe7-1.png"));
		Hero h = PacketHandler.getWorld();
		GameMap2info();
		h.moveToCell(h.originX + 30 * 16 * 0 - (150 - 8) * 16, h.originY + (150 - 8) * 8);
		for (int k = 0; k < 20; k++) { g.run(1000); hero("far walk " + k); }
		g.snap(new java.io.File("/tmp/probe7-2.png"));
		g.stop();
		g.run(500);
	}
}
