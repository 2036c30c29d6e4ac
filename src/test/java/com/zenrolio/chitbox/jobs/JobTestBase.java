package com.zenrolio.chitbox.jobs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import posstub.PosServer;

/**
 * Starts the POS replacement on a free loopback port for each test, points the app at it with
 * chitbox.server, and forgets the app's static singletons so that each test starts as a new
 * process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected PosServer server;

	@Before
	public void startServer() throws Exception {
		for (Class<?> c : new Class<?>[] { DatabaseConfig.class, DataHolder.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		server = PosServer.start(0);
		System.setProperty("chitbox.server", "http://127.0.0.1:" + server.port());
	}

	@After
	public void stopServer() {
		System.clearProperty("chitbox.server");
		server.stop();
	}

	/** Runs the main looper until the condition holds, while background requests complete. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** How many background tasks have finished so far. */
	protected static long finished() {
		return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
	}

	/** Waits until one more background task than before has finished, then runs its reply. */
	protected void settle(long before) throws Exception {
		waitFor(() -> finished() > before);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until the activity has started another activity, and returns that intent. */
	protected Intent waitForNextActivity(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	protected SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
	}

	/** Stores what login and the choice of terminal TR01 store for the seeded retailer. */
	protected void loggedIn() {
		settings().edit().putString("chitbox_username", "retailer1").putString("chitbox_password", "pass123")
				.putString("chitbox_accountid", "AC1001").putString("chitbox_userid", "1001")
				.putString("chitbox_retailerid", "RT01").putString("chitbox_terminalid", "TR01")
				.putString("chitbox_securecode", "").commit();
	}

	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(activityClass)
				: Robolectric.buildActivity(activityClass, intent);
		return controller.setup().get();
	}

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}
}
