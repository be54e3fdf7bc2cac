package javax.microedition.rms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database, which holds every record store (see RecordStore): one row per store
 * in record_stores with the id its next record gets, and one row per record in records. Backup and
 * restore find the database file from getDatabaseName().
 */
public class DataBaseOpener extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "recordstores.db";
	private static final int DATABASE_VERSION = 1;

	static final String TABLE_STORES = "record_stores";
	static final String TABLE_RECORDS = "records";
	static final String COLUMN_NAME = "name";
	static final String COLUMN_NEXT_ID = "next_id";
	static final String COLUMN_STORE = "store";
	static final String COLUMN_ID = "id";
	static final String COLUMN_DATA = "data";

	public DataBaseOpener(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Backup and restore copy the database file alone, so committed data must be in that file
		// rather than in a write-ahead log beside it.
		setWriteAheadLoggingEnabled(false);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_STORES + " (" + COLUMN_NAME + " TEXT PRIMARY KEY NOT NULL, "
				+ COLUMN_NEXT_ID + " INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE " + TABLE_RECORDS + " (" + COLUMN_STORE + " TEXT NOT NULL, " + COLUMN_ID
				+ " INTEGER NOT NULL, " + COLUMN_DATA + " BLOB, PRIMARY KEY (" + COLUMN_STORE + ", " + COLUMN_ID + "))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
