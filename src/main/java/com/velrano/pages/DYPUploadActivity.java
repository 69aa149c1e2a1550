/*
 * Lets the user publish the photos whose paths arrive in the launching intent, with a description,
 * a map position and category tags. onCreate takes the position from image metadata (passed
 * through CoordinateHelper.GPSToBaidu), then from the device location for camera shots, and may
 * later replace it from the map selection screen via onActivityResult. It also starts background
 * compression, which fills uploadFilePathList and posts the first bitmap to the handler, and
 * builds one button per tag category from the stored tag JSON. selectTag writes "#tag#" tokens
 * into the description and remembers one per category in tags. uploadPhotos strips those tokens,
 * packs everything into a DYPUploadInfo, hands a DYPUploadTask to DYPUploadTaskManager and moves
 * on to DYPFootMineActivity.
 */
package com.velrano.pages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.velrano.R;
import com.velrano.adapters.DYPTagGridAdapter;
import com.velrano.callback.DYPTagSelectCallback;
import com.velrano.fragments.DYPMapPositionFragment;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPMapLongSelectionActivity;
import com.velrano.util.CoordinateHelper;
import com.velrano.util.LocalUserFile;
import com.velrano.util.LocationUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.bitmapfun.ImageResizer;
import com.velrano.util.net.uploader.DYPUploadInfo;
import com.velrano.util.net.uploader.DYPUploadTask;
import com.velrano.util.net.uploader.DYPUploadTaskManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the click listener for the toolbar, the map buttons and the category buttons, and as
 * the tag grid's callback through DYPTagSelectCallback.
 */
@SuppressLint("HandlerLeak")
public class DYPUploadActivity extends FragmentActivity implements View.OnClickListener, DYPTagSelectCallback {
	// Tag, 用户保存"是否是拍照来的图片"这个信息
	public static final String TAG_IS_SOURCE_CAMERA = "TAG_IS_SOURCE_CAMERA";
	// 标记,用于跳转多点地图
	private static final int TAG_LONG_MAP = 1343;
	// "进度条",图片压缩的时候要用
	private ProgressDialog progDialog = null;
	// 来自哪个界面;
	private String from;
	// 活动id
	private String act_id;
	// 标签GridView
	GridView gv_tag;
	// 标签类型(大类别);
	LinearLayout ll_tag;
	// 获取的图片的路径;
	ArrayList<String> filePathList;
	// 压缩过的图片的路径
	ArrayList<String> uploadFilePathList;
	// 纬度和经度的字符串和数值;
	double lat = 0, lon = 0;
	/**
	 * After the scan in onCreate these hold the first image with both values nonzero, or otherwise
	 * the last image read.
	 */
	String latStr, lonStr;
	// 后退和提交图标
	ImageButton ib_back, ib_submit;
	// 标题和提交
	TextView tv_title, tv_submit;
	// 输入描述
	EditText et_des;
	// 上传的图片
	ImageView iv_upload;
	// 是否申请渔场,是否隐藏位置
	CheckBox cb_apply, cb_hide;
	// 地图选点的按钮, 及Fragment
	Button bt_map;
	/**
	 * Found in findViews by fragment id; setPosition centres it on the chosen point.
	 */
	DYPMapPositionFragment fragmentMap;

	// Tag的Adapter;
	DYPTagGridAdapter tagAdapter;
	// 标签的父Json数组
	JSONArray tagJson;
	// 标签的当前子标签数组;
	JSONArray nowTagJson;
	// 把Tag当前tag,即父Json数组的下标放进去;
	int tagIndex = 0;
	// 所有地Tag数组
	String[] tags = new String[0];
	// tag大类别按钮的数组
	List<Button> tagBtList;

	/**
	 * Visible in onResume only while lat and lon are both zero.
	 */
	RelativeLayout rl_guide;
	ImageView iv_guide_map;

	/**
	 * When true and no image carries a position, the device location becomes the chosen position.
	 */
	boolean isSourceCamera = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_upload);
		// 得到启动类型(是上传鱼点,还是发布活动照片)
		from = getIntent().getStringExtra("from");
		// act_id is only read for the "act" source; otherwise it stays null and is passed on as
		// activityid.
		if ("act".equals(from)) {
			act_id = getIntent().getStringExtra("act_id");
		}
		// 初始化Views和属性
		filePathList = getIntent().getStringArrayListExtra("files");
		isSourceCamera = getIntent().getBooleanExtra(TAG_IS_SOURCE_CAMERA, false);
		findViews();
		addListeners();
		// Created before the compression task starts, because makeCompress appends to it from the
		// background thread.
		uploadFilePathList = new ArrayList<>();
		tv_title.setText("上传照片");
		tv_submit.setText("发布");
		tv_submit.setTextSize(18);
		// 没有图片时提示错误并关闭界面;
		if (filePathList == null || filePathList.size() <= 0) {
			ToastMaker.showToastLong(this, "读取图片错误");
			// finish() does not end onCreate, so the return is what keeps the loop and compression
			// from touching a null list.
			this.finish();
			return;
		}
		// 获取所有图片经纬度(如有)
		for (String string : filePathList) {
			// Values round-trip through strings and are parsed with Float; with three images where
			// only the second has coordinates, the loop breaks at the second.
			latStr = String.valueOf(ImageCommonFun.getLatitude4Image(string));
			lonStr = String.valueOf(ImageCommonFun.getLongitude4Image(string));

			if (0 != Float.valueOf(latStr) && 0 != Float.valueOf(lonStr)) {// 出现任何一个图片有坐标,就直接跳出;
				break;
			}
		}
		// 如果有坐标,用坐标;
		if (0 != Float.valueOf(latStr) && 0 != Float.valueOf(lonStr)) {
			lat = Double.valueOf(latStr);
			lon = Double.valueOf(lonStr);
			// 图片经度压缩工具里带的经纬度是GPS, 须先转换为百度定位;
			LatLng tmpLatLng = CoordinateHelper.GPSToBaidu(new LatLng(lat, lon));
			lat = tmpLatLng.latitude;
			lon = tmpLatLng.longitude;
		}
		/* 如果自己是拍照发布的,且没有位置信息, 用自己的得来的位置 */
		if (isSourceCamera && (lat == 0 || lon == 0)) {
			lat = LocationUtil.getSingleton().getLocation().getLatitude();
			lon = LocationUtil.getSingleton().getLocation().getLongitude();
		}
		// 无经纬度就定位,有就显示;
		if (lat == 0 || lon == 0) {
			// Only the map is centred here; lat and lon stay 0, so submit is refused and the guide
			// stays shown until a point is chosen.
			fragmentMap.setPosition(LocationUtil.getSingleton().getLocation().getLatitude(), LocationUtil.getSingleton().getLocation()
					.getLongitude());
		} else {
			fragmentMap.setPosition(lat, lon);
			et_des.requestFocus();
		}
		
		// 后台线程处理图片压缩,不堵塞现在界面;
		showProgressDialog("处理图片中...");
		// Compression runs off the UI thread behind a non-cancelable dialog that onPostExecute
		// dismisses; the tag setup below continues meanwhile.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				makeCompress();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// 关闭,"进度环"
				dissmissProgressDialog();
			}

		}.execute();

		// 获取Tag数据,以及设置Tag相关Controls的最初布局,后续会再动态改变相关布局和属性;
		String tagStr = UserInfo.getSingleton().getTagData();
		try {
			// On a JSONException the rest of the tag setup is skipped and a toast shows the
			// message.
			tagJson = new JSONArray(tagStr);
			// 设置初始子标签
			nowTagJson = tagJson.getJSONObject(tagIndex).getJSONArray("sub_list");
			tagAdapter = new DYPTagGridAdapter(nowTagJson, this, this);
			gv_tag.setAdapter(tagAdapter);
			// 设置顶部的大分类按钮
			int count = tagJson.length();
			// One slot per category, each "" until a tag is picked in that category.
			tags = new String[count];
			tagBtList = new ArrayList<Button>();
			for (int i = 0; i < count; i++) {
				tags[i] = "";
				Button bt_tag = new Button(this);
				// 根据每个Button的位置,设置不同的背景图;
				if (i == 0) {
					bt_tag.setBackgroundResource(R.drawable.bt_tag_bg1);
				} else if (i == count - 1) {
					bt_tag.setBackgroundResource(R.drawable.bt_tag_bg3_disable);
				} else {
					bt_tag.setBackgroundResource(R.drawable.bt_tag_bg2_disable);
				}
				// 设置Button的text和text的颜色;
				bt_tag.setText(tagJson.getJSONObject(i).getString("name"));
				bt_tag.setTextColor(Color.BLACK);
				// 设置Button的Tag,即tagJson的下标;
				bt_tag.setTag(i);
				// 设置点击事件
				bt_tag.setOnClickListener(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				ll_tag.addView(bt_tag, lp);

				tagBtList.add(bt_tag);
			}
		} catch (JSONException e) {
			ToastMaker.showToastLong(this, "出错了" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 获取到的路径,进行压缩后在保存起来
	 */
	void makeCompress() {
		// 获取到的路径,进行压缩后在保存起来
		for (int i = 0; i < filePathList.size(); i++) {
			String tmp_filePath = filePathList.get(i);
			// 第一次先进行一次标准压缩
			Bitmap tmp_bmp = ImageResizer.decodeSampledBitmapFromFile(tmp_filePath, 800, 800);
			// 给iv设置一张标准压缩过的,等待压缩,和上传;
			if (i == 0) {
				// Only the first bitmap is posted, carried in obj, because the ImageView may only
				// be touched on the UI thread.
				android.os.Message m = android.os.Message.obtain();
				m.obj = tmp_bmp;
				handler.sendMessage(m);
			}
			// The index follows the millisecond count, so files written in the same millisecond
			// differ; 5000 ms with i = 1 gives "50001.jpg".
			String newPath = LocalUserFile.FOLDER_NAME + System.currentTimeMillis() + i + ".jpg";
			ImageCommonFun.compressBmpToFile(tmp_bmp, newPath);
			// Order matches filePathList.
			uploadFilePathList.add(newPath);
		}
	}

	/**
	 * Created on the UI thread when the field is set, so dispatchMessage runs there and treats
	 * every message as a bitmap for iv_upload.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			iv_upload.setImageBitmap((Bitmap) msg.obj);
		};
	};

	// 找各个控件;
	void findViews() {
		ib_back = (ImageButton) findViewById(R.id.tbab_back_bt);
		ib_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
		tv_title = (TextView) findViewById(R.id.tbab_title_tv);
		tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
		et_des = (EditText) findViewById(R.id.au_des_et);
		iv_upload = (ImageView) findViewById(R.id.au_image_iv);
		cb_apply = (CheckBox) findViewById(R.id.au_apply_fishery_cb);
		cb_hide = (CheckBox) findViewById(R.id.au_hide_cb);
		bt_map = (Button) findViewById(R.id.au_map_bt);
		fragmentMap = (DYPMapPositionFragment) getSupportFragmentManager().findFragmentById(R.id.au_map);
		gv_tag = (GridView) findViewById(R.id.au_tag_gv);
		ll_tag = (LinearLayout) findViewById(R.id.au_tag_type_ll);
		rl_guide = (RelativeLayout) findViewById(R.id.au_guide_rl);
		iv_guide_map = (ImageView) findViewById(R.id.au_guid_map_iv);
	}

	// 设置监听
	void addListeners() {
		ib_back.setOnClickListener(this);
		ib_submit.setOnClickListener(this);
		bt_map.setOnClickListener(this);
		iv_guide_map.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (ib_back.getId() == v.getId()) {
			this.finish();
		} else if (ib_submit.getId() == v.getId()) {
			// Any value below 0.01 is refused, negatives included; lat 0 shows the toast.
			if (lat < 0.01 || lon < 0.01) {
				ToastMaker.showToastLong(this, "请选择坐标");
			} else {
				uploadPhotos();
			}
		} else if (bt_map.getId() == v.getId()) {
			// 跳转到多点选择地图;
			Intent intent = new Intent(this, DYPMapLongSelectionActivity.class);
			// The result comes back in onActivityResult under TAG_LONG_MAP.
			startActivityForResult(intent, TAG_LONG_MAP);
		} else if (iv_guide_map.getId() == v.getId()) {
			// 引导的动画,以及点击事件;
			Intent intent = new Intent(this, DYPMapLongSelectionActivity.class);
			startActivityForResult(intent, TAG_LONG_MAP);
		} else {
			// 当按钮带Tag时,改变当前tag模式,即当标签的大类改变时;
			if (v.getTag() != null) {
				try {
					// The tag is the category index set in onCreate; any failure is swallowed and
					// tagIndex stays unchanged.
					int tmpTag = Integer.valueOf(v.getTag().toString());
					tagIndex = tmpTag;
					// 再次重设 当前子标签的JSON数组 和 adapter 至 GridView;
					nowTagJson = tagJson.getJSONObject(tagIndex).getJSONArray("sub_list");
					tagAdapter.setArray(nowTagJson);
				} catch (Exception e) {
				}
			}
			// 转换后,由于选择大类型的改变,动态改变顶部Button的背景图;
			for (int i = 0; i < tagBtList.size(); i++) {
				// Every button is first set to its disabled look, then only the selected one is
				// restyled below.
				if (i == 0) {
					tagBtList.get(i).setBackgroundResource(R.drawable.bt_tag_bg1_disable);
				} else if (i == tagBtList.size() - 1) {
					tagBtList.get(i).setBackgroundResource(R.drawable.bt_tag_bg3_disable);
				} else {
					tagBtList.get(i).setBackgroundResource(R.drawable.bt_tag_bg2_disable);
				}
			}
			// With four buttons and tagIndex 2, button 2 gets bg2.
			if (tagIndex == 0) {
				tagBtList.get(0).setBackgroundResource(R.drawable.bt_tag_bg1);
			} else if (tagIndex == tagBtList.size() - 1) {
				tagBtList.get(tagIndex).setBackgroundResource(R.drawable.bt_tag_bg3);
			} else {
				tagBtList.get(tagIndex).setBackgroundResource(R.drawable.bt_tag_bg2);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 从地图选点界面回来
		if (requestCode == TAG_LONG_MAP && null != data) {
			// A missing extra reads as 0, which leaves the position unset, so submit is refused.
			lat = data.getDoubleExtra("lat", 0);
			lon = data.getDoubleExtra("lon", 0);

			if (lat != 0 && lon != 0) {
				fragmentMap.setPosition(lat, lon);
				et_des.requestFocus();
				// 显示键盘;
				InputMethodManager imm = (InputMethodManager) et_des.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Opens the keyboard so the user can type the description straight away.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * 上传图片
	 */
	void uploadPhotos() {
		showProgressDialog();
		// 最终文字的内容如下;
		String fisheryDesWithTag = et_des.getText().toString().replace("\"", "'");
		ArrayList<String> allTagStrArray = new ArrayList<>();
		// 把fisheryDesWithTag中的tag去掉,变成最终的内容;
		for (int i = 0; i < tags.length; i++) {
			// Each stored "#tag#" is removed from the text and kept without its # marks; "nice
			// spot#Carp#" with tags[0] "#Carp#" gives text "nice spot" and tag "Carp".
			fisheryDesWithTag = fisheryDesWithTag.replace(tags[i], "");
			if (!tags[i].equals("")) {
				// 去掉开头和结尾的#
				String tmpTag = tags[i].substring(1, tags[i].length() - 1);
				// 把每个子的tag加入暂存的ArrayList中;
				allTagStrArray.add(tmpTag);
			}
		}
		// 组成数据包
		DYPUploadInfo info = new DYPUploadInfo();
		// An empty text after stripping is replaced by a fixed default.
		if (fisheryDesWithTag.equals("")) {
			fisheryDesWithTag = "楼主很懒，啥都没写哦！";
		}
		info.fisheryDes = fisheryDesWithTag;
		info.imgCount = uploadFilePathList.size();
		info.imgPathList = uploadFilePathList;
		info.isHideLocation = cb_hide.isChecked();
		info.isApply4Fishery = cb_apply.isChecked();
		// imgPath is the first original file, not a compressed one.
		info.imgPath = filePathList.get(0);
		info.latitude = lat;
		info.longitude = lon;
		info.tagList = allTagStrArray;
		// 给其添加一个临时的长整型ID;
		long tmpShowID = System.currentTimeMillis();
		info.tmpShowID = tmpShowID;
		// The flags come from the "from" extra read in onCreate.
		info.isShop2 = "shop2".equals(from);
		info.isSimi = "simi".equals(from);
		info.activityid = act_id;

		// 创建上传任务,并加入任务管理器
		DYPUploadTask task = new DYPUploadTask(DYPUploadActivity.this.getApplicationContext(), info);

		// The task is handed to the manager's singleton; this screen then finishes without waiting
		// for the upload.
		DYPUploadTaskManager.getSingleton().addTask(task);
		ToastMaker.showToastLong(this, "图片上传中...");
		// 关闭,"进度环"
		dissmissProgressDialog();
		// 进入DYPFootMineActivity界面;
		Intent intent = new Intent(this, DYPFootMineActivity.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * 当选择标签时
	 */
	@Override
	public void selectTag(String string) {
		// 当前文本
		String allStr = et_des.getText().toString();
		// 判断当前类别是否已经有选中Tag
		if (allStr.contains(tags[tagIndex]) && !tags[tagIndex].equals("")) {
			// 用新的Tag内容来代替之前的
			allStr = allStr.replace(tags[tagIndex], "#" + string + "#");
		} else {
			// 把新的内容直接加在后面
			allStr = allStr + "#" + string + "#";
		}
		// 把当前Tag保存到tags数组中,以备Tag类别的改变;
		tags[tagIndex] = "#" + string + "#";
		// 把文本显示到编辑框;
		et_des.setText(allStr);
	}

	@Override
	public void selectAddTag() {
		// Opens the dialog for typing a new tag.
		inputTagDialog();
	}

	/**
	 * 当选择"添加标签"时点击弹出框.
	 */
	private void inputTagDialog() {
		final EditText tagEdit = new EditText(this);
		tagEdit.setFocusable(true);
		new AlertDialog.Builder(this).setTitle("输入新的Tag").setView(tagEdit).setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String inputName = tagEdit.getText().toString();
						// Empty input is ignored; otherwise the name is appended to the current
						// category's sub_list and the whole tag JSON is saved to UserInfo.
						if (!inputName.equals("")) {
							try {
								tagJson.getJSONObject(tagIndex).getJSONArray("sub_list").put(inputName);
								UserInfo.getSingleton().setTagData(tagJson.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 引导图片的改变;
		if (lat == 0 && lon == 0) {
			rl_guide.setVisibility(View.VISIBLE);
		} else {
			rl_guide.setVisibility(View.INVISIBLE);
		}
	}

	// 显示进度框
	private void showProgressDialog() {
		// Both overloads reuse one dialog; this one is cancelable and shows a fixed message, the
		// other is not cancelable.
		if (progDialog == null) {
			progDialog = new ProgressDialog(this);
		}

		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setMessage("数据获取中\n");
		progDialog.show();
	}

	// 显示"进度压缩"
	private void showProgressDialog(String message) {
		if (progDialog == null) {
			progDialog = new ProgressDialog(this);
		}

		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(false);
		progDialog.setMessage(message + "\n");
		progDialog.show();
	}

	// 隐藏进度压缩
	private void dissmissProgressDialog() {
		// The null check covers the case where the dialog was never shown.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}
}
