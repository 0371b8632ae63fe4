package com.melvalin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.melvalin.fragments.FragmentJokesPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startWithoutServerShowsPagerAndErrorDialog() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("melvaLin", activity.getTitle().toString());
		assertEquals("Witze für jeden Tag", activity.getSupportActionBar().getSubtitle().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FragmentJokesPager);
		long end = System.currentTimeMillis() + 20000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Aktualisierung fehlgeschlagen.\nFehler: " + activity.getString(R.string.error_no_connection_to_server),
				shadowOf(dialog).getMessage().toString());
	}
}
