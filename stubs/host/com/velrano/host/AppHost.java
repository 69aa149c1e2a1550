package com.velrano.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrano.Splash;
import com.velrano.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android device and its launcher: Robolectric is the app's host here. It starts
 * the loopback replacement backend (stubs/server), points the app's API base at it, then starts the
 * app as Android does (the Application, then the launcher activity Splash) and follows the
 * activities the app starts. Its static helpers are what the tests use to run the app the same way.
 *
 * Start command (README): mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {

	private static BackendServer server;

	/** The backend of this sandbox, started on a free loopback port; the app's API base points at it. */
	public static synchronized BackendServer server() {
		if (server == null)
			server = BackendServer.start(0);
		// set on every call: each Robolectric sandbox (one per graphics mode) has its own backend
		System.setProperty("velrano.api.base", server.base());
		// the new-version download (DYPHomeActivity, DYPSettingActivity, AppUpgradeService)
		System.setProperty("velrano.app.download", "http://127.0.0.1:" + server.port() + "/app/download.php?from=android_client");
		return server;
	}

	/** Runs the main looper (and so the app's network callbacks) until done, or fails after timeoutMs. */
	public static void idleUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// advances the app's clock too, so posted and delayed work (layout passes included) runs
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Idles for a while so pending requests finish. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		idleUntil(() -> System.currentTimeMillis() > end, ms + 5000);
	}

	/** Creates, starts and resumes the activity an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity the app asked to start, opened; null when it started none. */
	public static Activity next() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : open(i);
	}

	/** Waits until the app starts an activity of the given class, opens and returns it. */
	public static <T extends Activity> T follow(Class<T> target, long timeoutMs) {
		final Activity[] found = new Activity[1];
		idleUntil(() -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
					found[0] = open(i);
					return true;
				}
			}
			return false;
		}, timeoutMs);
		return target.cast(found[0]);
	}

	/** Starts the app from the launcher (Splash) and follows it to the given screen. */
	public static <T extends Activity> T launch(Class<T> target) {
		server();
		// loads the graphics runtime on this (main) thread before the app's image threads use it; a
		// first decode sets up its JNI class table, which, set up on a worker thread, misses java.nio
		// classes and aborts the JVM
		try {
			File warm = File.createTempFile("warm", ".png");
			try (FileOutputStream o = new FileOutputStream(warm)) {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			android.graphics.BitmapFactory.decodeFile(warm.getPath());
			warm.delete();
		} catch (Exception e) {
			// decoded already; only closing the file needs java.io opened to Robolectric
		}
		// a new process of this install: the app's preference singleton reads this test's application
		com.velrano.util.DYPSharedPreferences.init(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(Splash.class).setup();
		return follow(target, 30000);
	}

	/** The texts of the visible text views of a screen, in layout order. */
	public static List<String> visibleTexts(Activity a) {
		List<String> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the screen into target/<name>.png and returns the file. */
	public static File screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target", name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/** The start command: first start registers, the second start of the same install logs in. */
	@Test
	public void start() throws Exception {
		System.out.println("backend: " + server().base());
		for (String run : new String[] { "first start (registers)", "second start (logs in)" }) {
			Activity home = launch(com.velrano.pages.DYPHomeActivity.class);
			settle(1500);
			System.out.println(run + ": reached " + home.getClass().getName()
					+ " as uid " + com.velrano.local.UserInfo.getSingleton().getUserID());
			System.out.println("  visible texts: " + visibleTexts(home));
			System.out.println("  screenshot: " + screenshot(home, "start-home").getAbsolutePath());
		}
	}
}
