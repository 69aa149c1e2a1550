/*
 * Drives the shows tab end to end under Robolectric by clicking through real screens against the
 * in-process server reached through AppHost. Tests seed server rows with row, user and show,
 * launch the home activity, and wait with idleUntil until asynchronous loads land. They then check
 * both the list adapters and the server store. Results pass between activities by taking the
 * started intent from the shadow, opening its target, and feeding that target's result intent back
 * with receiveResult. device and Media give the app a last-known network location and an image
 * provider that serves JPEGs written to the cache dir.
 */
package com.velrano.jobs;

import static com.velrano.host.AppHost.follow;
import static com.velrano.host.AppHost.idleUntil;
import static com.velrano.host.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.ExifInterface;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.velrano.R;
import com.velrano.backend.Store;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.fragments.DYPShowMainFragment;
import com.velrano.host.AppHost;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPMapLongSelectionActivity;
import com.velrano.map.DYPMapPositionActivity;
import com.velrano.util.CoordinateHelper;
import com.velrano.pages.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The shows job (晒图 tab): feed, square, upload, detail, praise, favourite, report, comments, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ShowsJobTest {

	/** The device's photo library (MediaStore images: _id, _data). */
	public static class Media extends ContentProvider {
		/**
		 * Paths served as provider rows, in list order; static so device can fill it and query can
		 * read it on every call, and device clears it first so repeated calls do not pile up rows.
		 */
		static final List<String> files = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri u) { return "image/jpeg"; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		/**
		 * Ignores projection, selection, arguments and sort order and returns every file, with _id
		 * counting from 1, so after device a.jpg is row 1 and b.jpg row 2.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
			for (int i = 0; i < files.size(); i++)
				c.addRow(new Object[] { i + 1, files.get(i) });
			return c;
		}
	}

	// views, button, started, photo, device and Media are used by other job tests too

	/** The views of a type under root, in layout order. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		// Depth-first with the root before its children, so index 0 of the result is the
		// outermost, earliest match in layout order.
		List<T> out = new ArrayList<>();
		if (type.isInstance(root))
			out.add(type.cast(root));
		// The instanceof check sits in the loop condition, so a leaf view simply skips the loop.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			out.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return out;
	}

	/**
	 * First TextView whose text equals the string exactly; contentEquals accepts any CharSequence,
	 * so styled text matches too, and get throws NoSuchElementException, failing the test, when
	 * nothing matches.
	 */
	static View text(View root, String text) {
		return views(root, TextView.class).stream().filter(t -> text.contentEquals(t.getText())).findFirst().get();
	}

	/**
	 * Searches the whole decor view of the activity's window, so any TextView subclass, such as a
	 * Button, with that label is found.
	 */
	static View button(Activity a, String text) {
		return text(a.getWindow().getDecorView(), text);
	}

	/** The latest request a screen made to start the given activity for a result. */
	static IntentForResult started(Activity a, Class<?> target) {
		// One-element array so the polling lambda can set the result, since captured locals must
		// be effectively final.
		IntentForResult[] found = new IntentForResult[1];
		idleUntil(() -> {
			// Each poll drains every queued start-for-result and keeps the last one whose explicit
			// component matches, so an earlier request for the same target is overwritten and
			// requests for other targets are consumed and dropped.
			for (IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null;)
				if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(target.getName()))
					found[0] = r;
			return found[0] != null;
		}, 3000);
		return found[0];
	}

	/**
	 * Writes a solid-colour JPEG of w by h pixels at quality 90 into the app cache dir, replacing
	 * any file of the same name, and returns it so callers can use its path.
	 */
	static File photo(String name, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/** The device: a location fix, and two photos in its library that the app may read. */
	static void device() throws Exception {
		// A network-provider fix at 30.55, 114.3 becomes the last known location.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(30.55);
		l.setLongitude(114.3);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		// Grants READ_MEDIA_IMAGES so album access is not refused.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
		Media.files.clear();
		// a.jpg is 640×480 blue and b.jpg 300×400 red; the chooser later expects exactly these two
		// rows.
		Media.files.add(photo("a.jpg", 640, 480, Color.BLUE).getPath());
		Media.files.add(photo("b.jpg", 300, 400, Color.RED).getPath());
		// Registers Media under the authority "media", so content queries for that authority reach
		// its query method.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** A server row (a user, show or comment of other anglers), as the routes store them. */
	static Map<String, Object> row(String table, Object... kv) {
		// Fills the row under the store's monitor, so a server route synchronizing on the same
		// store never sees it half-filled; kv alternates key and value, and an odd length throws
		// ArrayIndexOutOfBoundsException on the last key.
		Store st = AppHost.server().store;
		synchronized (st) {
			Map<String, Object> m = st.insert(table);
			for (int i = 0; i < kv.length; i += 2)
				m.put((String) kv[i], kv[i + 1]);
			return m;
		}
	}

	static String user(String nick) {
		// Returns the id found on the inserted row, as a string.
		return String.valueOf(row("users", "nick", nick).get("id"));
	}

	static String show(String uid, String title, String plaza) {
		// One photo entry, 64×48 with photoid 1, copied into a HashMap because Map.of gives an
		// immutable map; the photos list is likewise an ArrayList rather than the fixed-size
		// Arrays.asList view.
		Map<String, Object> p = new HashMap<>(Map.of("photoid", 1L, "width", 64, "height", 48));
		// Position 30.6, 114.3 is what the detail test later expects as lat1; plaza sets
		// plaza_type, and time comes from Store.now.
		return String.valueOf(row("shows", "uid", uid, "time", Store.now(), "title", title, "tags", "[]", "latitude", 30.6,
				"longitude", 114.3, "hide_local", 0, "plaza_type", plaza, "owner_activityid", "", "region_code", "420102",
				"photos", new ArrayList<>(Arrays.asList(p))).get("id"));
	}

	static XListView lv(DYPHomeActivity home, String tab) {
		// Home, then the show-main fragment found by its class-name tag, then the child fragment
		// tagged with the tab label such as "全国" or "私密", then that fragment's list; it throws if
		// the tab's fragment or view is not created yet, which is why tests click the tab's radio
		// button first.
		return ((DYPShowMainFragment) home.getSupportFragmentManager().findFragmentByTag(DYPShowMainFragment.class.getName()))
				.getChildFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.mpsf_lv);
	}

	static JSONObject item(DYPHomeActivity home, String tab, int i) {
		return (JSONObject) lv(home, tab).getAdapter().getItem(i);
	}

	static DYPOneShowActivity openTop(DYPHomeActivity home) {
		// Waits up to 10 s for the 全国 list, binds a fresh view for row 0 by passing a null
		// convertView, and clicks its image to open the detail.
		idleUntil(() -> lv(home, "全国").getAdapter().getCount() > 0, 10000);
		lv(home, "全国").getAdapter().getView(0, null, lv(home, "全国")).findViewById(R.id.ims_iv).performClick();
		return follow(DYPOneShowActivity.class, 3000);
	}

	static void waitToast(String text) {
		// Polls up to 10 s until the latest toast shows exactly this text.
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** camera button → album → tick both photos → 完成: the upload screen, its photos ready */
	static DYPUploadActivity pickBoth(DYPHomeActivity home) {
		// The camera button opens a dialog whose neutral button leads to the album chooser.
		home.findViewById(R.id.right_1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		IntentForResult pick = started(home, MultiImageChooserActivity.class);
		Activity chooser = AppHost.open(pick.intent);
		GridView grid = views(chooser.getWindow().getDecorView(), GridView.class).get(0);
		// Waits until the chooser's grid has loaded both Media rows before ticking positions 0 and
		// 1.
		idleUntil(() -> grid.getAdapter().getCount() == 2, 3000);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		text(chooser.getWindow().getDecorView(), "完成").performClick();
		// Hands the chooser's result intent back to home, as the framework would when the chooser
		// finishes.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		DYPUploadActivity up = follow(DYPUploadActivity.class, 5000);
		// Returns only once the latest dialog is dismissed.
		idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing(), 10000);
		return up;
	}

	@Test
	public void uploadShowsInFeedAndDetail() throws Exception {
		device();
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);

		// the upload screen refuses a show without a position
		DYPUploadActivity up = pickBoth(home);
		// Publishing with no point picked yet must only raise the 请选择坐标 toast.
		up.findViewById(R.id.tbab_right_bt).performClick();
		assertEquals("请选择坐标", ShadowToast.getTextOfLatestToast());

		// text, a tag, a point picked on the map; then 发布
		String text = "Carp at dawn " + System.nanoTime();
		((EditText) up.findViewById(R.id.au_des_et)).setText(text);
		GridView tags = up.findViewById(R.id.au_tag_gv);
		// Clicks tag cell 0; the feed check later expects that cell's adapter item to appear in
		// the show's tags.
		tags.getAdapter().getView(0, null, tags).performClick();
		up.findViewById(R.id.au_map_bt).performClick();
		IntentForResult at = started(up, DYPMapLongSelectionActivity.class);
		Activity map = AppHost.open(at.intent);
		// A long press at 30.6, 114.3 on the map selects the point, and its result goes back to
		// the upload screen.
		views(map.getWindow().getDecorView(), MapView.class).get(0).getMap().performMapLongClick(new LatLng(30.6, 114.3));
		shadowOf(up).receiveResult(at.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		up.findViewById(R.id.tbab_right_bt).performClick();

		// 我的晒图 shows the upload's progress (2 photos) until it is done; back refreshes the feed
		DYPFootMineActivity mine = follow(DYPFootMineActivity.class, 5000);
		// A progress bar with max 2 stands for the two photos being uploaded.
		idleUntil(() -> views(mine.getWindow().getDecorView(), ProgressBar.class).stream().anyMatch(b -> b.getMax() == 2), 5000);
		idleUntil(() -> visibleTexts(mine).contains("上传完成"), 20000);
		mine.onBackPressed();
		// Back to home; the nanoTime suffix makes the title unique, so the top row is known to be
		// this upload and not an older one.
		idleUntil(() -> item(home, "全国", 0) != null && text.equals(item(home, "全国", 0).optString("title")), 10000);
		JSONObject top = item(home, "全国", 0);
		// photo_info holds a JSON string inside the item, so it is parsed again to count its
		// photos.
		assertEquals(2, new JSONObject(top.getString("photo_info")).getJSONArray("photos").length());
		assertTrue(top.getString("tags").contains((String) tags.getAdapter().getItem(0)));

		// its detail: author, text and both photos as the server serves them
		DYPOneShowActivity show = openTop(home);
		idleUntil(() -> visibleTexts(show).contains(text), 10000);
		// The author's nick is shown in the middle of the title bar.
		assertEquals(top.getString("nick"), show.tb.middle.getText().toString());
		ViewPager pager = views(show.getWindow().getDecorView(), ViewPager.class).get(0);
		assertEquals(2, pager.getAdapter().getCount());
		ImageView first = (ImageView) pager.getChildAt(0);
		// Waits until the first page has a decoded image with non-zero width before clicking it.
		idleUntil(() -> first.getDrawable() != null && first.getDrawable().getIntrinsicWidth() > 0, 10000);
		first.performClick();
		assertEquals(2, follow(DYPSingleImageActivity.class, 3000).getIntent().getStringArrayListExtra("imgs").size());
	}

	@Test
	public void uploadTakesThePositionOfTheFirstPhotoWithGps() throws Exception {
		device();
		// 31°13'30" is 31 + 13/60 + 30/3600 = 31.225 and 121°32'24" is 121 + 32/60 + 24/3600 =
		// 121.54, the values converted below.
		ExifInterface exif = new ExifInterface(Media.files.get(1)); // the second photo, taken at 31°13'30"N 121°32'24"E
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,13/1,30/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,32/1,24/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		DYPUploadActivity up = pickBoth(AppHost.launch(DYPHomeActivity.class));
		// With a GPS-tagged photo in the pick, the guide layout is expected INVISIBLE.
		assertEquals(View.INVISIBLE, up.findViewById(R.id.au_guide_rl).getVisibility());

		String text = "Perch " + System.nanoTime();
		((EditText) up.findViewById(R.id.au_des_et)).setText(text);
		// No point is picked on the map, yet publishing must go through and take the photo's
		// position.
		up.findViewById(R.id.tbab_right_bt).performClick();
		DYPFootMineActivity mine = follow(DYPFootMineActivity.class, 5000);
		idleUntil(() -> visibleTexts(mine).contains("上传完成"), 20000);
		// The expected stored position is the EXIF point passed through
		// CoordinateHelper.GPSToBaidu, compared within 1e-4 degrees.
		LatLng at = CoordinateHelper.GPSToBaidu(new LatLng(31.225, 121.54));
		Map<String, Object> s = AppHost.server().store.findAll("shows", "title", text).get(0);
		assertEquals(at.latitude, (Double) s.get("latitude"), 1e-4);
		assertEquals(at.longitude, (Double) s.get("longitude"), 1e-4);
	}

	@Test
	public void detailPraiseFavouriteReportAskFishery() throws Exception {
		String id = show(user("老张"), "Big \"pike\"", "");
		Store st = AppHost.server().store;
		DYPOneShowActivity show = openTop(AppHost.launch(DYPHomeActivity.class));
		idleUntil(() -> "老张".contentEquals(show.tb.middle.getText()), 10000);
		idleUntil(() -> visibleTexts(show).contains("Big \"pike\""), 10000); // a caption with quotes heads the comments

		// praise counts once
		show.findViewById(R.id.aos_zan_ib).performClick();
		waitToast("感谢您的称赞");
		show.findViewById(R.id.aos_zan_ib).performClick();
		waitToast("您已经称赞过了");
		// Two taps leave exactly one praise row for the show.
		assertEquals(1, st.findAll("praises", "show_id", id).size());

		// favourite: into the user's favourites, then out again
		show.findViewById(R.id.aos_fav_ib).performClick();
		waitToast("收藏成功");
		// Checks the local favourites JSON for the show id, then the server's faves rows whose
		// data is that id.
		assertTrue(LocalJsonDataMaker.getShowFavAll().toString().contains("\"showid\":\"" + id + "\""));
		assertEquals(1, st.findAll("faves", "data", id).size());
		show.findViewById(R.id.aos_fav_ib).performClick();
		waitToast("取消收藏成功");
		assertEquals(0, LocalJsonDataMaker.getShowFavAll().length());
		assertEquals(0, st.findAll("faves", "data", id).size());

		// report: a type of the config must be chosen
		show.findViewById(R.id.aos_report_ib).performClick();
		Activity report = follow(DypReportActivityNew.class, 3000);
		report.findViewById(R.id.commit).performClick();
		// Committing with no type chosen must only raise 请选择类型.
		assertEquals("请选择类型", ShadowToast.getTextOfLatestToast());
		RadioGroup types = report.findViewById(R.id.report_type);
		types.getChildAt(1).performClick();
		((EditText) report.findViewById(R.id.content)).setText("spam");
		report.findViewById(R.id.commit).performClick();
		idleUntil(report::isFinishing, 10000);
		assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
		Map<String, Object> r = st.findAll("reports", "data", id).get(0);
		// The stored type must be the tag of the second radio button, joined by "/" with the
		// entered content.
		assertEquals(types.getChildAt(1).getTag() + "/spam", r.get("report_type") + "/" + r.get("content"));

		// an unknown place: ask for it to become a fishery
		show.findViewById(R.id.aos_place_tv).performClick();
		Activity ask = follow(DYPUnknowFisherySubmitActivity.class, 3000);
		((EditText) ask.findViewById(R.id.aufs_fishery_name_et)).setText("East Lake bay");
		((EditText) ask.findViewById(R.id.aufs_fishery_info_et)).setText("deep water");
		ask.findViewById(R.id.tbab_right_bt).performClick();
		idleUntil(ask::isFinishing, 10000);
		assertEquals("East Lake bay", st.findAll("fishery_requests", "show_id", id).get(0).get("fishery_title"));

		// the author's footprint; the show's position on the map
		show.findViewById(R.id.aos_foot_ib).performClick();
		Activity foot = follow(DYPFootActivity.class, 3000);
		idleUntil(() -> visibleTexts(foot).contains("老张"), 5000);
		show.findViewById(R.id.aos_position_rl).performClick();
		// The map screen receives the show's latitude 30.6 as lat1.
		assertEquals(30.6, follow(DYPMapPositionActivity.class, 3000).getIntent().getDoubleExtra("lat1", 0), 1e-9);
	}

	static ListAdapter rows(Activity a) {
		// Unwraps the header and footer adapter, so indices count only rows: in
		// commentPostReplyDelete row 0 is the caption, row 1 老张's comment and row 2 the new one.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.fbbs_lv)).getAdapter()).getWrappedAdapter();
	}

	@Test
	public void commentPostReplyDelete() throws Exception {
		String zhang = user("老张"), id = show(zhang, "Big pike", "");
		// A seeded comment with type 1 and target set to the show id, so the detail opens with two
		// rows.
		row("comments", "uid", zhang, "type", 1, "target", id, "content", "Caught at noon", "time", Store.now());
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);
		DYPOneShowActivity show = openTop(home);
		idleUntil(() -> rows(show).getCount() == 2, 10000);
		EditText box = show.findViewById(R.id.et_sendmessage);

		// an empty comment is refused; one with an emoji from the panel is posted and shown as image
		show.findViewById(R.id.btn_send).performClick();
		assertEquals("留言不能为空", ShadowToast.getTextOfLatestToast());
		box.setText("Nice one");
		// Puts the cursor at the end, so the emoji picked next is appended after the text.
		box.setSelection(box.length());
		ViewGroup panel = show.findViewById(R.id.FaceRelativeLayout);
		panel.getChildAt(0).performClick(); // the emoji button opens the grid
		views(panel, GridView.class).get(0).performItemClick(null, 0, 0);
		String posted = box.getText().toString();
		// The posted text must start with the typed words followed by the emoji's bracketed code.
		assertTrue(posted, posted.startsWith("Nice one["));
		show.findViewById(R.id.btn_send).performClick();
		idleUntil(() -> rows(show).getCount() == 3, 10000);
		assertEquals(posted, ((JSONObject) rows(show).getItem(2)).getString("content"));
		TextView shown = rows(show).getView(2, null, null).findViewById(R.id.ibbs_comment_tv);
		// The emoji code is rendered as exactly one ImageSpan in the comment's TextView.
		assertEquals(1, ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class).length);

		// the show's comment count in the feed follows (back, then 晒图 tapped again reloads it)
		show.finish();
		((ViewGroup) home.findViewById(android.R.id.tabs)).getChildAt(2).findViewById(R.id.tab_item_image).performClick();
		idleUntil(() -> item(home, "全国", 0).optInt("comment_count") == 2, 10000);

		// reply to 老张's comment: tap his row, type, send; then delete the own comment
		DYPOneShowActivity again = openTop(home);
		idleUntil(() -> rows(again).getCount() == 3, 10000);
		// Clicking row 1, 老张's comment, makes the next send a reply to him.
		rows(again).getView(1, null, null).performClick();
		((EditText) again.findViewById(R.id.et_sendmessage)).setText("Which bait?");
		again.findViewById(R.id.btn_send).performClick();
		waitToast("评论成功!");
		// The reply is expected in his row's replies as "回复 老张：" followed by the text.
		idleUntil(() -> ((JSONObject) rows(again).getItem(1)).optString("replies").contains("回复 老张：Which bait?"), 10000);
		// Row 2 is the own comment; deleting it brings the count back to 2.
		rows(again).getView(2, null, null).findViewById(R.id.ibbs_del_tv).performClick();
		waitToast("删除成功!");
		idleUntil(() -> rows(again).getCount() == 2, 10000);
	}

	@Test
	public void feedPagesTypesSquareAndDeleteOwn() throws Exception {
		String li = user("老李");
		// 31 shows plus the two below make more than one 30-row page.
		for (int i = 0; i < 31; i++)
			show(li, "Perch " + i, "");
		String secret = show(li, "Secret spot", "20001"), square = show(li, "Square carp", "1");
		DYPHomeActivity home = AppHost.launch(DYPHomeActivity.class);

		// newest first, 30 a page; the footer loads the next one
		idleUntil(() -> lv(home, "全国").getAdapter().getCount() == 30, 10000);
		// secret and square are inserted last, so newest first puts square at row 0 and secret at
		// row 1; concatenating both ids checks the order in one assertion.
		assertEquals(square + secret, item(home, "全国", 0).getString("showid") + item(home, "全国", 1).getString("showid"));
		text(lv(home, "全国"), "加载更多").performClick();
		idleUntil(() -> lv(home, "全国").getAdapter().getCount() > 30, 10000);
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < lv(home, "全国").getAdapter().getCount(); i++) {
			// Across both pages no show id may repeat, and create_time must never increase down
			// the list.
			assertTrue(ids.add(item(home, "全国", i).getString("showid")));
			assertTrue(i == 0 || item(home, "全国", i).getLong("create_time") <= item(home, "全国", i - 1).getLong("create_time"));
		}

		// the 私密 tab lists private shows only
		home.findViewById(R.id.rb2).performClick();
		idleUntil(() -> lv(home, "私密").getAdapter().getCount() > 0, 10000);
		for (int i = 0; i < lv(home, "私密").getAdapter().getCount(); i++)
			assertEquals("20001", item(home, "私密", i).getString("plaza_type"));

		// a square tile opens the shows of its type
		home.findViewById(R.id.rb4).performClick();
		idleUntil(() -> ((GridLayout) home.findViewById(R.id.square_gl)).getChildCount() > 0, 3000);
		((GridLayout) home.findViewById(R.id.square_gl)).getChildAt(0).performClick();
		Activity sq = follow(DYPSquareDetailActivity.class, 3000);
		idleUntil(() -> visibleTexts(sq).contains("Square carp"), 10000);

		// an own show, deleted in 我的晒图 (personal centre), leaves the feed
		String mine = show(UserInfo.getSingleton().getUserID(), "Mine to delete", "");
		home.findViewById(R.id.rb0).performClick();
		idleUntil(() -> mine.equals(item(home, "全国", 0).optString("showid")), 10000);
		home.findViewById(R.id.left_1).performClick();
		follow(DYPPersonalCenterActivity.class, 3000).findViewById(R.id.pc_photo).performClick();
		DYPFootMineActivity my = follow(DYPFootMineActivity.class, 3000);
		// The title bar's right button; after it a shown cfc_del_ib delete button is awaited.
		my.findViewById(R.id.tbab_right_bt).performClick();
		idleUntil(() -> views(my.getWindow().getDecorView(), View.class).stream().anyMatch(v -> v.getId() == R.id.cfc_del_ib && v.isShown()), 5000);
		views(my.getWindow().getDecorView(), View.class).stream().filter(v -> v.getId() == R.id.cfc_del_ib && v.isShown()).findFirst().get().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitToast("删除成功!");
		my.onBackPressed();
		// After back the feed must lose the deleted show, leaving square, the next newest, at the
		// top.
		idleUntil(() -> square.equals(item(home, "全国", 0).optString("showid")), 10000);
	}
}
