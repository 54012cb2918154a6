/*
 * Tests the poll without the game. The service is built and created through Robolectric, a notice
 * is published on the push server, and one PushTimerTask run must post exactly one notification.
 * That notification must carry the title, the text, the icon and a content intent for
 * main.GameMidlet.
 */
package service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import harness.GameRunner;
import harness.Stands;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MyService polls the push server and posts what it answers as a notification. */
@RunWith(GameRunner.class)
public class PushPollTest {
	private Stands stands;

	@Before
	public void startPushServer() throws Exception {
		stands = Stands.shared();
	}

	@After
	public void stop() {
		// The service's poll timer is static: it must not poll again in later tests.
		if (MyService.timer != null)
			MyService.timer.cancel();
		MyService.timer = null;
	}

	@Test
	public void pollPostsTheNoticeAsANotification() {
		stands.push.publish("Double drops", "This weekend every drop is doubled");
		MyService service = Robolectric.buildService(MyService.class).create().get();

		// TimerTask.run is called on the test's own thread, so the notification is posted before
		// the assertions below read the shadow manager.
		new PushTimerTask(service).run();

		ShadowNotificationManager nm = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, nm.size());
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("Double drops", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("This weekend every drop is doubled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2130837504, n.icon);
		// getSavedIntent reads the intent wrapped in the PendingIntent without sending it, unlike
		// the game-level test, which sends it.
		assertEquals("main.GameMidlet", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
