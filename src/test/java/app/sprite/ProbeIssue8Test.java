package app.sprite;

import harness.Game;
import harness.GameRunner;
import main.GameMain;
import app.engine.PacketHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProbeIssue8Test {
	@Test
	public void probe() throws Exception {
		Game g = Game.start();
		g.runUntil(8000, () -> GameMain.screenState == 11 || serverList());
		g.run(1500);
		g.key("fire");
		g.runUntil(8000, () -> GameMain.screenState == 11);
		g.key("down");
		g.run(300);
		g.key("fire");
		g.runUntil(15000, () -> GameMain.screenState == 4);
		g.run(2000);
		Hero h = PacketHandler.getWorld();
		System.out.println("PROBE screen " + GameMain.screenWidth + "x" + GameMain.screenHeight + " compact=" + GameMain.compactLayout + " state=" + GameMain.screenState);
		System.out.println("PROBE hero " + h.name + " tile " + h.tileX + "," + h.tileY + " screen " + h.screenX + "," + h.screenY + " hp " + h.minWidth + "/" + h.maxWidth);
		for (int i = 0; i < TargetManager.fighters.size(); i++) {
			Actor a = (Actor) TargetManager.fighters.elementAt(i);
			System.out.println("PROBE fighter " + a.getClass().getSimpleName() + " id=" + a.id + " " + a.name + " stage=" + a.stage + " mode=" + a.mode + " tile " + a.tileX + "," + a.tileY + " scr " + a.screenX() + "," + a.screenY());
		}
		System.out.println("PROBE target " + (TargetManager.target == null ? null : TargetManager.target.name));
		g.snap(new java.io.File("/tmp/probe8-0.png"));
		String script = System.getProperty("probe.script", "/tmp/probe8.txt");
		java.io.File f = new java.io.File(script);
		if (f.exists()) {
			int n = 1;
			for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
				if (line.trim().length() == 0) continue;
				if (line.startsWith("dump")) { dump(); continue; }
				if (line.startsWith("tapid")) {
					WorldObject w = TargetManager.findById(Long.parseLong(line.split(" ")[1]));
					line = "tap " + w.screenLeft() + " " + (w.screenTop() - 20);
				}
				if (line.startsWith("snaps")) {
					for (int k = 0; k < 8; k++) { g.run(150); g.snap(new java.io.File("/tmp/probe8-s" + k + ".png")); }
					continue;
				}
				if (line.startsWith("walk")) {
					String[] w = line.split(" ");
					int tx = Integer.parseInt(w[1]), ty = Integer.parseInt(w[2]);
					int sx = h.screenX() + 16 * ((ty - h.tileY) - (tx - h.tileX)), sy = h.screenY() + 8 * ((tx - h.tileX) + (ty - h.tileY));
					System.out.println("PROBE walk tap " + sx + "," + sy + " cell " + Integer.toHexString(PacketHandler.getPlayer().cellAt(PacketHandler.getPlayer().viewX + sx, PacketHandler.getPlayer().viewY + sy)) + " walkable " + PacketHandler.getPlayer().isWalkable((short) ty, (short) tx) + " hit " + TargetManager.findAt(sx, sy));
					line = "tap " + sx + " " + sy;
				}
				g.step(line);
				System.out.println("PROBE step " + line + " -> target=" + (TargetManager.target == null ? null : TargetManager.target.name + "/" + TargetManager.target.id) + " hero tile " + h.tileX + "," + h.tileY + " state " + h.colorCode + " hp " + h.minWidth + " mp " + h.minHeight + " screen=" + (PacketHandler.getGame().getCurrentScreen()));
				g.snap(new java.io.File("/tmp/probe8-" + (n++) + ".png"));
			}
		}
		g.stop();
	}

	static void dump() {
		Hero h = PacketHandler.getWorld();
		System.out.println("PROBE hero tile " + h.tileX + "," + h.tileY + " scr " + h.screenX() + "," + h.screenY());
		for (int i = 0; i < TargetManager.fighters.size(); i++) {
			WorldObject w = (WorldObject) TargetManager.fighters.elementAt(i);
			System.out.println("PROBE fighter " + w.getClass().getSimpleName() + " id=" + w.id + " " + w.label + " stage=" + w.stage + " mode=" + w.mode + " tile " + w.tileX + "," + w.tileY + " scr " + w.screenX() + "," + w.screenY() + " cc=" + ((Actor) w).colorCode + " hp=" + ((Actor) w).minWidth);
		}
	}

	static boolean serverList() {
		return PacketHandler.getGame() != null && PacketHandler.getGame().getCurrentScreen() != null && GameMain.screenState == 0 && false;
	}
}
