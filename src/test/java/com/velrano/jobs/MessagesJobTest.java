package com.velrano.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.igexin.sdk.PushManager;
import com.velrano.R;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.fragments.DYPMessageFragment;
import com.velrano.host.AppHost;
import com.velrano.local.UserInfo;
import com.velrano.pages.*;
import com.velrano.util.LocalUserFile;
import com.velrano.view.TitleBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.*;

/** Messages tab and chat, push messages, friends and footprints, as a user of the app runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MessagesJobTest {

	/** Each test on a new install: no stored login, so the app registers a new device user. */
	@Before
	public void newInstall() {
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "infos.conf").delete();
	}

	/** A call to the backend as another client makes it: path, then key, value, ... */
	static JSONObject call(String path, String... kv) throws Exception {
		StringBuilder q = new StringBuilder(AppHost.server().base() + path + "?");
		for (int i = 0; i < kv.length; i += 2)
			q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		try (Scanner s = new Scanner(new URL(q.toString()).openStream(), "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** Another user, registered on the server as a new device with password "secret". */
	static JSONObject otherUser() throws Exception {
		return call("user/login.php", "uid", "0", "pwd", "secret");
	}

	static JSONObject as(JSONObject u, String path, String... kv) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList(kv));
		all.addAll(Arrays.asList("uid", u.getString("uid"), "sid", u.getString("sid")));
		return call(path, all.toArray(new String[0]));
	}

	static Map<String, Object> show(String uid, long time) {
		Map<String, Object> s = AppHost.server().store.insert("shows");
		s.putAll(Map.of("uid", uid, "time", time, "title", "鲫鱼", "tags", "[]", "latitude", 0.0, "longitude", 0.0,
				"hide_local", 0, "plaza_type", "", "owner_activityid", "", "region_code", ""));
		s.put("photos", List.of(Map.of("photoid", 1L)));
		return s;
	}

	/** The row view at an adapter position of a list, once laid out. */
	static View row(ListView lv, int position) {
		int at = position + lv.getHeaderViewsCount();
		AppHost.idleUntil(() -> lv.getChildCount() > at - lv.getFirstVisiblePosition(), 5000);
		return lv.getChildAt(at - lv.getFirstVisiblePosition());
	}

	static String str(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int rows(ListView lv) {
		return lv.getAdapter() == null ? -1 : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The shown text view with this id and text, or null. */
	static TextView byText(View v, int id, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && v.getId() == id && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = byText(((ViewGroup) v).getChildAt(i), id, text);
			if (t != null)
				return t;
		}
		return null;
	}

	/** The view with this id in the row that shows this name. */
	static View inRow(Activity a, String name, int id) {
		AppHost.idleUntil(() -> byText(a.getWindow().getDecorView(), R.id.name, name) != null, 5000);
		return ((View) byText(a.getWindow().getDecorView(), R.id.name, name).getParent()).findViewById(id);
	}

	/** A tab of the home screen: its icon, which the user taps, or its red dot. */
	static View tab(Activity home, String label, int id) {
		return ((View) byText(home.getWindow().getDecorView(), R.id.tab_item_text, label).getParent()).findViewById(id);
	}

	static DYPMessageFragment messagesTab(DYPHomeActivity home) {
		tab(home, "消息", R.id.tab_item_image).performClick();
		AppHost.idleUntil(() -> home.findViewById(R.id.z_listview) != null, 5000);
		return (DYPMessageFragment) home.getSupportFragmentManager().findFragmentByTag(DYPMessageFragment.class.getName());
	}

	/** From the messages tab's title bar to the personal centre. */
	static Activity personalCentre(DYPHomeActivity home) {
		((TitleBar) messagesTab(home).getView().findViewById(R.id.dyp_tb)).left.performClick();
		return AppHost.follow(DYPPersonalCenterActivity.class, 5000);
	}

	/** The next activity the app asked to start, once it has. */
	static Intent started() {
		Intent[] i = new Intent[1];
		AppHost.idleUntil(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
		return i[0];
	}

	static void toast(String text) {
		AppHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void messagesTabAndChatWithAnotherUser() throws Exception {
		AppHost.launch(DYPHomeActivity.class); // the first start registers this install's user
		AppHost.settle(1000);
		String me = UserInfo.getSingleton().getUserID();
		JSONObject b = otherUser(); // while the app is closed, a note and a system message arrive
		as(b, "smsg/send.php", "dst_uid", me, "msg", "你好[微笑]");
		Map<String, Object> sys = AppHost.server().store.insert("messages");
		sys.putAll(Map.of("uid", "1", "dst_uid", me, "type", 9, "msg", "系统通知", "time", System.currentTimeMillis() / 1000,
				"other_data", "{\"id\":\"0\",\"data\":\"dyp://open/url/http://example.org/news\"}"));

		// the next start: the shows tab's first reply tells of the unread note, the 消息 tab gets a red dot
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);
		View red = tab(home, "消息", R.id.red);
		AppHost.idleUntil(() -> UserInfo.getSingleton().getNewMsgCount() > 0, 10000);
		AppHost.settle(300);
		assertEquals(View.VISIBLE, red.getVisibility());

		messagesTab(home);
		ListView lv = home.findViewById(R.id.z_listview);
		AppHost.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2 + lv.getHeaderViewsCount(), 10000);
		View sysRow = row(lv, 0), bRow = row(lv, 1); // newest first
		assertEquals("系统通知", str(sysRow, R.id.iml_msg_tv));
		assertEquals(b.getString("nick"), str(bRow, R.id.iml_name_tv));
		assertEquals("你好[微笑]", str(bRow, R.id.iml_msg_tv));
		assertEquals(View.VISIBLE, bRow.findViewById(R.id.iml_point_iv).getVisibility());

		lv.performItemClick(sysRow, lv.getHeaderViewsCount(), 0);
		Intent web = started();
		assertEquals(DYPWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://example.org/news", web.getStringExtra("url"));
		sysRow.findViewById(R.id.remove).performClick(); // the row's swiped-out delete button
		AppHost.idleUntil(() -> lv.getAdapter().getCount() == 1 + lv.getHeaderViewsCount(), 5000);

		lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), 0);
		DYPMessageActivity chat = (DYPMessageActivity) AppHost.next();
		ListView msgs = chat.findViewById(R.id.am_msg_lv);
		TextView left = row(msgs, 0).findViewById(R.id.iml_msg_tv);
		assertEquals("你好[微笑]", left.getText().toString());
		assertEquals(1, ((Spanned) left.getText()).getSpans(0, left.length(), ImageSpan.class).length); // the emoji

		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("好的[微笑]");
		chat.findViewById(R.id.btn_send).performClick();
		AppHost.idleUntil(() -> msgs.getAdapter().getCount() == 2, 5000);
		assertEquals("好的[微笑]", str(row(msgs, 1), R.id.imr_msg_tv));
		JSONObject got = as(b, "smsg/list.php").getJSONArray("smsgs").getJSONObject(0); // what B's app receives
		assertEquals(me + " 好的[微笑]", got.getString("send_uid") + " " + got.getString("msg"));

		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("留言不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushLinksTheClientIdOnceAndEachPayloadOpensItsScreen() throws Exception {
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);
		Application app = RuntimeEnvironment.getApplication();
		Map<String, Object> user = AppHost.server().store.find("users", "id", UserInfo.getSingleton().getUserID());
		String cid = PushManager.getInstance().getClientid(app);
		AppHost.idleUntil(() -> cid.equals(user.get("gt_cid"))
				&& cid.equals(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("gt_cid", "")), 10000);
		// the push service hands the same id again (as on a later start): it is not sent again
		user.put("gt_cid", "");
		app.sendBroadcast(new Intent(PushManager.getAction(app)).setPackage(app.getPackageName())
				.putExtra("action", PushManager.GET_CLIENTID).putExtra("clientid", cid));
		AppHost.settle(500);
		assertEquals("", user.get("gt_cid"));
		user.put("gt_cid", cid);
		assertFalse(PushManager.push(app, "another-device", "钓友派", "x", new byte[0]));

		JSONObject b = otherUser();
		as(b, "smsg/send.php", "dst_uid", UserInfo.getSingleton().getUserID(), "msg", "在吗");
		String[][] cases = { // payload type [link], screen, extra, value: one of each branch of PushUitl
				{ "0", "DYPMessageActivity", "TAG_OUID", b.getString("uid") }, { "1", "DYPOneShowActivity", "show_id", "7" },
				{ "10", "DYPOneShowActivity", "show_id", "7" }, { "2", "DYPCommentsActivity", "type", "2" },
				{ "5", "DYPCommentsActivity", "type", "3" }, { "6", "DYPCommentsActivity", "type", "4" },
				{ "11", "DYPACTInfoActivity", "TAG_ACT_ID", "7" }, { "9 show/7", "DYPOneShowActivity", "show_id", "7" },
				{ "9 fishery/7", "DYPFisheryInfoNewActivity", "TAG_ACT_ID", "7" }, { "9 shop/7", "DYPShopInfoNewActivity", "TAG_SHOP_ID", "7" },
				{ "9 activity/7", "DYPACTInfoActivity", "TAG_ACT_ID", "7" },
				{ "9 url/http://example.org/a/b", "DYPWebViewActivity", "url", "http://example.org/a/b" }, { "99", "Splash", null, null } };
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		for (String[] c : cases) {
			String[] t = (c[0] + " ").split(" ");
			String payload = new JSONObject().put("type", Integer.parseInt(t[0])).put("id", c[1].endsWith("MessageActivity") ? c[3] : "7")
					.put("data", "dyp://open/" + (t.length > 1 ? t[1] : "")).toString();
			assertTrue(PushManager.push(app, (String) user.get("gt_cid"), "钓友派", payload, payload.getBytes("UTF-8")));
			Notification n = null;
			for (Notification each : shadowOf(nm).getAllNotifications())
				n = payload.equals(each.extras.getString(Notification.EXTRA_TEXT)) ? each : n;
			n.contentIntent.send(); // the user taps the notification
			Intent screen = started();
			assertTrue(c[0], screen.getComponent().getClassName().endsWith(c[1]));
			if (c[2] != null)
				assertEquals(c[0], c[3], String.valueOf(screen.getExtras().get(c[2])));
		}
		// each push also asked for the unread count: the 消息 tab shows its red dot
		assertEquals(View.VISIBLE, tab(home, "消息", R.id.red).getVisibility());
	}

	@Test
	public void friendsFoundAddedListedAndRemovedAndTheirFootprints() throws Exception {
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);
		String me = UserInfo.getSingleton().getUserID();
		JSONObject b = otherUser();
		String nick = b.getString("nick");
		long now = System.currentTimeMillis() / 1000;
		show(b.getString("uid"), now);
		show(b.getString("uid"), now - 3 * 86400);

		Activity pc = personalCentre(home);
		pc.findViewById(R.id.pc_find_friends).performClick();
		Activity find = AppHost.follow(DYPFindFriendsActivity.class, 5000);
		EditText keyword = find.findViewById(R.id.keyword);
		keyword.requestFocus();
		shadowOf(find).setCurrentFocus(keyword); // the user taps into the field
		keyword.setText("x");
		keyword.setText("");
		assertEquals(View.GONE, find.findViewById(R.id.key_ll).getVisibility()); // no search row to tap
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the keyboard's search key
		toast("请输入昵称或ID");

		keyword.setText(nick);
		find.findViewById(R.id.key_ll).performClick();
		TextView add = (TextView) inRow(find, nick, R.id.opt);
		assertEquals("收藏", add.getText().toString());
		add.performClick();
		toast("收藏好友成功");
		assertEquals("取消", str((View) inRow(find, nick, R.id.opt).getParent(), R.id.opt));
		assertEquals(b.getString("uid"), AppHost.server().store.find("friends", "uid", me).get("dst_uid"));
		XListView found = find.findViewById(R.id.mpsf_lv); // the found row opens that user's footprints
		found.performItemClick(null, found.getHeaderViewsCount(), 0);
		DYPFootActivity his = AppHost.follow(DYPFootActivity.class, 5000);
		assertEquals(b.getLong("uid"), his.getIntent().getLongExtra("TAG_FOOT_UID", 0));
		his.finish();
		find.finish();

		pc.findViewById(R.id.pc_fav).performClick();
		DYPMyFavActivity fav = AppHost.follow(DYPMyFavActivity.class, 5000);
		inRow(fav, nick, R.id.opt);
		XListView friends = fav.getSupportFragmentManager().findFragmentById(R.id.amf_main_friends_fragment).getView().findViewById(R.id.mpsf_lv);
		friends.performItemClick(null, friends.getHeaderViewsCount(), 0);
		DYPFootActivity foot = AppHost.follow(DYPFootActivity.class, 5000);
		ListView shows = foot.findViewById(R.id.ams_lv);
		AppHost.idleUntil(() -> rows(shows) == 4, 5000); // two days: a date line and a line of shows each
		assertTrue(AppHost.visibleTexts(foot).contains("今天"));
		TitleBar tb = foot.findViewById(R.id.dyp_tb);
		assertEquals(nick, tb.middle.getText().toString());
		AppHost.idleUntil(() -> tb.middle.getCompoundDrawables()[2] != null, 5000); // his level, from his info
		tb.right.performClick();
		toast("取消收藏好友成功");
		assertTrue(AppHost.server().store.findAll("friends", "uid", me).isEmpty());
		tb.right.performClick();
		toast("收藏好友成功");
		assertEquals(1, AppHost.server().store.findAll("friends", "uid", me).size());
		tb.middle.performClick(); // a note to him
		yes();
		assertEquals(b.getLong("uid"), started().getLongExtra("TAG_OUID", 0));
		foot.finish();

		fav.findViewById(R.id.tbab_right_tv).performClick(); // 编辑
		inRow(fav, nick, R.id.opt).performClick();
		toast("取消收藏好友成功");
		AppHost.idleUntil(() -> byText(fav.getWindow().getDecorView(), R.id.name, nick) == null, 5000);
		assertTrue(AppHost.server().store.findAll("friends", "uid", me).isEmpty());
	}

	@Test
	public void friendsLoadAtStartAndOwnShowsAreListedAndDeleted() throws Exception {
		// the device keeps the login of an account that has a friend and two shows
		JSONObject a = otherUser(), b = otherUser();
		String me = a.getString("uid");
		as(a, "friend/add.php", "dst_uid", b.getString("uid"));
		long now = System.currentTimeMillis() / 1000;
		show(me, now - 60);
		show(me, now);
		LocalUserFile.save(me, "secret");

		Activity pc = personalCentre(AppHost.launch(DYPHomeActivity.class)); // logs in, loads the friends
		pc.findViewById(R.id.pc_fav).performClick();
		inRow(AppHost.follow(DYPMyFavActivity.class, 5000), b.getString("nick"), R.id.opt);

		pc.findViewById(R.id.pc_photo).performClick();
		Activity mine = AppHost.follow(DYPFootMineActivity.class, 5000);
		ListView lv = mine.findViewById(R.id.ams_lv);
		AppHost.idleUntil(() -> rows(lv) == 2, 5000); // today's date line, then a line of both shows
		mine.findViewById(R.id.tbab_right_bt).performClick(); // 编辑
		View del = row(lv, 1).findViewById(R.id.ifi_cell1).findViewById(R.id.cfc_del_ib);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		yes();
		toast("删除成功!");
		assertEquals(1, AppHost.server().store.findAll("shows", "uid", me).size());
		AppHost.idleUntil(() -> row(lv, 1).findViewById(R.id.ifi_cell2).getVisibility() != View.VISIBLE, 5000);
	}

	@Test
	public void serverRulesOfMessagesFriendsAndSearch() throws Exception {
		JSONObject a = otherUser(), b = otherUser();
		String bUid = b.getString("uid");
		assertEquals(9, as(a, "smsg/send.php", "dst_uid", a.getString("uid"), "msg", "x").getInt("ret")); // not to oneself
		assertEquals(9, as(a, "smsg/send.php", "dst_uid", "999999", "msg", "x").getInt("ret")); // nor to nobody
		assertEquals(9, as(a, "smsg/send.php", "dst_uid", bUid, "msg", " ").getInt("ret")); // nor empty
		as(a, "smsg/send.php", "dst_uid", bUid, "msg", "一");
		as(a, "smsg/send.php", "dst_uid", bUid, "msg", "二");
		assertEquals(2, as(b, "smsg/list.php", "check_only", "1").getInt("smsg_count")); // counted, still waiting
		org.json.JSONArray got = as(b, "smsg/list.php").getJSONArray("smsgs");
		assertEquals("一二", got.getJSONObject(0).getString("msg") + got.getJSONObject(1).getString("msg"));
		assertEquals(0, as(b, "smsg/list.php").getJSONArray("smsgs").length()); // each handed over once

		long f = as(a, "friend/add.php", "dst_uid", bUid).getLong("friendid");
		assertEquals(f, as(a, "friend/add.php", "dst_uid", bUid).getLong("friendid")); // once
		assertEquals(9, as(b, "friend/del.php", "friendid", "" + f).getInt("ret")); // not his entry
		assertEquals(1, as(a, "friend/list.php").getInt("size"));

		Map<String, Object> shown = show(bUid, System.currentTimeMillis() / 1000);
		assertEquals(9, as(a, "show/delete.php", "showid", "" + shown.get("id")).getInt("ret")); // only his own
		// the app searches with page_size 0: a whole default page, not one user
		assertTrue(as(a, "user/search.php", "search_key", "钓友", "page_index", "0", "page_size", "0").getInt("user_count") >= 2);
	}
}
