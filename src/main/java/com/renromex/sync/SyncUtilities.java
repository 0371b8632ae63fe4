/*
 * Synchronises a local joke database with a remote JSON-over-HTTP API. It downloads categories,
 * jokes and deletions since the last stored sync timestamp, uploads a single rating or a new joke,
 * and pulls global rating averages and counts. Each public operation builds its own HTTP client
 * with fixed timeouts, POSTs a UTF-8 JSON body carrying a mode and the device's ANDROID_ID,
 * requires HTTP 200, parses the JSON reply and shuts the client down in a finally block. Outcomes
 * come back as a Boolean with a message left in lastError on failure, and progress while saving
 * jokes can be pushed to an optional StatusListener.
 */
package com.renromex.sync;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.renromex.helper.DatabaseHelper;
import com.melvalin.android.R;
import com.melvalin.types.Category;
import com.melvalin.types.Joke;

import java.net.UnknownHostException;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
public final class SyncUtilities {
    /**
     * Log tag shared by log_error and log_debug.
     */
    private static final String TAG = "SyncUtilities";

    /**
     * Compile-time switch checked by both log helpers; being true, every request path logs at
     * debug level, including full response bodies and generated SQL.
     */
    private static final boolean LOG_ENABLED = true;

    /**
     * Message of the most recent failure, either an HTTP reason phrase, an exception message, a
     * localized string or a fixed code. No shown code resets it on success, so callers should read
     * it only after a method has returned false.
     */
    public String lastError = null;

    /**
     * Endpoints of the v1 Jokes API.
     */

	public static final String API_HOST = System.getProperty("melvalin.api", "http://api-host.example");
	/**
	 * Endpoint URLs are built once, when the class is initialised, from API_HOST. API_HOST comes
	 * from the system property melvalin.api, or the built-in host if that property is unset;
	 * changing the property later does not affect these constants.
	 */
	public static final String URL_JOKES = API_HOST + "/ext/v1/jokes";
	public static final String URL_VOTING = API_HOST + "/ext/v1/vote";
	public static final String URL_CREATE_JOKE = API_HOST + "/ext/v1/createjoke";
	public static final String URL_RATING_DATA = API_HOST + "/ext/v1/generateratings";
	

    /**
     * JSON parameter name for the request mode.
     */
    public static final String PARAM_MODE = "mode";

    /**
     * Default timeout used for all HTTP requests.
     */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;

    /**
     * Shared helper that downloadJokes and updateRatings write through. Those two methods close it
     * before returning on success, on non-200 replies and on parse errors, so callers should not
     * expect it to stay open afterwards.
     */
    private DatabaseHelper db_sync;

    /**
     * Used to read Settings.Secure.ANDROID_ID for every request and to load the localized
     * no-connection message.
     */
    private Context context;
    
    /**
     * Optional progress callback, null until setStatusListener is called. Only _updateJokes
     * notifies it.
     */
    StatusListener listener = null;

    /**
     * Returns configured HttpClient instance.
     *
     * @return HttpClient
     */
    private static HttpClient getHttpClient() {
        // A new client is created for every request, and each caller shuts its connection manager
        // down in finally, so no connections are reused between calls.
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams params = httpClient.getParams();
        // The 30 s limit is applied three times: to opening the connection, to waiting for socket
        // data, and to obtaining a connection from the manager.
        HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        return httpClient;
    }

    /**
     * Fetches every change since the stored LAST_SYNC_TIMESTAMP, saves categories and jokes, and
     * deletes jokes the server lists under "del". The new timestamp is stored only when the server
     * reports the sync complete. It returns true only in that case; every error path and an
     * incomplete sync return false.
     */
    @SuppressWarnings("deprecation")
	public Boolean downloadJokes() {
        HttpClient httpClient = getHttpClient();
        HttpPost httpPost = new HttpPost(URL_JOKES);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept", "application/json");
        // Never reassigned, so the final result depends only on last_sync_complete.
        Boolean allJokesDownloaded = true;
        String jsonResponse = "";
        String last_sync_timestamp = "";
        String last_sync_complete = "";
        String deleteJokeIDs = "";
        String errorPosition = "100";
        try {
        	JSONObject json = new JSONObject();
            // The stored timestamp is read with "0" as the default value and sent back to the
            // server as the starting point for changes.
            json.accumulate("last_sync_timestamp", db_sync.getConfig("LAST_SYNC_TIMESTAMP", "0"));
            json.accumulate("mode", "download");
            // The device identifier sent with every request in this class.
            json.accumulate("device_id", Settings.Secure.getString(this.context.getContentResolver(),Settings.Secure.ANDROID_ID));
            String jsonString = json.toString();
            StringEntity se = new StringEntity( jsonString,"UTF-8");  
            se.setContentType("application/json; charset=UTF-8");
            httpPost.setEntity(se);
            HttpResponse response = httpClient.execute(httpPost);
            
            // Any status other than 200 ends the call with the reason phrase in lastError. The
            // body is not read.
            if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
            	log_error("downloadJokes ERROR: "+ response.getStatusLine().getReasonPhrase());
            	lastError = response.getStatusLine().getReasonPhrase();
            	this.db_sync.closeDB();
            	return false;
            }
            JSONObject jsonObj; 
            JSONArray jsonJokes;
            JSONArray jsonCats;
            // The whole body is read into a string so it can be parsed and also quoted in error
            // logs.
            jsonResponse =  EntityUtils.toString(response.getEntity());
			try {
					jsonObj= new JSONObject(jsonResponse);
					log_debug("downloadJokes: DOWNLOAD - jsonResponse: "+ jsonResponse);
					// Categories are saved before jokes, and the timestamp fields are read
					// afterwards. A missing or mistyped key throws into the catch below after
					// earlier saves have already run; nothing here undoes them, and the stored
					// timestamp stays unchanged.
					jsonCats= jsonObj.getJSONArray("cat");
					_updateCategories(jsonCats);
					jsonJokes= jsonObj.getJSONArray("jokes");
					_updateJokes(jsonJokes);
					last_sync_timestamp= jsonObj.getString("last_sync_timestamp");
					last_sync_complete= jsonObj.getString("last_sync_complete");
					deleteJokeIDs= jsonObj.getString("del");
					log_debug("Delete IDs "+deleteJokeIDs);
					// only allow a comma separated list of numeric ids in the SQL
					if (!this.checkIDString(deleteJokeIDs)){
						// A list containing anything other than digits and commas is replaced as a
						// whole. For example, "12,15" passes, while "12;x" becomes "0", so the
						// statement turns into DELETE ... WHERE nid IN (0).
						deleteJokeIDs="0";
					}
					// The checked list is pasted directly into the SQL. For example, "3,8" yields
					// DELETE FROM jokes WHERE nid IN (3,8).
					db_sync.execSQL("DELETE FROM jokes WHERE nid IN ("+deleteJokeIDs+")");

			} catch (Exception e) {
				log_error("downloadJokes JSON ERROR on POS X."+errorPosition+":"+ e.getMessage()+" RESPONSE: "+jsonResponse);
				this.lastError = e.getMessage();
				this.db_sync.closeDB();
				return false;
			}
            
        } catch (HttpHostConnectException e) {
        	// Host-unreachable and DNS failures both map to the same localized no-connection
        	// message.
        	this.lastError=this.context.getString(R.string.error_no_connection_to_server);
        	log_error("sendJokeRating HttpHostConnectException on POS Y:"+e.getMessage());
            return false;
        } catch (UnknownHostException e) {
        	this.lastError=this.context.getString(R.string.error_no_connection_to_server);
        	log_error("sendJokeRating UnknownHostException on POS Y:"+e.getMessage());
            return false;
        } catch (Exception e) {
        	log_error("downloadJokes ERROR on POS Y:"+e.getMessage());
        	this.lastError=e.getMessage();
        	this.db_sync.closeDB();
        	return false;
        } finally {
        	// Runs on every exit from the try, including the early returns, so the client is
        	// released before the result is decided below.
        	httpClient.getConnectionManager().shutdown();
        }
        // The comparison is exact and case-sensitive. Any value other than "TRUE" leaves the old
        // timestamp in place, so the next call requests changes from the same point again.
        if (last_sync_complete.equals("TRUE")){
        	db_sync.setConfig("LAST_SYNC_TIMESTAMP", last_sync_timestamp);
        	log_debug("Save last sync ts: "+last_sync_timestamp);
        	this.db_sync.closeDB();
        	return allJokesDownloaded;
       }
       else{
    	   this.db_sync.closeDB();
    	   return false;
       }
    }

    /**
     * Builds a Category from each element's "tid" and "name" and saves it, in array order. An
     * element missing either key throws JSONException, which stops the loop and propagates to
     * downloadJokes.
     */
    private void _updateCategories(JSONArray jsonCats) throws JSONException{
    	        for(int i=0;i<jsonCats.length();i++){
            	JSONObject jsonCat = jsonCats.getJSONObject(i);
            	Category c = new Category(this.db_sync, jsonCat.getInt("tid"),jsonCat.getString("name"));
            	c.save();
            	log_debug("Category "+ c.catID+" saved");
            }
    }
    
    /**
     * Builds a Joke from each element's "nid", "tid" and "text", copies the server's rating
     * average and count into it, and saves it. After each save it reports progress to the
     * listener, if one is set.
     */
    private void _updateJokes(JSONArray jsonJokes) throws JSONException{
    	int cnt = jsonJokes.length();
        for(int i=0;i<jsonJokes.length();i++){
        	JSONObject jsonJoke = jsonJokes.getJSONObject(i);
        	Joke j = new Joke(this.db_sync, jsonJoke.getInt("nid"),jsonJoke.getInt("tid"),jsonJoke.getString("text"));
        	// set global rating data
        	j.globalRatingAVG=jsonJoke.getInt("rating_avg");
        	// The rating average and count are read with getInt, so both are stored as whole
        	// numbers on the Joke.
        	j.globalRatingCNT=jsonJoke.getInt("rating_cnt");
        	j.save();
        	log_debug("Joke "+ j.jokeID+" saved");
        	// The progress message uses the zero-based index and the total count. For three jokes
        	// it reports 0, 1 and 2, each with the total 3.
        	if (listener!=null){
        		listener.onStatusChange("Speichere Witz "+i+" von "+cnt);
        	}
        }
    }

    /**
     * Posts one rating for a joke and returns true unless the transport fails, the status is not
     * 200, the body is not a JSON object, or the reply's ERROR field is NO_JOKE_ID or
     * INVALID_RATING.
     */
    public Boolean sendJokeRating(int jokeID, int ratingValue){
    	JSONObject jsonObj;
    	String jsonResponse = "";
    	String errorPosition = "0";
    	HttpClient httpClient = getHttpClient();
        HttpPost httpPost = new HttpPost(URL_VOTING);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept", "application/json");
		try {
			JSONObject json = new JSONObject();
			json.accumulate("mode", "sendJokeRating");
			json.accumulate("device_id", Settings.Secure.getString(this.context.getContentResolver(),Settings.Secure.ANDROID_ID));
			json.accumulate("jokeID", jokeID);
			json.accumulate("ratingValue", ratingValue);
			String jsonString = json.toString();
			 StringEntity se = new StringEntity( jsonString,"UTF-8");  
			 se.setContentType("application/json; charset=UTF-8");
			 httpPost.setEntity(se);
 	            // Network failures thrown here skip the parsing below and are handled by the outer
 	            // catches.
 	            HttpResponse response = httpClient.execute(httpPost);
	            if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
	            	this.lastError=response.getStatusLine().getReasonPhrase();
	            	log_error("sendJokeRating ERROR: "+ response.getStatusLine().getReasonPhrase());
	            	return false;
	            }
	            
    			jsonResponse =  EntityUtils.toString(response.getEntity());
    			try {
    					jsonObj= new JSONObject(jsonResponse);
    					log_debug("sendJokeRating: jsonResponse: "+ jsonResponse);
    					// A reply without an ERROR key makes getString throw, which the empty
    					// catch swallows, so success falls through to true. An ERROR value other
    					// than the two checked here also ends in true.
    					try{
    						String error = jsonObj.getString("ERROR");
    						if (error.equals("NO_JOKE_ID")){
    							log_error("sendJokeRating ERROR:NO JOKE ID");
    							this.lastError="NO JOKE ID";
    							return false;
    						}
    						else if (error.equals("INVALID_RATING")){
    							log_error("sendJokeRating ERROR:INVALID_RATING");
    							this.lastError="INVALID_RATING";
    							return false;
    						}
     						
    					}
    					catch(Exception e){
    						// no error expected
    					}
    					// RATING OK
       					log_debug("RATING OK: Result: "+ jsonResponse);
       					// Reached both when ERROR is absent and when it holds an unrecognised
       					// value.
       					return true;

    			} catch (Exception e) {
    				// Only an unparseable body ends up here, since the returns inside the nested
    				// try are not exceptions. lastError gets the fixed code "UNKNOWN_ERROR (POS
    				// A1)" rather than the exception text.
    				log_error("sendJokeRating JSON ERROR on POS X."+errorPosition+":"+ e.getMessage()+" RESPONSE: "+jsonResponse);
    				log_error("sendJokeRating ERROR: "+ e.getMessage());
  	            	this.lastError="UNKNOWN_ERROR (POS A1)";
    				return false;
    			}
		} catch (HttpHostConnectException e) {
        	this.lastError=this.context.getString(R.string.error_no_connection_to_server);
        	log_error("sendJokeRating HttpHostConnectException on POS Y:"+e.getMessage());
            return false;
        } catch (UnknownHostException e) {
        	this.lastError=this.context.getString(R.string.error_no_connection_to_server);
        	log_error("sendJokeRating UnknownHostException on POS Y:"+e.getMessage());
            return false;
        } catch (Exception e) {
        	this.lastError="UNKNOWN_ERROR (POS A2)";
            log_error("register Exception on POS Y:"+e.getMessage());
            return false;
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Uploads a joke together with its category id and name and a user name. Its flow matches
     * sendJokeRating, except that any non-blank ERROR value in the reply counts as failure.
     */
    public Boolean sendNewJoke(int jokeCategoryID, String jokeText, String jokeCategoryText, String userName){
    	JSONObject jsonObj;
    	String jsonResponse = "";
    	String errorPosition = "0";
    	HttpClient httpClient = getHttpClient();
        HttpPost httpPost = new HttpPost(URL_CREATE_JOKE);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept", "application/json");
		try {
			JSONObject json = new JSONObject();
			json.accumulate("mode", "sendJokeRating");
			json.accumulate("device_id", Settings.Secure.getString(this.context.getContentResolver(),Settings.Secure.ANDROID_ID));
			json.accumulate("cat_id", jokeCategoryID);
			json.accumulate("cat", jokeCategoryText);
			json.accumulate("joke", jokeText);
			json.accumulate("user", userName);

			String jsonString = json.toString();
			 StringEntity se = new StringEntity( jsonString,"UTF-8");  
			 se.setContentType("application/json; charset=UTF-8");
			 httpPost.setEntity(se);
 	            HttpResponse response = httpClient.execute(httpPost);
	            if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
	            	this.lastError=response.getStatusLine().getReasonPhrase();
	            	log_error("sendJokeRating ERROR: "+ response.getStatusLine().getReasonPhrase());
	            	return false;
	            }
	            
    			jsonResponse =  EntityUtils.toString(response.getEntity());
    			try {
    					jsonObj= new JSONObject(jsonResponse);
    					log_debug("sendJokeRating: jsonResponse: "+ jsonResponse);
    					try{
    						String error = jsonObj.getString("ERROR");
    						if (error.equals("NO_JOKE_ID")){
    							log_error("sendJokeRating ERROR:NO JOKE ID");
    							this.lastError="NO JOKE ID";
    							return false;
    						}
    						else if (error.equals("INVALID_RATING")){
    							log_error("sendJokeRating ERROR:INVALID_RATING");
    							this.lastError="INVALID_RATING";
    							return false;
    						}
    						else if(error.trim().length()>0){
    							log_error("sendJokeRating ERROR: "+ error);
    							this.lastError=error;
    							return false;
    						}
    						
    					}
    					catch(Exception e){
    						// no error expected
    					}
    					// JOKE CREATED
       					log_debug("CREATEJOKE OK: Result: "+ jsonResponse);
       					// Reached when ERROR is absent, empty or whitespace-only.
       					return true;

    			} catch (Exception e) {
    				log_error("sendJokeRating JSON ERROR on POS X."+errorPosition+":"+ e.getMessage()+" RESPONSE: "+jsonResponse);
    				log_error("sendJokeRating ERROR: "+ e.getMessage());
  	            	this.lastError="UNKNOWN_ERROR (POS A1)";
    				return false;
    			}
		} catch (HttpHostConnectException e) {
        	this.lastError=this.context.getString(R.string.error_no_connection_to_server);
        	log_error("sendJokeRating HttpHostConnectException on POS Y:"+e.getMessage());
            return false;
        } catch (UnknownHostException e) {
        	this.lastError=this.context.getString(R.string.error_no_connection_to_server);
        	log_error("sendJokeRating UnknownHostException on POS Y:"+e.getMessage());
            return false;
        } catch (Exception e) {
        	this.lastError="UNKNOWN_ERROR (POS A2)";
            log_error("register Exception on POS Y:"+e.getMessage());
            return false;
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
    }
    
    /**
     Downloads the global rating data and updates the local jokes. 
     */
    @SuppressWarnings("deprecation")
	public Boolean updateRatings() {
    	// Unlike downloadJokes, this request carries no timestamp. Rating data is written with SQL
    	// UPDATE statements instead of model objects, and the returned timestamp is only logged,
    	// never stored.
    	log_debug("updateRatings: Start");
        HttpClient httpClient = getHttpClient();
        HttpPost httpPost = new HttpPost(URL_RATING_DATA);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept", "application/json");
        Boolean allJokesDownloaded = true;
        String jsonResponse = "";
        String last_sync_timestamp = "";
        String last_sync_complete = "";
        String errorPosition = "100";
        try {
        	JSONObject json = new JSONObject();
            json.accumulate("mode", "updateratings");
            json.accumulate("device_id", Settings.Secure.getString(this.context.getContentResolver(),Settings.Secure.ANDROID_ID));
            String jsonString = json.toString();
            StringEntity se = new StringEntity( jsonString,"UTF-8");  
            se.setContentType("application/json; charset=UTF-8");
            httpPost.setEntity(se);
            HttpResponse response = httpClient.execute(httpPost);
            
            if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
            	log_error("updateRatings ERROR: "+ response.getStatusLine().getReasonPhrase());
            	this.lastError = response.getStatusLine().getReasonPhrase();
            	this.db_sync.closeDB();
            	return false;
            }
            JSONObject jsonObj; 
            JSONObject jsonAVG;
            JSONObject jsonCNT;
            jsonResponse =  EntityUtils.toString(response.getEntity());
			try {
					jsonObj= new JSONObject(jsonResponse);
					log_debug("updateRatings: DOWNLOAD - jsonResponse: "+ jsonResponse);
					// "avg" maps each rating value to a comma-separated list of joke ids that have
					// that average. A missing "avg" object throws into the catch below.
					jsonAVG= jsonObj.getJSONObject("avg");
		            Iterator<String> iter = jsonAVG.keys();
		            while (iter.hasNext()) {
		                String key = iter.next();
		                String ids = jsonAVG.getString(key);
		                // Both the id list and the key must consist of digits and commas. A
		                // failing id list becomes "0", and a failing key becomes "___", which is
		                // written as that literal text.
		                if (!this.checkIDString(ids)){
		                	ids="0";
		                }
		                if (!this.checkIDString(key)){
		                	key="___";
		                }
		                // For example, the entry "4":"3,7" yields UPDATE jokes SET
		                // global_rating_avg = '4' WHERE nid IN (3,7).
		                String sql = "UPDATE jokes SET global_rating_avg = '"+key+"'"+ 
		                " WHERE nid IN ("+ids+")";
		                db_sync.execSQL(sql);
						log_debug("AVG SQL: "+ sql+"  --> saved");
						
		            }	
		            // Same procedure for counts, writing the key into global_rating_cnt. It runs
		            // only after every avg entry has been applied.
		            jsonCNT= jsonObj.getJSONObject("cnt");
		            iter = jsonCNT.keys();
		            while (iter.hasNext()) {
		                String key = iter.next();
		                String ids = jsonCNT.getString(key);
		                if (!this.checkIDString(ids)){
		                	ids="0";
		                }
		                if (!this.checkIDString(key)){
		                	key="___";
		                }
		                String sql = "UPDATE jokes SET global_rating_cnt = '"+key+"'"+ 
		                " WHERE nid IN ("+ids+")";
		                db_sync.execSQL(sql);
						log_debug("CNT SQL: "+ sql+"  --> saved");
		            }	
					// These are read after all updates, so a reply missing them still leaves the
					// rating changes in the database, while the method returns false from the
					// catch.
					last_sync_timestamp= jsonObj.getString("last_sync_timestamp");
					last_sync_complete= jsonObj.getString("last_sync_complete");

			} catch (Exception e) {
				log_error("updateRatings JSON ERROR on POS X."+errorPosition+":"+ e.getMessage()+" RESPONSE: "+jsonResponse);
				this.lastError = e.getMessage();
				this.db_sync.closeDB();
				return false;
			}
            
        } catch (HttpHostConnectException e) {
        	this.lastError=this.context.getString(R.string.error_no_connection_to_server);
        	log_error("updateRatings HttpHostConnectException on POS Y:"+e.getMessage());
            return false;
        } catch (UnknownHostException e) {
        	this.lastError=this.context.getString(R.string.error_no_connection_to_server);
        	log_error("updateRatings UnknownHostException on POS Y:"+e.getMessage());
            return false;
        } catch (Exception e) {
        	log_error("updateRatings ERROR on POS Y:"+e.getMessage());
        	this.lastError=e.getMessage();
        	this.db_sync.closeDB();
        	return false;
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
        // As in downloadJokes, only the exact value "TRUE" yields true. In both branches the
        // database helper is closed before returning.
        if (last_sync_complete.equals("TRUE")){
        	log_debug("updateRatings OK: "+last_sync_timestamp);
        	this.db_sync.closeDB();
        	return allJokesDownloaded;
       }
       else{
    	   this.db_sync.closeDB();
    	   return false;
       }
    }



    /**
     * Writes at error level only while LOG_ENABLED is true; log_debug below does the same at debug
     * level.
     */
    private static void log_error(String logString) {
        if (LOG_ENABLED) {
            Log.e(TAG, logString);
        }
    }

    private static void log_debug(String logString) {
        if (LOG_ENABLED) {
            Log.d(TAG, logString);
        }
    }

	/**
	 * Creates a new SyncUtilities instance.
	 *
	 * @param c
	 *            Context
	 * @param db
	 *            Reference to DatabaseHelper
	 */
    public SyncUtilities(Context c, DatabaseHelper db) {
        // Keeps the context for device-id lookups and resource strings, and the database helper
        // used by the download and rating-update paths.
        this.db_sync = db;
        this.context = c;
    }

    /**
     * Accepts only strings made up entirely of digits and commas, which is the form the callers
     * paste into SQL IN lists and UPDATE values.
     */
    private boolean checkIDString(String s){
    	String pattern= "^[0-9,]*$";
    	return (s.matches(pattern));
    }

	/**
	 * Callback that receives human-readable progress text while downloaded jokes are saved.
	 */
	public static interface StatusListener{
		public void onStatusChange(String state);
	}
	/**
	 * Replaces any previous listener; passing null turns progress reporting off.
	 */
	public void setStatusListener(StatusListener listener){
		this.listener=listener;
	}
}
