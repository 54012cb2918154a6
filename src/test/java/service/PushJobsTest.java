/*
 * Starts the real game so that GameMidlet starts MyService. The test then runs one poll by hand
 * with PushTimerTask instead of waiting for the service's timer. It checks the query that poll
 * sent, the single notification posted, the activity its content intent starts, and that a second
 * poll adds nothing. MyService.instance and MyService.timer are static, so stopThePoll cancels and
 * clears the timer after every test.
 */
package service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import harness.Game;
import harness.GameRunner;
import main.GameMain;
import main.GameMidlet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The push notices, from the game's start. */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushJobsTest {
	@After
	public void stopThePoll() {
		// Without this, the static timer left by this test would keep polling during later tests.
		if (MyService.timer != null)
			MyService.timer.cancel();
		MyService.timer = null;
	}

	/**
	 * GameMidlet starts MyService, which the system then creates: it schedules its poll, and the poll asks the push
	 * stand-in with the ids the game wrote at its start (game, channel, version). The notice it gets is posted, and
	 * the notice's intent opens the game.
	 */
	@Test
	public void theGameStartsTheServiceWhoseNoticeOpensTheGame() throws Exception {
		Game game = Game.start();
		Application app = RuntimeEnvironment.getApplication();
		MyService service = MyService.instance;
		assertNotNull("the game started no service", service);
		assertNotNull("no poll scheduled", MyService.timer);

		game.stands.push.publish("Double drops", "This weekend every drop is doubled");
		new PushTimerTask(service).run(); // what the timer runs

		String q = game.stands.push.lastQuery();
		// Only both ends of the query are checked, because the id between them is whatever the
		// game wrote at its start.
		assertTrue(q, q.startsWith("game=" + GameMain.gameId + "&id="));
		assertTrue(q, q.endsWith("&chanId=" + GameMain.channelId + "&version=" + GameMain.versionMajor + GameMain.buildSuffix + "&type=gf"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Double drops", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("This weekend every drop is doubled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// send fires the PendingIntent, and Robolectric records the started activity so
		// getNextStartedActivity can read it.
		n.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertNotNull("the notice opens nothing", opened);
		assertEquals(GameMidlet.class.getName(), opened.getComponent().getClassName());
		// The mask keeps just these two flags, so any other flag the intent carries does not fail
		// the check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
				opened.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

		new PushTimerTask(service).run(); // the next poll: the notice came once
		assertEquals(1, shadowOf(nm).size());
		game.stop();
	}
}
