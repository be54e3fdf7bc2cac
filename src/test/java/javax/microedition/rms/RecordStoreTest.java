/*
 * Tests the SQLite-backed RecordStore: ids are numbered per store and never reused, deleting a
 * store restarts its numbering, missing stores and records throw their own exceptions, and data
 * outlives closing and a fresh setContext. Each test first gives RecordStore the Robolectric
 * application as its context. Two tests call setContext again before reading back, so the reads go
 * through a newly set context rather than the handles used for writing. The last test saves a
 * PropertySet through PropertySetDataAccess and loads it into a new instance.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import uk.co.dralaza.mobile.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.dralaza.mobile.properties.PropertySet;
import uk.co.dralaza.mobile.properties.PropertySetDataAccess;
import uk.co.dralaza.mobile.properties.StringProperty;

/**
 * The rules of the record stores kept in SQLite, and one object stored through the app's own
 * DataAccess classes.
 */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordStoreTest {

	@Before
	public void openDatabase() {
		RecordStore.setContext(RuntimeEnvironment.getApplication());
	}

	private static byte[] bytes(String s) {
		// Uses the platform default charset; every string here is ASCII, so each length argument
		// equals the character count.
		return s.getBytes();
	}

	@Test
	public void recordIdsStartAtOneInEachStoreAndAreNotReused() throws Exception {
		RecordStore store = RecordStore.openRecordStore("ids", true);
		assertEquals(1, store.addRecord(bytes("a"), 0, 1));
		assertEquals(2, store.addRecord(bytes("b"), 0, 1));
		assertEquals(3, store.addRecord(bytes("c"), 0, 1));

		// Deleting the highest id still leaves the next add at 4, so the counter does not fall
		// back to the largest id left.
		store.deleteRecord(3);
		assertEquals(4, store.addRecord(bytes("d"), 0, 1));
		// Ids 1, 2 and 4 remain.
		assertEquals(3, store.getNumRecords());

		RecordStore other = RecordStore.openRecordStore("other", true);
		// A second store starts its own count at 1.
		assertEquals(1, other.addRecord(bytes("x"), 0, 1));

		// Dropping the whole store also drops its counter, so the recreated store is empty and
		// numbers from 1 again.
		RecordStore.deleteRecordStore("ids");
		store = RecordStore.openRecordStore("ids", true);
		assertEquals(0, store.getNumRecords());
		assertEquals(1, store.addRecord(bytes("e"), 0, 1));
	}

	@Test
	public void openingOrDeletingMissingStoreThrowsNotFound() throws Exception {
		try {
			RecordStore.openRecordStore("missing", false);
			fail("opened a missing store");
		} catch (RecordStoreNotFoundException expected) {
		}
		// No store exists at this point, and the result is null rather than an empty array.
		assertNull(RecordStore.listRecordStores());

		try {
			RecordStore.deleteRecordStore("missing");
			fail("deleted a missing store");
		} catch (RecordStoreNotFoundException expected) {
		}
	}

	@Test
	public void missingOrDeletedRecordThrowsInvalidRecordId() throws Exception {
		RecordStore store = RecordStore.openRecordStore("records", true);
		int id = store.addRecord(bytes("gone"), 0, 4);
		store.deleteRecord(id);

		// Checks both an id that was deleted and one that was never issued.
		int[] ids = {id, 99};
		for (int i = 0; i < ids.length; i++) {
			try {
				store.getRecord(ids[i]);
				fail("read record " + ids[i]);
			} catch (InvalidRecordIDException expected) {
			}
			try {
				store.setRecord(ids[i], bytes("new"), 0, 3);
				fail("replaced record " + ids[i]);
			} catch (InvalidRecordIDException expected) {
			}
			try {
				store.deleteRecord(ids[i]);
				fail("deleted record " + ids[i]);
			} catch (InvalidRecordIDException expected) {
			}
		}
	}

	@Test
	public void dataOutlivesClosingAndReopeningTheDatabase() throws Exception {
		RecordStore store = RecordStore.openRecordStore("kept", true);
		store.addRecord(bytes("first"), 0, 5);
		store.addRecord(bytes("xxsecondxx"), 2, 6);
		store.setRecord(1, bytes("replaced"), 0, 8);
		store.closeRecordStore();

		RecordStore.setContext(RuntimeEnvironment.getApplication());

		assertArrayEquals(new String[] {"kept"}, RecordStore.listRecordStores());
		store = RecordStore.openRecordStore("kept", false);
		assertEquals(2, store.getNumRecords());
		assertArrayEquals(bytes("replaced"), store.getRecord(1));
		assertArrayEquals(bytes("second"), store.getRecord(2));
		assertEquals(6, store.getRecordSize(2));
		// After reopening, numbering continues from the two earlier ids.
		assertEquals(3, store.addRecord(bytes("third"), 0, 5));
	}

	/**
	 * A property set the way the app's screens keep their settings.
	 */
	private static final class Settings extends PropertySet {
		final StringProperty colour = new StringProperty(this, "Colour", true, "none");

		Settings() {
			super("TestSettings", (PropertySetDataAccess) PropertySetDataAccess.get());
			addProperty(colour);
		}
	}

	@Test
	public void objectSavedThroughDataAccessIsReadBack() {
		Settings saved = new Settings();
		saved.colour.setValue("blue");
		saved.save();

		RecordStore.setContext(RuntimeEnvironment.getApplication());

		Settings loaded = new Settings();
		// Without the saved value, colour would read its default "none".
		loaded.loadStoredValues();
		assertEquals("blue", loaded.colour.getValue());
	}
}
