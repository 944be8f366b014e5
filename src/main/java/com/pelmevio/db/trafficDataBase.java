/*
 * Stores traffic records (state, license plate, first and last dates and a violations value, all
 * as text) in one SQLite table and lets callers insert, update, delete, count and query them. The
 * constructor only works out the database directory; open() must run before any query method,
 * because every method uses the static db handle that open() sets. The SQLiteOpenHelper subclass
 * creates the table on first open and drops and recreates it on a version change. checkDataBase
 * and createDataBase act on the same shared handle, so calls on one instance affect all instances.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class trafficDataBase {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_STATE = "state";
    public static final String KEY_LICENSE_PLATE = "license";
    public static final String KEY_DATE_FIRST = "datefirst";
    public static final String KEY_DATE_LAST = "datelast";
    public static final String KEY_NUMBER_VIOLATIONS = "violations";
    private static final String DATABASE_NAME = "trafficDB";
    private static final String DATABASE_TABLE = "traffic";
    private static final int DATABASE_VERSION = 1;
    private Context context;
    /**
     * Static, so every instance shares one helper and one database handle, and open() on any
     * instance replaces them for all.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Set by both the constructor and the helper; only get_path and checkDataBase read it.
     */
    private static String DB_PATH = "";
    private static final String DATABASE_CREATE =
            "create table traffic(" +
                    "_id integer primary key autoincrement, " +
                    "state text not null," +
                    "license text not null," +
                    "datefirst text not null," +
                    "datelast text not null," +
                    "violations text not null" +
                    ");";
    private static SQLiteDatabase db = null;

    public trafficDataBase(Context ctx) {

        this.context = ctx;

        // Builds "<app data dir>/databases/", the directory SQLiteOpenHelper uses for named
        // databases.
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";

    }

    public trafficDataBase open() throws SQLException {

        // getWritableDatabase creates the file and runs onCreate on first use, and throws if the
        // database cannot be opened.
        dbHelper = new DatabaseHelper(context);

        db = dbHelper.getWritableDatabase();

        return this;

    }

    public long insertRecord(String state, String license, String datefirst, String datelast, String violations) {
        ContentValues initialValue = new ContentValues();

        initialValue.put(KEY_STATE, state);
        initialValue.put(KEY_LICENSE_PLATE, license);
        initialValue.put(KEY_DATE_FIRST, datefirst);
        initialValue.put(KEY_DATE_LAST, datelast);
        initialValue.put(KEY_NUMBER_VIOLATIONS, violations);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert(DATABASE_TABLE, null, initialValue);
    }

    public boolean deleteRecord(long rowId) {

        // True only when at least one row matched the id and was removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;

    }

    public void deleteDB() {

        // A null where clause removes every row but keeps the table.
        db.delete(DATABASE_TABLE, null, null);

    }

    public void close() {

        // Closing the helper closes the handle it opened; open() is needed again before further
        // calls.
        dbHelper.close();

    }

    /**
     * Overwrites all five columns of the row and returns the number of rows changed, which is 0
     * when no row has that id.
     */
    public int UpdateRecord(long rowId, String state, String license, String datefirst, String datelast, String violations) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATE, state);
        values.put(KEY_LICENSE_PLATE, license);
        values.put(KEY_DATE_FIRST, datefirst);
        values.put(KEY_DATE_LAST, datelast);
        values.put(KEY_NUMBER_VIOLATIONS, violations);

        return db.update(DATABASE_TABLE, values, KEY_ROWID + "=" + rowId, null);
    }

    public Cursor getRecordByParameter(String license) {
        Cursor mCursor = null;
        try {
            String sqlquery = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_LICENSE_PLATE + " = ?";
            // The plate is bound as a "?" argument, so it is not parsed as SQL. Any error leaves
            // the cursor null, and the caller must close a returned cursor.
            mCursor = db.rawQuery(sqlquery, new String[]{String.valueOf(license)});
        } catch (Exception error) {
        }
        return mCursor;
    }

    public Cursor getallRecords() {
        // No filter and no ordering, so rows come back in whatever order SQLite returns them; the
        // caller closes the cursor.
        return db.query(DATABASE_TABLE, new String[]{
                        KEY_ROWID,
                        KEY_STATE,
                        KEY_LICENSE_PLATE,
                        KEY_DATE_FIRST,
                        KEY_DATE_LAST,
                        KEY_NUMBER_VIOLATIONS
                },
                null,
                null,
                null,
                null,
                null);
    }

    public int getNumRecords() {
        int returnValue = 0;
        Cursor mCursor;
        try {
            mCursor =
                    db.query(DATABASE_TABLE, new String[]{
                                    KEY_ROWID,
                                    KEY_STATE,
                                    KEY_LICENSE_PLATE,
                                    KEY_DATE_FIRST,
                                    KEY_DATE_LAST,
                                    KEY_NUMBER_VIOLATIONS
                            },
                            null,
                            null,
                            null,
                            null,
                            null);
            if (mCursor != null) {
                // Counts by running the full query and reading its row count; any exception leaves
                // the result at 0.
                returnValue = mCursor.getCount();
                mCursor.close();
            }
        } catch (Exception e) {
        }
        return returnValue;
    }

    public Cursor getRecordByRowID(String id) throws SQLException {

        Cursor mCursor = null;
        try {
            mCursor =
                    db.query(true, DATABASE_TABLE, new String[]{
                                    KEY_ROWID,
                                    KEY_STATE,
                                    KEY_LICENSE_PLATE,
                                    KEY_DATE_FIRST,
                                    KEY_DATE_LAST,
                                    KEY_NUMBER_VIOLATIONS
                            },
                            KEY_ROWID + "=" + id,
                            null,
                            null,
                            null,
                            null,
                            null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    return mCursor;
                } else // no results
                {
                    return null;
                }
            }
        } catch (Exception e) {
        }
        return null;

    }

    public boolean exists(String _id) {
        Cursor cursor = db.rawQuery("select 1 from " + DATABASE_TABLE + " where _id=?", new String[]{_id});
        // Not wrapped in try, so a closed or unopened handle makes this throw instead of returning
        // false.
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Schema version 1; raising DATABASE_VERSION triggers onUpgrade, which drops the table and
     * every stored record.
     */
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
        public void onUpgrade(SQLiteDatabase db, int oldVersion,

                              int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);

            onCreate(db);

        }

    }

    public String get_path() {
        // For example, a data dir of "/x" gives "/x/databases/trafficDB".
        String myPath = DB_PATH + DATABASE_NAME;

        return myPath;
    }

    // Check if the database exists.
    // @return true if it exists, false if it doesn't
    public boolean checkDataBase() {

        // Reuses the shared handle field, so after this returns it holds either null or a closed
        // read-only handle, and open() must run again before any query.
        db = null;

        try {
            String myPath = DB_PATH + DATABASE_NAME;

            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {
            // database doesn't exist yet.
        }

        if (db != null) {

            db.close();

        }
        return db != null ? true : false;

    }

    public void createDataBase() {

        // Runs on the open handle and wipes all rows by recreating the table from DATABASE_CREATE.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        db.execSQL(DATABASE_CREATE);

    }

}
