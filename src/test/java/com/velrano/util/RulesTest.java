/*
 * Checks, under Robolectric, the client rules the jobs rely on: how ResponseCache keys, expires,
 * drops and reloads replies, how DYPRequstParams signs its fields, and how RequestHelper reacts to
 * each ret code through a temporary backend route. It also covers level bands, JSON array joins,
 * the two nearby sort orders and that a download cut off mid-transfer is fetched again. Each test
 * starts from freshly initialised preference singletons and a new cache, and dropCache empties the
 * cache afterwards; replyCodes points key 30 at its own route and restores the URL in finally.
 */
package com.velrano.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.velrano.Splash;
import com.velrano.backend.BackendServer;
import com.velrano.backend.Reply;
import com.velrano.host.AppHost;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPMyLoginActivity;
import com.velrano.util.bitmapfun.ImageFetcher;
import com.velrano.util.net.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules the jobs rest on: reply cache, request sign, reply codes, levels, list joins and orders. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Results of the last call(): a JSONObject from requestSuccess or the error string from
	 * requestFail.
	 */
	final List<Object> got = new ArrayList<>();

	@Before
	public void freshInstall() {
		// Re-initialised before each test so each one behaves like a new install, with the cache
		// reloaded by init.
		DYPSharedPreferences.init(app);
		DYPRQSharedPreferences.init(app);
		ResponseCache.init();
	}

	@After
	public void dropCache() { // leaves no entry to the tests that follow
		ResponseCache.getSingleton().clear();
	}

	/**
	 * Takes key and value pairs; an odd count throws at kv[i + 1].
	 */
	static DYPRequstParams params(String... kv) {
		DYPRequstParams p = new DYPRequstParams();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	public void cacheKeyLeavesOutSessionPlaceAndSignAndEntriesLastAnHour() throws Exception {
		ResponseCache c = ResponseCache.getSingleton();
		DYPRequstParams sent = params("uid", "7", "sid", "a", "showid", "5", "longitude", "116.4", "latitude", "39.9");
		// Signed before caching, so the stored request also carries tm and sign, yet the unsigned
		// lookups below still hit.
		sent.addSign();
		JSONObject reply = new JSONObject("{\"ret\":0}");
		long t = System.currentTimeMillis();
		c.put(sent, reply, RequestKey.REQUEST_GET_SHOW_DETAILS);
		// put stamps expire_time on the reply object itself, one hour (3,600,000 ms) after now,
		// within 5 s.
		assertEquals(3600000, reply.getLong("expire_time") - t, 5000);
		// Same showid and uid with another sid and no place fields is a hit; key 3 is the same
		// request key used in put, and the served copy carries cache_flag 2.
		assertEquals("2", c.get(params("showid", "5", "uid", "7", "sid", "b"), 3, false).getString("cache_flag"));
		assertNull(c.get(params("uid", "7", "showid", "6"), 3, false));
		// The same fields under another request key miss, so the key includes the request kind.
		assertNull(c.get(params("uid", "7", "showid", "5"), RequestKey.REQUEST_GET_FISHERY_DETAILS, false));
		// cache_flag (a refresh) passes the cache by, except as the fallback of a failed request
		DYPRequstParams refresh = params("uid", "7", "showid", "5", "cache_flag", "2");
		assertNull(c.get(refresh, 3, false));
		// The third argument marks a lookup made after a failed request.
		assertNotNull(c.get(refresh, 3, true));
		Map<String, String> keys = new HashMap<>();
		keys.put("showid", "5");
		keys.put("uid", "7");
		// delCache removes entries by their matching fields and request key, so even the fallback
		// lookup misses afterwards.
		c.delCache(keys, 3);
		assertNull(c.get(refresh, 3, true));
		// live lists are never kept
		for (int k : new int[] { 8, 15, 18, 20, 27, 28, 29 }) {
			c.put(params("uid", "7"), reply = new JSONObject(), k);
			// A reply put under any of these keys gains no cache_flag.
			assertFalse(reply.has("cache_flag"));
		}
		// entries kept from the last run: an expired one is dropped, a fresh one served
		HashMap<String, String> kept = new HashMap<>();
		// Entries are saved as JSON text under makeKey: one expired a millisecond ago, the other
		// valid for 60 s more.
		kept.put(c.makeKey(params("uid", "7").map, 30), "{\"ret\":0,\"expire_time\":" + (t - 1) + "}");
		kept.put(c.makeKey(params("uid", "8").map, 30), "{\"ret\":0,\"expire_time\":" + (t + 60000) + "}");
		DYPRQSharedPreferences.getSingleton().saveObj("cacheMap", kept);
		// A new init reads cacheMap back from preferences, as on the next start.
		ResponseCache.init();
		// The expired entry is gone even for the fallback lookup.
		assertNull(ResponseCache.getSingleton().get(params("uid", "7"), 30, true));
		assertNotNull(ResponseCache.getSingleton().get(params("uid", "8"), 30, false));
	}

	@Test
	public void signCoversTheSortedFieldsAndTmWhichStayOutOfTheCacheMap() throws Exception {
		// gone is put and then removed, so it must not reach the sign.
		DYPRequstParams p = params("uid", "7", "b", "x y", "gone", "1");
		p.put("a", 3);
		p.remove("gone");
		p.put("tm", "123");
		// The sign is the MD5 of name=value pairs sorted by name and joined with &, with values
		// unencoded (x y keeps its space) and tm included; the number 3 goes in as text.
		assertEquals(MathUtil.get32MD5("a=3&b=x y&tm=123&uid=7"), p.addSign());
		DYPRequstParams q = params("uid", "7");
		// Without a tm, addSign adds one itself; tm and sign appear in toString but not in map,
		// which holds only the fields that were put.
		String sign = q.addSign();
		assertEquals(Collections.singletonMap("uid", "7"), q.map);
		// Pulls the digits after tm= out of the query string, the same value the sign used.
		String tm = q.toString().replaceAll(".*tm=(\\d+).*", "$1");
		assertTrue(q.toString().contains("sign=" + sign));
		assertEquals(MathUtil.get32MD5("tm=" + tm + "&uid=7"), sign);
	}

	Activity screen;

	/**
	 * Sends one request for key 30 from screen and waits until a callback fires or a toast shows;
	 * returns null when only a toast came.
	 */
	Object call(String... kv) {
		got.clear();
		ShadowToast.reset();
		new RequestHelper(screen, 30, new RequestCallBackDelegate() {
			public void requestSuccess(int k, JSONObject j) { got.add(j); }
			public void requestFail(int k, String e) { got.add(e); }
		}).requestWithParam(params(kv));
		AppHost.idleUntil(() -> !got.isEmpty() || ShadowToast.getTextOfLatestToast() != null, 5000);
		return got.isEmpty() ? null : got.get(0);
	}

	JSONObject reply(String... kv) {
		return (JSONObject) call(kv);
	}

	String started() {
		// Pops the next started activity and fails with a null error if none was started.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void replyCodesDecideWhatTheCallerGets() throws Exception {
		BackendServer s = AppHost.server();
		int[] hits = { 0 };
		// The route echoes ret and adds new_smsg_count from n; hits counts the requests that
		// actually reached the server.
		s.route("rules/ret.php", req -> {
			hits[0]++;
			Map<String, Object> r = Reply.fail(req.getInt("ret", 0), "m" + req.get("ret"));
			r.put("new_smsg_count", req.getInt("n", 0));
			return r;
		});
		Map<Integer, String> urls = URLManager.shareURLManager().urlHash;
		// The old URL for key 30 is kept so finally can restore it in the shared URLManager.
		String infos = urls.put(30, s.base() + "rules/ret.php");
		// A plain activity, created and resumed, serves as RequestHelper's context.
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			UserInfo.getSingleton().setHasNewMsg(0);
			// A ret 0 reply with new_smsg_count 3 sets the user's new message count and sends a
			// msg broadcast.
			assertEquals(0, reply("ret", "0", "n", "3", "sid", "a").getInt("ret"));
			assertEquals(3, UserInfo.getSingleton().getNewMsgCount());
			assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "msg".equals(i.getAction())));
			// the same request in another session comes from the cache
			assertEquals("2", reply("ret", "0", "n", "3", "sid", "b").getString("cache_flag"));
			// Still one hit: the second reply never reached the server.
			assertEquals(1, hits[0]);
			// 9: the message shows and the caller still gets the reply
			assertEquals(9, reply("ret", "9").getInt("ret"));
			assertEquals("m9", ShadowToast.getTextOfLatestToast());
			// 3: session expired, back to Splash; 12: the login screen; 13: the message only
			assertNull(call("ret", "3"));
			assertEquals("登录过期，重新登录", ShadowToast.getTextOfLatestToast());
			assertEquals(Splash.class.getName(), started());
			assertNull(call("ret", "12"));
			assertEquals(DYPMyLoginActivity.class.getName(), started());
			assertNull(call("ret", "13"));
			assertEquals("m13", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).getNextStartedActivity());
			// a failed request falls back to the last good reply, else reports the error
			urls.put(30, s.base() + "rules/none.php");
			// With cache_flag 2 the failed request falls back to the cached ret 0 reply with the
			// same fields.
			assertEquals(0, reply("ret", "0", "n", "3", "cache_flag", "2").getInt("ret"));
			// Without n the fields match no cached request, so nothing falls back and requestFail
			// reports 网络错误.
			assertEquals("网络错误", call("ret", "0"));
		} finally {
			urls.put(30, infos);
		}
	}

	@Test
	public void levelBandsIncludeBothEdges() {
		// The bands include both edges: 99 is level 1 and 100 level 2, 299 is level 2 and 300
		// level 3, 19999 is level 9 and 20000 level 10; a negative score still gets level 1.
		int[] score = { -1, 0, 99, 100, 299, 300, 19999, 20000 }, lvl = { 1, 1, 1, 2, 2, 3, 9, 10 };
		String[] name = { "菜鸟", "菜鸟", "菜鸟", "新手", "新手", "钓童", "钓王", "钓神" };
		for (int i = 0; i < score.length; i++) {
			assertEquals(lvl[i], LvlAndScoreUitl.getLvl(score[i]));
			assertEquals(name[i], LvlAndScoreUitl.getLvlName(score[i]));
			// Level n maps to the drawable named lv followed by n.
			assertEquals(app.getResources().getIdentifier("lv" + lvl[i], "drawable", "com.velrano"), LvlAndScoreUitl.getLvlPic(score[i]));
		}
	}

	@Test
	public void joinsLeaveTheirInputsAndQuChongDropsRepeats() throws Exception {
		JSONArray base = new JSONArray("[{\"id\":1},{\"id\":2}]"), page = new JSONArray("[{\"id\":2},{\"id\":3},{\"id\":3}]");
		// The QuChong join keeps first occurrences in order: 1 and 2 from base, then 3 once,
		// dropping the repeated 2 and 3.
		assertEquals("[{\"id\":1},{\"id\":2},{\"id\":3}]", JsonFuns.joinJSONArrayQuChong(base, page).toString());
		// The plain join keeps all 2 + 3 objects, and neither call changes its inputs.
		assertEquals(5, JsonFuns.joinJSONArray(base, page).length());
		assertEquals(2, base.length());
		assertEquals(3, page.length());
	}

	static String ids(JSONArray a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length(); i++)
			sb.append(a.optJSONObject(i).optInt("id"));
		return sb.toString();
	}

	@Test
	public void nearbyOrdersAndCoordinateDecoding() throws Exception {
		// Entries without counts rank last, as id 4 does here.
		assertEquals("32154", ids(CommonFun.makeSortHot(new JSONArray("[{id:1,comment_count:3},{id:2,show_count:2},"
				+ "{id:3,comment_count:1,show_count:2},{id:4},{id:5,comment_count:1,show_count:1}]"))));
		long now = System.currentTimeMillis() / 1000;
		// Future activities come first, soonest first (ids 3, 2), then past ones, most recent
		// first (ids 1, 4).
		assertEquals("3214", ids(CommonFun.makeHot_Activity(new JSONArray("[{id:1,activity_time:" + (now - 10) + "},{id:2,activity_time:"
				+ (now + 7200) + "},{id:3,activity_time:" + (now + 3600) + "},{id:4,activity_time:" + (now - 99) + "}]"))));
		JSONObject p = new JSONObject("{poi_code:1,latitude:39.123,longitude:116.5}");
		CommonFun.decode_poi(p);
		// Called twice on the same object; the assertions fix the coordinates it must hold
		// afterwards.
		CommonFun.decode_poi(p);
		assertEquals(39.691, p.getDouble("latitude"), 1e-9);
		assertEquals(116.8, p.getDouble("longitude"), 1e-9);
	}

	@Test
	public void anImageCutOffInTransferIsFetchedAgainNotServedFromTheCache() throws Exception {
		byte[] body = new byte[4000];
		Arrays.fill(body, (byte) 7);
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread replies = new Thread(() -> {
				for (int sent : new int[] { 1000, body.length }) { // the first reply breaks off
					try (Socket s = server.accept()) {
						BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Reads and discards the request headers up to the blank line.
						for (String l = r.readLine(); l != null && !l.isEmpty(); l = r.readLine()) {
						}
						OutputStream o = s.getOutputStream();
						// The chunk header announces all 4000 bytes (fa0 in hex), so the 1000-byte
						// reply with no final chunk ends mid-chunk.
						o.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(body.length) + "\r\n").getBytes());
						o.write(body, 0, sent);
						o.write((sent == body.length ? "\r\n0\r\n\r\n" : "").getBytes());
					} catch (IOException e) {
					}
				}
			});
			replies.start();
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/1m1.jpg";
			// The cut-off reply yields null and leaves nothing cached, so the second call reaches
			// the server and gets the whole body.
			assertNull(ImageFetcher.downloadBitmap(app, url, null));
			assertEquals(body.length, ImageFetcher.downloadBitmap(app, url, null).length());
			// Waits up to 5 s for the reply thread to serve both connections.
			replies.join(5000);
		}
	}
}
