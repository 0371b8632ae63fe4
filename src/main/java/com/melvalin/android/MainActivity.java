/*
 * Shows jokes in a paging fragment for a category picked from a navigation drawer, and runs
 * background tasks that download jokes, send a joke rating and download ratings. onCreate restores
 * the selected category ID, builds the drawer, category list and ad. After a one-second delay it
 * loads the pager and starts a sync. Sync success rebuilds the category list, reloads the pager if
 * no category was found before, and then chains a rating download. Each task reports its result
 * through a SyncListener from onPostExecute on the main thread, while the refresh menu item shows
 * a progress view and failures open an error dialog.
 */
package com.melvalin.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.renromex.adapter.AdapterCategories;
import com.renromex.helper.DataStore;
import com.renromex.helper.DatabaseHelper;
import com.renromex.sync.SyncUtilities;
import com.melvalin.fragments.FragmentJokes;
import com.melvalin.fragments.FragmentJokesPager;
import com.melvalin.types.Category;
import com.melvalin.types.Joke;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class MainActivity extends SherlockFragmentActivity {
	

  /**
   * Looked up again from optionsMenu on every setShareTexts call, so it is null until that method
   * has run.
   */
  private ShareActionProvider mShareActionProvider;
	
	/**
	 * Set by loadFragment when it could load no category for the pager. The sync success callback
	 * reads it to load the pager once more after new data has arrived.
	 */
	public Boolean reloadAfterSync = false;
	
	/**
	 * Null until onCreateOptionsMenu runs. setRefreshActionButtonState checks for that, but
	 * setShareTexts needs it to be set already.
	 */
	public Menu optionsMenu;
	
  /**
   * Values for loadFragment's switch. Only FRAGMENT_JOKES and FRAGMENT_JOKES_PAGER have a case
   * there.
   */
  public static final int FRAGMENT_JOKES = 10;
  public static final int FRAGMENT_JOKES_PAGER = 11;
  public static final int FRAGMENT_CATEGORIES = 20;
  
  public DatabaseHelper db;
  public DataStore dataStore;
  /**
   * A single ACTION_SEND intent that is reused. Each setDefaultShareIntent call overwrites its
   * type and extras.
   */
  private Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	
  /*
	 * Drawer
	 */
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private RelativeLayout mDrawerMenu;
	
	/*
	 * List Views
	 */
	private ListView lstCategories;
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	// Window features must be requested before setContentView, so this comes first in onCreate.
  	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
  	
  	db = new DatabaseHelper(this);
  	dataStore = new DataStore();
  	
  	// A category ID saved in the instance state wins over the one in the database config. On a
  	// fresh start the config is read, falling back to "1" when it holds no value.
  	if(savedInstanceState != null) {
  		// onSaveInstanceState stores the ID with putLong, so it is read back as a long and
  		// narrowed to int.
  		dataStore.selectedCategoryID = (int) savedInstanceState.getLong("selectedCategoryID");
  	}
  	else {
    	dataStore.selectedCategoryID = Integer.valueOf(db.getConfig("selectedCategoryID", "1"));
  	}
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    this.lstCategories = (ListView) findViewById(R.id.lstCategories);
    this.llMainLoaderLayout =  (LinearLayout) findViewById(R.id.llMainLoaderLayout);
    this.txtLoadingDataStatus = (TextView) findViewById(R.id.txtLoadingDataStatus); 
    
    // The drawer must be set up before anything calls loadFragment, because loadFragment reads
    // mDrawerLayout and mDrawerMenu.
    initDrawerMenu();
    initCategories();
    initAds();
    
    setTitle(getResources().getString(R.string.app_name_short));
    setSubtitle(getResources().getString(R.string.app_slogan));

    
    // Runs on the main thread one second after onCreate: it first loads the pager for the stored
    // category, then starts the joke download.
    new Handler().postDelayed(new Runnable() {
			public void run() {
		    initFragment();
		    
				doSync();
			}
		}, 1000);
    
  }
  
  private void initFragment() {
  	loadFragment(FRAGMENT_JOKES_PAGER);
  }
  
  public void setSubtitle(String title) {
  	getSupportActionBar().setSubtitle(title);
  }
  
  
  /**
   * Builds a new adapter from the categories in the database each time, so calling it again after
   * a sync shows new categories. A row click relies on the row view's tag holding its Category and
   * loads the pager for it.
   */
  void initCategories() {
  	List<Category> catList = Category.loadCategories(db);
  	
  	lstCategories.setAdapter(new AdapterCategories(this, R.layout.list_item_category_menu, catList, true));
  	lstCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category selectedCat = (Category) view.getTag();
  			loadFragment(FRAGMENT_JOKES_PAGER, selectedCat);
			}
  	});
  	
  	
  }
  
  private void initDrawerMenu() {
  	mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
  	mDrawerMenu 	= (RelativeLayout) findViewById(R.id.rl_menu);

  	// set a custom shadow that overlays the main content when the drawer opens
  	mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

  	// Turns the action bar icon into the drawer button; a tap reaches onOptionsItemSelected as
  	// android.R.id.home.
  	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  	getSupportActionBar().setHomeButtonEnabled(true);
  	
  	// ActionBarDrawerToggle ties together the proper interactions
  	// between the sliding drawer and the action bar app icon
  	mDrawerToggle = new ActionBarDrawerToggle(
  			this,                  /* host Activity */
  			mDrawerLayout,         /* DrawerLayout object */
  			R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
  			R.string.drawer_open,  /* "open drawer" description for accessibility */
  			R.string.drawer_close  /* "close drawer" description for accessibility */
  			) {
  		public void onDrawerClosed(View view) {
  			supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
  		}

  		public void onDrawerOpened(View drawerView) {
  			supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
  		}
  	};
  	// The toggle gets the drawer's open and close events, so the action bar menu is rebuilt on
  	// each change.
  	mDrawerLayout.setDrawerListener(mDrawerToggle);

  }

  /**
   * Passes no category, so the pager case falls back to the category stored in the config.
   */
  public void loadFragment(int fragmentID) {
  	loadFragment(fragmentID, null);
  }
  
  public void openNavigationDrawer() {
  	if(mDrawerLayout.isDrawerOpen(mDrawerMenu) == false) {
  		mDrawerLayout.openDrawer(mDrawerMenu);
  	}
  }
  

  /**
   * Closes the drawer, then replaces whatever sits in main_content with a new fragment. For the
   * pager, the category is the given one, else the one whose ID is stored in the config. If
   * loadCategory still yields null, for example on a first start before any sync, reloadAfterSync
   * is set and no ID is saved.
   */
  public void loadFragment(int fragmentID, Category cat) {

  	if(mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
    	mDrawerLayout.closeDrawer(mDrawerMenu);  		
  	}
  	
  	Boolean addBackStack = false;
  	
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
  	
  	switch(fragmentID) {
  	
  	case FRAGMENT_JOKES:
  		
  		FragmentJokes frag = (FragmentJokes) Fragment.instantiate(this, FragmentJokes.class.getName(), null);
  		
  		ft.replace(R.id.main_content, frag);


  		break;
  	case FRAGMENT_JOKES_PAGER:
  		
    	
    	
    	if(cat == null) { 
	    	cat = Category.loadCategory(db, Integer.valueOf(db.getConfig("selectedCategoryID", "1")));
    	}
    	
    	// no category available yet, reload once the sync has finished
    	reloadAfterSync = cat == null;
    	
    	if(cat != null) {
      	// Kept in both the config, for the next cold start, and the DataStore, which
      	// onSaveInstanceState writes out, so both stay on the same category.
      	db.setConfig("selectedCategoryID", String.valueOf(cat.catID));  
      	
      	dataStore.selectedCategoryID = cat.catID;
    	}
    	
    	// A new pager with no arguments is made on every call; the chosen category only reaches it
    	// through the stored state set above.
    	FragmentJokesPager fragpager = (FragmentJokesPager) Fragment.instantiate(this, FragmentJokesPager.class.getName(), null);
  		ft.replace(R.id.main_content, fragpager);

  		break;
  	}
  	
		if(addBackStack.equals(true)) {
			ft.addToBackStack(null);
		}
		// the first load and the reload after a sync may come once the activity is stopped or gone
		if (!getSupportFragmentManager().isDestroyed()) ft.commitAllowingStateLoss();
  	
  	
  }
  
	/**
	 * Sets a fixed subject and appends a fixed footer after two blank lines to the given text.
	 */
	private Intent setDefaultShareIntent(String text) {
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "melvaLin - ein Witz für Dich");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text + "\n\n----------------------------\nPS: Hast Du das App bereits? Sonst hol es Dir unter www.witze-app.example oder im Android Play Store --> melvaLin");
		return shareIntent;
	}	
	
	
	/**
	 * Throws if called before the options menu exists. When the share item has no action provider,
	 * nothing is set.
	 */
	public void setShareTexts(String text){
		mShareActionProvider = (ShareActionProvider)
				optionsMenu.findItem(R.id.acton_share).getActionProvider();
		if (mShareActionProvider != null ) {
			mShareActionProvider.setShareIntent(setDefaultShareIntent(text)); 
  	}			
	}
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getSupportMenuInflater().inflate(R.menu.main, menu);
      
      optionsMenu = menu;
      
      return true;
  }
  
  
  /**
   * Boolean for storing if the sync is currently active or not. This is updated via {@link #setRefreshActionButtonState}
   */
  Boolean syncActive = false;
  
  /**
	 * Set the state of the Actionbar Refresh-Button, which is occupied by an ActionProgressBar while a Sync is running
	 * @param refreshing <b>true</b> if the sync is running and the progressbar must be shown, <b>false</b> if not
	 */
  public void setRefreshActionButtonState(boolean refreshing) {
  	
  	// Stored before the menu is touched, so the state is kept even if the menu does not exist yet.
  	syncActive = refreshing;
  	
  	if (optionsMenu != null) {
      final MenuItem refreshItem =optionsMenu
          .findItem(R.id.action_dosync);
      if (refreshItem != null) {
          if (refreshing) {
              refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
          } else {
              refreshItem.setActionView(null);
              
              // Only the false branch hides the full-screen loader; it is never shown again here,
              // and it stays visible if the refresh item is missing.
              this.llMainLoaderLayout.setVisibility(View.GONE);
          }
      } else {
          Log.e("setRefreshActionButtonState", "refreshItem NULL");
      }
  	}
  	else {
  		Log.e("setRefreshActionButtonState", "NOT FOUND");
  	}
  	
  }
  
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
  
  /**
   * The hardware menu key toggles the drawer and is consumed; every other key goes to the default
   * handling.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
  	// menu button 

  	boolean result = false;
  	
  	switch(keyCode) {

  	case KeyEvent.KEYCODE_MENU:
  		result = true;
  		
  		if(mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
      	mDrawerLayout.closeDrawer(mDrawerMenu);
  		}
  		else {
  			mDrawerLayout.openDrawer(mDrawerMenu);
  		}
  		
  		break;
  	default:
  		result = super.onKeyUp(keyCode, event);
  		break;
  	}

  	return result;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	
  	// True marks the three items handled here; anything else returns what the superclass returns.
  	boolean result = true;
  	
  	switch(item.getItemId()) {
  	
  	case android.R.id.home:
  		if(mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
      	mDrawerLayout.closeDrawer(mDrawerMenu);
  		}
  		else {
  			mDrawerLayout.openDrawer(mDrawerMenu);
  		}
  		
  		break;
  	case R.id.action_dosync:
  		
  		doSync();
  		
			break;
  		
  	case R.id.action_create_new_joke:
  		
  		openNewJokeActivity();
  		
  		break;
  		
  	default:
  		result = super.onOptionsItemSelected(item);
  	}
  	
  	return result;
  }
  
  public void openNewJokeActivity() {
  	Intent intent = new Intent(this, CreateJokeActivity.class);
  	
    startActivityForResult(intent, 1);
  }
  
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Sync the toggle state after onRestoreInstanceState has occurred.
      mDrawerToggle.syncState();
  }
	
  @Override
  protected void onSaveInstanceState(Bundle outState) {
  	// Saves the DataStore's copy, which loadFragment keeps in step with the config.
  	outState.putLong("selectedCategoryID", dataStore.selectedCategoryID);
  	
  	super.onSaveInstanceState(outState);
  }
  
	@Override
	public void onStart() {
		super.onStart();
		
		EasyTracker.getInstance(this).activityStart(this);
	}

  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }	

  /**
   * Sets the screen name on the shared tracker, so it also applies to later hits, and then sends
   * an app-view hit.
   */
  public void trackScreen(String screen) {
    Tracker easyTracker = EasyTracker.getInstance(this);

  // Set the screen name on the tracker.
  
  easyTracker.set(Fields.SCREEN_NAME, screen);
  
  // Send a screenview to Google Analytics.
  easyTracker.send(MapBuilder
      .createAppView()
      .build()
      );

  
	}  
  
	private AdView adView = null;
	
  public void initAds() {
  	
  	adView = (AdView) findViewById(R.id.adView);
  	
  	// Requests from the emulator and from the listed device IDs are served test ads by the ads
  	// library.
  	AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("4a131cbfccc8b647").addTestDevice("ecf3b58e8b766957").build();

  	adView.loadAd(adRequest);

  	
  	// The ad view is only made visible once an ad has loaded.
  	adView.setAdListener(new AdListener() {
  		public void onAdLoaded() {
  			adView.setVisibility(View.VISIBLE);
  			super.onAdLoaded();
  		}	
  	});
  }

	
  public void _toast(String text) {
  	_toast(text, false);
  }
  
  /**
   * showLong is unboxed, so a null value throws instead of defaulting to a short toast.
   */
  public void _toast(String text, Boolean showLong) {

  	
    Toast.makeText(this, text, showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    
  }
  
	/**
	 * Sync Progress Dialog
	 */
	LinearLayout llMainLoaderLayout;
	TextView txtLoadingDataStatus;
	
	
  public void doSync() {
  	
  	// Turns off the window's indeterminate progress through both the ActionBarSherlock and
  	// platform calls; progress is shown in the refresh item instead.
  	setSupportProgressBarIndeterminateVisibility(false);
  	setProgressBarIndeterminateVisibility(false);
  	
  	setRefreshActionButtonState(true);
  	
      // A new task is made on each call because an AsyncTask can be executed only once.
      Syncer sync = new Syncer(this);
      sync.setSyncListener(new SyncListener() {
  			public void onSyncStart() {
  			}
  			// Order matters: the category list is rebuilt first, then the button is reset, then
  			// the pager is reloaded if needed, and last the rating download starts. That download
  			// runs while the button already shows idle.
  			public void onSyncSuccessfull() {
  				
  				initCategories();
  				
  				setRefreshActionButtonState(false);
  				
  				if(reloadAfterSync) {
  					
  					loadFragment(FRAGMENT_JOKES_PAGER);
  					
  				}
  				
  				doDownloadRatings();
  			}
  			
  			// A failed sync shows the error and resets the button but starts no rating download.
  			public void onSyncError(String error) {
  				showErrorDialog("Aktualisierung fehlgeschlagen.\nFehler: " + error);
  				setRefreshActionButtonState(false);
  			}
      });
  		
      sync.execute();
  }

  /**
	 * Interface Definition for a callback to be invoked when the sync is done
	 */
	public interface SyncListener {

		/**
		 * Called when the async task starts
		 */
		void onSyncStart();

		/**
		 * Called when the sync did not fail
		 */
		void onSyncSuccessfull();

		/**
		 * Called when the sync is failed
		 * 
		 * @param error
		 *            the error message
		 */
		void onSyncError(String error);
	}

	
	/**
	 * Downloads jokes with its own DatabaseHelper. Status texts from SyncUtilities are passed
	 * through publishProgress, so onProgressUpdate writes them to the loader text on the main
	 * thread.
	 */
	public class Syncer extends
	AsyncTask<Void, String, Boolean> {
		SyncListener mListener = null;
		public String lastError;
		SyncUtilities conn;

		public Syncer(Context c) {
			conn = new SyncUtilities(c, new DatabaseHelper(c));
			
	  	conn.setStatusListener(new SyncUtilities.StatusListener() {
				
				public void onStatusChange(String statusText) {
					publishProgress(statusText);
				}
			});
			
			lastError = "";
		}

		public void setSyncListener(SyncListener listener) {
			mListener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (mListener != null) {
				// Runs on the background thread, so a listener must not touch views in
				// onSyncStart.
				mListener.onSyncStart();
			}

			Boolean syncResult = conn.downloadJokes();
			// lastError is copied from the connection only on failure and otherwise stays the
			// empty string set in the constructor.
			if (syncResult == false) {
				lastError = conn.lastError;
				return false;
			}
			
			return true;
		}

		@Override
		protected void onProgressUpdate(String... update) {
			setStatusText(update[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mListener != null) {
				if (result)
					mListener.onSyncSuccessfull();
				else
					mListener.onSyncError(lastError);
			}
		}
	}
	
	void setStatusText(String text) {
		this.txtLoadingDataStatus.setText(text);
	}
	
	
	
	/**
	 * Send a joke rating to the server and store it locally on success
	 * @param jokeID
	 *            the rated joke
	 * @param ratingValue
	 *            the rating given by the user
	 */
	public void doRate(final int jokeID, final int ratingValue) {
		setRefreshActionButtonState(true);
		
      RatingTask ratingTask = new RatingTask(this, jokeID, ratingValue);
      ratingTask.setSyncListener(new SyncListener() {
  			public void onSyncStart() {
  			}
  			public void onSyncSuccessfull() {  				
  				_toast("Bewertung gespeichert");
  				// The server gets the raw rating, but the local copy is scaled by 20: a rating of
  				// 4 is saved as 80.
  				Joke.saveRating(db, jokeID, ratingValue * 20);
  				setRefreshActionButtonState(false);
  			}
  			
  			public void onSyncError(String error) {
  				setRefreshActionButtonState(false);
  				showErrorDialog("Bewertung konnte nicht gespeichert werden. \nFehler: " + error);
  			}
      });
  		
      ratingTask.execute();
	}
	
	
	/**
	 * Called after a successful joke sync. Both outcomes reset the refresh button, and a failure
	 * is only logged.
	 */
	public void doDownloadRatings() {
		
    RatingDownloadTask ratingDownloadTask = new RatingDownloadTask(this);
    ratingDownloadTask.setSyncListener(new SyncListener() {
			public void onSyncStart() {
			}
			public void onSyncSuccessfull() {  				
				setRefreshActionButtonState(false);
			}
			
			public void onSyncError(String error) {
				setRefreshActionButtonState(false);
				Log.e("RatingDownloadTask failed", error);
			}
    });
		
    ratingDownloadTask.execute();
    
	}
	
	
	public class RatingTask extends AsyncTask<Void, Void, Boolean> {
		SyncListener mListener = null;
		public String lastError;
		SyncUtilities conn;
		int ratingValue;
		int jokeID;
		
		public RatingTask(Context c, int jokeID, int ratingValue) {
			// Unlike the other two tasks, this one uses the activity's own DatabaseHelper.
			conn = new SyncUtilities(c, db);
			
			lastError = "";
			this.ratingValue = ratingValue;
			this.jokeID = jokeID;
		}

		public void setSyncListener(SyncListener listener) {
			mListener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (mListener != null) {
				mListener.onSyncStart();
			}

			Boolean syncResult = conn.sendJokeRating(jokeID, ratingValue);
			if (syncResult == false) {
				lastError = conn.lastError;
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mListener != null) {
				if (result)
					mListener.onSyncSuccessfull();
				else
					mListener.onSyncError(lastError);
			}
		}
	}
	
	public class RatingDownloadTask extends AsyncTask<Void, Void, Boolean> {
		SyncListener mListener = null;
		public String lastError;
		SyncUtilities conn;
		
		public RatingDownloadTask(Context c) {
			conn = new SyncUtilities(c, new DatabaseHelper(c));
			
			lastError = "";
		}

		public void setSyncListener(SyncListener listener) {
			mListener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (mListener != null) {
				mListener.onSyncStart();
			}

			// Same success and error flow as Syncer, but calls updateRatings and publishes no
			// status text.
			Boolean syncResult = conn.updateRatings();
			if (syncResult == false) {
				lastError = conn.lastError;
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mListener != null) {
				if (result)
					mListener.onSyncSuccessfull();
				else
					mListener.onSyncError(lastError);
			}
		}
	}
	
	
	
	public void showErrorDialog(String errorText) {
  	showErrorDialog("Fehler", errorText);
	}
	
	public void showErrorDialog(String errorTitle, String errorText) {
		// Create and show the dialog.
		ErrorDialog dialog = ErrorDialog.newInstance(errorTitle, errorText);
    // Allowing state loss lets the dialog be added after onSaveInstanceState; nothing is shown
    // once the fragment manager is destroyed.
    if (!getSupportFragmentManager().isDestroyed()) getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
	}
	
	
	/**
	 * Show an Error Dialog. Used if we have sync errors
	 * 
	 */
  public static class ErrorDialog extends SherlockDialogFragment {
  	
  	String dialogTitle;
  	
	  /**
	   * Create a new instance of ErrorDialog, providing title and text
	   * as arguments.
	   */
	  public static ErrorDialog newInstance(String dialogTitle, String dialogText) {
	      ErrorDialog frag = new ErrorDialog();
	      Bundle args = new Bundle();
	      args.putString("dialogTitle", dialogTitle);
	      args.putString("dialogText", dialogText);
	      // Title and text go into the arguments bundle, so they are still there when the
	      // framework recreates the fragment.
	      frag.setArguments(args);
	      return frag;
	  }

  	
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
          // Use the Builder class for convenient dialog construction
          String dialogTitle = getArguments().getString("dialogTitle");
          String dialogText = getArguments().getString("dialogText");
          
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setIcon(R.drawable.ic_action_error)
          				.setTitle(dialogTitle)
                 .setMessage(dialogText)
                 .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                     // Does nothing itself; the dialog closes on the button press by AlertDialog's
                     // default behaviour.
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }
                 }
              );
          // Create the AlertDialog object and return it
          return builder.create(); 
      }
  }

}
