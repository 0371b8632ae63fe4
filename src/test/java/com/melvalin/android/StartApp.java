package com.melvalin.android;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalin.types.Category;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts MainActivity against the jokes server replacement; after the first sync
 * and the rating download, it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Rule
	public final JokesServerRule rule = new JokesServerRule();

	@Test
	public void start() throws Exception {
		// Waits for the first sync and the rating download before anything is printed.
		MainActivity activity = JokesServerRule.startAndSync();
		System.out.println(activity.getTitle() + " - " + activity.getSupportActionBar().getSubtitle());
		ListView categories = (ListView) activity.findViewById(R.id.lstCategories);
		for (int i = 0; i < categories.getCount(); i++) {
			Category category = (Category) categories.getItemAtPosition(i);
			System.out.println("  " + category.text + " (" + category.numberOfJokes + ")");
		}
		// At start the pager is on its first page, and child 0 is taken as that page without
		// matching its text as JokesTest.page does.
		View page = ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(0);
		for (int id : new int[] { R.id.txtCategory, R.id.txtJokeText, R.id.txtRatings }) {
			System.out.println(((TextView) page.findViewById(id)).getText().toString().trim());
		}
	}
}
