/*
 * Stores make and model pairs in one SQLite table and hands them back as cursors. A caller builds
 * the object, calls open() so the nested helper creates or opens the file, then inserts, queries,
 * counts or clears rows, and finally calls close(). The helper and the connection are static, so
 * every instance shares one connection, and checkDataBase() writes to that same field.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class autoMakeModelDB {
	
	/**
	 * Both the constructor and the helper set this to the data directory plus "/databases/"; until
	 * one of them runs it is empty.
	 */
	private static String DB_PATH = "";
	
	
	public static final String KEY_MAKE = "make";
    public static final String KEY_MODEL = "model";
    
    private static final String DATABASE_CREATE = "create table makemodel(make text not null,model text not null);";

    
    private static final String DATABASE_NAME = "autoDB";
    private static final String DATABASE_TABLE = "makemodel"; 
    private static final int DATABASE_VERSION = 1;

    private Context context;
    
    /**
     * Static, so close() through any instance closes the connection that every instance uses.
     */
    private static DatabaseHelper dbHelper;
    
    private static SQLiteDatabase db;
    
    public autoMakeModelDB(Context ctx) 
    {
        context = ctx;
        
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/" ;

    }
    
    public autoMakeModelDB open() throws SQLException 
    {
        dbHelper = new DatabaseHelper(context);
        // The helper runs onCreate on first use, or onUpgrade when DATABASE_VERSION is higher than
        // the stored version.
        db = dbHelper.getWritableDatabase();
        return this;
    }
    
    
    public long insertRecord(String make, String model) 
    {
        ContentValues initialValue = new ContentValues();

        initialValue.put(KEY_MAKE, make);
        initialValue.put(KEY_MODEL, model);        

        // Returns the new row id, or -1 if the insert fails; duplicate pairs are accepted.
        return db.insert(DATABASE_TABLE, null, initialValue);
    }
    
    public void deleteDB()
    {
    	// A null where clause removes every row but keeps the table.
    	db.delete(DATABASE_TABLE, null, null);
    }
    
    public void close()
    {
    	dbHelper.close();
    }
    
    
    // "1" selects the make column, "2" the model column; anything else is used as a column name
    public Cursor getDistinctRecordByColumn(String entity)
    {
    	Cursor mCursor = null;
    	
    	if (entity.equals( "1"))
		{
			entity = KEY_MAKE;
		}
    	
    	if (entity.equals( "2"))
		{
			entity = KEY_MODEL;
		}
    	
    	 try{
             String sql = "SELECT DISTINCT "
             +entity+" FROM "
             +DATABASE_TABLE+" ORDER BY "+entity+" ASC";
             // For "1" the query is SELECT DISTINCT make FROM makemodel ORDER BY make ASC, which
             // lists each make once in ascending order.
             mCursor = db.rawQuery(sql, null);
             
    	}
    	catch(Exception ex)
    	{
    		// On failure a short toast is shown and null is returned, so callers must check the
    		// cursor.
    		Toast.makeText(context, "DB Error: "+ ex, Toast.LENGTH_SHORT).show();
    	}
    	
    	return mCursor;
    }
    
    
    public Cursor getModelsByMake(String make)
    {
    	Cursor mCursor = null;
    	
    	 try{
             String sql = "SELECT * FROM "
             +DATABASE_TABLE+" WHERE "+ KEY_MAKE +" = ?"+ 
             " ORDER BY "+ KEY_MODEL +" ASC";
             // The make is bound to the placeholder; a null make becomes the text "null" through
             // String.valueOf.
             mCursor = db.rawQuery(sql, new String[] {String.valueOf(make)});
        
    	 }
    	 catch(Exception ex)
    	 {
    		 Toast.makeText(context, "DB Error: "+ ex, Toast.LENGTH_SHORT).show();
    	 }
    	
    	
    	return mCursor;
    }
    
    
    public Cursor getallRecords()
    {
    	// This query has no try block, so a failure reaches the caller as an exception.
    	return db.query(DATABASE_TABLE, 
                new String[] {KEY_MAKE, KEY_MODEL}, null, 
                        null, null, null, null);
    }
    
    
    public int getNumRecords()
    {
    	int returnValue = 0;
    	
    	 try{
    		Cursor mCursor = db.query(DATABASE_TABLE, new String[] {KEY_MAKE, KEY_MODEL}, null, 
                             null, null, null, null);
    		if ( mCursor != null ) 
    		{
    			// Counts by loading every row; any exception leaves the result at 0.
    			returnValue = mCursor.getCount();
    			mCursor.close();
    		}
    	 }
     	catch (Exception ex)
     	{

     	}
    	
    	return returnValue;
    }
    
    public String get_path()
    {
    	String myPath = DB_PATH + DATABASE_NAME;  
    	return myPath;
    }
    
    // opens the database file read-only to test whether it exists
    public boolean checkDataBase() 
    {   
        // This reuses the shared field, so afterward it holds null or a closed handle, and open()
        // must run again before any query.
        db = null; 
     
        try {   
                String myPath = DB_PATH + DATABASE_NAME;   
                db = SQLiteDatabase.openDatabase(myPath, null,  SQLiteDatabase. OPEN_READONLY);   

        } catch(SQLiteException SQLE){   


        }
        if (db != null)
        {
        	db.close();
        }

        // A missing or unreadable file makes openDatabase throw, which is caught above, so the
        // result is false.
        return db == null ? false : true;   
 
    }
    
    public void createDataBase()    
    {
    	// Needs the handle from open(); dropping the table first discards all existing rows.
    	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
    	db.execSQL(DATABASE_CREATE);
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
            // A higher version drops the table with its rows before recreating it.
            onCreate(db);
        }
    }    

}
