package com.velrano.jobs;

import static com.velrano.host.AppHost.follow;
import static com.velrano.host.AppHost.idleUntil;
import static com.velrano.jobs.ShowsJobTest.button;
import static com.velrano.jobs.ShowsJobTest.started;
import static com.velrano.jobs.ShowsJobTest.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.*;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.velrano.R;
import com.velrano.backend.Store;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.dialogs.DYPActTypeSelectionActivity;
import com.velrano.host.AppHost;
import com.velrano.local.UserInfo;
import com.velrano.map.*;
import com.velrano.pages.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.*;

/** Activities (events) of a fishery owner — announce, list, filter, map, detail, comments, shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ActivitiesJobTest {

	/** Picks the photo library's first photo from a screen's photo-source dialog (album button). */
	static void pickPhoto(Activity a) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowActivity.IntentForResult pick = started(a, MultiImageChooserActivity.class);
		MultiImageChooserActivity chooser = (MultiImageChooserActivity) AppHost.open(pick.intent);
		GridView grid = views(chooser.getWindow().getDecorView(), GridView.class).get(0);
		idleUntil(() -> grid.getAdapter().getCount() > 0, 3000);
		grid.performItemClick(null, 0, 0);
		button(chooser, "完成").performClick();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
	}

	/** Picks a point (in Wuhan, where the device is) on the map screen a screen opens for a result. */
	static void pickPoint(Activity a) {
		ShadowActivity.IntentForResult req = started(a, DYPMapLongSelectionActivity.class);
		DYPMapLongSelectionActivity map = (DYPMapLongSelectionActivity) AppHost.open(req.intent);
		views(map.getWindow().getDecorView(), MapView.class).get(0).getMap().performMapLongClick(new LatLng(30.6, 114.3));
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
	}

	/** Registers the app's user with a new mobile number: personal centre, login, register. */
	static void register() {
		AppHost.launch(DYPHomeActivity.class).findViewById(R.id.left_1).performClick();
		follow(DYPPersonalCenterActivity.class, 5000).findViewById(R.id.pc_my_lvl).performClick();
		follow(DYPMyLoginActivity.class, 5000).findViewById(R.id.bt_register).performClick();
		DYPRegisterActivity reg = follow(DYPRegisterActivity.class, 5000);
		String mobile = "139" + (10000000 + new Random().nextInt(89999999));
		set(reg, R.id.phone, mobile);
		set(reg, R.id.pwd, "pw");
		set(reg, R.id.ar_pwd2, "pw");
		reg.findViewById(R.id.get_code).performClick();
		toast("验证码已下发，请查收");
		List<Map<String, Object>> codes = AppHost.server().store.findAll("sms_codes", "mobile", mobile);
		set(reg, R.id.code, (String) codes.get(codes.size() - 1).get("code"));
		reg.findViewById(R.id.binding).performClick();
		toast("注册成功！");
	}

	static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The next activity of that class the app starts, opened and kept as a controller (to pause and resume it). */
	static <T extends Activity> ActivityController<T> next(Class<T> c) {
		Intent[] i = new Intent[1];
		idleUntil(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& i[0].getComponent().getClassName().equals(c.getName()), 5000);
		return Robolectric.buildActivity(c, i[0]).setup();
	}

	static void toast(String text) {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000);
	}

	static ListAdapter list(DYPNearbyAct acts) {
		return ((XListView) acts.findViewById(R.id.xlistview)).getAdapter();
	}

	static DYPNearbyAct nearbyActs(DYPHomeActivity home) {
		MessagesJobTest.tab(home, "附近", R.id.tab_item_image).performClick();
		idleUntil(() -> home.findViewById(R.id.near_fish_act) != null, 5000);
		home.findViewById(R.id.near_fish_act).performClick();
		return follow(DYPNearbyAct.class, 5000);
	}

	@Test
	public void fisheryOwnerAnnouncesAnActivityThenItsDetailCommentsAndShows() throws Exception {
		ShowsJobTest.device();
		register();
		// the app reads the new mobile from its login data, which a start (log-in) renews
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);

		// owning nothing, the user may not announce an activity
		nearbyActs(home).findViewById(R.id.bar_middle).performClick();
		toast("只有钓场主或者渔具店用户才能发起活动");

		// adds a fishery of his own (附近钓点 → 添加钓点), then starts the app again (logs in)
		MessagesJobTest.tab(home, "附近", R.id.tab_item_image).performClick();
		home.findViewById(R.id.near_fishy).performClick();
		DYPNearFisheryActivity fisheries = follow(DYPNearFisheryActivity.class, 5000);
		fisheries.findViewById(R.id.bar_middle).performClick();
		pickPhoto(fisheries);
		DYPEditFisheryInfoNewActivity add = follow(DYPEditFisheryInfoNewActivity.class, 5000);
		String fishery = "Lake " + System.nanoTime();
		set(add, R.id.aefi_ddm_et, fishery);
		add.findViewById(R.id.au_map_bt).performClick();
		pickPoint(add);
		add.tb.right.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("提交成功!稍后更新");
		home = AppHost.launch(DYPHomeActivity.class);

		// announces an activity: a sub type, today, and the content (refused while empty)
		DYPNearbyAct acts = nearbyActs(home);
		acts.findViewById(R.id.bar_middle).performClick();
		ShadowActivity.IntentForResult addReq = started(acts, DYPActEditActivity.class);
		DYPActEditActivity edit = (DYPActEditActivity) AppHost.open(addReq.intent);
		edit.findViewById(R.id.act_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
		edit.findViewById(R.id.act_time).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !date.isShowing(), 3000);
		edit.tb.right.performClick();
		toast("活动内容不能为空");
		String content = "Open match " + System.nanoTime();
		set(edit, R.id.act_info, content);
		edit.tb.right.performClick();
		toast("提交成功");
		shadowOf(acts).receiveResult(addReq.intent, Activity.RESULT_OK, null);
		idleUntil(() -> list(acts).getCount() == 1, 5000);
		assertEquals("[比赛][钓场]" + fishery, ((TextView) list(acts).getView(0, null, null).findViewById(R.id.name)).getText().toString());

		// the type filter: shops' activities hide it, fisheries' show it
		for (int id : new int[] { R.id.by_shop, R.id.by_fishy }) {
			acts.findViewById(R.id.city).performClick();
			ShadowActivity.IntentForResult t = started(acts, DYPActTypeSelectionActivity.class);
			Activity pick = AppHost.open(t.intent);
			pick.findViewById(id).performClick();
			shadowOf(acts).receiveResult(t.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
			idleUntil(() -> list(acts).getCount() == (id == R.id.by_shop ? 0 : 1), 5000);
		}

		// the map of the list's activities
		acts.tb.right.performClick();
		DYPCommonMapActivity map = follow(DYPCommonMapActivity.class, 5000);
		com.baidu.mapapi.map.BaiduMap bm = views(map.getWindow().getDecorView(), MapView.class).get(0).getMap();
		idleUntil(() -> bm.getMarkers().size() == 1, 5000);
		assertEquals(fishery, bm.getMarkers().get(0).getExtraInfo().getString("title"));

		// the detail: type and day, the fishery, its text, photos and comments
		list(acts).getView(0, null, null).performClick();
		DYPACTInfoActivity info = follow(DYPACTInfoActivity.class, 5000);
		idleUntil(() -> AppHost.visibleTexts(info).contains(fishery), 5000);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(AppHost.visibleTexts(info).containsAll(Arrays.asList("比赛  " + day, "咨询评价(0)", "活动晒图(0)")));
		info.findViewById(R.id.desc).performClick();
		WebView text = (WebView) follow(DYPActDetailOnlyTextInfoActivity.class, 5000).findViewById(R.id.afi_webview);
		assertEquals(content, shadowOf(text).getLastLoadData().data);
		info.findViewById(R.id.iv).performClick();
		assertEquals(1, follow(DYPSingleImageActivity.class, 3000).getIntent().getStringArrayListExtra("imgs").size());
		info.findViewById(R.id.comments).performClick();
		DYPCommentsActivity comments = follow(DYPCommentsActivity.class, 5000);
		set(comments, R.id.et_sendmessage, "几点开始?");
		comments.findViewById(R.id.btn_send).performClick();
		idleUntil(() -> AppHost.visibleTexts(comments).contains("几点开始?"), 8000);

		// the fishery's own list of activities holds it too
		info.findViewById(R.id.owner_ll).performClick();
		Activity place = follow(DYPFisheryInfoNewActivity.class, 5000);
		idleUntil(() -> AppHost.visibleTexts(place).contains("所有活动(1)"), 5000);
		place.findViewById(R.id.all_act).performClick();
		DYPNearbyAct own = follow(DYPNearbyAct.class, 5000);
		idleUntil(() -> list(own).getCount() == 1, 5000);
		assertEquals("所有活动", own.tb.middle.getText().toString());

		// its shows: one posted through the upload job is listed there
		info.findViewById(R.id.fishery_pics).performClick();
		ActivityController<DYPActivityShow> sc = next(DYPActivityShow.class);
		sc.get().findViewById(R.id.bar_middle).performClick();
		pickPhoto(sc.get());
		DYPUploadActivity up = follow(DYPUploadActivity.class, 5000);
		String title = "Caught at the match " + System.nanoTime();
		set(up, R.id.au_des_et, title);
		up.findViewById(R.id.au_map_bt).performClick();
		pickPoint(up);
		sc.pause();
		up.findViewById(R.id.tbab_right_bt).performClick();
		follow(DYPFootMineActivity.class, 5000);
		idleUntil(() -> AppHost.server().store.find("shows", "title", title) != null, 20000);
		sc.resume();
		XListView shows = sc.get().findViewById(R.id.mpsf_lv);
		idleUntil(() -> shows.getAdapter().getCount() == 1, 8000);
		assertEquals(title, ((JSONObject) shows.getAdapter().getItem(0)).getString("title"));
	}

	/** A copy of a place, owned by the user (the ids of places come from one sequence). */
	static Map<String, Object> ownCopy(String table, String title, String uid) {
		Map<String, Object> row = new HashMap<>(AppHost.server().store.find(table, "title", title));
		row.put("id", AppHost.server().store.nextId("places"));
		row.put("uid", uid);
		AppHost.server().store.table(table).add(row);
		return row;
	}

	@Test
	public void announcingNeedsAMobileLoginAndAnOwnPlace() throws Exception {
		ShowsJobTest.device();
		// a user not logged in with a mobile number is sent to the login screen
		nearbyActs(AppHost.launch(DYPHomeActivity.class)).findViewById(R.id.bar_middle).performClick();
		follow(DYPMyLoginActivity.class, 5000);

		// a mobile user owning a fishery and a shop (ownership given on the server) picks which one announces
		register();
		String me = UserInfo.getSingleton().getUserID();
		ownCopy("fisheries", "浦东滴水湖钓场", me);
		Map<String, Object> shop = ownCopy("shops", "天河渔具批发部", me);
		DYPNearbyAct acts = nearbyActs(AppHost.launch(DYPHomeActivity.class));
		acts.findViewById(R.id.bar_middle).performClick();
		ShadowActivity.IntentForResult pick = started(acts, DYPMyShopAndFisheryActivity.class);
		DYPMyShopAndFisheryActivity mine = (DYPMyShopAndFisheryActivity) AppHost.open(pick.intent);
		ListView rows = views(mine.getWindow().getDecorView(), ListView.class).get(0);
		idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, 5000);
		rows.performItemClick(null, 1, 1);
		shadowOf(acts).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(mine).getResultIntent());
		DYPActEditActivity edit = (DYPActEditActivity) AppHost.open(started(acts, DYPActEditActivity.class).intent);
		assertEquals(String.valueOf(shop.get("id")), edit.getIntent().getStringExtra("owner_id"));
		assertEquals("促销 ▼", ((TextView) edit.findViewById(R.id.act_type)).getText().toString());

		// another owner's fishery: its 31 activities come in two pages, the second one added to the first
		Store store = AppHost.server().store;
		Object other = store.find("fisheries", "title", "朝阳公园垂钓园").get("id");
		for (int i = 0; i < 31; i++)
			store.table("activities").add(new HashMap<>(Map.of("id", store.nextId("places"), "uid", "1", "owner_id", "" + other,
					"type", 1, "sub_type", 1, "activity_time", Store.now() + 86400 + i, "description", "Match " + i, "time", Store.now())));
		DYPNearbyAct theirs = (DYPNearbyAct) AppHost.open(new Intent(acts, DYPNearbyAct.class).putExtra(DYPNearbyAct.OWNER_ID, "" + other)
				.putExtra(DYPNearbyAct.TYPE, 1));
		idleUntil(() -> list(theirs).getCount() == 30, 5000);
		theirs.onLoadMore(); // scrolled to the end
		idleUntil(() -> list(theirs).getCount() == 31, 5000);
		// he may not announce for it (the app's check, then the server's)
		theirs.findViewById(R.id.bar_middle).performClick();
		toast("只有该钓场主或者渔具店用户才能发起活动");
		JSONObject u = new JSONObject().put("uid", me).put("sid", UserInfo.getSingleton().getsId());
		assertEquals("只有该钓场主或者渔具店用户才能发起活动", MessagesJobTest.as(u, "activity/submit.php", "owner_id", "" + other,
				"type", "1", "sub_type", "1", "activity_time", "" + (Store.now() + 86400), "description", "Free fry").getString("msg"));
	}
}
