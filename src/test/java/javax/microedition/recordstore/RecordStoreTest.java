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
		b_2 rs = b_2.b("cjshuser");
		assertEquals(0, rs.b());
		assertEquals(1, rs.a("tom".getBytes(), 3));
		assertArrayEquals("tom".getBytes(), rs.c());
		rs.b("jerry".getBytes(), 5);
		assertArrayEquals("jerry".getBytes(), rs.c());
		rs.a();

		rs = b_2.b("cjshuser");
		assertTrue(rs.b() != 0);
		assertArrayEquals("jerry".getBytes(), rs.c());
		rs.a();

		b_2.a("cjshuser");
		rs = b_2.b("cjshuser");
		assertEquals(0, rs.b());
		rs.a();
	}
}
