package javax.microedition.rms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import java.io.File;
import java.util.Arrays;

/**
 * The J2ME record store, kept in the app's SQLite database (DataBaseOpener). Record ids start at 1
 * in each store and are not reused after a delete; a store deleted and created again starts at 1.
 * Every call goes straight to the database, so an open store holds nothing of its own and
 * closeRecordStore has nothing to release.
 */
public class RecordStore {

	private static final String STORE_WHERE = DataBaseOpener.COLUMN_NAME + " = ?";
	private static final String RECORDS_WHERE = DataBaseOpener.COLUMN_STORE + " = ?";
	private static final String RECORD_WHERE = DataBaseOpener.COLUMN_STORE + " = ? AND " + DataBaseOpener.COLUMN_ID + " = ?";

	private static DataBaseOpener opener;

	private final String name;

	private RecordStore(String name) {
		this.name = name;
	}

	/**
	 * Sets the context whose database holds the stores. Called once at start-up, before any store
	 * is opened; a later call closes the database and opens it again.
	 */
	public static synchronized void setContext(Context context) {
		if (opener != null) {
			opener.close();
		}
		opener = new DataBaseOpener(context);
	}

	private static synchronized SQLiteDatabase getDatabase() {
		if (opener == null) {
			throw new IllegalStateException("RecordStore.setContext has not been called");
		}
		return opener.getWritableDatabase();
	}

	private static RecordStoreException failure(SQLException e) {
		if (e instanceof SQLiteFullException) {
			return new RecordStoreFullException(e.getMessage());
		}
		return new RecordStoreException(e.toString());
	}

	private static boolean exists(SQLiteDatabase db, String recordStoreName) {
		return DatabaseUtils.queryNumEntries(db, DataBaseOpener.TABLE_STORES, STORE_WHERE, new String[] {recordStoreName}) > 0;
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {
		return data == null ? new byte[0] : Arrays.copyOfRange(data, offset, offset + numBytes);
	}

	/**
	 * Opens the named store, creating it empty if it is missing and createIfNecessary is set.
	 *
	 * @throws RecordStoreNotFoundException if the store is missing and createIfNecessary is false.
	 */
	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) throws RecordStoreException {
		try {
			SQLiteDatabase db = getDatabase();
			if (!exists(db, recordStoreName)) {
				if (!createIfNecessary) {
					throw new RecordStoreNotFoundException(recordStoreName);
				}
				ContentValues values = new ContentValues();
				values.put(DataBaseOpener.COLUMN_NAME, recordStoreName);
				values.put(DataBaseOpener.COLUMN_NEXT_ID, Integer.valueOf(1));
				db.insertWithOnConflict(DataBaseOpener.TABLE_STORES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
		} catch (SQLException e) {
			throw failure(e);
		}
		return new RecordStore(recordStoreName);
	}

	/**
	 * Deletes the named store and all its records.
	 *
	 * @throws RecordStoreNotFoundException if there is no such store.
	 */
	public static void deleteRecordStore(String recordStoreName) throws RecordStoreException {
		String[] args = new String[] {recordStoreName};
		try {
			SQLiteDatabase db = getDatabase();
			db.beginTransaction();
			try {
				if (db.delete(DataBaseOpener.TABLE_STORES, STORE_WHERE, args) == 0) {
					throw new RecordStoreNotFoundException(recordStoreName);
				}
				db.delete(DataBaseOpener.TABLE_RECORDS, RECORDS_WHERE, args);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/**
	 * @return the names of all stores, or null when there are none.
	 */
	public static String[] listRecordStores() {
		Cursor cursor = getDatabase().query(DataBaseOpener.TABLE_STORES, new String[] {DataBaseOpener.COLUMN_NAME},
				null, null, null, null, DataBaseOpener.COLUMN_NAME);
		try {
			if (cursor.getCount() == 0) {
				return null;
			}
			String[] names = new String[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				names[i] = cursor.getString(0);
			}
			return names;
		} finally {
			cursor.close();
		}
	}

	public String getName() throws RecordStoreException {
		return name;
	}

	public void closeRecordStore() throws RecordStoreException {
		// Nothing is held open per store; the database stays open for the other stores.
	}

	/**
	 * Adds a record holding numBytes of data from offset.
	 *
	 * @return the new record's id: 1 for the first record of a store, then one more than the
	 *         last id given out.
	 */
	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		String[] args = new String[] {name};
		try {
			SQLiteDatabase db = getDatabase();
			db.beginTransaction();
			try {
				int recordId;
				Cursor cursor = db.query(DataBaseOpener.TABLE_STORES, new String[] {DataBaseOpener.COLUMN_NEXT_ID},
						STORE_WHERE, args, null, null, null);
				try {
					if (!cursor.moveToFirst()) {
						throw new RecordStoreException("Record store " + name + " no longer exists");
					}
					recordId = cursor.getInt(0);
				} finally {
					cursor.close();
				}

				ContentValues record = new ContentValues();
				record.put(DataBaseOpener.COLUMN_STORE, name);
				record.put(DataBaseOpener.COLUMN_ID, Integer.valueOf(recordId));
				record.put(DataBaseOpener.COLUMN_DATA, copy(data, offset, numBytes));
				db.insertOrThrow(DataBaseOpener.TABLE_RECORDS, null, record);

				ContentValues next = new ContentValues();
				next.put(DataBaseOpener.COLUMN_NEXT_ID, Integer.valueOf(recordId + 1));
				db.update(DataBaseOpener.TABLE_STORES, next, STORE_WHERE, args);

				db.setTransactionSuccessful();
				return recordId;
			} finally {
				db.endTransaction();
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/**
	 * Replaces the data of an existing record with numBytes of data from offset.
	 *
	 * @throws InvalidRecordIDException if the store has no record with that id.
	 */
	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
		ContentValues values = new ContentValues();
		values.put(DataBaseOpener.COLUMN_DATA, copy(newData, offset, numBytes));
		try {
			if (getDatabase().update(DataBaseOpener.TABLE_RECORDS, values, RECORD_WHERE, recordArgs(recordId)) == 0) {
				throw new InvalidRecordIDException(String.valueOf(recordId));
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/**
	 * @return a copy of the record's data, or null if the record holds no data.
	 * @throws InvalidRecordIDException if the store has no record with that id.
	 */
	public byte[] getRecord(int recordId) throws RecordStoreException {
		try {
			Cursor cursor = getDatabase().query(DataBaseOpener.TABLE_RECORDS, new String[] {DataBaseOpener.COLUMN_DATA},
					RECORD_WHERE, recordArgs(recordId), null, null, null);
			try {
				if (!cursor.moveToFirst()) {
					throw new InvalidRecordIDException(String.valueOf(recordId));
				}
				byte[] data = cursor.getBlob(0);
				return data == null || data.length == 0 ? null : data;
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/**
	 * @return the number of bytes of data in the record.
	 * @throws InvalidRecordIDException if the store has no record with that id.
	 */
	public int getRecordSize(int recordId) throws RecordStoreException {
		try {
			Cursor cursor = getDatabase().rawQuery("SELECT length(" + DataBaseOpener.COLUMN_DATA + ") FROM "
					+ DataBaseOpener.TABLE_RECORDS + " WHERE " + RECORD_WHERE, recordArgs(recordId));
			try {
				if (!cursor.moveToFirst()) {
					throw new InvalidRecordIDException(String.valueOf(recordId));
				}
				return cursor.getInt(0);
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/**
	 * Deletes a record; its id is not given out again.
	 *
	 * @throws InvalidRecordIDException if the store has no record with that id.
	 */
	public void deleteRecord(int recordId) throws RecordStoreException {
		try {
			if (getDatabase().delete(DataBaseOpener.TABLE_RECORDS, RECORD_WHERE, recordArgs(recordId)) == 0) {
				throw new InvalidRecordIDException(String.valueOf(recordId));
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	public int getNumRecords() throws RecordStoreException {
		try {
			return (int) DatabaseUtils.queryNumEntries(getDatabase(), DataBaseOpener.TABLE_RECORDS, RECORDS_WHERE, new String[] {name});
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/**
	 * @return the free space, in bytes, of the file system holding the database (at most
	 *         Integer.MAX_VALUE).
	 */
	public int getSizeAvailable() throws RecordStoreException {
		try {
			File folder = new File(getDatabase().getPath()).getParentFile();
			return (int) Math.min(folder.getUsableSpace(), Integer.MAX_VALUE);
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	private String[] recordArgs(int recordId) {
		return new String[] {name, String.valueOf(recordId)};
	}
}
