package main;

import harness.Game;
import harness.GameRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import ui.Form;
import ui.Form2;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
	static void dump(android.view.View v, String ind) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void probe() throws Exception {
		Game g = Game.start();
		g.runUntil(5000, () -> g.stands.passport.lastRequest("/passport/login") != null);
		g.run(500);
		g.key("soft2");
		g.run(300);
		Form logon = app.engine.PacketHandler.getGame().findScreen("logon");
		Form2 name = (Form2) logon.findByName("name");
		System.out.println("PROBE before " + name.getValue());
		g.tap(120, 48);
		g.run(300);
		g.type("bob");
		System.out.println("PROBE dialog " + g.top().getWidth() + "x" + g.top().getHeight());
		dump(g.top(), "");
		g.tap(80, 270);
		System.out.println("PROBE after tap " + name.getValue());
		g.run(300);
		System.out.println("PROBE after run " + name.getValue());
		g.stop();
	}
}
