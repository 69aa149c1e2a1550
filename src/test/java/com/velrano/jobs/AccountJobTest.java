package com.velrano.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import com.velrano.R;
import com.velrano.backend.BackendServer;
import com.velrano.backend.Store;
import com.velrano.host.AppHost;
import com.velrano.local.UserInfo;
import com.velrano.pages.*;
import com.velrano.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;

import javax.imageio.ImageIO;

/** Account, personal centre and settings, run from the start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AccountJobTest {
	static final BackendServer S = AppHost.server();

	/** Each job starts on a new install: no stored uid/pwd (they outlive a test), a new process. */
	@Before
	public void newInstall() {
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "infos.conf").delete();
		UserInfo.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void registerLogInFindAndChangePassword() throws Exception {
		var pc = personalCentre().get();
		String device = uid();
		assertEquals(View.VISIBLE, pc.findViewById(R.id.apc_qzx_tv).getVisibility());
		String mobile = register(pc, "pw1");
		var user = S.store.find("users", "mobile", mobile);
		assertEquals(device, "" + user.get("id")); // the device user became the registered user

		// a reinstall registers a new device user, who logs in with the mobile
		newInstall();
		pc = personalCentre().get();
		assertNotEquals(device, uid());
		tap(pc, R.id.user_name);
		var login = follow(DYPMyLoginActivity.class);
		type(login, R.id.name, mobile, R.id.pwd, "pw9");
		click(login, R.id.bt_lonin, "密码错误");
		tap(login, R.id.find_pwd);
		var find1 = follow(DYPFindPwd1Activity.class);
		type(find1, R.id.tel, mobile);
		tap(find1, R.id.next);
		var find2 = follow(DYPFindPwd2Activity.class);
		type(find2, R.id.code, smsCode(mobile), R.id.pwd, "pw2", R.id.afp2_pwd, "pw2");
		click(find2, R.id.tbab_right_tv, "修改密码成功");
		var login2 = follow(DYPMyLoginActivity.class);
		type(login2, R.id.name, mobile, R.id.pwd, "pw1");
		click(login2, R.id.bt_lonin, "密码错误");
		type(login2, R.id.pwd, "pw2");
		tap(login2, R.id.bt_lonin);
		AppHost.idleUntil(login2::isFinishing, 10000);
		assertEquals(device, uid());
		assertEquals(md5("pw2"), UserInfo.getSingleton().getPassword());

		// change the password (the old one is checked); the next start logs in with the new one
		tap(pc, R.id.user_name);
		tap(follow(DYPUpdataUserInfosActivity.class), R.id.pwd_ll);
		var mod = follow(DYPModifyPwdActivity.class);
		type(mod, R.id.old_pwd, "pw1", R.id.new_pwd_1, "pw3", R.id.new_pwd_2, "pw3");
		click(mod, R.id.tbab_right_tv, "原密码错误");
		type(mod, R.id.old_pwd, "pw2");
		click(mod, R.id.tbab_right_tv, "修改密码成功");
		assertEquals(md5("pw3"), user.get("pwd"));
		UserInfo.init(RuntimeEnvironment.getApplication());
		personalCentre();
		assertTrue(device.equals(uid()) && UserInfo.getSingleton().isLogin());
	}

	@Test
	public void nicknameAvatarShowsAndLevel() throws Exception {
		var pcc = personalCentre();
		var pc = pcc.get();
		register(pc, "pw");
		for (int i = 0; i < 10; i++)
			show(uid(), "鲫鱼" + i);
		tap(pc, R.id.user_name);
		var info = follow(DYPUpdataUserInfosActivity.class);
		tap(info, R.id.nick_ll);
		var nick = follow(DYPMyNickNameActivity.class);
		type(nick, R.id.amn_nickname_et, "老 钓手");
		click(nick, R.id.tbab_right_bt, "昵称修改成功!");
		assertEquals("老钓手", S.store.find("users", "id", uid()).get("nick"));

		// the avatar: a device image picked in the gallery, cropped to 150x150 by the crop app, uploaded
		tap(info, R.id.header_ll);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		IntentForResult pick = forResult(info, Intent.ACTION_PICK);
		File img = new File(LocalUserFile.FOLDER_NAME, "fish.jpg");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", img);
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		IntentForResult crop = forResult(info, "com.android.camera.action.CROP");
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.intent.getData().getPath()), 150, 150, true);
		ShadowToast.reset();
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		AppHost.idleUntil(() -> "头像修改成功!".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(S.store.photo("user/" + uid() + "/1.jpg").length > 0);

		// the personal centre and the user's shows show the new nickname
		pcc.pause().resume();
		assertEquals("老钓手", text(pc, R.id.pc_account));
		tap(pc, R.id.pc_photo);
		var mine = follow(DYPFootMineActivity.class);
		assertEquals("老钓手", text(mine, R.id.tbab_title_tv));
		AppHost.idleUntil(() -> ((ListView) mine.findViewById(R.id.ams_lv)).getAdapter().getCount() > 2, 10000);
		// level: ten shows on the server are 100 points
		tap(pc, R.id.pc_my_lvl);
		var lvl = follow(DYPMyLvlActivity.class);
		AppHost.idleUntil(() -> text(lvl, R.id.my_sorce).contains("100积分"), 10000);
		assertTrue(text(lvl, R.id.my_lvl).contains("新手"));
	}

	@Test
	public void favouritesCommentsAndOwnPlaces() throws Exception {
		// a registered user whose favourites are on the server (a show, a fishery and a wiki page);
		// he commented on the show and owns the fishery
		String mobile = newMobile();
		String x = "" + user(mobile).get("id");
		var f = row("fisheries", "uid", x, "title", "青草塘", "region_code", "110101", "latitude", 39.9, "longitude", 116.4);
		f.put("id", S.store.nextId("places")); // fisheries, shops and activities share one id sequence
		String showId = "" + show(x, "大鲤鱼").get("id");
		row("comments", "uid", x, "type", 1, "target", showId, "content", "好鱼");
		row("faves", "uid", x, "type", "1", "data", showId, "title", "");
		row("faves", "uid", x, "type", "2", "data", "" + f.get("id"), "title", "青草塘");
		row("faves", "uid", x, "type", "3", "data", S.base() + "find/1.html", "title", "打窝技巧");

		// he logs in here: the login returns to the personal centre, which opens his info
		var pc = personalCentre().get();
		tap(pc, R.id.user_name);
		var login = follow(DYPMyLoginActivity.class);
		type(login, R.id.name, mobile, R.id.pwd, "pw");
		tap(login, R.id.bt_lonin);
		AppHost.idleUntil(login::isFinishing, 10000);
		shadowOf(pc).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		follow(DYPUpdataUserInfosActivity.class);
		assertEquals(x, uid());
		AppHost.idleUntil(() -> UserInfo.getSingleton().getFavUrlList().contains("打窝技巧")
				&& UserInfo.getSingleton().getFavShowList().contains("大鲤鱼"), 10000);

		tap(pc, R.id.pc_fav);
		var fav = follow(DYPMyFavActivity.class);
		int[] tabs = { R.id.amf_show_bt, R.id.amf_fishery_bt, R.id.amf_wiki_bt };
		String[] titles = { "大鲤鱼", "青草塘", "打窝技巧" };
		for (int i = 0; i < 3; i++) {
			tap(fav, tabs[i]);
			String t = titles[i];
			AppHost.idleUntil(() -> AppHost.visibleTexts(fav).contains(t), 5000);
		}
		// edit mode: deleting the wiki page removes it on the server and from the list
		tap(fav, R.id.tbab_right_tv);
		AppHost.settle(200);
		click(fav.findViewById(R.id.amf_main_wiki_fragment), R.id.opt, "取消收藏成功");
		assertEquals(2, S.store.findAll("faves", "uid", x).size());
		AppHost.idleUntil(() -> !AppHost.visibleTexts(fav).contains("打窝技巧"), 5000);
		tap(pc, R.id.pc_comment);
		var mc = follow(DYPMyCommentActivity.class);
		AppHost.idleUntil(() -> AppHost.visibleTexts(mc).contains("大鲤鱼"), 5000);
		tap(pc, R.id.pc_shop);
		var mine = follow(DYPMyShopAndFisheryActivity.class);
		AppHost.idleUntil(() -> AppHost.visibleTexts(mine).contains("青草塘"), 5000);
	}

	@Test
	public void shareAndSettings() throws Exception {
		var pc = personalCentre().get();
		var user = S.store.find("users", "id", uid());
		tap(pc, R.id.pc_share);
		ShadowToast.reset();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.idleUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
		tap(pc, R.id.pc_setting);
		var set = follow(DYPSettingActivity.class);
		// push settings: replies off (flag 30) is kept on the server and shown again; all off is 511
		tap(set, R.id.adyp_setting_push_dyp_rl);
		tap(follow(DYPPushSettingActivity.class), R.id.reply_tb);
		AppHost.idleUntil(() -> Integer.valueOf(30).equals(user.get("setting_push_flag")), 5000);
		tap(set, R.id.adyp_setting_push_dyp_rl);
		var push = follow(DYPPushSettingActivity.class);
		assertFalse(((ToggleButton) push.findViewById(R.id.reply_tb)).isChecked());
		tap(push, R.id.msg_tb);
		AppHost.idleUntil(() -> Integer.valueOf(511).equals(user.get("setting_push_flag")), 5000);
		// feedback: the app refuses empty text, the server keeps it with the contact
		tap(set, R.id.adyp_setting_feedback_rl);
		var fb = follow(DYPFeedbackActivity.class);
		click(fb, R.id.commit, "反馈不能为空");
		type(fb, R.id.af_feedback_et, "地图加载慢", R.id.af_connect_et, "qq123");
		click(fb, R.id.commit, "反馈成功!");
		assertEquals("地图加载慢 qq123", S.store.find("reports", "uid", uid()).get("content"));

		click(set, R.id.adyp_setting_clear, "缓存已清除");
		tap(set, R.id.adyp_setting_help_dyp_rl);
		follow(DYPWebViewActivity.class);
		tap(set, R.id.adyp_setting_about_dyp_rl);
		assertEquals("当前版本：V3.8", text(follow(DYPAboutActivity.class), R.id.aa_version_tv));
		click(set, R.id.adyp_setting_check_update_rl, "已经是最新版本！");

		// a newer version named by the login reply: its what's-new, the download, the installer
		String ver = S.androidClientVer;
		try {
			S.androidClientVer = "3.9";
			S.androidClientWhatsNew = "钓点地图更快";
			S.clientPackage = "apk".getBytes();
			tap(personalCentre().get(), R.id.pc_setting);
			tap(follow(DYPSettingActivity.class), R.id.adyp_setting_check_update_rl);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("钓点地图更快", shadowOf(d).getMessage().toString());
			ShadowToast.reset();
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.idleUntil(() -> "版本V3.9正在后台下载中".equals(ShadowToast.getTextOfLatestToast()), 5000);
			Robolectric.buildService(AppUpgradeService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
			Intent[] in = new Intent[1];
			AppHost.idleUntil(() -> (in[0] = shadowOf(app()).getNextStartedActivity()) != null
					&& Intent.ACTION_VIEW.equals(in[0].getAction()), 10000);
			assertEquals("application/vnd.android.package-archive", in[0].getType());
			// the installer, another app, reads it through the app's FileProvider
			assertEquals("content", in[0].getData().getScheme());
			assertTrue((in[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			try (java.io.InputStream apk = app().getContentResolver().openInputStream(in[0].getData())) {
				assertEquals("apk", new String(apk.readAllBytes()));
			}
		} finally {
			S.androidClientVer = ver;
		}
	}

	/**
	 * Register screen checks; a registered number can't register again (the app offers find password);
	 * an SMS code is good for 10 minutes, for the request (sms_code_id) it was sent for.
	 */
	@Test
	public void registerAndSmsCodeRules() throws Exception {
		String a = newMobile(), b = newMobile();
		var userA = user(a);
		tap(personalCentre().get(), R.id.pc_my_lvl);
		tap(follow(DYPMyLoginActivity.class), R.id.bt_register);
		var reg = follow(DYPRegisterActivity.class);
		click(reg, R.id.get_code, "手机号不能为空");
		type(reg, R.id.phone, newMobile(), R.id.pwd, "pw1", R.id.ar_pwd2, "pw2");
		click(reg, R.id.get_code, "两次输入的密码不一致");
		type(reg, R.id.ar_pwd2, "pw1", R.id.code, "123456");
		click(reg, R.id.binding, "验证码错误或已过期");
		type(reg, R.id.phone, a);
		tap(reg, R.id.get_code);
		AppHost.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		var find1 = follow(DYPFindPwd1Activity.class);

		type(find1, R.id.tel, b);
		click(find1, R.id.next, "该手机号未注册");
		type(find1, R.id.tel, a);
		tap(find1, R.id.next);
		var find2 = follow(DYPFindPwd2Activity.class);
		type(find2, R.id.pwd, "new", R.id.afp2_pwd, "new");
		S.store.findAll("sms_codes", "mobile", a).get(0).put("time", Store.now() - 601);
		type(find2, R.id.code, smsCode(a));
		click(find2, R.id.tbab_right_tv, "验证码错误或已过期");
		tap(find1, R.id.next);
		var again = follow(DYPFindPwd2Activity.class);
		type(find2, R.id.code, smsCode(a)); // the new code under the first request's id
		click(find2, R.id.tbab_right_tv, "验证码错误或已过期");
		type(again, R.id.pwd, "new", R.id.afp2_pwd, "new", R.id.code, smsCode(a));
		click(again, R.id.tbab_right_tv, "修改密码成功");
		assertEquals(md5("new"), userA.get("pwd"));
	}

	// ---- steps ----

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static <T extends Activity> T follow(Class<T> c) {
		return AppHost.follow(c, 10000);
	}

	/** Like follow, but kept as a controller to pause and resume the screen. */
	static <T extends Activity> ActivityController<T> next(Class<T> c) {
		Intent[] i = new Intent[1];
		AppHost.idleUntil(() -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null
				&& i[0].getComponent().getClassName().equals(c.getName()), 10000);
		return Robolectric.buildActivity(c, i[0]).setup();
	}

	/** The personal centre, from the home screen's title bar. */
	static ActivityController<DYPPersonalCenterActivity> personalCentre() {
		tap(AppHost.launch(DYPHomeActivity.class), R.id.left_1);
		return next(DYPPersonalCenterActivity.class);
	}

	/** A new number at login: the server says it is not registered, the app opens registration. */
	static String register(Activity pc, String pwd) {
		tap(pc, R.id.pc_my_lvl);
		var login = follow(DYPMyLoginActivity.class);
		String mobile = newMobile();
		type(login, R.id.name, mobile, R.id.pwd, pwd);
		click(login, R.id.bt_lonin, "请注册");
		var reg = follow(DYPRegisterActivity.class);
		type(reg, R.id.phone, mobile, R.id.pwd, pwd, R.id.ar_pwd2, pwd);
		click(reg, R.id.get_code, "验证码已下发，请查收");
		type(reg, R.id.code, smsCode(mobile));
		click(reg, R.id.binding, "注册成功！");
		assertTrue(reg.isFinishing() && UserInfo.getSingleton().isLogin());
		return mobile;
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, Object... idAndText) {
		for (int i = 0; i < idAndText.length; i += 2)
			((TextView) a.findViewById((Integer) idAndText[i])).setText((String) idAndText[i + 1]);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id, String toast) {
		click(a.getWindow().getDecorView(), id, toast);
	}

	/** Clicks the view and waits until the app shows the toast. */
	static void click(View root, int id, String toast) {
		ShadowToast.reset();
		root.findViewById(id).performClick();
		try {
			AppHost.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000);
		} catch (AssertionError e) {
			throw new AssertionError("no toast " + toast + ", last: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** What the screen started for a result with that action (the gallery, the crop app). */
	static IntentForResult forResult(Activity a, String action) {
		IntentForResult[] r = new IntentForResult[1];
		AppHost.idleUntil(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null
				&& action.equals(r[0].intent.getAction()), 5000);
		return r[0];
	}

	static String uid() {
		return UserInfo.getSingleton().getUserID();
	}

	static String md5(String s) {
		return MathUtil.get32MD5(s);
	}

	static String newMobile() {
		return "139" + (10000000 + new Random().nextInt(89999999));
	}

	/** The code the server printed for the number. */
	static String smsCode(String mobile) {
		var rows = S.store.findAll("sms_codes", "mobile", mobile);
		return (String) rows.get(rows.size() - 1).get("code");
	}

	/** Server rows as its routes write them. */
	static Map<String, Object> row(String table, Object... kv) {
		var r = S.store.insert(table);
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		r.put("time", Store.now());
		return r;
	}

	/** A registered user with the password "pw". */
	static Map<String, Object> user(String mobile) {
		return row("users", "nick", "钓友" + mobile, "mobile", mobile, "pwd", md5("pw"), "sid", "s" + mobile);
	}

	static Map<String, Object> show(String uid, String title) {
		return row("shows", "uid", uid, "title", title, "tags", "[]", "latitude", 0.0, "longitude", 0.0, "hide_local", 0,
				"plaza_type", "", "owner_activityid", "", "region_code", "110101",
				"photos", List.of(Map.of("photoid", 1L, "width", 100, "height", 100)));
	}
}
