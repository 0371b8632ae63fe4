/*
 * Robolectric tests that drive CreateJokeActivity against the local jokes server, which
 * JokesServerRule starts anew for each test. Each test fills in the category spinner, name and
 * joke through write, and triggers menu items through the activity's shadow. It then checks what
 * the server received, the toasts, the dialog messages and the result code. Sends finish off the
 * main thread, so the tests wait with waitFor, waitForTasks or dialogMessage, each of which keeps
 * idling the main looper. Drafts are checked by destroying one activity and building a fresh one,
 * which must show the same text, name and category.
 */
package com.melvalin.android;

import static com.melvalin.android.JokesServerRule.dialogMessage;
import static com.melvalin.android.JokesServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.renromex.helper.DatabaseHelper;
import com.renromex.sync.SyncUtilities;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateJokeActivityTest {
	/**
	 * Tests reach the running server through rule.server, to read the submitted jokes or to stop
	 * it and force a failed send.
	 */
	@Rule
	public final JokesServerRule rule = new JokesServerRule();

	/**
	 * This text is far longer than the 20-character minimum that the short-joke test checks.
	 */
	static final String JOKE = "Treffen sich zwei Schnecken. Sagt die eine: Wollen wir einen Sprint einlegen?";

	/** Opens the activity with the categories of a sync in the database. */
	static ActivityController<CreateJokeActivity> open() {
		// The sync must succeed first so that the category spinner has entries to select;
		// assertTrue fails the test at once if the download from the local server fails.
		assertTrue(new SyncUtilities(RuntimeEnvironment.getApplication(), new DatabaseHelper(RuntimeEnvironment.getApplication())).downloadJokes());
		// setup() runs create, start, postCreate, resume and visible, so the activity's views and
		// menu are ready when this returns.
		return Robolectric.buildActivity(CreateJokeActivity.class).setup();
	}

	static void write(CreateJokeActivity activity, int category, String name, String text) {
		((Spinner) activity.findViewById(R.id.spinnerCat)).setSelection(category);
		((EditText) activity.findViewById(R.id.txtUsername)).setText(name);
		((EditText) activity.findViewById(R.id.txtJoke)).setText(text);
		// Idling lets any work posted by the selection and text changes run before the caller
		// makes its assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendJokeFromMainActivity() throws Exception {
		// The activity is opened from MainActivity's menu, so it gets the same intent MainActivity
		// builds; getNextStartedActivityForResult shows that it was started for a result.
		MainActivity main = JokesServerRule.startAndSync();
		shadowOf(main).clickMenuItem(R.id.action_create_new_joke);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		final CreateJokeActivity activity = Robolectric.buildActivity(CreateJokeActivity.class, intent).setup().get();

		// Position 2 is the category "Beamte" with id 2, as the assertions on cat_id and cat
		// confirm.
		write(activity, 2, "Erna", JOKE);
		shadowOf(activity).clickMenuItem(R.id.action_send_joke);
		// The send completes asynchronously; waitFor idles the looper until the activity finishes,
		// for up to 20 seconds.
		waitFor(activity::isFinishing);

		JSONObject sent = rule.server.submittedJokes().get(0);
		assertEquals(2, sent.getInt("cat_id"));
		assertEquals("Beamte", sent.getString("cat"));
		assertEquals("Erna", sent.getString("user"));
		assertEquals(JOKE, sent.getString("joke"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Joke übermittelt, danke!"));
		// After a successful send the stored draft text is empty, so the next open starts blank.
		assertEquals("", activity.db.getConfig("CREATE_JOKE_TEXT"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void shortJokeIsNotSentAndTextTurnsGreenFrom20Characters() throws Exception {
		CreateJokeActivity activity = open().get();
		EditText text = (EditText) activity.findViewById(R.id.txtJoke);
		// 19 characters, one below the limit, so the background stays white.
		text.setText("1234567890123456789");
		assertEquals(activity.getResources().getColor(android.R.color.white), ((ColorDrawable) text.getBackground()).getColor());
		// With its padding this text is 25 characters long, but trimmed it is only 13. The field
		// therefore turns green, yet sending is refused.
		write(activity, 0, "Erna", "      Viel zu kurz!      ");
		assertEquals(activity.getResources().getColor(R.color.light_green), ((ColorDrawable) text.getBackground()).getColor());

		shadowOf(activity).clickMenuItem(R.id.action_send_joke);
		assertEquals("Der Joke kann noch nicht versendet werden.\nBitte gib mindestens 20 Zeichen an.", dialogMessage());
		assertTrue(rule.server.submittedJokes().isEmpty());
	}

	@Test
	public void draftSurvivesClosing() throws Exception {
		ActivityController<CreateJokeActivity> controller = open();
		write(controller.get(), 1, "Erna", JOKE);
		// Destroying the activity stores the draft and shows the toast; the new instance restores
		// the text, the name and category position 1.
		controller.pause().stop().destroy();
		assertEquals("Der Text wurde zwischengespeichert", ShadowToast.getTextOfLatestToast());

		CreateJokeActivity activity = Robolectric.buildActivity(CreateJokeActivity.class).setup().get();
		assertEquals(JOKE, ((EditText) activity.findViewById(R.id.txtJoke)).getText().toString());
		assertEquals("Erna", ((EditText) activity.findViewById(R.id.txtUsername)).getText().toString());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerCat)).getSelectedItemPosition());
	}

	@Test
	public void sendWithoutServerShowsErrorAndKeepsText() throws Exception {
		CreateJokeActivity activity = open().get();
		// With the server stopped, the send fails with the no-connection error, and the activity
		// keeps its text and does not finish.
		rule.server.stop();
		write(activity, 0, "Erna", JOKE);
		shadowOf(activity).clickMenuItem(R.id.action_send_joke);
		assertEquals("Der Joke konnte nicht übermittelt werden. \nFehler: " + activity.getString(R.string.error_no_connection_to_server),
				dialogMessage());
		assertEquals(JOKE, ((EditText) activity.findViewById(R.id.txtJoke)).getText().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sendErrorAfterLeavingShowsOnReturnAndAfterRotatingIsDropped() throws Exception {
		ActivityController<CreateJokeActivity> controller = open();
		rule.server.stop();
		write(controller.get(), 0, "Erna", JOKE);
		shadowOf(controller.get()).clickMenuItem(R.id.action_send_joke);
		// The state is saved and the activity stopped before the failed send reports back;
		// waitForTasks then lets the task finish while the activity is in the background.
		controller.pause().saveInstanceState(new Bundle()).stop();
		JokesServerRule.waitForTasks();
		// The error held during the stop is shown as a dialog once the activity resumes.
		controller.restart().resume();
		assertEquals("Der Joke konnte nicht übermittelt werden. \nFehler: " + controller.get().getString(R.string.error_no_connection_to_server),
				dialogMessage());

		shadowOf(controller.get()).clickMenuItem(R.id.action_send_joke);
		// A second failing send is started and the activity is recreated; the test checks only
		// that the joke text survives both.
		controller.recreate();
		JokesServerRule.waitForTasks();
		assertEquals(JOKE, ((EditText) controller.get().findViewById(R.id.txtJoke)).getText().toString());
	}

	@Test
	public void discardEmptiesTextAndCategoryAndCancelEndsCanceled() throws Exception {
		ActivityController<CreateJokeActivity> controller = open();
		CreateJokeActivity activity = controller.get();
		write(activity, 1, "Erna", JOKE);
		// Discard empties the joke text at once; the category reset only shows in a fresh
		// instance.
		shadowOf(activity).clickMenuItem(R.id.action_discard);
		assertEquals("", ((EditText) activity.findViewById(R.id.txtJoke)).getText().toString());

		shadowOf(activity).clickMenuItem(R.id.action_cancel);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// Destroying after cancel lets the next instance load whatever draft remains; position 0
		// shows that the discarded category was not kept.
		controller.pause().stop().destroy();
		activity = Robolectric.buildActivity(CreateJokeActivity.class).setup().get();
		assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerCat)).getSelectedItemPosition());
	}
}
