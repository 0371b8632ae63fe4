package com.melvalin.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.melvalin.server.JokesServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the jokes server replacement anew for each test, always on the same port: SyncUtilities reads
 * the server's address (melvalin.api) once.
 */
public class JokesServerRule extends ExternalResource {
	/**
	 * Static, so after the first test every server binds to the port that the first one got.
	 */
	private static int port = 0;
	public JokesServer server;

	@Override
	protected void before() throws Throwable {
		server = new JokesServer(port);
		port = server.getPort();
		// Set for every test, but SyncUtilities reads it only once, so the port must never change.
		System.setProperty("melvalin.api", "http://127.0.0.1:" + port);
	}

	@Override
	protected void after() {
		// Stopping frees the port for the next test's server.
		server.stop();
	}

	/** Starts MainActivity and waits for its first sync and the rating download after it. */
	public static MainActivity startAndSync() throws Exception {
		return startAndSync(Robolectric.buildActivity(MainActivity.class).setup());
	}

	public static MainActivity startAndSync(ActivityController<MainActivity> controller) throws Exception {
		final MainActivity activity = controller.get();
		// Advances the main looper's clock by a second, so work posted with a delay in that time
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Checking syncActive alone would pass before the sync starts; the timestamp shows that it
		// ended.
		waitFor(() -> !activity.syncActive && activity.db.getConfig("LAST_SYNC_TIMESTAMP") != null);
		// Then waits for the rating download, which runs as an AsyncTask.
		waitForTasks();
		return activity;
	}

	/** Waits until the AsyncTasks started so far have run and delivered their results. */
	public static void waitForTasks() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
		// tasks queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		// onPostExecute is delivered through the main looper, so it must be idled once more.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the error dialog and gives its message. */
	public static String dialogMessage() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Idling each round delivers results that background threads posted; the sleep lets
			// those threads progress.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
