/*
 * Maps rows of the jokes table, joined with the user's ratings in jokes_r, to Joke objects and
 * writes both tables. loadJokes returns all jokes or one category's jokes, best rated first, and
 * loads each joke's Category with a separate lookup. saveRating writes a rating from a bare id,
 * while save writes the instance's row through its stored helper.
 */
package com.melvalin.types;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renromex.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class Joke {
	public int jokeID = 0;
	public String text;
	/**
	 * Set only when categoryID is positive, and still null if that lookup returns null.
	 */
	public Category category;
	
	public int myRating = 0;
	public int globalRatingAVG = 0;
	public int globalRatingCNT = 0;
	
	private DatabaseHelper db;
	public int categoryID;
	
	public Joke() {
		
	}
	
	public Joke(DatabaseHelper db, int jokeID, int catID, String text) {
		this.jokeID = jokeID;
		this.text = text;
		this.db = db;
		this.categoryID = catID;		
	}
	
	public static List<Joke> loadJokes(DatabaseHelper db) {
		// -1 fails the positive check in the overload, so no category filter is added.
		return loadJokes(db, -1);
	}
	
	public static List<Joke> loadJokes(DatabaseHelper db, int categoryID) {
		List<Joke> retList = new ArrayList<Joke>();
		Joke j;
		
		SQLiteDatabase sqldb = db.getReadableDatabase();
        // WHERE 1=1 lets the optional condition be appended with AND. The left join keeps jokes
        // that have no jokes_r row, and for those my_rating is NULL.
        String selectQuery = "SELECT j.*, r.my_rating FROM jokes j LEFT OUTER JOIN jokes_r r ON r.nid = j.nid WHERE 1=1";
        
        if (categoryID > 0) {
        	selectQuery += " AND jokes_cat=" + categoryID;
        }
        // Jokes with the highest average come first, and ties go to the joke with more ratings:
        // average 4 with 10 ratings comes before average 4 with 3.
        selectQuery += " ORDER BY global_rating_avg DESC, global_rating_cnt DESC";
        
        Cursor cur = sqldb.rawQuery(selectQuery, null);
        
        try {
	        if (cur.moveToFirst()) {
	            do {
	                j = new Joke();
	                // Setting db here lets save work on loaded jokes.
	                j.db = db;
	                j.jokeID = cur.getInt(cur.getColumnIndex("nid"));	                
	                j.categoryID = cur.getInt(cur.getColumnIndex("jokes_cat"));
		            if (j.categoryID > 0) {
	                	// Runs one extra query for each row while the outer cursor is still open.
	                	j.category = Category.loadCategory(db, j.categoryID);
	                }
		            j.text = cur.getString(cur.getColumnIndex("jokes_text"));
	                j.myRating = cur.getInt(cur.getColumnIndex("my_rating"));
	                j.globalRatingAVG = cur.getInt(cur.getColumnIndex("global_rating_avg"));
	                j.globalRatingCNT = cur.getInt(cur.getColumnIndex("global_rating_cnt"));
	                retList.add(j);
	            } while (cur.moveToNext());
	        } 
        } 
        finally {
            cur.close();
        }
        
        return retList;
	}
	
	public static Boolean saveRating(DatabaseHelper db, int jokeID, int rating) {
		// Only the id is checked; the rating is stored as given.
		if (jokeID <= 0) {
			Log.e("Joke.saveRating", "NO jokeID");
			return false;
		}
		
		SQLiteDatabase sqldb = db.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("nid", jokeID);
		values.put("my_rating", rating);
		
        if (sqldb.insertWithOnConflict("jokes_r", null, values, SQLiteDatabase.CONFLICT_REPLACE) > -1){
        	return true;
        } 
        else {
        	Log.e("Joke.saveRating", "unknown error");
        }
		
		return false;
	}
	
	public Boolean save() {
		if (this.jokeID <= 0) {
			Log.e("Joke.save", "NO jokeID");
			return false;
		}
		if (this.text.trim().length() == 0) {
			Log.e("Joke.save", "NO text");
			return false;
		}
		
		SQLiteDatabase sqldb = this.db.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("nid", this.jokeID);
		values.put("jokes_text", this.text);
		// The whole row is written from the instance's fields, so a replaced row gets its current
		// category and global ratings, while myRating is left to saveRating.
		values.put("jokes_cat", this.categoryID);
		values.put("global_rating_avg", this.globalRatingAVG);
		values.put("global_rating_cnt", this.globalRatingCNT);
		
        if (sqldb.insertWithOnConflict("jokes", null, values, SQLiteDatabase.CONFLICT_REPLACE) > -1){
        	return true;
        } 
        else {
        	Log.e("Joke.save", "unknown error");
        }
		
		return false;        
	}	
	

}
