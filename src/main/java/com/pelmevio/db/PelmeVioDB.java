/*
 * Stores messages in one SQLite table, each row holding the message text, a status value and a
 * date string, and lets callers add, update, delete, count and query rows by status. open() builds
 * a SQLiteOpenHelper and keeps the writable handle in static fields, so every instance shares one
 * connection and every data method needs open() to have run first. checkDataBase() opens and
 * closes the file read-only only to test that it exists, and leaves the shared handle on that
 * closed database, so open() has to come after it.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PelmeVioDB {
	public static final String KEY_ROWID = "_id";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_STATUS = "status";
    /**
     * The double quotes make SQLite read current_date as a column name instead of the CURRENT_DATE
     * keyword when this key is put into ContentValues.
     */
    public static final String KEY_DATE = "\"current_date\"";
    private static String DB_PATH = "" ;
	private static final String DATABASE_NAME = "PelmeVioDB";
    private static final String DATABASE_TABLE = "pelmevio";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_CREATE =
    	"create table pelmevio(_id integer primary key autoincrement, message text not null,status text not null ,current_date text not null);";

    private Context context = null;
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase db;
    // Constructor- takes the context to allow the database to be
    // opened/created
    // @param ctx the Context within which to work
	
    public PelmeVioDB(Context ctx)
    {
    	this.context = ctx;
    	// Built from the app's data directory, the folder where SQLiteOpenHelper keeps its files,
    	// so checkDataBase() looks at the file that open() creates.
    	DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
    }
	
    public boolean checkDataBase() {

    	db=null;
    	
    	try{
    	// A failure to open, such as a missing file, is swallowed and leaves db null, which
    	// becomes a false result.
    	db = SQLiteDatabase.openDatabase(DB_PATH+DATABASE_NAME, 
    					null, SQLiteDatabase.OPEN_READONLY);
    	}catch(Exception e){
    	}
    	if(db != null){
    		db.close();
    	}    	 	
    	return db == null ? false : true;
    }
    
    public PelmeVioDB open() throws SQLException 
    {
    	this.dbHelper = new PelmeVioDB.DatabaseHelper(this.context);
        this.db = dbHelper.getWritableDatabase();
        return this;
    }
    
    public long insertRecord(String message, String status, String date) 
    {
    	// Stays -1 when put or insert throws; insert itself also returns -1 when SQLite rejects
    	// the row, for example a null message in a not-null column.
    	long rowid=-1;
    	try{
    		ContentValues initialValue = new ContentValues();
        initialValue.put(KEY_MESSAGE, message);
        initialValue.put(KEY_STATUS,status);
        initialValue.put(KEY_DATE,date);
        rowid=this.db.insert(DATABASE_TABLE, null, initialValue);
    	}catch(Exception e){}
    	return rowid;
    }
    
    public boolean deleteRecord(long rowId) 
    {
    	try{
    		// True only when at least one row had this _id; false for no match or any exception.
    		return this.db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    	}catch(Exception e){
    		return false;
    	}
    }
    
    public void deleteDB()
    {
    	// Removes every row but keeps the table.
    	this.db.delete(DATABASE_TABLE,null,null);
    }
    
    
    public void close()
    {
    	this.dbHelper.close();
    }
 
    public int UpdateRecord(long rowIndex, String status, String date )
    {
   	 ContentValues args = new ContentValues();
        args.put(KEY_STATUS, status);
        args.put(KEY_DATE, date);
        // Returns how many rows changed, 0 when no row has that _id; the message column is left as
        // it was.
        return this.db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowIndex, null);
    }
    
    public Cursor getallRecords() // getting everything from table
    {
    return this.db.query(DATABASE_TABLE,new String[] {
    		KEY_ROWID,
    		KEY_MESSAGE,
    		KEY_STATUS,
    		KEY_DATE},
    		null,
    		null,
    		null,
    		null, 
    		null);
    }
    
    public int getnumRecords() 
    {
    	Cursor c = getallRecords();
    	int count = c.getCount();
    	c.close();
        return count;
    }
    
   public int getNumLoggedData()
   {
	   // Counts rows whose status is 0; the column has TEXT affinity, so SQLite compares the
	   // literal as the text "0". Including _id keeps distinct from merging rows.
	   Cursor mCursor =
       		this.db.query(true, DATABASE_TABLE, new String[] {
       		KEY_ROWID,
       		KEY_MESSAGE,
       		KEY_STATUS,
       		KEY_DATE},
       		KEY_STATUS + "=" + 0, 
       		null, 
       		null, 
       		null, 
       		null, 
       		null); 
	   int count = mCursor.getCount();
	   mCursor.close();
	   return count;
   }
   
   public int getNumLoggedPhp()
   {
	   // Same count as getNumLoggedData, for status 1.
	   Cursor mCursor =
       		this.db.query(true, DATABASE_TABLE, new String[] {
       		KEY_ROWID,
       		KEY_MESSAGE,
       		KEY_STATUS,
       		KEY_DATE},
       		KEY_STATUS + "=" + 1, 
       		null, 
       		null, 
       		null, 
       		null, 
       		null); 
	   int count = mCursor.getCount();
	   mCursor.close();
	   return count;
   }
   
   public Cursor getRecordByStatus(String status)
       throws SQLException 
   {
   	// Gives a cursor already moved to its first row, or null if the query threw; an empty result
   	// still gives a cursor, on which moveToFirst returned false. The caller closes it.
   	Cursor mCursor = null;
   	try{
       mCursor =
           this.db.query(true, DATABASE_TABLE, new String[] {
           		KEY_ROWID,
           		KEY_MESSAGE,
           		KEY_STATUS,
           		KEY_DATE},
           		KEY_STATUS + "=?", 
           		new String[] {String.valueOf(status)}, 
           		null, 
           		null, 
           		null, 
           		null);
       
       if (mCursor != null) {
           mCursor.moveToFirst();
       }
   	}catch(Exception e){
   		mCursor = null;
   	}
       return mCursor;
   }
    
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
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
            // A version change drops the table and all stored messages before rebuilding it.
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
            onCreate(db);
        }
    }    

}
