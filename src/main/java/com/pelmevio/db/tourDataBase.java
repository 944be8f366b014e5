/*
 * Keeps tour entries, each holding a tour, an item, a tag number and a tag description, in one
 * SQLite table whose columns are all NOT NULL text with an autoincrement _id. open() puts a
 * writable connection into static fields shared by all instances, and the other methods use it to
 * insert, update, delete, count and look up rows by tour, tag number, row id or distinct column.
 * The class can also report the file path, probe whether the file exists, and rebuild the empty
 * table.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Tour Database containing Tour File records.
* @param KEY_TOUR : Tour Name
 * @param KEY_ITEM : Tour Type
 * @param KEY_TAG_NUM : Tag Number
 * @param KEY_TAG_DESCRIPTION : Tag Name
 */
public class tourDataBase {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TOUR = "tour";
	public static final String KEY_ITEM = "item";
	public static final String KEY_TAG_NUM = "tagnum";
	public static final String KEY_TAG_DESCRIPTION = "tagdescription";

	private static final String DATABASE_NAME = "tourDB";
	private static final String DATABASE_TABLE = "tourtable";
	private static final int DATABASE_VERSION = 2;
	private static String DB_PATH = "";

	/**
	 * NOT NULL on every column makes insertRecord return -1 when any argument is null.
	 */
	private static final String DATABASE_CREATE = 
		"create table " +DATABASE_TABLE+"("+ KEY_ROWID
		+ " integer primary key autoincrement, " + KEY_TOUR +" text not null,"+
		KEY_ITEM+" text not null,"+KEY_TAG_NUM+" text not null,"+
		KEY_TAG_DESCRIPTION+" text not null);";

	private Context context = null;

	private static DatabaseHelper dbHelper;
	/**
	 * Static, so every instance uses the connection from the most recent open() or
	 * checkDataBase().
	 */
	private static SQLiteDatabase db;

	public tourDataBase(Context ctx) {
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
	 * Builds the table on first use; when the stored version is below 2 it drops and recreates it,
	 * losing its rows.
	 */
	public tourDataBase open() throws SQLException {

		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}


	public long insertRecord(String tour, String item, String tagnum, String tagdescription) {
		ContentValues initialValue = new ContentValues();
		initialValue.put(KEY_TOUR, tour);
		initialValue.put(KEY_ITEM, item);
		initialValue.put(KEY_TAG_NUM, tagnum);
		initialValue.put(KEY_TAG_DESCRIPTION, tagdescription);
		return db.insert(DATABASE_TABLE, null, initialValue);
	}

	// ---deletes a particular record---
	public boolean deleteRecord(long rowId) {
		// True only if a row with that _id was removed.
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public void  deleteDB() {
		db.delete(DATABASE_TABLE, null, null);
	}

	// ---closes the database---
	public void close() {
		dbHelper.close();   
	} 



	public int UpdateRecord(long rowId, String tour, String item, String tagnum, String tagdescription) {
		ContentValues values = new ContentValues();
		values.put(KEY_TOUR, tour);
		values.put(KEY_ITEM, item);
		values.put(KEY_TAG_NUM, tagnum);
		values.put(KEY_TAG_DESCRIPTION, tagdescription);
		// Returns rows changed, 0 for an unknown id; a null argument violates NOT NULL and throws.
		return db.update(DATABASE_TABLE, values, KEY_ROWID + "=" + rowId, null);
	}

	public Cursor getDistinctRecordByColumn(String column) {
		Cursor mCursor = null;

		// Maps "1" to "4" onto tour, item, tag number and tag description; other strings pass
		// through as column names, and null throws NullPointerException before the try.
		if(column.equals("1")) column =  KEY_TOUR; 
		if(column.equals("2")) column =  KEY_ITEM; 
		if(column.equals("3")) column =  KEY_TAG_NUM;
		if(column.equals("4")) column =  KEY_TAG_DESCRIPTION;

		try {

			String query = "SELECT DISTINCT "+column+" from "+DATABASE_TABLE;
			mCursor = db.rawQuery(query, null);

		} catch (Exception e) {
		}

		return  mCursor;
	}

	public Cursor getRecordByTour(String tour) {
		Cursor mCursor = null;

		try {

			String query = "SELECT * FROM "+DATABASE_TABLE+" WHERE "+KEY_TOUR+" = ?";
			// Matches the tour exactly; a null tour is bound as the text "null".
			mCursor = db.rawQuery(query, new String[] { String.valueOf(tour) });

		} catch (Exception e) {
		}

		return  mCursor;	

	}

	public Cursor getRecordByTag(String tagnum) {
		Cursor mCursor = null;

		try {

			String query = "SELECT * FROM "+DATABASE_TABLE+" WHERE "+KEY_TAG_NUM+" = ?";
			// Same exact match on the tag number column; a query failure returns null.
			mCursor = db.rawQuery(query, new String[] { String.valueOf(tagnum) });

		} catch (Exception e) {
		}

		return  mCursor;	

	}


	public Cursor getallRecords() {

		// Not wrapped in try, so errors reach the caller.
		return db.query(DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_TOUR, KEY_ITEM,KEY_TAG_NUM,KEY_TAG_DESCRIPTION}, null, null,
				null, null, null);
	}

	public int getNumRecords() {
		int returnValue = 0;
		try {
			Cursor mCursor = db.query(DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_TOUR, KEY_ITEM,KEY_TAG_NUM,KEY_TAG_DESCRIPTION}, null, null,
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
			Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_TOUR, KEY_ITEM,KEY_TAG_NUM,KEY_TAG_DESCRIPTION}, KEY_ROWID + "=" + id, null,
					null, null, null, null);

			// Returns a cursor on the first row, or null for no match (after closing the empty
			// cursor) or on error.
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
		// A null _id throws IllegalArgumentException when bound.
		Cursor cursor = db.rawQuery("select 1 from tourtable where _id=?",new String[]{_id});
		boolean exists = (cursor.getCount() > 0);
		cursor.close();
		return exists;
	}

	public String get_path() {
		// Gives only the bare name until a constructor has set DB_PATH.
		String myPath = DB_PATH + DATABASE_NAME;
		return myPath;
	}


	public boolean checkDataBase() {

		// Only SQLiteException is caught; because the shared db is closed here, call open() again
		// before other methods.
		db = null;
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
	 * Requires an open writable connection and deletes every tour row by recreating the table.
	 */
	public void createDataBase(){

		db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);

	}


}
