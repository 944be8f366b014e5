/*
 * Logs events as rows holding officer name, event type, code, date and time in one SQLite table
 * with no key column, and reads them back as cursors. open() must come first so the nested helper
 * creates or opens the file. The helper and the connection are static and shared by every
 * instance, and checkDataBase() overwrites that connection field. Dates and times are stored as
 * the text the caller passes.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class eventsDataBase {
	
	private static String DB_PATH = "";
	
	public static final String KEY_OFFICER_NAME = "officerName";
    public static final String KEY_EVENT_TYPE = "eventType";
    public static final String KEY_CODE = "code";
    public static final String KEY_DATE = "date";
    public static final String KEY_TIME = "time";
    
    /**
     * Without a primary key, identical events can be stored more than once, and rows can be found
     * only by their values.
     */
    private static final String DATABASE_CREATE = 
         "CREATE TABLE events( officerName TEXT,eventType TEXT,code TEXT,date TEXT,time TEXT);";
    
    private static final String DATABASE_NAME = "eventsDB";
    private static final String DATABASE_TABLE = "events"; 
    private static final int DATABASE_VERSION = 1;

    private Context context;
    
    private static DatabaseHelper dbHelper;
    
    private static SQLiteDatabase db;
    
    public eventsDataBase(Context ctx) 
    {
        context = ctx;
        
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/" ;
              
    }
    
    public eventsDataBase open() throws SQLException 
    {
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    
    
    public long insertRecord( String officer, String event, String code, String date, String time) 
    {
        ContentValues initialValue = new ContentValues();

        initialValue.put(KEY_OFFICER_NAME, officer);
        initialValue.put(KEY_EVENT_TYPE, event);
        initialValue.put(KEY_CODE, code);
        initialValue.put(KEY_DATE, date);
        initialValue.put(KEY_TIME, time);

        // Returns the new rowid, or -1 on failure.
        return db.insert(DATABASE_TABLE, null, initialValue);
    }
    
    
    public void close()
    {
    	dbHelper.close();
    	
    }
    
    
    public Cursor getRecordsByEvent(String event)
    {
    	Cursor mCursor = null;
    	
    	try
    	{
	    	String sql = "SELECT * FROM "
	    	+DATABASE_TABLE+" WHERE "+ KEY_EVENT_TYPE +" = ?";
	    	// Exact, case-sensitive match on eventType; any error gives null.
	    	mCursor = db.rawQuery( sql, new String[] {String.valueOf(event)});
    	}
    	
    	catch(Exception e)
    	{
    	
    	}
    	
    	return mCursor;
    	
    }
    
    public Cursor getAllRecords()
    {
    	Cursor mCursor = null;
    	
    	try
    	{
	    	String sql = "select * from " +DATABASE_TABLE;
	    	// Columns come back in table order: officerName, eventType, code, date, time; any
	    	// error gives null.
	    	mCursor = db.rawQuery( sql, null);
    	}
    	
    	catch(Exception e)
    	{
    	
    	}
    	
    	return mCursor;
    	
    }
    
    public void deleteDB()
    {
    	// Clears all events but keeps the table.
    	db.delete(DATABASE_TABLE, null, null);
    }
    
    
    
    
    public int getNumRecords()
    {
    	int returnValue = 0;
    	
    	 try{
    		Cursor mCursor = db.query(DATABASE_TABLE, new String[] {KEY_OFFICER_NAME, KEY_EVENT_TYPE, KEY_CODE, 
                             KEY_DATE,  KEY_TIME}, null, 
                             null, null, null, null);
    		if ( mCursor != null ) 
    		{
    			// Any exception leaves the count at 0.
    			returnValue = mCursor.getCount();
    			mCursor.close();
    		}
    	 }
     	catch (Exception ex)
     	{
     		
     	}
    	
    	return returnValue;
    	
    }
    
    // opens the database file read-only to test whether it exists
    public boolean checkDataBase() 
    {   
        // Afterward the shared field holds null or a closed handle, so open() must come next
        // before the other methods.
        db = null; 
     
        try {   
			String myPath = DB_PATH + DATABASE_NAME;   
			db = SQLiteDatabase.openDatabase(myPath, null,  SQLiteDatabase. OPEN_READONLY);   
			
			} catch( Exception SQLE){   
			
			
			}
        
        if (db != null)
        {
        	db.close();
        }

        // False when openDatabase threw because the file is missing or unreadable.
        return db == null ? false : true;   
 
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/" ;
            

        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL(DATABASE_CREATE);
            
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            // A higher DATABASE_VERSION drops every logged event.
            onCreate(db);
        }
    }    
	

}
