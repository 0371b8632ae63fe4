/*
 * Maps rows of the categories table to Category objects and writes them back. The static loaders
 * read by nid or list every category with its joke count, and they build objects through the empty
 * constructor. Only save writes, using the helper kept in the instance, so it needs an object from
 * the three-argument constructor.
 */
package com.melvalin.types;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renromex.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class Category {
	public int catID = 0;
	public String text;
	public int numberOfJokes = 0;
	
	/**
	 * Read only by save; neither loader sets it.
	 */
	private DatabaseHelper db;
	
	public Category() {
		
	}
	
	public Category(DatabaseHelper db, int catID, String text) {
		this.catID = catID;
		this.text = text;
		this.db = db;		
	}
	
	public static Category loadCategory(DatabaseHelper db, int catID) {
		Category retCat = null;
		
		SQLiteDatabase sqldb = db.getReadableDatabase();
        String selectQuery = "SELECT * FROM categories WHERE nid=" + String.valueOf(catID);
        Cursor c = sqldb.rawQuery(selectQuery, null);
        
        // If no row has this nid, moveToFirst fails and the getInt after it throws, so the catch
        // returns null rather than a half-filled object.
        try {
	        if (c != null)
	            c.moveToFirst();
	        
	        retCat = new Category();
            retCat.catID = c.getInt(c.getColumnIndex("nid"));
            retCat.text = c.getString(c.getColumnIndex("cat_name"));        
	        
        } 
        catch (Exception e) {
        	Log.e("ERROR Category:", e.getMessage());
        	retCat = null;
        } 
        finally {
            c.close();
        }
        
        return retCat;
	}
	
	public static List<Category> loadCategories(DatabaseHelper db) {
		List<Category> retList = new ArrayList<Category>();
		Category c;
		
		SQLiteDatabase sqldb = db.getReadableDatabase();
		// umlauts are replaced by their base letters so they sort alongside them
        String selectQuery = "SELECT c.*, (select count(*) from jokes WHERE jokes_cat = c.nid) as cnt FROM categories c ORDER BY REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.cat_name,'\u00f6','o'),'\u00c4','A'),'\u00d6','O'),'\u00e4','a'),'\u00fc','u'),'\u00dc','U') ASC";
        Cursor cur = sqldb.rawQuery(selectQuery, null);
        
        try {
	        if (cur.moveToFirst()) {
	            do {
	                c = new Category();
	                c.catID = cur.getInt(cur.getColumnIndex("nid"));
		            c.text = cur.getString(cur.getColumnIndex("cat_name"));
		            c.numberOfJokes = cur.getInt(cur.getColumnIndex("cnt"));
	                // Categories with no jokes are dropped, so an empty table or one with only
	                // unused categories yields an empty list.
	                if (c.numberOfJokes > 0) {
	                	retList.add(c);
	                }
	            } while (cur.moveToNext());
	        } 
        } 
        finally {
            cur.close();
        }
        
        return retList;		
	}
	
	public Boolean save() {
		// A catID of 0, the default, fails this check, so nothing is written.
		if (this.catID <= 0) {
			Log.e("Category.save", "NO catID");
			return false;
		}
		if (this.text.trim().length() == 0) {
			Log.e("Category.save", "NO text");
			return false;
		}
		
		SQLiteDatabase sqldb = this.db.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("nid", this.catID);
		values.put("cat_name", this.text);
		
        // insertWithOnConflict returns -1 on failure. With CONFLICT_REPLACE, a row that conflicts
        // on a unique constraint is replaced instead of making the insert fail.
        if (sqldb.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE) > -1){
        	return true;
        } 
        else {
        	Log.e("Category.save", "unknown error");
        }
		
		return false;       
	}		
}
