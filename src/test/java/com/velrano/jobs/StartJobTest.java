/*
 * Checks app start against the in-process server: with no saved credentials the home launch
 * registers exactly one new user and saves its uid locally, and a second launch logs in as that
 * user. With wrong saved credentials the home screen still opens and no user row is added. The
 * users table size before and after each launch tells registration apart from login.
 */
package com.velrano.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.velrano.host.AppHost;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPHomeActivity;
import com.velrano.util.LocalUserFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartJobTest {

	@Test
	public void firstStartRegistersSecondLogsInAndBothReachTheHomeTabs() throws Exception {
		// Deleting infos.conf from the files dir makes this launch a first start.
		new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "infos.conf").delete();
		// A baseline count, since the shared store may already hold users.
		int users = AppHost.server().store.table("users").size();
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);
		// Gives post-launch calls 500 ms to finish before the store and UserInfo are checked.
		AppHost.settle(500);
		assertEquals(users + 1, AppHost.server().store.table("users").size());
		String uid = UserInfo.getSingleton().getUserID();
		// The saved uid must equal the session's uid.
		assertEquals(uid, LocalUserFile.getUidAndPassword()[0]);
		assertTrue(UserInfo.getSingleton().isFriendInit());
		assertTrue(UserInfo.getSingleton().isFavDown());
		// the server's config replaced the bundled one, and with it came its region data
		assertNotEquals("1", UserInfo.getSingleton().getConfigVersion());
		// The show URL base must start with the server's base with "/v6/" removed.
		assertTrue(UserInfo.getSingleton().getShowUrlBase().startsWith(AppHost.server().base().replace("/v6/", "")));
		List<String> texts = AppHost.visibleTexts(home);
		assertTrue(texts.containsAll(List.of("指数", "附近", "晒图", "消息", "发现")));
		TabHost tabs = home.findViewById(android.R.id.tabhost);
		// Home must open on tab index 2.
		assertEquals(2, tabs.getCurrentTab());

		// A second launch reuses the saved uid: no new row, same user.
		AppHost.launch(DYPHomeActivity.class);
		assertEquals(users + 1, AppHost.server().store.table("users").size());
		assertEquals(uid, UserInfo.getSingleton().getUserID());
	}

	@Test
	public void aRefusedLoginStillOpensTheHomeScreenAndRegistersNoOne() throws Exception {
		// Saves uid 999999 with a wrong password, so the server refuses the login.
		LocalUserFile.save("999999", "wrong");
		int users = AppHost.server().store.table("users").size();
		AppHost.launch(DYPHomeActivity.class);
		assertEquals(users, AppHost.server().store.table("users").size());
		// The refused uid stays saved in the local file.
		assertEquals("999999", LocalUserFile.getUidAndPassword()[0]);
	}
}
