/*
 * Manages a local SQLite database that is shipped as an app asset, and stores key–value settings
 * in it. The constructor sets DB_PATH. createDataBase checks for the database file there and, if
 * it is missing, copies the asset bytes over it. onCreate only defines the tables when
 * SQLiteOpenHelper creates a fresh file itself. setConfig and getConfig read and write string
 * pairs in the config table, and _config_key_exists decides between update and insert.
 */
package com.renromex.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String LOG = "DatabaseHelper";

	/**
	 * This field is static and is overwritten by every constructor call, so a DatabaseHelper must
	 * be constructed before createDataBase or checkDataBase reads it.
	 */
	private static String DB_PATH = ""; 
	
	private static final String DATABASE_NAME = "melvaLinDB";
	
	private static final String TABLE_CONFIG = "config";
	public static final String KEY_G_LID = "nid";
	public static final String KEY_G_L_CREATED = "l_created";
	public static final String KEY_G_L_UPDATED = "l_updated";
	
	// Jokes
	public static final String TABLE_JOKES = "jokes";
	public static final String KEY_JOKES_TEXT = "jokes_text";
	public static final String KEY_JOKES_CATEGORY = "jokes_cat";
	public static final String KEY_JOKES_GLOBALRATING_AVG = "global_rating_avg";
	public static final String KEY_JOKES_GLOBALRATING_CNT = "global_rating_cnt";
	
	// Jokes (My Rating)
	public static final String TABLE_JOKES_MYRATING = "jokes_r";
	public static final String KEY_JOKES_MYRATING = "my_rating";
	
	// Categories
	public static final String TABLE_CATEGORIES = "categories";
	public static final String KEY_CATEGORY_NAME = "cat_name";
	
	private static final String KEY_CONFIG_KEY = "config_key";
	private static final String KEY_CONFIG_VALUE = "config_value";
	
	private static final String DEFAULT_COLUMNS = KEY_G_LID+" UNSIGNED BIG INT,"+KEY_G_L_CREATED+" DATETIME DEFAULT CURRENT_TIMESTAMP, "+KEY_G_L_UPDATED+" DATETIME DEFAULT CURRENT_TIMESTAMP, ";
	
	private static final String CREATE_TABLE_JOKES = "CREATE TABLE "+ TABLE_JOKES + "("
    + KEY_G_LID + " UNSIGNED BIG INT," 
	+ KEY_G_L_CREATED + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
	+ KEY_G_L_UPDATED + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
	+ KEY_JOKES_TEXT + " TEXT, "
	+ KEY_JOKES_GLOBALRATING_AVG + " INT NOT NULL DEFAULT 0,"
	+ KEY_JOKES_GLOBALRATING_CNT + " INT NOT NULL DEFAULT 0,"
	+ KEY_JOKES_CATEGORY + " INTEGER , PRIMARY KEY (" + KEY_G_LID + ")" + ")";
	
	private static final String CREATE_TABLE_JOKES_MYRATING = "CREATE TABLE "+ TABLE_JOKES_MYRATING + "("
	    + KEY_G_LID + " UNSIGNED BIG INT,"
		+ KEY_JOKES_MYRATING + " FLOAT NOT NULL DEFAULT 0, PRIMARY KEY (" + KEY_G_LID + ")" + ")";
	
	private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE "+ TABLE_CATEGORIES + "("
	    + KEY_G_LID + " UNSIGNED BIG INT,"
		+ KEY_G_L_CREATED + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
    	+ KEY_G_L_UPDATED + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
		+ KEY_CATEGORY_NAME + " TEXT " + ", PRIMARY KEY (" + KEY_G_LID + ")" + ")";
	
	/**
	 * The config table has no key constraint, so keeping one row per key relies on setConfig
	 * checking for the key before it inserts.
	 */
	private static final String CREATE_TABLE_CONFIG = "CREATE TABLE "+ TABLE_CONFIG + "("
	    + KEY_CONFIG_KEY + " VARCHAR NOT NULL, " 
	    + KEY_CONFIG_VALUE + " VARCHAR)";
	
	/**
	 * onUpgrade is empty, so raising this number changes no schema.
	 */
	private final static int DATABASE_VERSION = 1;
	
	private Boolean dbLogOn = false;
	
	Context context;
		 
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
    	this.context = context;
    	
        // Newer platforms supply dataDir, while older ones use the fixed
        // /data/data/<package>/databases/ path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
         }
         else
         {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
         }		
	}
	
	public void createDataBase() throws IOException 
	{ 
       boolean mDataBaseExist = checkDataBase();
       if(!mDataBaseExist) 
       {
           // Opening and then closing the database makes SQLiteOpenHelper create the databases
           // directory and an empty file, which the copy then overwrites with the asset.
           this.getReadableDatabase();
           this.close();
           try 
           { 
               //Copy the database from assets
               copyDataBase();
               Log.e(LOG, "createDatabase database created");   
               } 
           catch (IOException mIOException) 
           {
               // The IOException is rethrown as an unchecked Error, so callers see it even though
               // they only declare IOException.
               throw new Error("ErrorCopyingDataBase");
           }
       }
	}   
	
	private boolean checkDataBase() 
	{
	      File dbFile = new File(DB_PATH + DATABASE_NAME);
	      return dbFile.exists();
	}
	
	private void copyDataBase() throws IOException 
	{
		 //Open your local db as the input stream      
       InputStream mInput = context.getAssets().open(DATABASE_NAME);
       try {

       // Path to the just created empty db
       String outFileName = DB_PATH + DATABASE_NAME;
       
       //Open the empty db as the output stream
       OutputStream mOutput = new FileOutputStream(outFileName);
       // The nested finally blocks close the output and then the input even if a read or a write
       // fails.
       try {

       //transfer bytes from the input file to the output file
       byte[] mBuffer = new byte[1024];
       int mLength;
       
       // read returns -1 at end of stream, which ends the loop. For example, a 2500-byte asset is
       // written as chunks of 1024, 1024 and 452 bytes.
       while ((mLength = mInput.read(mBuffer))>0) 
       {
       	mOutput.write(mBuffer, 0, mLength);
       }

       //Close the streams
       mOutput.flush();
       } finally {
       mOutput.close();
       }
       } finally {
       mInput.close();
       }
   
	}
	
	
	/**
	 * Runs only when the helper finds no database file; after a successful asset copy the tables
	 * come from the asset instead.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_JOKES);
		db.execSQL(CREATE_TABLE_JOKES_MYRATING);
		db.execSQL(CREATE_TABLE_CATEGORIES);
		db.execSQL(CREATE_TABLE_CONFIG);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}	

	/**
	 * Runs any single SQL statement against the writable database and returns nothing.
	 */
	public void execSQL(String q)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(q);
	}
	
	/**
	 * getReadableDatabase may open the database just so that this method can close it.
	 */
	public void closeDB() {

		// get reference of the database
		SQLiteDatabase db = this.getReadableDatabase();

		// check and close database.
		if (db != null && db.isOpen())
			db.close();
	}	
	
    /**
     * Returns true when a row was written. An update that changes 0 rows is mapped to -1 so that
     * it reports false, and an insert returns its new row id, for example 5 gives true.
     * insertOrThrow throws on failure rather than returning -1.
     */
    public Boolean setConfig(String config_key,String config_value) {
	    SQLiteDatabase db = this.getReadableDatabase();
	    
	 	ContentValues values = new ContentValues();

		long _result;

		values.put(KEY_CONFIG_KEY, config_key);
		values.put(KEY_CONFIG_VALUE, config_value);

		// When the key exists, the update rewrites every row carrying that key.
		if (_config_key_exists(config_key) == true) {
			_result = db.update(TABLE_CONFIG, values, KEY_CONFIG_KEY + " = ?", new String[]{ config_key });
			if (_result == 0)
				_result = -1;
		} else {
			_result = db.insertOrThrow(TABLE_CONFIG, null, values);
		}
		return _result > -1 ? true : false;
    }    
	
    public String getConfig(String config_key){
    	return getConfig(config_key,null);
    }
    
    /**
     * For a key with no row, moveToFirst leaves the cursor before any row and getString throws, so
     * default_value is returned. For a stored SQL NULL, the method returns null.
     */
    public String getConfig(String config_key,String default_value){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] fields 	= new String[] {KEY_CONFIG_VALUE};

		String retVal = default_value;
		Cursor c = db.query(TABLE_CONFIG, fields, KEY_CONFIG_KEY+"=?", new String[]{config_key},null, null, null);
		
		try {
			if (c != null ) {
				c.moveToFirst();
				retVal = c.getString(c.getColumnIndex(KEY_CONFIG_VALUE));
			}

		} 
		
		catch (Exception e) {
			// no row for this key: keep the default value
		}
		
		finally {
			c.close();
		}
		
		return retVal;
    }
	
    private Boolean _config_key_exists(String config_key) {
		// COUNT(*) always yields one row, so the result is 0 or more, and any count above 0 means
		// the key exists.
		return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM " + TABLE_CONFIG + " WHERE " + KEY_CONFIG_KEY + " = ?", new String[]{ config_key }) > 0;
    }
    
	/**
	 * Returns the object's toString or the fallback: for example, nvl(5, "x") gives "5" and
	 * nvl(null, "x") gives "x".
	 */
	private String nvl(Object i,String ret) {
		if ( i != null ) return i.toString();
		return ret;
	}
}
