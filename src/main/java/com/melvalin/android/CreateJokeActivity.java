/*
 * Lets the user write a joke, pick a category and enter a name, then submit it in the background.
 * The draft text, category id and username are kept as config entries through the database helper.
 * loadJokeData restores them on creation, storeJokeData writes them back when the activity is
 * destroyed, and emptyJoke clears the text and category. sendJoke requires at least 20 trimmed
 * characters, then runs CreateJokeTask, which calls SyncUtilities off the main thread and reports
 * back through a MainActivity.SyncListener. On success the draft is cleared and the activity
 * finishes with RESULT_OK; on failure an ErrorDialog fragment is shown.
 */
package com.melvalin.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.renromex.adapter.AdapterCategories;
import com.renromex.helper.DatabaseHelper;
import com.renromex.sync.SyncUtilities;
import com.melvalin.types.Category;

import java.util.List;

public class CreateJokeActivity extends SherlockFragmentActivity {

	public DatabaseHelper db;
	private Spinner spinnerCat;
	private EditText txtJoke, txtUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// db is created first because initSpinner and loadJokeData both read from it.
		db = new DatabaseHelper(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_joke);
		
		setTitle(getResources().getString(R.string.app_name_short));
		getSupportActionBar().setSubtitle(getResources().getString(R.string.new_joke_titletext));
	
		txtJoke = (EditText) findViewById(R.id.txtJoke);
		txtUsername = (EditText) findViewById(R.id.txtUsername);
		spinnerCat = (Spinner) findViewById(R.id.spinnerCat);
		
		txtJoke.addTextChangedListener(new TextWatcher () {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				
				// The colour follows the untrimmed length while sendJoke counts trimmed length, so
				// 18 letters plus two spaces shows green but is still rejected on send.
				if (s.length() >= 20) {
					txtJoke.setBackgroundColor(getResources().getColor(R.color.light_green));
				} else {
					txtJoke.setBackgroundColor(getResources().getColor(android.R.color.white));
				}
			}
		});
		
		// initSpinner must run before loadJokeData, which casts and walks the adapter set here.
		initSpinner();
		loadJokeData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.menu_create_joke, menu);
		return true;
	}
	
	private void initSpinner() {

		List<Category> catList = Category.loadCategories(db);
		spinnerCat.setAdapter(new AdapterCategories(this, R.layout.list_item_category_menu, catList, false));
	}
	
	private void loadJokeData() {
		
		txtJoke.setText(db.getConfig("CREATE_JOKE_TEXT", ""));
		txtUsername.setText(db.getConfig("CREATE_JOKE_USERNAME", ""));
		
		// With no stored value the id is 0; if no category has the stored id, the loop finds
		// nothing and the spinner keeps its initial position.
		int selectedID = Integer.valueOf(db.getConfig("CREATE_JOKE_CAT", "0"));
		AdapterCategories adapter = (AdapterCategories) spinnerCat.getAdapter();
		
		for (int i=0; i<adapter.getCount();i++) {

			Category category = adapter.getItem(i);
			if (category.catID == selectedID) {
				spinnerCat.setSelection(i);
				break;
			}
		}
	}
	
	public void storeJokeData() {
		
		String joke = txtJoke.getText().toString();
		// Reads the Category from the selected row view's tag, so this needs a selected row whose
		// view the adapter tagged with its Category.
		Category selCategory = (Category) spinnerCat.getSelectedView().getTag();
		
		db.setConfig("CREATE_JOKE_TEXT", joke);
		db.setConfig("CREATE_JOKE_CAT", String.valueOf(selCategory.catID));
		db.setConfig("CREATE_JOKE_USERNAME", txtUsername.getText().toString());
		
		// Drafts with empty text are saved without a toast.
		if (joke.length() > 0) Toast.makeText(CreateJokeActivity.this, "Der Text wurde zwischengespeichert", Toast.LENGTH_SHORT).show();
	}
	
	public void emptyJoke() {
		
		txtJoke.setText("");
		// Passing false selects the first entry without animation; the username is left as is, so
		// the next joke reuses it.
		spinnerCat.setSelection(0, false);
		db.setConfig("CREATE_JOKE_TEXT", "");
		db.setConfig("CREATE_JOKE_CAT", "0");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, including cancel, so the draft survives; after a successful send,
		// emptyJoke has already cleared the text before this stores it.
		storeJokeData();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handled items report true; unknown ids fall through to the superclass result.
		boolean rc = true;
		
		switch (item.getItemId()) {
	        case R.id.action_send_joke:
	        	sendJoke();
	            break;
	        case R.id.action_discard:
	        	emptyJoke();
	            break;
	        case R.id.action_cancel:
	        	setResult(RESULT_CANCELED);
	        	finish();
	        	break;
	        default:
	        	rc = super.onOptionsItemSelected(item);
		}
		
		return rc;
	}
	
	private void sendJoke() {
		
		Category selCategory = (Category) spinnerCat.getSelectedView().getTag();
		String joke = txtJoke.getText().toString();
		String user = txtUsername.getText().toString();
		
		// The username is stored before validation, so it is kept even when sending is refused.
		db.setConfig("CREATE_JOKE_USERNAME", user);
		
		// Only the trimmed text is measured, so leading and trailing whitespace does not count
		// toward the 20-character minimum.
		if (joke.trim().length() < 20) {
			showErrorDialog("Der Joke kann noch nicht versendet werden.\nBitte gib mindestens 20 Zeichen an.");
		} else {
			
			CreateJokeTask tsk = new CreateJokeTask(CreateJokeActivity.this, selCategory.catID, joke, selCategory.text, user);
					tsk.setSyncListener(new MainActivity.SyncListener(){

						@Override
						public void onSyncStart() {
						}
						
						@Override
						public void onSyncSuccessfull() {
							
							// Called from onPostExecute, so it runs on the UI thread and may touch
							// views and finish the activity.
							_toast("Joke übermittelt, danke!\n\nWir werden den Joke prüfen und freischalten.", true);
							emptyJoke();
							
							setResult(RESULT_OK);							
							finish();
						}
						
						@Override
						public void onSyncError(String error) {
							
							showErrorDialog("Der Joke konnte nicht übermittelt werden. \nFehler: " + error);
						}
					});
			
			tsk.execute();
		}
	}
	
	/**
	 * A non-static inner class, so it uses the activity's db for its SyncUtilities.
	 */
	public class CreateJokeTask extends AsyncTask<Void, Void, Boolean> {

		SyncUtilities conn;
		public String lastError;
		MainActivity.SyncListener mListener = null;
		String jokeText, jokeCategoryText, userName;
		int jokeCategoryID;
		
		public CreateJokeTask(Context c, int jokeCategoryID, String jokeText, String jokeCategoryText, String userName) {
			
			this.conn = new SyncUtilities(c, db);
			this.lastError = "";
			
			this.jokeCategoryID = jokeCategoryID;
			this.jokeCategoryText = jokeCategoryText;
			this.jokeText = jokeText;
			this.userName = userName;
		}

		public void setSyncListener(MainActivity.SyncListener listener) {
			this.mListener = listener;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean rc = true;
			// onSyncStart is invoked here inside doInBackground, so it runs on the worker thread,
			// not the UI thread.
			if (this.mListener != null) this.mListener.onSyncStart();
			
			Boolean syncResult = this.conn.sendNewJoke(this.jokeCategoryID, this.jokeText, this.jokeCategoryText, this.userName);
			
			// On failure, conn's lastError is copied so onPostExecute can hand it to onSyncError.
			if (!syncResult) {
				this.lastError = this.conn.lastError;
				rc = false;
			}
			
			return rc;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			
			// Without a listener, the result is dropped.
			if (this.mListener != null) {
				if (result) {
					this.mListener.onSyncSuccessfull();
				} else {
					this.mListener.onSyncError(lastError);
				}
			}
		}
	}
	
	public void _toast(String text) {
		_toast(text, false);
	}
	
	public void _toast(String text, Boolean showLong) {
		Toast.makeText(CreateJokeActivity.this, text, showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
	
	public void showErrorDialog(String errorText) {
		showErrorDialog("Fehler", errorText);
	}
	
	public void showErrorDialog(String errorTitle, String errorText) {

		FragmentManager fm = getSupportFragmentManager();
		ErrorDialog d = ErrorDialog.newInstance(errorTitle, errorText);
		// commitAllowingStateLoss lets the dialog be added even after the activity saved its
		// state, for example when the task finishes while the app is in the background. Nothing is
		// shown once the fragment manager is destroyed.
		if (!fm.isDestroyed()) fm.beginTransaction().add(d, null).commitAllowingStateLoss(); 
	}
	
	public static class ErrorDialog extends SherlockDialogFragment {

		String dialogTitle;
		
	    /**
	     * Title and text travel in the arguments bundle, so they are still available when the
	     * framework recreates the fragment.
	     */
	    public static ErrorDialog newInstance(String dialogTitle, String dialogText) {

	    	ErrorDialog frag = new ErrorDialog();
	        Bundle args = new Bundle();
	        args.putString("dialogTitle", dialogTitle);
	        args.putString("dialogText", dialogText);
	        frag.setArguments(args);
	        return frag;
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	
	    	String dialogTitle = getArguments().getString("dialogTitle");
	    	String dialogText = getArguments().getString("dialogText");
	    	
	        return new AlertDialog.Builder(getActivity())
	            .setIcon(R.drawable.ic_action_error)
	            .setTitle(dialogTitle)
	            .setMessage(dialogText)
	            .setPositiveButton(R.string.alert_dialog_ok,
	                new DialogInterface.OnClickListener() {
	                    // The OK button needs no action because AlertDialog dismisses itself when
	                    // a button is clicked.
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                }
	            )
	            .create();
	    }
	}
}
