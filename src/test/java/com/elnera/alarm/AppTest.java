package com.elnera.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.MainUi2;
import com.elnera.alarm.ui.activity.WelcomeUi;
import com.elnera.standin.Servers;
import com.elnera.standin.Store;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the app's tests: the stand-in API, storage and chat servers run once per test JVM on free
 * loopback ports (AppTestRunner), and the app's one setting (alarm.server) points it at them. The app
 * itself starts as Android starts it: Robolectric creates the manifest's AlarmApplication.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	/** The stand-in servers' data, shared with them. */
	protected static final Store store = Servers.store;

	private static int seq;

	/**
	 * Static state of the app outlives a test in this JVM; a list left mid-fling keeps the image loader
	 * paused (PauseOnScrollListener), which would block the next test's synchronous image loads.
	 */
	@Before
	public void resumeImageLoader() {
		ImageLoader.getInstance().resume();
	}

	/**
	 * The app's requests of this test end in this test: a reply that reached the next test's main looper
	 * would act on its app (another user set, the static login flag left on).
	 */
	@After
	public void finishRequests() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** A user of the stand-in server with a unique email; returns the email (password "secret1"). */
	protected static String newUser(String uname) {
		String email = "u" + System.nanoTime() + "_" + (++seq) + "@test.example";
		store.addUser(email, "secret1", uname, 2);
		return email;
	}

	/** Marks this version's guide pages as seen, as WelcomFragment does on a first run. */
	protected static void skipGuide() throws Exception {
		AlarmApplication app = AlarmApplication.getInstance();
		app.getSettings().edit().putString("currentVersionName",
				app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName).commit();
	}

	/** Saves a login as the app keeps it (email, password secret1, logged-in flag). */
	protected static void saveLogin(String email) {
		AlarmApplication app = AlarmApplication.getInstance();
		app.setLoginEmail(email);
		app.setLoginPwd("secret1");
		app.setHasLogIn(true);
	}

	/** Starts the app from its launcher as a returning user whose login is saved; returns the MainUi2 it opens. */
	protected static MainUi2 startLoggedIn(String email) throws Exception {
		skipGuide();
		saveLogin(email);
		Robolectric.buildActivity(WelcomeUi.class).setup();
		Intent main = nextStarted();
		if (!MainUi2.class.getName().equals(main.getComponent().getClassName())) {
			throw new AssertionError("auto-login opened " + main);
		}
		return start(main);
	}

	/** Runs the main looper (and its delayed posts) until the condition holds; background work runs for real. */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.nanoTime() + 30_000_000_000L;
		try {
			while (!condition.call()) {
				if (System.nanoTime() > end) {
					throw new AssertionError("condition not met in time");
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the next activity the app starts and returns its intent. */
	protected static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * Waits until a showing dialog's message view (the app's MyDialog) reads the text and returns the
	 * latest such dialog; other dialogs shown meanwhile (the sign-in reward, waiting dialogs) don't count.
	 */
	protected static Dialog dialog(final String message) {
		final Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView m = d.isShowing() ? (TextView) d.findViewById(R.id.message) : null;
				if (m != null && message.equals(m.getText().toString())) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Builds and shows the activity an intent names, as the system would on startActivity. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
