/*
 * Shows the jokes of the selected category one per page in a swipeable pager, and remembers the
 * last viewed page per category in the activity's config store. onCreate stores the hosting
 * MainActivity in a static field, which both the fragment and the nested static adapter use for
 * database reads, share text, navigation and rating calls. onCreateView loads the jokes, attaches
 * the adapter, restores the saved page, then wires the buttons and the page listener. Each page
 * change updates the arrow visibility, saves the position and, after a short delay, sets the share
 * text. The adapter builds one view per joke, with a random icon, a rating summary and a rating
 * bar that reports user ratings through the activity.
 */
package com.melvalin.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.melvalin.android.MainActivity;
import com.melvalin.android.R;
import com.melvalin.types.Joke;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FragmentJokesPager extends Fragment {

	/**
	 * Static so the static adapter can reach doRate without an outer instance. Each onCreate
	 * overwrites it, and onCreateView reads it, so onCreate must have run first.
	 */
	static MainActivity mainActivity;
	ViewPager pager;
	
	/**
	 * The adapter is given this same list reference, so setTitles and the adapter agree on the
	 * page count.
	 */
	List<Joke> jokeList;
	ImageView btnPrev, btnNext;
	
	/**
	 * Assigns the activity before super.onCreate. The cast fails if the host is not a
	 * MainActivity.
	 */
	public void onCreate(Bundle savedInstanceState) {
		mainActivity = (MainActivity) getActivity();

		mainActivity.trackScreen("FragmentJokesPager");
		
		super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_jokes_pager, null);
		
		this.pager = (ViewPager) layout.findViewById(R.id.pager);
		this.btnPrev = (ImageView) layout.findViewById(R.id.imgBack);
		this.btnNext = (ImageView) layout.findViewById(R.id.imgForward);
		
		Button btnAddJoke2 = (Button) layout.findViewById(R.id.btnAddJoke2);
		btnAddJoke2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.openNewJokeActivity();
			}
		});

		Button btnShowCategories2 = (Button) layout.findViewById(R.id.btnShowCategories2);
		btnShowCategories2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.openNavigationDrawer();
			}
		});
		
		ImageButton btnAddJoke = (ImageButton) layout.findViewById(R.id.btnAddJoke);
		btnAddJoke.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.openNewJokeActivity();
			}
		});

		ImageButton btnShowCategories = (ImageButton) layout.findViewById(R.id.btnShowCategories);
		btnShowCategories.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.openNavigationDrawer();
			}
		});
		
		jokeList = Joke.loadJokes(mainActivity.db, mainActivity.dataStore.selectedCategoryID);
		pager.setAdapter(new JokesPagerAdapter(getActivity(), jokeList));
		// Reads the saved page under a key such as "POS_BY_CAT_3", with "0" as the default. A
		// stored "5" opens the sixth joke. A non-numeric value makes Integer.valueOf throw.
		pager.setCurrentItem(Integer.valueOf(mainActivity.db.getConfig("POS_BY_CAT_" + mainActivity.dataStore.selectedCategoryID, "0")));
		// Attached after the restoring setCurrentItem, so the restore does not trigger
		// onPageSelected. That is why setTitles and the share text are set by hand further down.
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}  // should be blank to do NOTHING	
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}  // should remain blank to do NOTHING!
			@Override
			public void onPageSelected(int pos) {
				setTitles(pos);	
				storePosition(pos);
				// Taken at selection time, so the delayed runnable shares the text of the page
				// chosen then, even if the user swipes on within 300 ms. Each selection posts its
				// own runnable.
				final String jokeText = jokeList.get(pos).text;
				
				// share text is updated with a short delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mainActivity.setShareTexts(jokeText);
					}
				}, 300);
			}		
		});
		
		btnPrev.setClickable(true);
		btnPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrows are hidden on the first and last page by setTitles. ViewPager also
				// clamps an index outside its range.
				pager.setCurrentItem(pager.getCurrentItem() -1, true);
			}
		});
		
		btnNext.setClickable(true);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() +1, true);
			}
		});
		
		// Sets the arrow state for the restored page, since no page-change event fires for it.
		setTitles(pager.getCurrentItem());
		
		try {
			// An empty list yields empty share text. Any exception here is swallowed, so the view
			// is still returned.
			mainActivity.setShareTexts(jokeList.isEmpty() ? "" : jokeList.get(pager.getCurrentItem()).text);	
		} catch(Exception e) {};
		
		return layout;
	}
	
	/**
	 * Writes positions only for category IDs above zero. IDs of zero or below are never written
	 * here, so reading them falls back to whatever the config already holds, or to "0".
	 */
	private void storePosition(int pagerPosition) {
		if(mainActivity.dataStore.selectedCategoryID > 0) {
			Log.d("storePosition", mainActivity.dataStore.selectedCategoryID + " / " + pagerPosition);
			mainActivity.db.setConfig("POS_BY_CAT_" + String.valueOf(mainActivity.dataStore.selectedCategoryID), String.valueOf(pagerPosition));
		}
	}
	
	/**
	 * Turns the 0-based index into a 1-based one. With 5 jokes, index 0 gives 1 and hides Prev,
	 * and index 4 gives 5 ≥ 5 and hides Next. With an empty list, 1 ≥ 0 hides Next and 1 > 1
	 * fails, so Prev is hidden too.
	 */
	private void setTitles(int pagerPosition) {
		int totalPos = jokeList.size();
		int pos = pagerPosition + 1;
		
		btnPrev.setVisibility(pos > 1 ? View.VISIBLE : View.GONE);
		btnNext.setVisibility(pos >= totalPos ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Static nested class, so it holds no fragment reference and reaches the activity only through
	 * the static mainActivity.
	 */
	public static class JokesPagerAdapter extends PagerAdapter {
		
		Context ctx;
		List<Joke> data;
		/**
		 * Drawables loaded once per adapter. Each page picks one at random.
		 */
		List<Drawable> icons;
		/**
		 * Subtracted from every pager position. It stays 0 in this code, so the pager index equals
		 * the list index.
		 */
		int startPosition = 0;
		
		public JokesPagerAdapter(Context ctx, List<Joke> data) {
			this.ctx = ctx;
			this.data = data;
			
			this.icons = new ArrayList<Drawable>();
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smile_boss));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_adore));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_after_boom));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_ah));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_amazed));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_angry));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_bad_smelly));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_baffle));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_beat_brick));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_beat_plaster));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_beat_shot));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_beated));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_big_smile));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_burn_joss_stick));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_byebye));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_canny));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_choler));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_cold));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_confident));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_confuse));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_cool));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_cry));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_doubt));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_dribble));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_embarrassed));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_extreme_sexy_girl));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_feel_good));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_go));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_haha));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_hell_boy));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_hungry));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_look_down));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_matrix));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_misdoubt));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_nosebleed));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_oh));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_ops));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_pudency));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_rap));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_sad));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_sexy_girl));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_shame));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_smile));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_spiderman));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_still_dreaming));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_sure));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_surrender));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_sweet_kiss));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_sweat));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_tire));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_too_sad));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_waaaht));
			this.icons.add(ctx.getResources().getDrawable(R.drawable.smiley_what));
		}
		
		@Override
		public int getCount() {
			return data.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are identified by their root view, because instantiateItem returns that view
			// as the key.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(View collection, int pos) {
			pos = pos - startPosition;
			
			final Joke item = data.get(pos);
			
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.pager_view_joke, null);

			TextView jokeText = (TextView) layout.findViewById(R.id.txtJokeText);
			// Eight leading spaces indent the first line of the joke.
			jokeText.setText("        " + item.text);
			
			TextView ratings = (TextView) layout.findViewById(R.id.txtRatings);
			// The average is divided by twenty into stars: 70 becomes 3.5 and prints as "3.5".
			// String.format uses the default locale, so the decimal separator can be a comma.
			Float ratingAvg = (float) item.globalRatingAVG / 20;
			ratings.setText("Bewertungen: " + item.globalRatingCNT + " - Durchschnitt: " + String.format("%.01f", ratingAvg));
			
			TextView category = (TextView) layout.findViewById(R.id.txtCategory);
			// Same eight-space indent as the joke text.
			category.setText("        " + item.category.text);
			
			ImageView icon = (ImageView) layout.findViewById(R.id.imgHeaderImage);
			Random r = new Random();
			// nextInt gives 0 to size-1. A page gets a new icon each time the pager recreates it.
			int randomIconIndex = r.nextInt(this.icons.size());
			
			icon.setImageDrawable(icons.get(randomIconIndex));
				
			((ViewPager) collection).addView(layout);

			final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.ratingBar);
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
			// Layer 2 of a RatingBar's progress drawable is the filled-star layer, which is tinted
			// yellow. The cast requires the bar to use a LayerDrawable.
			stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
			// The handler below stores stars times twenty, so dividing by twenty gives stars back,
			// for example 60 becomes 3.
			ratingBar.setRating(item.myRating / 20);
			ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					// Ignores changes made in code, so only a user's touch sends a rating.
					if(fromUser) {
						// The cast applies before the multiplication, so 3.5 stars becomes 3 and
						// stores 60.
						item.myRating = (int) rating * 20;
						// The activity receives whole stars, not the times-twenty value kept on
						// the joke.
						mainActivity.doRate(item.jokeID, (int) rating);
					}
				}				
			});
			
			// This view is both what the pager shows and the key that isViewFromObject and
			// destroyItem receive.
			return layout;	
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);	
		}	
	}
}
