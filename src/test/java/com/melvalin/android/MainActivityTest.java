package com.melvalin.android;

import static com.melvalin.android.JokesServerRule.dialogMessage;
import static com.melvalin.android.JokesServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalin.fragments.FragmentJokesPager;
import com.melvalin.types.Category;
import com.melvalin.types.Joke;
import com.renromex.helper.DatabaseHelper;
import com.renromex.sync.SyncUtilities;
import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.management.ManagementFactory;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final JokesServerRule rule = new JokesServerRule();

	/**
	 * Gives null for a joke that is not in the database, which the sync test uses to check
	 * deletions.
	 */
	static Joke joke(MainActivity activity, int jokeID) {
		for (Joke joke : Joke.loadJokes(activity.db)) {
			if (joke.jokeID == jokeID) return joke;
		}
		return null;
	}

	@Test
	public void startWithoutServerShowsPagerAndErrorDialog() throws Exception {
		// Stopped before the activity starts, so the first sync fails.
		rule.server.stop();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("melvaLin", activity.getTitle().toString());
		assertEquals("Witze für jeden Tag", activity.getSupportActionBar().getSubtitle().toString());

		// Even after a failed sync, the pager fragment is loaded within the first second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FragmentJokesPager);
		assertEquals("Aktualisierung fehlgeschlagen.\nFehler: " + activity.getString(R.string.error_no_connection_to_server),
				dialogMessage());
	}

	@Test
	public void rotatingAndLeavingInTheFirstSecondStillLoadsThePager() throws Exception {
		// The activity is recreated and stopped before any idle, all inside the first second after
		// start.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
		controller.pause().saveInstanceState(new Bundle()).stop();
		MainActivity activity = JokesServerRule.startAndSync(controller);
		controller.restart().resume();
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void repeatedRatingDownloadsLeaveNoConnectionOpen() throws Exception {
		// This cast works only on JVMs whose bean is the Unix one; elsewhere it throws
		// ClassCastException.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		SyncUtilities sync = new SyncUtilities(RuntimeEnvironment.getApplication(), new DatabaseHelper(RuntimeEnvironment.getApplication()));
		assertTrue(sync.downloadJokes());
		long before = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++) assertTrue(sync.updateRatings());
		// Each of the 20 downloads leaving a connection open would add at least 20 descriptors;
		// fewer than 10 leaves room for other noise.
		assertTrue(os.getOpenFileDescriptorCount() < before + 10);
	}

	@Test
	public void configKeySavedWithoutValueTakesALaterValue() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// A key first saved with a null value must still take the later value.
		db.setConfig("CREATE_JOKE_USERNAME", null);
		db.setConfig("CREATE_JOKE_USERNAME", "Erna");
		assertEquals("Erna", db.getConfig("CREATE_JOKE_USERNAME"));
	}

	@Test
	public void firstSyncFillsDatabaseDrawerAndPager() throws Exception {
		MainActivity activity = JokesServerRule.startAndSync();
		// 5 jokes in all, 3 of them in "Allgemein".
		assertEquals(5, Joke.loadJokes(activity.db).size());
		assertEquals("1", activity.db.getConfig("selectedCategoryID"));
		String status = ((TextView) activity.findViewById(R.id.txtLoadingDataStatus)).getText().toString();
		// The status line keeps the last "Speichere Witz n von 5" step.
		assertTrue(status, status.matches("Speichere Witz \\d von 5"));

		ListView drawer = (ListView) activity.findViewById(R.id.lstCategories);
		assertEquals(3, drawer.getAdapter().getCount());
		Category first = (Category) drawer.getAdapter().getItem(0);
		assertEquals("Allgemein", first.text);
		assertEquals(3, first.numberOfJokes);

		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());

		Joke best = joke(activity, 1);
		assertEquals(93, best.globalRatingAVG);
		assertEquals(3, best.globalRatingCNT);
	}

	@Test
	public void syncOnDemandBringsOnlyChangesAndRatings() throws Exception {
		final MainActivity activity = JokesServerRule.startAndSync();
		// Joke 5 is deleted only locally; an on-demand sync brings only changes, so it does not
		// return.
		activity.db.execSQL("DELETE FROM jokes WHERE nid = 5");
		rule.server.deleteJoke(2);
		// A single vote of 4 stars on joke 3 gives globalRatingAVG 80 with globalRatingCNT 1.
		assertTrue(new SyncUtilities(activity, activity.db).sendJokeRating(3, 4));

		activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.action_dosync));
		// While the sync runs, the sync item shows a progress action view, which is removed when
		// it ends (543).
		assertNotNull(activity.optionsMenu.findItem(R.id.action_dosync).getActionView());
		// Waits for the ratings too, since they arrive after the sync itself.
		waitFor(() -> !activity.syncActive && joke(activity, 3).globalRatingCNT == 1);

		assertNull(activity.optionsMenu.findItem(R.id.action_dosync).getActionView());
		assertNull(joke(activity, 2));
		assertNull(joke(activity, 5));
		assertEquals(80, joke(activity, 3).globalRatingAVG);
	}
}
