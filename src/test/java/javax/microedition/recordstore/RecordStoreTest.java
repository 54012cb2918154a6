package javax.microedition.recordstore;

import harness.GameRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import javax.microedition.midlet.BareMidlet;

import static org.junit.Assert.*;

/**
 * Job 4: record stores, through the short names the game calls (main/GameUtil.java's storeRecord):
 * b(name) opens, b() the version, a(bytes,len) adds, c() reads, b(bytes,len) replaces, a() closes,
 * a(name) deletes.
 */
@RunWith(GameRunner.class)
public class RecordStoreTest {
	@Before
	public void startMidlet() {
		Robolectric.buildActivity(BareMidlet.class).setup();
	}

	@Test
	public void addReadReplaceSurviveReopenAndDelete() throws Exception {
		RecordStore rs = RecordStore.b("cjshuser");
		assertEquals(0, rs.b());
		assertEquals(1, rs.a("tom".getBytes(), 3));
		assertArrayEquals("tom".getBytes(), rs.c());
		rs.b("jerry".getBytes(), 5);
		assertArrayEquals("jerry".getBytes(), rs.c());
		rs.a();

		rs = RecordStore.b("cjshuser");
		assertTrue(rs.b() != 0);
		assertArrayEquals("jerry".getBytes(), rs.c());
		rs.a();

		RecordStore.a("cjshuser");
		rs = RecordStore.b("cjshuser");
		assertEquals(0, rs.b());
		rs.a();
	}
}
