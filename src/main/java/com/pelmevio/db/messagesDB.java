/*
 * Keeps messages in one SQLite table with an autoincrement _id and five NOT NULL text columns,
 * through static connection fields that open() fills and close() releases. Besides insert, update,
 * delete and lookups, it can report the database file path, probe whether the file exists, and
 * drop and recreate the table on the open connection. Callers must call open() first and close the
 * Cursors they receive.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class messagesDB {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DATE = "date";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_ENCRYPYT = "encrypt";
	public static final String KEY_MESSAGE = "message";

	private static final String DATABASE_NAME = "messagesDB";
	private static final String DATABASE_TABLE = "messages";
	private static final int DATABASE_VERSION = 2;
	private static String DB_PATH = "";

	/**
	 * Because every column is NOT NULL, insertRecord with any null argument returns -1 and
	 * UpdateRecord throws a constraint exception; autoincrement keeps deleted ids from being
	 * reused.
	 */
	private static final String DATABASE_CREATE = 
		"create table " +DATABASE_TABLE+"("+ KEY_ROWID
		+ " integer primary key autoincrement, " + KEY_TYPE +" text not null,"+
		KEY_DATE+" text not null,"+	KEY_PASSWORD+" text not null,"+
		KEY_ENCRYPYT+" text not null,"+	KEY_MESSAGE+" text not null);";

	private Context context = null;

	private static DatabaseHelper dbHelper;
	/**
	 * Shared by all instances; the last open() or checkDataBase() call decides which connection
	 * every method uses.
	 */
	private static SQLiteDatabase db;

	public messagesDB(Context ctx) {
		this.context = ctx;
		DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
	}


	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	} 


	/**
	 * Creates the table on first use, or drops and recreates it when the stored version is below
	 * 2.
	 */
	public messagesDB open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}


	public long insertRecord(String type, String date, String password, String encrypt, String message) {

		ContentValues initialValue = new ContentValues();
		initialValue.put(KEY_TYPE, type);
		initialValue.put(KEY_DATE, date);
		initialValue.put(KEY_PASSWORD, password);
		initialValue.put(KEY_ENCRYPYT, encrypt);
		initialValue.put(KEY_MESSAGE, message);

		return db.insert(DATABASE_TABLE, null, initialValue);
	}

	// ---deletes a particular record---
	public boolean deleteRecord(long rowId) {
		// True only when the row with that _id existed and was removed.
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public void  deleteDB() {
		// Empties the table but keeps its schema.
		db.delete(DATABASE_TABLE, null, null);
	}

	// ---closes the database---    
	public void close() {
		dbHelper.close();   
	} 



	public int UpdateRecord(long rowId, String type, String date, String password, String encrypt, String message) {
		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, type);
		values.put(KEY_DATE, date);
		values.put(KEY_PASSWORD, password);
		values.put(KEY_ENCRYPYT, encrypt);
		values.put(KEY_MESSAGE, message);
		// Returns the number of rows changed, 0 when no row has that _id.
		return db.update(DATABASE_TABLE, values, KEY_ROWID + "=" + rowId, null);
	}



	public Cursor getallRecords() {

		// Has no try block, so a failure here reaches the caller instead of returning null.
		return db.query(DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_TYPE, KEY_DATE,KEY_PASSWORD,KEY_ENCRYPYT,KEY_MESSAGE}, null, null,
				null, null, null);
	}

	public int getNumRecords() {
		int returnValue = 0;
		try {

			Cursor mCursor = db.query(DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_TYPE, KEY_DATE,KEY_PASSWORD,KEY_ENCRYPYT,KEY_MESSAGE}, null, null,
					null, null, null);
			if (mCursor != null) {
				returnValue = mCursor.getCount();
				mCursor.close();
			}

		} catch (Exception e) {
		}



		return returnValue;
	}

	// ---retrieves a particular record by row---
	public Cursor getRecordByRowID(String id) throws SQLException {
		try {
			// Returns a cursor already on the first row, or null when nothing matches (the empty
			// cursor is closed) or when the query throws.
			Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_TYPE, KEY_DATE,KEY_PASSWORD,KEY_ENCRYPYT,KEY_MESSAGE}, KEY_ROWID + "=" + id, null,
					null, null, null, null);

			if (mCursor != null) {
				if (mCursor.moveToFirst())
					return mCursor;
				mCursor.close();
			}
			return null;
		} catch (Exception e) {
		}
		return null;

	}



	public boolean exists(String _id) {
		// Binding a null _id throws IllegalArgumentException; any id with a matching row gives
		// true.
		Cursor cursor = db.rawQuery("select 1 from messages where _id=?",new String[]{_id});
		boolean exists = (cursor.getCount() > 0);
		cursor.close();
		return exists;
	}

	public String get_path() {
		// Before any instance is constructed DB_PATH is empty, so this returns only the bare
		// database name.
		String myPath = DB_PATH + DATABASE_NAME;
		return myPath;
	}


	public boolean checkDataBase() {

		db = null;
		// Only SQLiteException is caught here; the probe also replaces and closes the shared db,
		// so open() must be called again afterwards.
		try {
			String myPath = DB_PATH + DATABASE_NAME;
			db = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}
		if (db != null) {
			db.close();
		}
		return db == null ? false : true;
	}


	/**
	 * Needs an open writable connection; it removes all messages and rebuilds the empty table.
	 */
	public void createDataBase(){

		db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);

	}


}
