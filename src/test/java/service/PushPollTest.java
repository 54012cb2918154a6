package service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import harness.GameRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;

import stand.PushServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: MyService polls the push server and posts what it answers as a notification. */
@RunWith(GameRunner.class)
public class PushPollTest {
	private HttpServer http;
	private String savedUrl;
	private String savedHost;

	@Before
	public void startPushServer() throws Exception {
		savedHost = System.getProperty("game.host");
		System.setProperty("game.host", "127.0.0.1");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.start();
		// The code's own address, on the port this test was given rather than 8080.
		savedUrl = MyService.serverUrl;
		MyService.serverUrl = savedUrl.replace(":8080/", ":" + http.getAddress().getPort() + "/");
	}

	@After
	public void stop() {
		if (MyService.timer != null)
			MyService.timer.cancel();
		MyService.timer = null;
		MyService.serverUrl = savedUrl;
		http.stop(0);
		if (savedHost == null)
			System.clearProperty("game.host");
		else
			System.setProperty("game.host", savedHost);
	}

	@Test
	public void pollPostsTheNoticeAsANotification() {
		PushServer push = new PushServer(http);
		push.publish("Double drops", "This weekend every drop is doubled");
		MyService service = Robolectric.buildService(MyService.class).create().get();

		new PushTimerTask(service).run();

		ShadowNotificationManager nm = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, nm.size());
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("Double drops", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("This weekend every drop is doubled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2130837504, n.icon);
		assertEquals("main.GameMidlet", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
