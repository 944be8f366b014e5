/*
 * Keeps a list of text entries in the filename column of one SQLite table, keyed by an _id that
 * SQLite assigns. It offers insert, update, delete by id or by value, listing, counting and a
 * case-insensitive existence check. The connection and the helper are static: open() creates them,
 * and every instance and method shares them until close(). checkDataBase() reuses the same field,
 * so open() has to come after it.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class incidentCodeDataBase 
{
	/**
	 * Built from the app's data directory plus "/databases/" in both constructors; checkDataBase()
	 * adds the database name.
	 */
	private static String DB_PATH = "";
	
	
	public static final String KEY_ROWID = "_id";
    public static final String KEY_FILE_NAME = "filename";
    
    /**
     * Because _id is INTEGER PRIMARY KEY, leaving it out on insert lets SQLite pick it.
     */
    private static final String DATABASE_CREATE = 
         "CREATE TABLE icFiles(_id INTEGER PRIMARY KEY, filename TEXT);";
    
    private static final String DATABASE_NAME = "icDataBase";
    private static final String DATABASE_TABLE = "icFiles"; 
    private static final int DATABASE_VERSION = 1;

    private Context context;
    
    private static DatabaseHelper dbHelper;
    
    private static SQLiteDatabase db;
    
    public incidentCodeDataBase(Context ctx) 
    {
        context = ctx;
       
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/" ;
    }
    
    public incidentCodeDataBase open() throws SQLException 
    {
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    
    public long insertRecord(String insertString) 
    {
        ContentValues initialValue = new ContentValues();

        initialValue.put(KEY_FILE_NAME, insertString);

        // Returns the new _id, or -1 if the insert fails; a repeated value is stored again.
        return db.insert(DATABASE_TABLE, null, initialValue);
    }
    
    public boolean deleteRecord_id(long rowId) 
    {
        // True when a row with that id was deleted.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean deleteRecord_value(String fileName)
    {
    	// Equality here is case-sensitive, so "Abc" does not remove "abc", even though exists()
    	// treats the two as equal.
    	return db.delete(DATABASE_TABLE, KEY_FILE_NAME + "= ?", new String[] {String.valueOf(fileName)})> 0;
    }
    
    
    public void close()
    {
    	dbHelper.close();
    	
    }
    
    public int UpdateRecord(long rowId, String ftpFileName)
    {
    	ContentValues values = new ContentValues();
    	int rows = 0;
    	
    	values.put(KEY_FILE_NAME, ftpFileName);
        
    	// Returns the number of rows changed; 0 means no row had that id.
    	rows = db.update(DATABASE_TABLE, values, KEY_ROWID + "=" + rowId, null);
    	
    	return rows;
    }
    
    public Cursor getallRecords()
    {
    	Cursor mCursor= null;
        
    	try
    	{
	    	String sql = "select * from " + DATABASE_TABLE;
		    // A query error yields null rather than an exception.
		    mCursor = db.rawQuery( sql, null);
    	}
        
        catch(Exception ex)
        {
        	
        }
    	
    	return mCursor;
    	
    }

    
    public Cursor getRecordByRowID(String id)  throws SQLException 
    {
    	Cursor mCursor = null;
    	
        try
        {
	        // No match gives an empty cursor, for which moveToFirst returned false; an exception
	        // gives null.
	        mCursor = db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_FILE_NAME}, KEY_ROWID + "=?", new String[] {String.valueOf(id)},
	                        null, null, null, null);
	        if (mCursor != null) 
	        {
	            mCursor.moveToFirst();
	        }
        }
        
        catch(Exception e)
        {
        	mCursor = null;
        }

        return mCursor;

    }
    
    public void deleteDB()
    {
    	// Empties the table without dropping it.
    	db.delete(DATABASE_TABLE, null, null);
    }
    
    
    public int getNumRecords()
    {
    	int returnValue = 0;
    	 try{
    		Cursor mCursor = db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_FILE_NAME}, null, 
                             null, null, null, null);
    		if ( mCursor != null ) 
    		{
    			// A failure leaves the count at 0.
    			returnValue = mCursor.getCount();
    			mCursor.close();
    		}
    	}
     	catch(Exception ex)
     	{
     		
     	}
    	
    	return returnValue;
    	
    }
    
    /**
     * Scans every entry and compares it with testFile, ignoring case, so "Abc" matches "aBC". An
     * empty table gives false; a NULL entry matches nothing.
     */
    public boolean exists( String testFile )
    {
	     boolean returnValue= false;
	     try{
	    	Cursor items = null;
	    	 items = db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_FILE_NAME }, null, 
                    null, null, null, null);
	         if(items != null )
	    		{	
	    			 // The loop is skipped when the table is empty; break leaves only the loop, so
	    			 // the cursor is still closed.
	    			 if (items.moveToFirst())
	    			 do 
	    			 {
	    				// equalsIgnoreCase(null) is false, so a null testFile always yields false.
	    				if (  items.getString( 1 ) != null && items.getString( 1 ).equalsIgnoreCase( testFile ) )
					 	{
	    						returnValue = true;
	    						break;
					 	}
	    			 }
	    			 while (items.moveToNext());
	    			 
	    			 items.close();
	    		}	
	     }
	     catch(Exception ex)
	     {
	    	 
	     }
	     	
	     return returnValue;
    }
    
    
    // opens the database file read-only to test whether it exists
    public boolean checkDataBase()
    {   
        // When this returns, the shared field is null or points to a closed handle, so queries
        // need open() again.
        db = null; 
     
        try {   
                String myPath = DB_PATH + DATABASE_NAME;   
                db = SQLiteDatabase.openDatabase(myPath, null,  SQLiteDatabase. OPEN_READONLY);   
                
                } catch(Exception SQLE){   

                }
        
        if (db != null)
        {
        	db.close();
        }

        // openDatabase throws for a missing file, and the catch above turns that into false.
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
            // A higher DATABASE_VERSION drops all stored entries before the table is recreated.
            onCreate(db);
        }
    }   
	

}
