/*
 * Opens each activity the package's manifest declares and runs it through setup. It records those
 * whose failure has a missing resource, a wrong cast or an inflate error somewhere in its cause
 * chain. Other failures are ignored, and the test fails once at the end, naming every recorded
 * screen.
 */
package com.velrano;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import com.velrano.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensInflateTest {

	/** Every screen of the manifest inflates its layout with the views its code casts them to. */
	@Test
	public void everyActivityOpensWithoutAMissingResourceOrAWrongViewType() throws Exception {
		// The returned server is discarded; the call only has to happen before any screen is
		// built.
		AppHost.server();
		List<String> broken = new ArrayList<>();
		ActivityInfo[] screens = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.velrano", PackageManager.GET_ACTIVITIES).activities;
		// Guards against an empty or partial activity list letting the test pass with nothing
		// checked.
		assertTrue(screens.length > 70);
		for (ActivityInfo info : screens) {
			Intent intent = new Intent().setClassName("com.velrano", info.name);
			try {
				Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
			} catch (Throwable t) {
				// Setup may wrap the real error, so each cause is checked in turn, and only the
				// first match is recorded.
				for (Throwable c = t; c != null; c = c.getCause())
					if (c instanceof Resources.NotFoundException || c instanceof ClassCastException || c instanceof InflateException) {
						broken.add(info.name + ": " + c);
						break;
					}
			}
		}
		assertTrue(broken.toString(), broken.isEmpty());
	}
}
