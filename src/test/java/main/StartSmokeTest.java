package main;

import harness.GameRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSmokeTest {
	@Test
	public void starts() throws Exception {
		ActivityController<GameMidlet> c = Robolectric.buildActivity(GameMidlet.class).setup();
		Thread.sleep(500);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertNotNull(c.get());
		c.pause().stop().destroy();
	}
}
