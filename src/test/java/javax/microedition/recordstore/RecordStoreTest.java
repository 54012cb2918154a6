/*
 * Takes one record store through its life. A new store reports version 0, and the first addRecord
 * returns 1. setRecord replaces the single record. After close and reopen, the version is nonzero
 * and the data is kept. Deleting the store brings version 0 back.
 */
package javax.microedition.recordstore;

import harness.GameRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import javax.microedition.midlet.BareMidlet;

import static org.junit.Assert.*;

/**
 * Record stores, used as main/GameUtil.java's storeRecord uses them: openRecordStore,
 * getVersion, addRecord, getRecord, setRecord, closeRecordStore, deleteRecordStore.
 */
@RunWith(GameRunner.class)
public class RecordStoreTest {
	@Before
	public void startMidlet() {
		// A MIDlet activity exists before each test opens a store.
		Robolectric.buildActivity(BareMidlet.class).setup();
	}

	@Test
	public void addReadReplaceSurviveReopenAndDelete() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("cjshuser");
		assertEquals(0, rs.getVersion());
		// The second argument is the byte count, 3 for "tom".
		assertEquals(1, rs.addRecord("tom".getBytes(), 3));
		assertArrayEquals("tom".getBytes(), rs.getRecord());
		rs.setRecord("jerry".getBytes(), 5);
		assertArrayEquals("jerry".getBytes(), rs.getRecord());
		rs.closeRecordStore();

		rs = RecordStore.openRecordStore("cjshuser");
		assertTrue(rs.getVersion() != 0);
		assertArrayEquals("jerry".getBytes(), rs.getRecord());
		rs.closeRecordStore();

		RecordStore.deleteRecordStore("cjshuser");
		rs = RecordStore.openRecordStore("cjshuser");
		assertEquals(0, rs.getVersion());
		rs.closeRecordStore();
	}
}
