/*
 * Checks that URLManager builds its routes from the velrano.api.base system property and that
 * paired request keys resolve to the same URL.
 */
package com.velrano.util.net;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class URLManagerTest {

	@BeforeClass
	public static void pointAtLoopback() {
		// A loopback base on port 1 is set only when no base is given, so the expected URLs have a
		// known prefix.
		if (System.getProperty("velrano.api.base") == null)
			System.setProperty("velrano.api.base", "http://127.0.0.1:1/v6/");
	}

	@Test
	public void everyRouteHangsOffTheConfiguredBaseAndSharedKeysShareARoute() {
		URLManager m = URLManager.shareURLManager();
		String base = System.getProperty("velrano.api.base");
		assertEquals(base + "show/simple_list.php", m.urlHash.get(RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST));
		// Register and login share one route.
		assertEquals(m.urlHash.get(RequestKey.REQUEST_REGISTER), m.urlHash.get(RequestKey.REQUEST_LOGIN));
		// The favourite show list uses the same route as the simple show list.
		assertEquals(m.urlHash.get(RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST), m.urlHash.get(RequestKey.REQUEST_GET_FAVE_SHOW));
		assertEquals(base + "user/search.php", m.urlHash.get(RequestKey.REQUEST_FIND_FRIENDS));
	}
}
