/*
 * Keeps the app's settings in one SQLite table of ten text columns (time and distance intervals,
 * server address and port, panic number, ids, accelerometer speed, phone type, registration) plus
 * an autoincrement _id. open() creates the helper and stores the writable handle in static fields
 * shared by all instances, and every query, insert, update and delete runs on that handle, so
 * open() must be called first. Rows are addressed by _id: getRecordByRowID and exists bind it as a
 * string to a ? placeholder, while deleteRecord and UpdateRecord join a long into the where
 * clause. checkDataBase() only tests whether the file opens read-only and leaves the shared handle
 * closed.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class PreferenceDB {
	public static final String KEY_ROWID = "_id";
    public static final String KEY_TIME_INTERVAL = "time";
    public static final String KEY_DISTANCE_INTERVAL = "distance";
    public static final String KEY_SERVER_ADDR = "serveraddr";
    public static final String KEY_SERVER_PORT = "serverport";
    public static final String KEY_CALL_ON_PANIC = "panic";
    public static final String KEY_UNIQUE_ID = "uniqueid";
    public static final String KEY_ACCELEROMETER_SPEED ="accelerometerspeed";
    public static final String KEY_LICENSE_ID = "licenseid";
    public static final String KEY_PHONE_TYPE = "phonetype";
    public static final String KEY_REGISTRATION = "registration";     
    private static String DB_PATH = "";
    
	private static final String DATABASE_NAME = "PreferenceDB";
    private static final String DATABASE_TABLE = "preference";
    /**
     * When an installed database has another version, onUpgrade drops the table, so stored
     * settings are lost and must be inserted again.
     */
    private static final int DATABASE_VERSION = 3;
    
    private static final String DATABASE_CREATE =
    "create table preference(_id integer primary key autoincrement, time text not null,distance text not null,serveraddr text not null,serverport text not null,panic text not null,uniqueid text not null,accelerometerspeed text not null,licenseid text not null,phonetype text not null,registration text not null);";

    private Context context = null;
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase db;
    // Constructor- takes the context to allow the database to be
    // opened/created
    // @param ctx the Context within which to work

    public PreferenceDB(Context ctx)
    {
    	this.context = ctx;
    	DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
    } 
    
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Sets the same static path the outer constructor sets, from the same data directory.
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	db.execSQL(DATABASE_CREATE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, 
        int newVersion) 
        {
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
            onCreate(db);
        }
    }
    
    public PreferenceDB open() throws SQLException
    {
        dbHelper = new DatabaseHelper(this.context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * The call returns the new row id, or -1 when the insert fails.
     */
    public long insertRecord(String timeInterval, String distanceInterval, String serverAddress,String serverPort,String panicNumber,String uniqueId,String accelerometerspeed,String licenseid,String phonetype,String registration) 
    {
        ContentValues initialValue = new ContentValues();
        initialValue.put(KEY_TIME_INTERVAL, timeInterval);
        initialValue.put(KEY_DISTANCE_INTERVAL,distanceInterval);
        initialValue.put(KEY_SERVER_ADDR,serverAddress);
        initialValue.put(KEY_SERVER_PORT,serverPort);
        initialValue.put(KEY_CALL_ON_PANIC,panicNumber);
        initialValue.put(KEY_UNIQUE_ID,uniqueId);
        initialValue.put(KEY_ACCELEROMETER_SPEED,accelerometerspeed);
        initialValue.put(KEY_LICENSE_ID,licenseid);
        initialValue.put(KEY_PHONE_TYPE,phonetype);
        initialValue.put(KEY_REGISTRATION,registration);
        // Every column is not null, so a null argument makes this insert fail.
        return this.db.insert(DATABASE_TABLE, null, initialValue);
    }
    
    public boolean deleteRecord(long rowId) 
    {
        // True only if a row with that _id was removed.
        return this.db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    
    public void close()
    {
    	this.dbHelper.close();
    }
    
    public int UpdateRecord(long rowIndex, String timeInterval, String distance, String serverAddress,String serverPort,String panicNumber,String uniqueId,String AccelerometerSpeed, String LicenseId, String PhoneType,String Registration)
    {
   	 ContentValues args = new ContentValues();
   	 
        args.put(KEY_TIME_INTERVAL, timeInterval);
        args.put(KEY_DISTANCE_INTERVAL, distance);
        args.put(KEY_SERVER_ADDR, serverAddress);
        args.put(KEY_SERVER_PORT, serverPort);
        args.put(KEY_CALL_ON_PANIC, panicNumber);
        args.put(KEY_UNIQUE_ID, uniqueId);
        args.put(KEY_ACCELEROMETER_SPEED, AccelerometerSpeed);
        args.put(KEY_LICENSE_ID, LicenseId);
        args.put(KEY_PHONE_TYPE, PhoneType);
        args.put(KEY_REGISTRATION, Registration);
        
        // Overwrites all ten setting columns of the row with the given _id and returns how many
        // rows changed, 0 if none.
        return this.db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowIndex, null);
    }
    
    public Cursor getallRecords() 
    {
    return this.db.query(DATABASE_TABLE,new String[] {
    		KEY_ROWID,
    		KEY_TIME_INTERVAL,
    		KEY_DISTANCE_INTERVAL,
    		KEY_SERVER_ADDR,
    		KEY_SERVER_PORT,
    		KEY_CALL_ON_PANIC,
    		KEY_UNIQUE_ID,
    		KEY_ACCELEROMETER_SPEED,
    		KEY_LICENSE_ID,
    		KEY_PHONE_TYPE,
    		KEY_REGISTRATION},
    		null,
    		null,
    		null,
    		null, 
    		null);
    }
    
    public int getNumRecords() 
    {
    	// Stays 0 when the query throws or returns no cursor, so an error and an empty table both
    	// give 0.
    	int returnValue=0;
    	try{
    		Cursor mCursor =
                this.db.query(DATABASE_TABLE,new String[] {
                		KEY_ROWID,
                		KEY_TIME_INTERVAL,
                		KEY_DISTANCE_INTERVAL,
                		KEY_SERVER_ADDR,
                		KEY_SERVER_PORT,
                		KEY_CALL_ON_PANIC,
                		KEY_UNIQUE_ID,
                		KEY_ACCELEROMETER_SPEED,
                		KEY_LICENSE_ID,
                		KEY_PHONE_TYPE,
                		KEY_REGISTRATION},
                		null,
                		null,
                		null,
                		null, 
                		null);
    		if(mCursor != null)
    		{
    		  returnValue = mCursor.getCount();
    		  mCursor.close();
    		}
    	}catch(Exception e){}
        return returnValue;
    }

    public Cursor getRecordByRowID(String id) throws SQLException 
    {
    	try
    	{
		    // The _id is matched through a bound parameter, e.g. id "1" selects the row whose _id
		    // is 1.
		    Cursor mCursor = this.db.query(true, DATABASE_TABLE, new String[] {
		    		KEY_ROWID,
		    		KEY_TIME_INTERVAL,
		    		KEY_DISTANCE_INTERVAL,
		    		KEY_SERVER_ADDR,
		    		KEY_SERVER_PORT,
		    		KEY_CALL_ON_PANIC,
		    		KEY_UNIQUE_ID,
		    		KEY_ACCELEROMETER_SPEED,
		    		KEY_LICENSE_ID,
		    		KEY_PHONE_TYPE,
		    		KEY_REGISTRATION},
		    		KEY_ROWID + "=?",
		    		new String[] {id},
		    		null,
		    		null,
		    		null, 
		    		null);
		   if (mCursor != null) 
		   {
			    // Returns the cursor already on the matching row; when nothing matches the cursor
			    // is closed here and null returned, so a non-null result always has a current row
			    // and the caller must close it.
			    if (mCursor.moveToFirst()) 
			    {
			    	return mCursor;
			    }
			    else 
			    {
			    	mCursor.close();
			    	return null;
			    }
		    }
    	}catch(Exception e)
		{
    		// A query error also yields null, the same as a missing row.
    		return null;
    	}
    return null;
    }

    public boolean exists(String id) {
   	    // Selecting the constant 1 is enough because only the row count matters.
   	    String Query = "SELECT 1 FROM "+DATABASE_TABLE+" WHERE _id=?";		
        Cursor cursor = this.db.rawQuery(Query, new String[]{id});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }
	
    public String get_path()
    {
   	 // Full file path, the data directory followed by /databases/PreferenceDB.
   	 String myPath = DB_PATH + DATABASE_NAME;
        return myPath ;
    }
    
    public boolean checkDataBase() {    	
    	// Clearing the shared handle first means a failed open leaves it null and the method
    	// returns false.
    	db=null;
    	try{
    	db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, 
    					null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){}
    	// Closed at once; the shared field still refers to this closed database afterwards, so
    	// open() must run again before any data call.
    	if(db != null)
    		db.close();
    	return db == null ? false : true;
    }
    
    public void createDataBase()
    {
 	   // Runs on the handle from open(); dropping first discards every stored setting, then the
 	   // table is rebuilt with the same columns as DATABASE_CREATE.
 	   db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);

 	   db.execSQL("create table preference(_id integer primary key autoincrement, time text not null,distance text not null,serveraddr text not null,serverport text not null,panic text not null,uniqueid text not null,accelerometerspeed text not null,licenseid text not null,phonetype text not null,registration text not null);");       	   
    }
    
}
