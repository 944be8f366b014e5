/*
 * Keeps officer records (three name parts, officer id, user name and password) in one SQLite
 * table, reached through static connection fields that open() fills. insertRecord and UpdateRecord
 * pass the password through hashPassword, so the table stores a salted PBKDF2 string instead of
 * the given text. Lookups by row, by officer id and by distinct column values return Cursors for
 * the caller to close, and exists() scans the user name column. The schema is at version 1, so
 * onUpgrade runs only after that number is raised.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class officerDataBase {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME_LAST = "nameLast";
	public static final String KEY_NAME_FIRST = "nameFirst";
	public static final String KEY_NAME_MIDDLE = "nameMiddle";
	public static final String KEY_OFFICER_ID = "officerID";
	public static final String KEY_USERNAME = "userName";
	public static final String KEY_PASSWORD = "passWord";

	private static final String DATABASE_NAME = "officerDB";
	private static final String DATABASE_TABLE = "officers";
	private static final int DATABASE_VERSION = 1;
	private static String DB_PATH = "";

	private static final String DATABASE_CREATE = 
		"CREATE TABLE " + DATABASE_TABLE+"("
		+ KEY_ROWID + " INTEGER PRIMARY KEY, " 
		+ KEY_NAME_LAST + " TEXT,"
		+ KEY_NAME_FIRST + " TEXT,"
		+ KEY_NAME_MIDDLE + " TEXT,"
		+ KEY_OFFICER_ID +" TEXT,"
		+ KEY_USERNAME + " TEXT,"
		+ KEY_PASSWORD + " TEXT);";

	private Context context = null;

	private static DatabaseHelper dbHelper;
	/**
	 * Shared across instances; any open() replaces the connection every instance uses.
	 */
	private static SQLiteDatabase db;

	public officerDataBase(Context ctx) {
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


	public officerDataBase open() throws SQLException {

		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}


	public long insertRecord(String nameLast, String nameFirst, String nameMiddle, String officerID, String userName, String passWord) {
		ContentValues initialValue = new ContentValues();
		initialValue.put(KEY_NAME_LAST, nameLast);
		initialValue.put(KEY_NAME_FIRST, nameFirst);
		initialValue.put(KEY_NAME_MIDDLE, nameMiddle);
		initialValue.put(KEY_OFFICER_ID, officerID);
		initialValue.put(KEY_USERNAME, userName);
		// A fresh random salt is drawn on each call, so storing one password twice gives different
		// strings; a check must recompute with the salt stored before the colon. The 16-byte salt
		// encodes to 24 Base64 characters and the 32-byte hash to 44, giving 69 characters in all.
		initialValue.put(KEY_PASSWORD, hashPassword(passWord));
		return db.insert(DATABASE_TABLE, null, initialValue);
	}

	// The password is stored as "salt:hash" (PBKDF2, Base64), never as given; null stays null
	private static String hashPassword(String passWord) {
		if (passWord == null)
			return null;
		try {
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(passWord.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure while hashing stores NULL in the password column.
			return null;
		}
	}

	// ---deletes a particular record by row id
	public boolean deleteRecord_id(long rowId) {

		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	// ---deletes a particular record by value
		public boolean deleteRecord_value(String nameLast) {

			// Deletes every officer with that last name, not just one; the result is true if any
			// row went.
			return db.delete(DATABASE_TABLE, KEY_NAME_LAST + "= ?", new String[] { String.valueOf(nameLast) }) > 0;
		}

	// ---closes the database---    
	public void close() {
		dbHelper.close();   
	} 


	public int UpdateRecord(long rowId, String nameLast, String nameFirst, String nameMiddle, String officerID,String userName,String passWord) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME_LAST, nameLast);
		values.put(KEY_NAME_FIRST, nameFirst);
		values.put(KEY_NAME_MIDDLE, nameMiddle);
		values.put(KEY_OFFICER_ID, officerID);
		values.put(KEY_USERNAME, userName);
		// Always rehashes, so callers must pass the plain password; passing the stored salt:hash
		// string would hash it again, and null clears the column.
		values.put(KEY_PASSWORD, hashPassword(passWord));
		return db.update(DATABASE_TABLE, values, KEY_ROWID + "=" + rowId, null);
	}
	
	public Cursor getRecordByRow(long rowId) {
		Cursor mCursor = null;

		try {

			// Quoting the number still matches, because SQLite converts '5' to a number when
			// comparing it with the INTEGER _id column.
			String query = "SELECT * FROM "+DATABASE_TABLE+" WHERE _id = '"+rowId+"'";
			mCursor = db.rawQuery(query, null);

		} catch (Exception e) {
		}

		return  mCursor;
	}

	public Cursor getRecordByParameter(String officerID) {
		Cursor mCursor = null;

		try {

			String query = "SELECT * FROM "+DATABASE_TABLE+" WHERE "+KEY_OFFICER_ID+" = ?";
			// Bound argument; a null officerID becomes the text "null" through String.valueOf.
			mCursor = db.rawQuery(query, new String[] { String.valueOf(officerID) });

		} catch (Exception e) {
		}

		return  mCursor;
	}

	public Cursor getAllRecords() {
		Cursor mCursor = null;

		try {
			mCursor = db.rawQuery("select * from officers", null);

		} catch (Exception e) {
		}


		return  mCursor;
	}

	public Cursor getRecordByRowID(String id) throws SQLException {

		Cursor mCursor = null;
		try { 
			mCursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_NAME_LAST, KEY_NAME_FIRST, KEY_NAME_MIDDLE, KEY_OFFICER_ID,KEY_USERNAME,KEY_PASSWORD}, KEY_ROWID + "=" + id, null,
					null, null, null, null);

			if (mCursor != null) {
				// An empty result leaves moveToFirst() false, so check getCount() before reading.
				mCursor.moveToFirst();
			}

		} catch (Exception e) {
			mCursor = null;
		}

		return mCursor;
	}

	public Cursor getDistinctRecordByColumn(String column) {
		Cursor mCursor = null;

		// "1" to "4" select the name and officer id columns; any other string is used as the
		// column name itself, so "userName" also works. A null argument throws
		// NullPointerException here, outside the try.
		if(column.equals("1")) column =  KEY_NAME_LAST; 
		if(column.equals("2")) column =  KEY_NAME_FIRST; 
		if(column.equals("3")) column =  KEY_NAME_MIDDLE;
		if(column.equals("4")) column =  KEY_OFFICER_ID;

		try {

			String query = "SELECT DISTINCT "+column+" from "+DATABASE_TABLE;
			mCursor = db.rawQuery(query, null);

		} catch (Exception e) {
		}

		return  mCursor;



	}
	
	public void deleteDB() {
		// Removes all officers but keeps the table.
		db.delete(DATABASE_TABLE, null, null);
	}

	public int getNumRecords() {
		int returnValue = 0;
		try {

			// Returns 0 when the query fails.
			Cursor mCursor = db.query(DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_NAME_LAST, KEY_NAME_FIRST, KEY_NAME_MIDDLE, KEY_OFFICER_ID,KEY_USERNAME,KEY_PASSWORD},  null, null, null, null, null);
			if (mCursor != null) {
				returnValue = mCursor.getCount();
				mCursor.close();
			}

		} catch (Exception e) {
		}

		return returnValue;
	}



	/**
	 * Compares the argument, ignoring case, with column index 5, which is userName. An empty
	 * table gives false; a NULL userName matches nothing.
	 */
	public boolean exists(String officerID) {
		boolean returnValue = false;
		try {


			Cursor mCursor = db.query(DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_NAME_LAST, KEY_NAME_FIRST, KEY_NAME_MIDDLE, KEY_OFFICER_ID,KEY_USERNAME,KEY_PASSWORD},  null, null, null, null, null);



			if (mCursor != null) {
				if (mCursor.moveToFirst())
				do {
					String id = mCursor.getString(5);
					if (id != null && id.equalsIgnoreCase(officerID)){
						mCursor.close();
						// The cursor is closed on both the match and the no-match path; a failed
						// query also gives false.
						return true;
					}

				} while (mCursor.moveToNext());

				mCursor.close();
				return false;
			}

		} catch (Exception e) {
		} 

		return returnValue;

	}

	public boolean checkDataBase() {
		// Reuses and closes the shared db, so open() must run again before further calls.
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
		return db == null ? false : true;
	}


}
