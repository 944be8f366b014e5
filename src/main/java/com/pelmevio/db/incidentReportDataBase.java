/*
 * Stores incident entries in one SQLite table whose four text columns each default to 'NA', and
 * wraps open, insert, update, delete and query calls on it. Callers construct it with a Context
 * and call open(), which puts a writable database into static fields that every instance shares,
 * then use the other methods and finally close(). Raising the schema version makes the helper drop
 * and recreate the table, which discards every row. The query methods hand back Cursors that the
 * caller must close, and most of them return null when the query throws.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class incidentReportDataBase {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_NAME = "name";
	public static final String KEY_CODE = "code";
	public static final String KEY_QA = "qa";
	

	private static final String DATABASE_NAME = "irDataBase";
	private static final String DATABASE_TABLE = "icFiles";
	private static final int DATABASE_VERSION = 2;
	/**
	 * Set from the app's data directory by the constructor and by the helper, and read only by
	 * checkDataBase().
	 */
	private static String DB_PATH = "";

	private static final String DATABASE_CREATE = 
		"CREATE TABLE " + DATABASE_TABLE+"("
		+ KEY_ROWID + " INTEGER PRIMARY KEY, " 
		+ KEY_TYPE + " TEXT DEFAULT 'NA',"
		+ KEY_NAME + " TEXT  DEFAULT 'NA',"
        + KEY_CODE + " TEXT  DEFAULT 'NA',"
        + KEY_QA + " TEXT  DEFAULT 'NA');";

	
	private Context context = null;

	/**
	 * These fields are static, so a call to open() on any instance replaces the connection used by
	 * all instances.
	 */
	private static DatabaseHelper dbHelper;
	private static SQLiteDatabase db;

	/**
	 * Only records the Context and path; open() must run before any query or write, because until
	 * then db is null.
	 */
	public incidentReportDataBase(Context ctx) {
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
			// Dropping the table before onCreate() means an upgrade keeps no old rows.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	} 


	/**
	 * getWritableDatabase() runs onCreate() the first time, or onUpgrade() when the stored version
	 * is below 2, and may throw SQLException.
	 */
	public incidentReportDataBase open() throws SQLException {

		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}


	public long insertRecord(String type, String name, String code, String qa) {
		ContentValues initialValue = new ContentValues();
		initialValue.put(KEY_TYPE, type);
		initialValue.put(KEY_NAME, name);
		initialValue.put(KEY_CODE, code);
		initialValue.put(KEY_QA,qa);
		// Returns the new row's _id, or -1 when the insert fails.
		return db.insert(DATABASE_TABLE, null, initialValue);
	}

	// ---deletes a particular record---
	public boolean deleteRecord_id(long rowId) {
		// _id is the primary key, so at most one row matches and the result is true only when that
		// row existed.
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// ---closes the database---    
	public void close() {
		dbHelper.close();   
	} 


	/**
	 * Overwrites all four columns, so a field the caller wants to keep must be passed again;
	 * returns the number of rows changed, 0 for an unknown id.
	 */
	public int UpdateRecord(long rowId, String type, String name, String code, String qa) {
		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, type);
		values.put(KEY_NAME, name);
		values.put(KEY_CODE, code);
		values.put(KEY_QA, qa);
		return db.update(DATABASE_TABLE, values, KEY_ROWID + "=" + rowId, null);
	}

	public Cursor getallRecords() {
		Cursor mCursor = null;

		try {
			// Returns null if the query throws; the returned cursor starts before the first row.
			mCursor = db.rawQuery("select * from icFiles", null);

		} catch (Exception e) {
		}


		return  mCursor;
	}

	public Cursor getRecordByRowID(String id) throws SQLException {

		Cursor mCursor = null;
		try { 
			mCursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_TYPE, KEY_NAME,KEY_CODE,KEY_QA}, KEY_ROWID + "=" + id, null,
					null, null, null, null);

			if (mCursor != null) {
				// With no matching row the cursor is empty and moveToFirst() returns false, so
				// callers should check getCount() before reading.
				mCursor.moveToFirst();
			}

		} catch (Exception e) {
			mCursor = null;
		}

		return mCursor;
	}
	
	public Cursor getDistinctRecordByColumn(int column) {
		Cursor mCursor = null;
		String Column = "";

		// Maps 1 to type, 2 to name, 3 to code and 4 to qa; any other number leaves Column empty,
		// the statement is not valid SQL, and the method returns null.
		if(column ==1) Column =  KEY_TYPE; 
		if(column ==2) Column =  KEY_NAME; 
		if(column ==3) Column =  KEY_CODE;
		if(column ==4) Column =  KEY_QA;
		
		try {

			String query = "SELECT DISTINCT "+Column+" from "+DATABASE_TABLE;
			mCursor = db.rawQuery(query, null);

		} catch (Exception e) {
		}

		return mCursor;
	}
	
	/**
	 * Description:<br>
	 * Returns data record where parameter containing argumnet (1-4).
	 * Note Rows are determined by singluar column data.
	 * <br>
	 * @param 
	 * column Integer indicating column (1-4)
	 * @param 
	 * value String value to query for 
	 */
	public Cursor getRecordByValue(int column, String value) {
		Cursor mCursor = null;
		String Column = "";

		if(column ==1) Column =  KEY_TYPE; 
		if(column ==2) Column =  KEY_NAME; 
		if(column ==3) Column =  KEY_CODE;
		if(column ==4) Column =  KEY_QA;

		try {

			String query = "SELECT * FROM "+DATABASE_TABLE+" WHERE "+Column+" = ?";
			// The value is bound rather than spliced into the SQL; String.valueOf turns a null
			// value into the text "null", so null searches for that literal.
			mCursor = db.rawQuery(query, new String[] { String.valueOf(value) });

		} catch (Exception e) {
		}

		return  mCursor;
	}
	
	public int deleteDB() {
		// Removes every row but keeps the table, returning how many rows were deleted.
		return db.delete(DATABASE_TABLE, null, null);
	}

	public int getNumRecords() {
		int returnValue = 0;
		try {

			// Counts by fetching every row; a failed query leaves the result at 0.
			Cursor mCursor = db.query(DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_TYPE,KEY_NAME, KEY_CODE, KEY_QA}, null, null,
					null, null, null);
			if (mCursor != null) {
				returnValue = mCursor.getCount();
				mCursor.close();
			}

		} catch (Exception e) {
		}

		return returnValue;
	}


	/**
	 * Compares testFile, ignoring case, with column index 1, which is type. An empty table gives
	 * false.
	 */
	public boolean exists(String testFile) {
		boolean returnValue = false;
		try {

			Cursor mCursor = db.query(DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_TYPE, KEY_NAME,KEY_CODE,KEY_QA}, null, null,
					null, null, null);

			if (mCursor != null) {
				if (mCursor.moveToFirst())
				do {
					
					String fileName = mCursor.getString(1);
					
					if (fileName != null && fileName.equalsIgnoreCase(testFile)){
						returnValue = true;
						// Stops at the first match; the cursor is closed after the loop whether or
						// not a match was found.
						break;
						}

				} while (mCursor.moveToNext());

				mCursor.close();
			}

		} catch (Exception e) {
		} 

		return returnValue;

	}

	public boolean checkDataBase() {
		// Reuses the shared db field and closes it, so after this call open() must run again
		// before any other method.
		db = null;
		try {
			String myPath = DB_PATH + DATABASE_NAME;
			db = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
		}
		if (db != null) {
			db.close();
		}
		// True only when the file at DB_PATH plus the database name could be opened read-only.
		return db == null ? false : true;
	}


}
