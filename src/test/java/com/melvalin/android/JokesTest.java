/*
 * Robolectric tests of MainActivity's reading screen after a first sync from the local jokes
 * server: the joke pager with its arrows, the category drawer, rating and sharing. The helpers
 * find what a user would see. idle advances the main looper and draws the window so that
 * animations finish, page matches the pager's current index to the text of a loaded joke, and
 * chooseCategory clicks a drawer entry. The tests compare the visible texts with the stored
 * config, the loaded jokes and the server's vote counts. Some tests stop the server or delete a
 * joke first, to check the error dialogs.
 */
package com.melvalin.android;

import static com.melvalin.android.JokesServerRule.dialogMessage;
import static com.melvalin.android.JokesServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvalin.fragments.FragmentJokes;
import com.melvalin.types.Category;
import com.melvalin.types.Joke;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JokesTest {
	@Rule
	public final JokesServerRule rule = new JokesServerRule();

	/** Runs the main looper and draws the window, so that the drawer's and the pager's animations end. */
	static void idle(MainActivity activity) {
		// The bitmap matches the window's size and is thrown away; only the drawing, which lets
		// animations advance, matters.
		View window = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		// Three rounds of 500 ms of looper time and one draw each, 1.5 seconds in all.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			window.draw(canvas);
		}
	}

	/** The page the pager shows now. */
	static View page(MainActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The pager's children are not kept in item order, so the current page is found by text:
		// the joke at getCurrentItem in the category's loaded list.
		String current = Joke.loadJokes(activity.db, activity.dataStore.selectedCategoryID).get(pager.getCurrentItem()).text;
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (text(pager.getChildAt(i), R.id.txtJokeText).equals(current)) return pager.getChildAt(i);
		}
		// Fails when no child shows that joke, for example while a page is not yet laid out.
		throw new AssertionError("no page at " + pager.getCurrentItem());
	}

	static String text(View view, int id) {
		// The text is trimmed so that whitespace around it in the view doesn't affect comparisons.
		return ((TextView) view.findViewById(id)).getText().toString().trim();
	}

	static void chooseCategory(MainActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lstCategories);
		// getView with a null convertView builds a row for the click, and the position also serves
		// as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle(activity);
	}

	@Test
	public void readPagesBestRatedFirstWithArrowsAndKeptPage() throws Exception {
		MainActivity activity = JokesServerRule.startAndSync();
		View back = activity.findViewById(R.id.imgBack), forward = activity.findViewById(R.id.imgForward);
		// The first page of category 1 has 3 ratings averaging 4.7, and a later page has 0
		// ratings, so the best-rated joke comes first.
		assertTrue(text(page(activity), R.id.txtJokeText).startsWith("Sagt der Tisch"));
		assertEquals("Allgemein", text(page(activity), R.id.txtCategory));
		assertEquals("Bewertungen: 3 - Durchschnitt: 4.7", text(page(activity), R.id.txtRatings));
		// The back arrow is hidden on the first page.
		assertEquals(View.GONE, back.getVisibility());

		forward.performClick();
		idle(activity);
		assertTrue(text(page(activity), R.id.txtJokeText).startsWith("Warum nehmen Geister"));
		assertEquals(View.VISIBLE, back.getVisibility());
		forward.performClick();
		idle(activity);
		assertEquals("Bewertungen: 0 - Durchschnitt: 0.0", text(page(activity), R.id.txtRatings));
		// After two forward clicks the pager is on index 2, and the forward arrow is hidden there,
		// so this category has three jokes.
		assertEquals(View.GONE, forward.getVisibility());
		back.performClick();
		idle(activity);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

		// Switching to category 2 and back returns to index 1, "Warum nehmen Geister", so each
		// category keeps its page.
		chooseCategory(activity, 2);
		assertEquals("Beamte", text(page(activity), R.id.txtCategory));
		chooseCategory(activity, 0);
		assertTrue(text(page(activity), R.id.txtJokeText).startsWith("Warum nehmen Geister"));
	}

	@Test
	public void chooseCategoryFromDrawerKeepsIt() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = JokesServerRule.startAndSync(controller);
		ListAdapter categories = ((ListView) activity.findViewById(R.id.lstCategories)).getAdapter();
		// Three categories; position 0 is "Allgemein", as the first test's page shows.
		assertEquals(3, categories.getCount());
		assertEquals("Ärzte", ((Category) categories.getItem(1)).text);
		assertEquals("Beamte", ((Category) categories.getItem(2)).text);

		chooseCategory(activity, 2);
		// The choice is stored as the string "2", and after recreation dataStore reads it back as
		// the int 2.
		assertEquals("2", activity.db.getConfig("selectedCategoryID"));
		// Category 2 has a single joke.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());

		activity = controller.recreate().get();
		assertEquals(2, activity.dataStore.selectedCategoryID);
		idle(activity);
		assertEquals("Beamte", text(page(activity), R.id.txtCategory));

		// Switching to the FRAGMENT_JOKES fragment keeps the selected category.
		activity.loadFragment(MainActivity.FRAGMENT_JOKES);
		idle(activity);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FragmentJokes);
		assertEquals("Beamte", text(page(activity), R.id.txtCategory));
	}

	@Test
	public void drawerOpensFromButtonsAndMenuKey() throws Exception {
		MainActivity activity = JokesServerRule.startAndSync();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View menu = activity.findViewById(R.id.rl_menu);
		for (int button : new int[] { R.id.btnShowCategories, R.id.btnShowCategories2 }) {
			activity.findViewById(button).performClick();
			idle(activity);
			assertTrue(drawer.isDrawerOpen(menu));
			// The menu key closes the drawer that the button just opened.
			activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
			idle(activity);
			assertTrue(!drawer.isDrawerOpen(menu));
		}
	}

	@Test
	public void rateSendsVoteAndKeepsRating() throws Exception {
		MainActivity activity = JokesServerRule.startAndSync();
		RatingBar ratingBar = (RatingBar) page(activity).findViewById(R.id.ratingBar);
		// Calls the listener directly with fromUser true, as a user's tap would.
		ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 4f, true);
		waitFor(() -> "Bewertung gespeichert".equals(ShadowToast.getTextOfLatestToast()));
		// Four votes: the three seeded ones plus this one.
		assertEquals(4, rule.server.voteCount(1));
		// 4 stars are stored as 80, that is 4 × 20.
		assertEquals(80, MainActivityTest.joke(activity, 1).myRating);

		activity.loadFragment(MainActivity.FRAGMENT_JOKES_PAGER);
		idle(activity);
		// After the fragment is reloaded, the bar again shows 4 stars, taken from the stored 80.
		assertEquals(4f, ((RatingBar) page(activity).findViewById(R.id.ratingBar)).getRating(), 0f);
	}

	@Test
	public void rateDeletedJokeShowsErrorAndKeepsNothing() throws Exception {
		MainActivity activity = JokesServerRule.startAndSync();
		// The joke is deleted only on the server; without a sync the app still shows it and can
		// rate it.
		rule.server.deleteJoke(1);
		RatingBar ratingBar = (RatingBar) page(activity).findViewById(R.id.ratingBar);
		ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 2f, true);
		assertEquals("Bewertung konnte nicht gespeichert werden. \nFehler: NO JOKE ID", dialogMessage());
		// A failed vote leaves the stored rating at 0.
		assertEquals(0, MainActivityTest.joke(activity, 1).myRating);
	}

	@Test
	public void rateErrorAfterLeavingShowsOnReturn() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = JokesServerRule.startAndSync(controller);
		rule.server.stop();
		// Rates joke 1 with 2 stars while the server is down.
		activity.doRate(1, 2);
		// Stopping before the task reports back checks that the error waits for the resume.
		controller.pause().saveInstanceState(new Bundle()).stop();
		JokesServerRule.waitForTasks();
		controller.restart().resume();
		assertEquals("Bewertung konnte nicht gespeichert werden. \nFehler: " + activity.getString(R.string.error_no_connection_to_server),
				dialogMessage());
	}

	@Test
	public void shareCarriesCurrentJoke() throws Exception {
		MainActivity activity = JokesServerRule.startAndSync();
		activity.findViewById(R.id.imgForward).performClick();
		idle(activity);
		// shareIntent is private and is read by reflection. The same object is checked again after
		// the category changes, so MainActivity updates this instance.
		Field field = MainActivity.class.getDeclaredField("shareIntent");
		field.setAccessible(true);
		Intent share = (Intent) field.get(activity);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// After one forward click, the share text begins with the joke at index 1 of category 1.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(Joke.loadJokes(activity.db, 1).get(1).text));

		// For category id 4, which the drawer's three entries don't include, the share text begins
		// with two newlines and dashes, so no joke text comes before them.
		activity.loadFragment(MainActivity.FRAGMENT_JOKES_PAGER, Category.loadCategory(activity.db, 4));
		idle(activity);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n----"));
	}
}
