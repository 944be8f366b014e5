/*
 * Keeps named parameters in a one-table SQLite database, and one name may have several rows. A
 * caller builds it with a Context and calls open, which creates or opens the file through the
 * nested helper. It then runs insert, update, delete and query on the shared db handle and finally
 * calls close. Both queries order by row id, so the values of a name come back in the order they
 * were inserted.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps the "params" table in the "GTParams" file: a row id, a parameter name and its value.
 * A parameter may have several rows (check points, recipients, locations).
 */
public class GTParams {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_PARAMETER = "parameter";
	public static final String KEY_VALUE = "value";

	private static final String DATABASE_CREATE =
		"CREATE TABLE params(_id INTEGER PRIMARY KEY, parameter TEXT, value TEXT);";

	private static final String DATABASE_NAME = "GTParams";
	private static final String DATABASE_TABLE = "params";
	private static final int DATABASE_VERSION = 1;

	private Context context;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public GTParams(Context ctx) {
		context = ctx;
	}

	/**
	 * Must run before any other method, since db stays null until here; on first use
	 * getWritableDatabase calls onCreate, which creates the table.
	 */
	public GTParams open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public long insertRecord(String parameter, String value) {
		ContentValues initialValue = new ContentValues();
		initialValue.put(KEY_PARAMETER, parameter);
		initialValue.put(KEY_VALUE, value);
		return db.insert(DATABASE_TABLE, null, initialValue);
	}

	/**
	 * Rewrites both text columns of the row with that id and returns how many rows changed, which
	 * is 0 when no such id exists.
	 */
	public int UpdateRecord(long rowId, String parameter, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_PARAMETER, parameter);
		values.put(KEY_VALUE, value);
		return db.update(DATABASE_TABLE, values, KEY_ROWID + "=?", new String[] {String.valueOf(rowId)});
	}

	/**
	 * True only when a row with that id existed and was removed.
	 */
	public boolean deleteRecord_id(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] {String.valueOf(rowId)}) > 0;
	}

	// Every row of that parameter: columns 0 _id, 1 parameter, 2 value
	public Cursor getRecordByParameter(String parameter) {
		return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PARAMETER, KEY_VALUE},
				KEY_PARAMETER + "=?", new String[] {parameter}, null, null, KEY_ROWID);
	}

	public Cursor getallRecords() {
		return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PARAMETER, KEY_VALUE},
				null, null, null, null, KEY_ROWID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops every stored parameter and starts again from an empty
			// table.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}
}
