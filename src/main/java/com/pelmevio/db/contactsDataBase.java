/*
 * Keeps contacts, each with a row id, three name parts and three phone fields, in one SQLite
 * table. It offers insert, update, delete, lookup, distinct-value, count and existence checks over
 * that table. Callers build the object, call open() so the nested helper creates or opens the
 * file, use the methods, then call close(). The helper and the connection are static and shared by
 * every instance, and checkDataBase() overwrites that same connection field.
 */
package com.pelmevio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class contactsDataBase {
	
	/**
	 * The constructor and the helper set this to the data directory plus "/databases/";
	 * checkDataBase() appends the database name to it.
	 */
	private static String DB_PATH = "";
	
	
	public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME_LAST = "nameLast";
    public static final String KEY_NAME_FIRST = "nameFirst";
    public static final String KEY_NAME_MIDDLE = "nameMiddle";
    public static final String KEY_PHONE_NUM_1 = "phoneNumber1";
    public static final String KEY_PHONE_NUM_2 = "phoneNumber2";
    public static final String KEY_PHONE_NUM_3 = "phoneNumber3";
    
    /**
     * _id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, as
     * insertRecord does.
     */
    private static final String DATABASE_CREATE = 
         "CREATE TABLE contacts(_id INTEGER PRIMARY KEY, nameLast TEXT,nameFirst TEXT,nameMiddle TEXT,phoneNumber1 TEXT,phoneNumber2 TEXT,phoneNumber3 TEXT);";
    
    private static final String DATABASE_NAME = "contactsDB";
    private static final String DATABASE_TABLE = "contacts"; 
    private static final int DATABASE_VERSION = 1;

    private Context context;
    
    private static DatabaseHelper dbHelper;
    
    private static SQLiteDatabase db;
    
    public contactsDataBase(Context ctx) 
    {
        context = ctx;
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/" ;

    }
    
    public contactsDataBase open() throws SQLException 
    {
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    
    public long insertRecord(String nameLast, String nameFirst, String nameMiddle, 
    		String phoneNumber1, String phoneNumber2, String phoneNumber3) 
    {
        ContentValues initialValue = new ContentValues();

        initialValue.put(KEY_NAME_LAST, nameLast);
        initialValue.put(KEY_NAME_FIRST, nameFirst);
        initialValue.put(KEY_NAME_MIDDLE, nameMiddle);
        initialValue.put(KEY_PHONE_NUM_1, phoneNumber1);
        initialValue.put(KEY_PHONE_NUM_2, phoneNumber2);
        initialValue.put(KEY_PHONE_NUM_3, phoneNumber3);
        // Returns the new _id, or -1 when the insert fails.
        return db.insert(DATABASE_TABLE, null, initialValue);
    }
    
    public boolean deleteRecord_id(long rowId) 
    {
        // rowId is a long, so the clause holds only a number; true means at least one row was
        // removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean deleteRecord_value(String nameLast)
    {
    	// Removes every contact with that last name, not just one; a null argument becomes the
    	// text "null".
    	return db.delete(DATABASE_TABLE, KEY_NAME_LAST + "= ?", new String[] {String.valueOf(nameLast)})> 0;
    }
    
    
    
    public void close()
    {
    	dbHelper.close();
    	
    }
    
    public int UpdateRecord(long rowId, String nameLast, String nameFirst, String nameMiddle, 
    		String phoneNumber1, String phoneNumber2, String phoneNumber3)
    {
    	ContentValues values = new ContentValues();
    	int rows = 0;
    	
    	values.put(KEY_NAME_LAST, nameLast);
        values.put(KEY_NAME_FIRST,nameFirst);
        values.put(KEY_NAME_MIDDLE, nameMiddle);
        values.put(KEY_PHONE_NUM_1, phoneNumber1);
        values.put(KEY_PHONE_NUM_2, phoneNumber2);
        values.put(KEY_PHONE_NUM_3, phoneNumber3);
        
        
    	// All six columns are overwritten, with NULL wherever null is passed; the result is the
    	// number of rows changed, which is 0 when no row has that id.
    	rows = db.update(DATABASE_TABLE, values, KEY_ROWID + "=" + rowId, null);
    	
    	
    	return rows;
    }
    
    public Cursor getRecordByParameter(String officerID)
    {
    	Cursor mCursor = null;
    	
    	try
    	{
	    	String sql = "SELECT * FROM "
	    	+DATABASE_TABLE+" WHERE "+ KEY_PHONE_NUM_1 +" = ?";
	    	
	    	// Matches the argument against phoneNumber1; any error is swallowed and the method
	    	// returns null.
	    	mCursor = db.rawQuery(sql, new String[] {String.valueOf(officerID)});
     	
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
	    	
	    	// Errors are swallowed, so null means the query failed, while an empty table gives an
	    	// empty cursor.
	    	mCursor = db.rawQuery(sql, null);
     	
    	}
    	
    	catch(Exception e)
    	{
    	
    	}
    	
    	return mCursor;
    	
    	
    }

    public Cursor getRecordByRowID(String id) throws SQLException 
    {
    	Cursor mCursor = null;
        try
        {
	        
	        // A distinct query with the id bound as text; if no row matches, moveToFirst returns
	        // false and the cursor is empty, and any exception gives null.
	        mCursor = db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, 
	        		KEY_NAME_LAST, KEY_NAME_FIRST, KEY_NAME_MIDDLE, 
	        		KEY_PHONE_NUM_1, KEY_PHONE_NUM_2, KEY_PHONE_NUM_3}, KEY_ROWID + "=?", new String[] {String.valueOf(id)},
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
    
    // "1".."4" select last, first, middle name or phoneNumber1; anything else is used as a column name
    public Cursor getDistinctRecordByColumn(String entity)
    {
    	Cursor mCursor = null;
    	
    	// The checks run one after another, but a replaced value is a column name, so no later
    	// check can match it.
    	if (entity.equals( "1"))
		{
			entity = KEY_NAME_LAST;
		}
    	
    	if (entity.equals( "2"))
		{
			entity = KEY_NAME_FIRST;
		}
    	
    	if (entity.equals("3"))
    	{
    		entity = KEY_NAME_MIDDLE;
    	}
    	
    	if (entity.equals( "4"))
    	{
    		entity = KEY_PHONE_NUM_1;
    	}
    	
    	 try{
             String sql = "SELECT DISTINCT "
             +entity+" from contacts"
              ;
             // For "4" this runs SELECT DISTINCT phoneNumber1 from contacts, in no set order;
             // failures return null.
             mCursor = db.rawQuery(sql, null);
             
    	
    	}
    	catch(Exception ex)
    	{
    	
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
    		 

    		Cursor mCursor = db.query(DATABASE_TABLE, new String[] {KEY_ROWID, 
    				KEY_NAME_LAST, KEY_NAME_FIRST, KEY_NAME_MIDDLE, 
    				KEY_PHONE_NUM_1, KEY_PHONE_NUM_2, KEY_PHONE_NUM_3}, null, 
                             null, null, null, null);
    		if ( mCursor != null ) 
    		{
    			// Counts by loading every row; any exception leaves 0.
    			returnValue = mCursor.getCount();
    			mCursor.close();
    		}
    	 }
    	 
    	 catch (Exception ex)
    	 {

    	 }
    	
    	 return returnValue;
    	
    }
    
    /**
     * Scans every contact and compares the officer id, ignoring case, against phoneNumber2. An
     * empty table gives false; a NULL phoneNumber2 matches nothing.
     */
    public boolean exists( String officerID )
    {
	     boolean returnValue= false;
	     try{
	    	 Cursor contacts = null;
	    	 contacts = db.query(DATABASE_TABLE, 
	    			 new String[] {KEY_ROWID, KEY_NAME_LAST, KEY_NAME_FIRST, KEY_NAME_MIDDLE, 
	    					 KEY_PHONE_NUM_1, KEY_PHONE_NUM_2, KEY_PHONE_NUM_3 }, 
	                        null, null, null, null, null);
	         
	    	 if(contacts != null )
	    		{	
	    	 		// moveToFirst is false on an empty table, which skips the loop; break leaves
	    	 		// only the loop, so the cursor is still closed below.
	    	 		if (contacts.moveToFirst())
	    	 		do
	    	 		{
	    	 			// column 5 is phoneNumber2
	    			 	if (  contacts.getString( 5 ) != null && contacts.getString( 5 ).equalsIgnoreCase(	officerID ) )
	    			 	{
	    					returnValue = true;
	    					break;
	    			 	}
	    	 		}
	    	 		while (contacts.moveToNext());
	    		 
	    	 		contacts.close();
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
        // Afterward the shared field holds null or a closed handle, so open() must be called again
        // before the other methods.
        db = null; 
     
        try {   
                String myPath = DB_PATH + DATABASE_NAME;   
                db = SQLiteDatabase.openDatabase(myPath, null,  SQLiteDatabase. OPEN_READONLY);   

                } catch(Exception SQLE){   


                }
        
        if (db != null)
        	db.close();

        // A missing file makes openDatabase throw, which is caught above, so the answer is false.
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
            // SQLiteOpenHelper calls this when the database is first created, during the first
            // getWritableDatabase().
            db.execSQL(DATABASE_CREATE);
            
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // A higher DATABASE_VERSION discards every stored contact before the table is
            // recreated.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }  
	

}
