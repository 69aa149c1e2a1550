/*
 * Drives the app end to end under Robolectric against the loopback backend from AppHost.server().
 * Each test launches the home screen through Splash, taps tabs, rows and buttons, follows the
 * activities the app starts, and checks the screens against replies fetched straight from the same
 * backend or against rows in its Store. Static helpers fake a GPS fix, tap a home tab, search view
 * trees by id and text, and wait for the weather screen to fill. The fishery, wiki and score tests
 * seed users and fisheries through the Store or the server's upload route. They then check the
 * favourite, share and score rows that the app's actions leave behind.
 */
package com.velrano.jobs;

import static com.velrano.host.AppHost.follow;
import static com.velrano.host.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import cn.sharesdk.framework.*;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.velrano.R;
import com.velrano.backend.Store;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.fragments.*;
import com.velrano.host.AppHost;
import com.velrano.local.UserInfo;
import com.velrano.pages.*;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.MathUtil;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.*;

/** The 指数 (weather) tab, the find tab and its wiki pages, top scores, active users, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WeatherFindJobTest {

	/**
	 * The Store the backend serves from, so tests can seed rows and read back what the app's
	 * requests wrote; calling server() also starts the backend on first use and sets the app's API
	 * base property.
	 */
	final Store store = AppHost.server().store;

	/** The device gets a position fix; the location client reads it on its next scan. */
	static void locate(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Only the GPS provider gets the fix, and only as its last known location, so the position
		// comes without any live updates.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		// Advancing the main looper by one second lets pending location work run before the caller
		// continues.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps a home tab's icon; returns the tab's view. */
	static View tab(DYPHomeActivity home, int i, Class<?> fragment) {
		((MyFragmentTabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(i)
				.findViewById(R.id.tab_item_image).performClick();
		// Idles about 100 ms so the tab switch and the fragment's first requests run; the lookup
		// below depends on each tab fragment being tagged with its class name.
		AppHost.settle(100);
		return home.getSupportFragmentManager().findFragmentByTag(fragment.getName()).getView();
	}

	/**
	 * Text of the TextView with this id under root; it fails with a cast or null error if the id
	 * names another kind of view or is absent.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The shown text view under root with this id and text. */
	static View find(View root, int id, String text) {
		// Depth first, a view matches only when both the id and the exact text agree; the cast
		// assumes every view with this id is a TextView.
		if (root.getId() == id && ((TextView) root).getText().toString().equals(text))
			return root;
		// The loop condition both stops at leaf views and walks children in order, so the first
		// match in layout order wins.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), id, text);
			if (v != null)
				return v;
		}
		// Null when no view matches, which callers use inside idleUntil as the sign that the
		// content has not arrived yet.
		return null;
	}

	/**
	 * Reads the whole body at once and decodes it as UTF-8, so Chinese field values compare equal
	 * to the texts the app shows.
	 */
	static String fetch(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
	}

	static JSONObject weather(String query) throws Exception {
		// Asks the backend directly for the reply the app would get, where query is either a
		// coordinate triple or a fisheryid; the result is the expected side of assertWeather.
		return new JSONObject(fetch(AppHost.server().base() + "other/weather.php?" + query));
	}

	/** The screen shows the server's weather of a place and day: city, fishing index, the day tabs. */
	static void assertWeather(View w, JSONObject exp, int day) throws Exception {
		// future holds one object per day, with index 0 being today; the day3 tab label is always
		// built from index 2, whichever day is selected.
		JSONArray days = exp.getJSONArray("future");
		JSONObject d = days.getJSONObject(day);
		assertEquals(exp.getString("city_name"), text(w, R.id.zs_city));
		assertEquals(d.getString("fish_brief"), text(w, R.id.zs_ok));
		assertEquals(d.getString("fish_details"), text(w, R.id.zs_fish_detail));
		// Only the suffix is checked: a low of 12 and a high of 20 must give text ending in
		// 12~20度.
		assertTrue(text(w, R.id.zs_wendu).endsWith(d.getString("low") + "~" + d.getString("high") + "度"));
		// substring(5) drops the first five characters of the server's date string before it goes
		// under the label.
		assertEquals("后天\n" + days.getJSONObject(2).getString("date").substring(5), text(w, R.id.day3));
	}

	static View loaded(View w) {
		// The fish detail text stays empty until the reply is shown, so it marks the screen as
		// loaded; the wait fails after 10 s.
		idleUntil(() -> text(w, R.id.zs_fish_detail).length() > 0, 10000);
		return w;
	}

	@Test
	public void weatherOfDeviceAndPickedPoint() throws Exception {
		locate(31.22, 121.54);
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);
		// Tab 0 is the weather fragment.
		View w = loaded(tab(home, 0, DYPWeatherFragment.class));
		// Queried with the same coordinates as the fix, tagged wgs84, so the reply's district must
		// be the one checked next.
		JSONObject here = weather("latitude=31.22&longitude=121.54&coordtype=wgs84");
		assertEquals("上海市浦东新区", here.getString("city_name"));
		assertWeather(w, here, 0);
		// Selecting the third day tab switches the fish and temperature fields to future[2], while
		// the city text stays.
		w.findViewById(R.id.day3).performClick();
		assertWeather(w, here, 2);
		// zs_qiya is GONE after the first load and is only expected VISIBLE after the refresh
		// below.
		assertEquals(View.GONE, w.findViewById(R.id.zs_qiya).getVisibility());
		tab(home, 0, DYPWeatherFragment.class); // tapping the current tab again refreshes it
		idleUntil(() -> w.findViewById(R.id.zs_qiya).getVisibility() == View.VISIBLE, 5000);

		w.findViewById(R.id.zs_city).performClick(); // the map, where a long press picks the place
		// The map screen is started for a result, so the test takes its intent from the shadow and
		// opens it itself.
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		Activity map = AppHost.open(pick.intent);
		((MapView) map.findViewById(R.id.amb_base_map)).getMap().performMapLongClick(new LatLng(39.92, 116.44));
		// Robolectric does not pass results between activities by itself, so the map's result is
		// handed back to home by hand, which drives the new weather request.
		shadowOf(home).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		idleUntil(() -> text(w, R.id.zs_city).equals("北京市朝阳区"), 10000);
		// The expected values come from the backend for the picked point, so the map's result must
		// carry those coordinates.
		assertWeather(w, weather("latitude=39.92&longitude=116.44&coordtype=wgs84"), 0);
	}

	@Test
	public void weatherWithoutPositionShowsTheAppsMessage() {
		View w = tab(AppHost.launch(DYPHomeActivity.class), 0, DYPWeatherFragment.class);
		// No locate() call is made here, so the device has no fix and the app's failure message is
		// expected within 10 s.
		idleUntil(() -> "获取天气失败！请稍后再试！".equals(text(w, R.id.empty_msg_1)), 10000);
		assertEquals(View.VISIBLE, w.findViewById(R.id.dyp_empty_view).getVisibility());
	}

	/** Another angler adds a fishery with a photo, through the server's own route. */
	String addFishery(String title, double lat, double lng) throws Exception {
		// The owner is a fresh row in the Store with no shares, separate from the user the app
		// registers on launch.
		Map<String, Object> u = angler("110105", 0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG is enough to make pic1 a real image upload.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The Chinese text fields carry an explicit UTF-8 charset; the numeric fields use the
		// builder's default.
		ContentType utf8 = ContentType.create("text/plain", "UTF-8");
		HttpEntity form = MultipartEntityBuilder.create().addTextBody("uid", "" + u.get("id")).addTextBody("sid", "" + u.get("sid"))
				.addTextBody("title", title, utf8).addTextBody("description", "水清鱼多", utf8).addTextBody("latitude", "" + lat)
				.addTextBody("longitude", "" + lng).addBinaryBody("pic1", png.toByteArray(), ContentType.create("image/png"), "1.png").build();
		// Posted straight to the backend's route rather than through the app.
		HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().base() + "fishery/pre_add.php").openConnection();
		c.setDoOutput(true);
		// The multipart boundary is part of this header, so it must come from the same entity that
		// writes the body.
		c.setRequestProperty("Content-Type", form.getContentType().getValue());
		form.writeTo(c.getOutputStream());
		// Reading the input stream completes the request; fisheryid in the reply is the new row's
		// id as a string.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("fisheryid");
	}

	@Test
	public void fisheryPageWeatherActiveUsersAndShare() throws Exception {
		String id = addFishery("望京湖钓场", 39.96, 116.5);
		locate(39.954, 116.4935); // the device stands by it
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);
		// Tab 1 is the nearby fragment, and near_fishy opens its fishery list.
		tab(home, 1, DYPNearByFragment.class).findViewById(R.id.near_fishy).performClick();
		View list = follow(DYPNearFisheryActivity.class, 5000).findViewById(R.id.xlistview);
		// The list fills asynchronously; a row is found by an addr text equal to the fishery
		// title.
		idleUntil(() -> find(list, R.id.addr, "望京湖钓场") != null, 10000);
		View row = find(list, R.id.addr, "望京湖钓场");
		// The click listener sits on an ancestor of the text view, so the loop climbs parents
		// until it finds one.
		while (!row.hasOnClickListeners())
			row = (View) row.getParent();
		row.performClick();
		DYPFisheryInfoNewActivity page = follow(DYPFisheryInfoNewActivity.class, 5000);
		// related_users gains a parenthesised part once the fishery details arrive, which marks
		// the page as loaded.
		idleUntil(() -> text(page.getWindow().getDecorView(), R.id.related_users).contains("("), 10000);
		page.findViewById(R.id.weather).performClick();
		View w = loaded(follow(DYPWeatherNewActivity.class, 5000).getWindow().getDecorView());
		// The fishery weather screen must match the backend's reply for the fishery id, not for
		// the device position.
		assertWeather(w, weather("fisheryid=" + id), 0);

		page.findViewById(R.id.related_users).performClick(); // the owner, then who commented or showed there
		ListView lst = follow(DYPActiveUsersActivity.class, 5000).findViewById(R.id.lst);
		// ListView positions count one header before the data, so item 1 is the adapter's row 0; a
		// count above 1 means at least one data row.
		idleUntil(() -> lst.getCount() > 1, 5000);
		JSONObject first = (JSONObject) lst.getItemAtPosition(1);
		// The first data row is the fishery's owner, as stored when addFishery posted it.
		assertEquals(store.find("fisheries", "id", id).get("uid"), first.getString("uid"));
		assertEquals(first.getString("nick"), text(lst.getAdapter().getView(0, null, lst), R.id.nick));

		// share: the link names the fishery and its photo count; a completed share counts in the score
		String uid = UserInfo.getSingleton().getUserID(), url = UserInfo.getSingleton().getFisheryUrlBase() + id + "/1m1.jpg";
		idleUntil(() -> ImageLocalCache.getSingleton().getBitmap(url) != null, 10000); // the photo, shared with the link
		// The score and share count are read before sharing so the changes checked below are
		// exact.
		int score = store.score(uid), shares = store.findAll("shares", "uid", uid).size();
		page.tb.right0.performClick();
		// Item 0 picks the first platform, the one whose last share is read below.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The backend writes a share row only when the share is reported, so waiting on that row
		// waits for the whole share.
		idleUntil(() -> store.findAll("shares", "uid", uid).size() > shares, 5000);
		String link = "http://s1.api.fishing-app.example/v6/client/share/?type=2&data=" + id + "&pc=1";
		Platform.ShareParams sent = ShareSDK.getPlatformList()[0].getLastShared();
		// Title, url and text are joined with slashes to compare in one assertion; the text is the
		// fishery description followed by the link.
		assertEquals("Hi,给您推荐一个非常棒的钓点/" + link + "/水清鱼多" + link, sent.title + "/" + sent.url + "/" + sent.text);
		// The image goes out as a local file path, so the cached photo must exist as a non-empty
		// file.
		assertTrue(new File(sent.imagePath).length() > 0);
		// get(shares) is the first row after the baseline, the row this share added.
		Map<String, Object> r = store.findAll("shares", "uid", uid).get(shares);
		assertEquals("2/" + id + "/" + link + "/" + sent.text, r.get("type") + "/" + r.get("data") + "/" + r.get("url") + "/" + r.get("txt"));
		// A completed fishery share adds 5 to the sharer's score, so a score of 40 becomes 45.
		assertEquals(score + 5, store.score(uid));
	}

	/**
	 * One uid/type/title string per favourite whose data equals the given value, in the Store's
	 * order; no match prints as [].
	 */
	List<String> faves(String data) {
		List<String> out = new ArrayList<>();
		for (Map<String, Object> f : store.findAll("faves", "data", data))
			out.add(f.get("uid") + "/" + f.get("type") + "/" + f.get("title"));
		return out;
	}

	@Test
	public void findTabWikiPageFavouriteAndShare() throws Exception {
		// Tab 4 is the find fragment.
		View list = tab(AppHost.launch(DYPHomeActivity.class), 4, DYPFindFragment.class).findViewById(R.id.xlistview);
		for (String name : new String[] { "钓鱼百科", "钓技学堂", "渔讯" }) // the config's entries, all new
			assertEquals(View.VISIBLE, ((View) find(list, R.id.name, name).getParent()).findViewById(R.id.red).getVisibility());
		View row = (View) find(list, R.id.name, "钓鱼百科").getParent();
		((XListView) list).performItemClick(row, 1, 0);
		assertEquals(View.GONE, row.findViewById(R.id.red).getVisibility());
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("wiki_ver", ""));

		DYPWikiActivity wiki = follow(DYPWikiActivity.class, 5000);
		WebView wv = wiki.findViewById(R.id.wvf_wv);
		// The shadow WebView does not fetch pages, so the test fetches the loaded URL itself.
		String url = shadowOf(wv).getLastLoadedUrl(), html = fetch(url); // the page loads, its title arrives
		// Takes the text between the title tags, where +7 skips the opening tag; passing it to
		// onReceivedTitle is what sets the toolbar text.
		shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
		assertEquals("钓鱼百科", wiki.tb.middle.getText().toString());

		String uid = UserInfo.getSingleton().getUserID();
		wiki.findViewById(R.id.wvf_fav_bt).performClick();
		idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
		// A wiki page favourite is stored as type 3, with the page URL as its data.
		assertEquals("[" + uid + "/3/钓鱼百科]", faves(url).toString());

		// shared twice: each time a link that wraps the page's address, reported once as a link (10000)
		int shares = store.findAll("shares", "uid", uid).size();
		for (int i = 0; i < 2; i++) {
			wiki.findViewById(R.id.wvf_share_bt).performClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
			// One second lets the dialog, the send and the report to the backend finish before the
			// results are read.
			AppHost.settle(1000);
			String link = ShareSDK.getPlatformList()[0].getLastShared().url;
			// The data parameter must hold the page URL, URL-encoded, and must not contain an
			// encoded /share/, so a second share does not wrap the first share's link.
			assertTrue(link.contains("&data=" + URLEncoder.encode(url) + "&") && !link.substring(link.indexOf("&data=") + 6).contains(URLEncoder.encode("/share/")));
			// Row shares + i is the row made by the i-th share.
			assertEquals("10000", store.findAll("shares", "uid", uid).get(shares + i).get("type"));
		}
		// Exactly one row per share, and none extra.
		assertEquals(shares + 2, store.findAll("shares", "uid", uid).size());

		// after a share 收藏 still works on the page: tapped again, it cancels the favourite
		wiki.findViewById(R.id.wvf_fav_bt).performClick();
		idleUntil(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
		// Cancelling deletes the Store row, so no favourite remains for this URL.
		assertEquals("[]", faves(url).toString());
	}

	/** A registered (mobile) angler of a region with some shares. */
	Map<String, Object> angler(String region, int shares) throws Exception {
		// Fields are put on the map that insert returned; the tests rely on these writes being the
		// stored row.
		Map<String, Object> u = store.insert("users");
		u.put("nick", "钓友" + u.get("id"));
		// An 11-digit mobile starting with 139, used as the login name in
		// topScoresRankUsersByScore.
		u.put("mobile", "139" + store.randomDigits(8));
		// The stored password is the MD5 of secret1, which is the plain form typed into the login
		// screen.
		u.put("pwd", MathUtil.get32MD5("secret1"));
		u.put("sid", store.randomHex(32));
		u.put("region_code", region);
		// Rows holding only a uid are what raise the score here, so an angler with 41 shares must
		// rank above one with 40.
		for (int i = 0; i < shares; i++)
			store.insert("shares").put("uid", "" + u.get("id"));
		return u;
	}

	/** The users of a score list, in list order. */
	List<String> users(ListView lst) throws Exception {
		List<String> out = new ArrayList<>();
		// Position 0 is the header, so users start at 1; prev starts at MAX_VALUE so the first row
		// always passes the order check.
		for (int p = 1, prev = Integer.MAX_VALUE; p < lst.getCount(); p++) {
			JSONObject row = (JSONObject) lst.getItemAtPosition(p);
			// Each row's score must equal the Store's own total for that uid.
			assertEquals(store.score(row.getString("uid")), row.getInt("score"));
			assertTrue(row.getInt("score") <= prev); // highest first
			prev = row.getInt("score");
			out.add(row.getString("uid"));
		}
		return out;
	}

	@Test
	public void topScoresRankUsersByScore() throws Exception {
		// me's region is the one the local list must include and other's region the one it must
		// exclude, while other holds one share more.
		String me = "" + angler("110105", 40).get("id"), other = "" + angler("310115", 41).get("id");
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);
		tab(home, 4, DYPFindFragment.class);
		((BaseFragmentNew) home.getSupportFragmentManager().findFragmentByTag(DYPFindFragment.class.getName())).tb.left.performClick();
		DYPPersonalCenterActivity pc = follow(DYPPersonalCenterActivity.class, 5000);
		pc.findViewById(R.id.pc_top_list).performClick(); // asks for a login first
		// Login is started for a result, so the test opens it from the shadow itself.
		IntentForResult asked = shadowOf(pc).getNextStartedActivityForResult();
		Activity login = AppHost.open(asked.intent);
		((EditText) login.findViewById(R.id.name)).setText((String) store.find("users", "id", me).get("mobile"));
		((EditText) login.findViewById(R.id.pwd)).setText("secret1");
		login.findViewById(R.id.bt_lonin).performClick();
		// The login screen finishes itself once the backend accepts the mobile and password.
		idleUntil(login::isFinishing, 5000);
		// Handing the login result back is what lets the personal center go on to the top score
		// list.
		shadowOf(pc).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
		DYPTopScoreActivity top = follow(DYPTopScoreActivity.class, 5000);

		int mine = store.score(me);
		// The rank is one plus the number of users scoring strictly higher, so equal scores share
		// a rank; two higher users give rank 3.
		long rank = store.table("users").stream().filter(u -> store.score("" + u.get("id")) > mine).count() + 1;
		ListView all = top.findViewById(R.id.ast_all_top_fragment).findViewById(R.id.lst);
		// Adapter row 0 is the caller's own rank line, not a user row.
		idleUntil(() -> text(all.getAdapter().getView(0, null, all), R.id.rank).equals("您的排名：" + rank), 5000);
		List<String> ranked = users(all);
		assertTrue(ranked.indexOf(other) >= 0 && ranked.indexOf(other) < ranked.indexOf(me));
		// The ListView position is the index plus 1 because of the header; a null view is enough
		// for the item listener.
		all.performItemClick(null, ranked.indexOf(me) + 1, 0); // a row opens the user's footprint
		DYPFootActivity own = follow(DYPFootActivity.class, 5000);
		// The footprint screen receives the uid as a long extra; 0 would mean it is missing.
		assertEquals(Long.parseLong(me), own.getIntent().getLongExtra(DYPFootActivity.TAG_FOOT_UID, 0));
		for (int i = 0; i < 2; i++) { // the server refuses him as his own friend, each time he asks
			// The toast is reset so each wait sees the toast from this tap, not the one before.
			ShadowToast.reset();
			own.tb.right.performClick();
			idleUntil(() -> "不能添加自己为好友".equals(ShadowToast.getTextOfLatestToast()), 5000);
		}

		top.findViewById(R.id.ast_local_bt).performClick(); // the device's region (北京) only
		// Only the local fragment's list is read, after its button switches to it.
		List<String> local = users(top.findViewById(R.id.ast_local_top_fragment).findViewById(R.id.lst));
		assertTrue(local.contains(me));
		assertFalse(local.contains(other));
	}
}
