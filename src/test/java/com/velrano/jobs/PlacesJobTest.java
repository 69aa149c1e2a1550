package com.velrano.jobs;

import static com.velrano.host.AppHost.follow;
import static com.velrano.host.AppHost.idleUntil;
import static com.velrano.host.AppHost.visibleTexts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.location.*;
import android.net.Uri;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.baidu.mapapi.map.*;
import com.baidu.mapapi.model.LatLng;
import com.velrano.R;
import com.velrano.backend.Store;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.dialogs.*;
import com.velrano.host.AppHost;
import com.velrano.local.UserInfo;
import com.velrano.map.*;
import com.velrano.pages.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The 附近 tab: fisheries and shops — lists, filters, search, map, details, add and edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PlacesJobTest {

	static final double LAT = 39.915, LNG = 116.404;
	final Store store = AppHost.server().store;

	/** The device's photo library: MediaStore rows (_id, _data). */
	public static class Photos extends ContentProvider {
		static final List<String> files = new ArrayList<>();

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
			for (int i = 0; i < files.size(); i++)
				c.addRow(new Object[] { i + 1, files.get(i) });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The device (a position fix in Beijing, two photos) and a new install of the app started on its
	 * home screen; the looper is not run before, so the fix arrives after Splash's first-run wipe.
	 */
	static DYPHomeActivity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_MEDIA_IMAGES");
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LNG);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		Photos.files.clear();
		for (int i = 0; i < 2; i++) {
			File f = new File(app.getCacheDir(), "p" + i + ".jpg");
			try (FileOutputStream o = new FileOutputStream(f)) {
				Bitmap.createBitmap(300 + i, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
			}
			Photos.files.add(f.getPath());
		}
		Robolectric.setupContentProvider(Photos.class, "media");
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "infos.conf").delete(); // a new install: a new device user
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);
		AppHost.settle(1000);
		return home;
	}

	/** Taps a row of the 附近 tab and follows the screen it opens. */
	static <T extends Activity> T near(DYPHomeActivity home, int row, Class<T> screen) {
		((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_item_image).performClick();
		AppHost.settle(100);
		home.findViewById(row).performClick();
		return follow(screen, 5000);
	}

	static ListAdapter list(Activity a) {
		return ((XListView) a.findViewById(R.id.xlistview)).getAdapter();
	}

	static List<String> titles(ListAdapter ad) {
		List<String> out = new ArrayList<>();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			out.add(((JSONObject) ad.getItem(i)).optString("title"));
		return out;
	}

	/** Titles of the places whose region code starts with the prefix, nearest to the device first. */
	List<String> expected(String table, String region) {
		return store.table(table).stream().filter(r -> ("" + r.get("region_code")).startsWith(region))
				.sorted(Comparator.comparingDouble(PlacesJobTest::metres)).map(r -> (String) r.get("title")).collect(Collectors.toList());
	}

	static float metres(Map<String, Object> r) {
		float[] d = new float[1];
		Location.distanceBetween(LAT, LNG, (Double) r.get("latitude"), (Double) r.get("longitude"), d);
		return d[0];
	}

	/** Opens the screen that a tap started for a result; back() hands its result back. */
	static <T extends Activity> T pick(Activity from, Class<T> type) {
		Intent[] i = new Intent[1];
		idleUntil(() -> {
			for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null;)
				if (r.intent.getComponent() != null && type.getName().equals(r.intent.getComponent().getClassName()))
					i[0] = r.intent;
			return i[0] != null;
		}, 3000);
		return type.cast(AppHost.open(i[0]));
	}

	static void back(Activity from, Activity picker) {
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static <T extends View> List<T> views(View root, Class<T> type) {
		return ShowsJobTest.views(root, type);
	}

	static boolean shows(View root, String text) {
		return views(root, TextView.class).stream().anyMatch(t -> text.contentEquals(t.getText()));
	}

	static Button button(View root, String text) {
		return views(root, Button.class).stream().filter(b -> shows(b, text)).findFirst().get();
	}

	/** Taps the row of a list that shows the text. */
	static void row(View lv, ListAdapter ad, String text) {
		for (int i = 0; i < ad.getCount(); i++)
			if (shows(ad.getView(i, null, (ViewGroup) lv), text)) {
				ad.getView(i, null, (ViewGroup) lv).performClick();
				return;
			}
		fail("no row " + text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static BaiduMap map(Activity a) {
		return views(a.getWindow().getDecorView(), MapView.class).get(0).getMap();
	}

	/** The add dialog → album → both photos; returns the edit screen that follows. */
	static <T extends Activity> T addWithPhotos(Activity list, Class<T> edit) {
		list.findViewById(R.id.bar_middle).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		MultiImageChooserActivity chooser = pick(list, MultiImageChooserActivity.class);
		GridView grid = views(chooser.getWindow().getDecorView(), GridView.class).get(0);
		idleUntil(() -> grid.getAdapter().getCount() == 2, 3000);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		button(chooser.getWindow().getDecorView(), "完成").performClick();
		back(list, chooser);
		return follow(edit, 3000);
	}

	/** Long-presses a point on the map screen that the edit screen opens. */
	static void point(Activity edit, double lat, double lng) {
		edit.findViewById(R.id.au_map_bt).performClick();
		DYPMapLongSelectionActivity sel = pick(edit, DYPMapLongSelectionActivity.class);
		map(sel).performMapLongClick(new LatLng(lat, lng));
		back(edit, sel);
	}

	/** 发布, confirms the review notice, waits until the screen closes. */
	static void publish(BaseActivityNew edit) {
		edit.tb.right.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(edit::isFinishing, 15000);
	}

	static void toast(String text) {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	boolean faved(Map<String, Object> place) {
		return store.findAll("faves", "uid", UserInfo.getSingleton().getUserID()).stream().anyMatch(x -> "2".equals(x.get("type")) && ("" + place.get("id")).equals(x.get("data")));
	}

	static JSONObject call(String pathAndQuery) throws Exception {
		try (InputStream in = new java.net.URL(AppHost.server().base() + pathAndQuery).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void fisheriesListFilterMapDetailAddAndEdit() throws Exception {
		DYPHomeActivity home = start();
		DYPNearFisheryActivity near = near(home, R.id.near_fishy, DYPNearFisheryActivity.class);
		// the fisheries of 北京市 (the default city), nearest first, with their distance
		idleUntil(() -> list(near).getCount() > 0, 10000);
		assertEquals(expected("fisheries", "1101"), titles(list(near)));
		View lv = near.findViewById(R.id.xlistview);
		int km = (int) (metres(store.find("fisheries", "title", titles(list(near)).get(0))) / 1000);
		assertTrue(shows(list(near).getView(0, null, (ViewGroup) lv), km < 1 ? "<1KM" : km + "KM"));

		// type 野钓: free fisheries first
		near.findViewById(R.id.other).performClick();
		Activity type = pick(near, DYPFisheryTypeSelectionActivity.class);
		type.findViewById(R.id.dftsa_free_tv).performClick();
		back(near, type);
		idleUntil(() -> list(near).getCount() > 0, 10000); // the list reloads
		assertEquals(0, ((JSONObject) list(near).getItem(0)).getInt("charge_type"));
		assertEquals("野钓  ▼", text(near, R.id.other));

		// city: the picker opens on the districts of the device's city; 东城区 lists only its fisheries
		near.findViewById(R.id.city).performClick();
		Activity city = pick(near, DYPCitySelectionActivity.class);
		ListView cities = city.findViewById(R.id.dcsa_city_lv);
		row(cities, cities.getAdapter(), "东城区");
		back(near, city);
		idleUntil(() -> new HashSet<>(titles(list(near))).equals(new HashSet<>(expected("fisheries", "110101"))), 10000);
		assertEquals("东城区  ▼", text(near, R.id.city));

		// the map: one marker per listed fishery; a marker's info window opens its detail
		near.findViewById(R.id.right).performClick();
		BaiduMap bm = map(follow(DYPCommonMapActivity.class, 3000));
		idleUntil(() -> bm.getMarkers().size() == list(near).getCount(), 3000);
		bm.performMarkerClick(bm.getMarkers().get(0));
		String title = bm.getMarkers().get(0).getExtraInfo().getString("title");
		assertTrue(shows(bm.getInfoWindow().getView(), title));
		bm.getInfoWindow().getView().performClick();
		DYPFisheryInfoNewActivity page = follow(DYPFisheryInfoNewActivity.class, 3000);
		Map<String, Object> f = store.find("fisheries", "title", title);
		idleUntil(() -> text(page, R.id.name).equals(title), 10000);
		assertEquals(f.get("contect"), text(page, R.id.tel));
		assertEquals((int) (metres(f) / 1000) + "KM", text(page, R.id.distance));

		// favourite, then cancel it
		page.tb.right.performClick();
		toast("收藏成功");
		assertTrue(faved(f));
		page.tb.right.performClick();
		toast("取消收藏成功");
		assertFalse(faved(f));

		// its position, then navigation from the device to it
		page.findViewById(R.id.addr).performClick();
		follow(DYPMapPositionActivity.class, 3000).tb.right.performClick();
		Intent guide = follow(DYPMapGuideActivity.class, 3000).getIntent();
		assertEquals((Double) f.get("latitude"), guide.getDoubleExtra("end_lat", 0), 1e-6);
		assertEquals(LAT, guide.getDoubleExtra("start_lat", 0), 1e-6);

		// report it (the first fishery report type)
		page.findViewById(R.id.report).performClick();
		DypReportActivityNew report = follow(DypReportActivityNew.class, 3000);
		((RadioGroup) report.findViewById(R.id.report_type)).check(0);
		report.findViewById(R.id.commit).performClick();
		idleUntil(report::isFinishing, 5000);
		assertTrue(store.findAll("reports", "uid", UserInfo.getSingleton().getUserID()).stream().anyMatch(r -> r.get("data").equals("" + f.get("id"))));

		// add a fishery: two photos; no point → refused; a point, no name → refused; then a name
		DYPEditFisheryInfoNewActivity add = addWithPhotos(near, DYPEditFisheryInfoNewActivity.class);
		add.tb.right.performClick();
		assertEquals("请选择坐标", ShadowToast.getTextOfLatestToast());
		point(add, 39.90, 116.41);
		add.tb.right.performClick();
		assertEquals("钓点名不能为空", ShadowToast.getTextOfLatestToast());
		String name = "Pond " + System.nanoTime();
		type(add, R.id.aefi_ddm_et, name);
		type(add, R.id.aefi_lxdh_et, "010-1234");
		type(add, R.id.aefi_kysj_et, "8:00");
		publish(add);
		Map<String, Object> mine = store.find("fisheries", "title", name);
		assertEquals(UserInfo.getSingleton().getUserID(), mine.get("uid"));
		assertEquals(2, ((List<?>) mine.get("photos")).size());

		// pulled down, the list shows it; its detail and contact page show what was entered
		near.onRefresh();
		idleUntil(() -> titles(list(near)).contains(name), 10000);
		row(lv, list(near), name);
		DYPFisheryInfoNewActivity own = follow(DYPFisheryInfoNewActivity.class, 3000);
		idleUntil(() -> text(own, R.id.name).equals(name), 10000);
		assertEquals("010-1234", text(own, R.id.tel));
		assertEquals("2张", text(own, R.id.pic_num));
		own.findViewById(R.id.desc).performClick();
		WebView wv = follow(DYPFisheryInfoActivity.class, 3000).findViewById(R.id.afi_webview);
		assertTrue(shadowOf(wv).getLastLoadData().data.contains("联系电话:010-1234"));

		// edit it: the form comes filled in; a new name replaces the old one
		own.findViewById(R.id.modify).performClick();
		DYPEditFisheryInfoNewActivity edit = follow(DYPEditFisheryInfoNewActivity.class, 3000);
		assertEquals("010-1234", text(edit, R.id.aefi_lxdh_et));
		assertEquals("8:00", text(edit, R.id.aefi_kysj_et)); // a value holding ':' comes back whole
		type(edit, R.id.aefi_ddm_et, name + " II");
		publish(edit);
		assertEquals(name + " II", mine.get("title"));
		near.onRefresh();
		idleUntil(() -> titles(list(near)).contains(name + " II"), 10000);
	}

	@Test
	public void shopsSearchDetailCommentAddEditAndMine() throws Exception {
		DYPHomeActivity home = start();
		DYPNearShopActivity near = near(home, R.id.near_fish_shop, DYPNearShopActivity.class);
		idleUntil(() -> list(near).getCount() > 0, 10000);
		assertEquals(expected("shops", "1101"), titles(list(near)));

		// search by name, open the match
		near.findViewById(R.id.middle).performClick();
		DYPShopSearchActivity search = follow(DYPShopSearchActivity.class, 3000);
		shadowOf(search).setCurrentFocus(search.findViewById(R.id.keyword)); // the user taps into the box
		type(search, R.id.keyword, "路亚");
		search.findViewById(R.id.key_ll).performClick();
		idleUntil(() -> list(search).getCount() > 0, 5000);
		assertEquals(List.of("朝阳路亚渔具行"), titles(list(search)));
		row(search.findViewById(R.id.xlistview), list(search), "朝阳路亚渔具行");
		DYPShopInfoNewActivity page = follow(DYPShopInfoNewActivity.class, 3000);
		Map<String, Object> shop = store.find("shops", "title", "朝阳路亚渔具行");
		idleUntil(() -> text(page, R.id.name).equals("朝阳路亚渔具行"), 10000);

		// two numbers: the action sheet offers both, the one tapped is dialled
		page.findViewById(R.id.tel).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "13800000005"), 3000);
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "13800000005").performClick();
		Intent[] dial = new Intent[1];
		idleUntil(() -> (dial[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& Intent.ACTION_DIAL.equals(dial[0].getAction()), 3000);
		assertEquals("tel:13800000005", dial[0].getDataString());

		// favourite it, comment on it
		page.tb.right.performClick();
		toast("收藏成功");
		assertTrue(faved(shop));
		page.findViewById(R.id.comments).performClick();
		DYPCommentsActivity comments = follow(DYPCommentsActivity.class, 3000);
		idleUntil(() -> comments.findViewById(R.id.et_sendmessage) != null, 3000);
		type(comments, R.id.et_sendmessage, "周末有货吗");
		comments.findViewById(R.id.btn_send).performClick();
		idleUntil(() -> store.findAll("comments", "target", "" + shop.get("id")).stream()
				.anyMatch(c -> "周末有货吗".equals(c.get("content")) && "3".equals("" + c.get("type"))), 5000);

		// add a shop: a point, then no name and no contact are refused
		DYPEditShopInfoActivity add = addWithPhotos(near, DYPEditShopInfoActivity.class);
		point(add, 39.93, 116.45);
		add.tb.right.performClick();
		assertEquals("店名不能为空", ShadowToast.getTextOfLatestToast());
		String name = "Shop " + System.nanoTime();
		type(add, R.id.name, name);
		add.tb.right.performClick();
		assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.lxdh, "139");
		type(add, R.id.xxxx, "鱼饵");
		publish(add);
		Map<String, Object> mine = store.find("shops", "title", name);
		assertEquals(2, ((List<?>) mine.get("photos")).size());
		near.onRefresh();
		idleUntil(() -> titles(list(near)).contains(name), 10000);

		// its detail, then an edit of its text
		row(near.findViewById(R.id.xlistview), list(near), name);
		DYPShopInfoNewActivity own = follow(DYPShopInfoNewActivity.class, 3000);
		idleUntil(() -> "139".equals(text(own, R.id.tel)), 10000);
		assertEquals("2张", text(own, R.id.pic_num));
		own.findViewById(R.id.modify).performClick();
		DYPEditShopInfoActivity edit = follow(DYPEditShopInfoActivity.class, 3000);
		assertEquals("鱼饵", text(edit, R.id.xxxx));
		type(edit, R.id.xxxx, "鱼饵、鱼竿");
		publish(edit);
		assertEquals("鱼饵、鱼竿", mine.get("description"));

		// my shops and fisheries (the personal centre opens it for registered users) lists it
		StickyListHeadersListView my = AppHost.open(new Intent(home, DYPMyShopAndFisheryActivity.class)).findViewById(R.id.list);
		idleUntil(() -> titles(my.getAdapter()).contains(name), 10000);

		// add with a photo the camera takes: the camera app is given a content:// address to write it to
		near.findViewById(R.id.bar_middle).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] camera = new Intent[1];
		idleUntil(() -> {
			ShadowActivity.IntentForResult r = shadowOf(near).getNextStartedActivityForResult();
			return r != null && android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals((camera[0] = r.intent).getAction());
		}, 3000);
		Uri out = camera[0].getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		assertEquals("content", out.getScheme());
		try (OutputStream o = near.getContentResolver().openOutputStream(out)) {
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(near).receiveResult(camera[0], Activity.RESULT_OK, null);
		assertEquals(1, follow(DYPEditShopInfoActivity.class, 3000).getIntent().getStringArrayListExtra("files").size());
	}

	@Test
	public void searchWhoCameActiveUsersAndServerRules() throws Exception {
		DYPHomeActivity home = start();
		// a fishery of this user (added through the server), and a show another user posted there
		String lake = "Lake" + System.nanoTime();
		assertEquals(0, call("fishery/pre_add.php?uid=" + UserInfo.getSingleton().getUserID() + "&title=" + lake
				+ "&latitude=39.8&longitude=116.3").getInt("ret"));
		Map<String, Object> pond = store.find("fisheries", "title", lake);
		Map<String, Object> zhang = store.insert("users");
		zhang.put("nick", "老张" + zhang.get("id"));
		Map<String, Object> show = store.insert("shows");
		show.putAll(Map.of("uid", "" + zhang.get("id"), "time", Store.now(), "title", "Carp " + show.get("id"), "tags", "[]",
				"latitude", pond.get("latitude"), "longitude", pond.get("longitude"), "hide_local", 0, "plaza_type", "",
				"owner_activityid", "", "region_code", pond.get("region_code")));
		show.put("photos", List.of(Map.of("photoid", 1L, "width", 10, "height", 10)));

		// search: no match lists nothing; a part of a name finds it
		DYPNearFisheryActivity near = near(home, R.id.near_fishy, DYPNearFisheryActivity.class);
		near.findViewById(R.id.middle).performClick();
		DYPFisherySearchActivity search = follow(DYPFisherySearchActivity.class, 3000);
		shadowOf(search).setCurrentFocus(search.findViewById(R.id.keyword));
		for (String k : new String[] { "无此钓点", lake.substring(2) }) {
			type(search, R.id.keyword, k);
			search.findViewById(R.id.key_ll).performClick();
			AppHost.settle(1000);
			assertEquals(k.equals("无此钓点") ? List.of() : List.of(lake), titles(list(search)));
		}

		// its detail: the show posted there counts, its author is an active user
		row(search.findViewById(R.id.xlistview), list(search), lake);
		DYPFisheryInfoNewActivity page = follow(DYPFisheryInfoNewActivity.class, 3000);
		idleUntil(() -> text(page, R.id.related_users).equals("相关用户(2)"), 10000);
		page.findViewById(R.id.related_users).performClick();
		Activity users = follow(DYPActiveUsersActivity.class, 3000);
		idleUntil(() -> visibleTexts(users).contains(zhang.get("nick")), 10000);

		// who came: the shows posted there; on their map a marker's info window opens the show
		assertEquals("周边晒图(1)", text(page, R.id.fishery_pics));
		page.findViewById(R.id.fishery_pics).performClick();
		DYPTheyComeActivity came = follow(DYPTheyComeActivity.class, 3000);
		idleUntil(() -> visibleTexts(came).contains(show.get("title")), 10000);
		came.tb.right.performClick();
		BaiduMap bm = map(follow(DYPCommonMapActivity.class, 3000));
		idleUntil(() -> bm.getMarkers().size() == 1, 3000);
		bm.performMarkerClick(bm.getMarkers().get(0));
		bm.getInfoWindow().getView().performClick();
		assertEquals("" + show.get("id"), follow(DYPOneShowActivity.class, 3000).getIntent().getStringExtra("show_id"));

		// the server: a province's places; nearest first, paged; strangers can't add places
		org.json.JSONArray sh = call("fishery/simple_list.php?region_code=310000").getJSONArray("content");
		Set<String> shanghai = new HashSet<>();
		for (int i = 0; i < sh.length(); i++)
			shanghai.add(sh.getJSONObject(i).getString("title"));
		assertEquals(new HashSet<>(expected("fisheries", "31")), shanghai);
		assertTrue(shanghai.contains("浦东滴水湖钓场"));
		List<String> bj = expected("fisheries", "11");
		JSONObject p2 = call("fishery/simple_list.php?region_code=110000&page_size=1&page_index=1&latitude=" + LAT + "&longitude=" + LNG);
		assertEquals(bj.size(), p2.getInt("total"));
		assertEquals(bj.get(1), p2.getJSONArray("content").getJSONObject(0).getString("title"));
		assertEquals(12, call("fishery/pre_add.php?uid=0&title=x&latitude=39.9&longitude=116.4").getInt("ret"));
		assertEquals(12, call("shop/pre_update.php?action=preadd&title=x&latitude=39.9&longitude=116.4").getInt("ret"));
	}
}
