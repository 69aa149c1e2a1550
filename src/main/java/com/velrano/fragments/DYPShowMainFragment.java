/*
 * Hosts five child fragments switched by a RadioGroup: four DYPShowWaterFlowFragment instances,
 * each given its own sort type when its tab is chosen, and one DYPShowSquareFragment. The right
 * title button opens a dialog to take a photo or pick up to 10 from the album, and both results
 * end in DYPUploadActivity, tagged by the current tab. Choosing an activity owner checks the login
 * first, then uses a single owned fishery or shop directly or lets the user choose among several
 * before DYPActEditActivity opens. An Otto bus subscription, registered when the view is built and
 * removed in onDestroy, re-applies the current tab's sort type after an upload completes.
 */
package com.velrano.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.bean.ConfigBean;
import com.velrano.bean.LoginBean;
import com.velrano.bean.UploadImageCompletedEvent;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.enums.DYPShowListType;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPActEditActivity;
import com.velrano.pages.DYPMyLoginActivity;
import com.velrano.pages.DYPMyShopAndFisheryActivity;
import com.velrano.pages.DYPUploadActivity;
import com.velrano.util.DensityUtil;
import com.velrano.util.LocalUserFile;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.bitmapfun.ImageResizer;
import com.squareup.otto.BusProvider;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DYPShowMainFragment extends BaseFragmentNew implements DialogInterface.OnClickListener {
	/**
	 * Slots follow the INDEX_ constants; initData fills all five, and showFragmentByIndex and the
	 * casts below expect every slot to be filled.
	 */
	Fragment[] fragments = new Fragment[5];
	FragmentManager fm;
	/**
	 * Child fragment tags, one per slot, in the same order.
	 */
	String[] fnames = new String[] { "全国", "本地", "私密", "二手", "广场" };
	private TextView left;
	private TextView right;
	private RadioGroup rg;
	static int INDEX_ALL = 0;
	static int INDEX_LOCAL = 1;
	static int INDEX_SIMI = 2;
	static int INDEX_SHOP2 = 3;
	static int INDEX_SQUARE = 4;

	/**
	 * The tab currently shown; it also chooses the dialog title and the from extra sent with
	 * uploads.
	 */
	int index = INDEX_ALL;
	public final static int RESULT_CAMERA = 101;
	public final static int RESULT_ALBUM = 102;
	/**
	 * Temp file the camera writes to; it is kept in the saved state so the path survives if the
	 * fragment is recreated while the camera app is in front.
	 */
	private String cameraPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cameraPhotoPath = savedInstanceState.getString("cameraPhotoPath");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraPhotoPath", cameraPhotoPath);
	}

	@Override
	public View getCustomView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.show_mian_fragment, container, false);
		fm = getChildFragmentManager();
		// Paired with the unregister in onDestroy.
		BusProvider.getDefault().register(this);
		return view;
	}

	@Override
	public void onDestroy() {
		BusProvider.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void initView() {
		rg = (RadioGroup) findViewById(R.id.show_type);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switchTab(group, checkedId);
			}
		});
		left = (TextView) findViewById(R.id.left_1);
		right = (TextView) findViewById(R.id.right_1);

		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoPersonCenter();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoAddPic();
			}
		});
	}

	@Subscribe
	public void onUploadImageCompleted(UploadImageCompletedEvent event) {
		// Calls setSortType again on the visible waterflow tab; the square tab has no branch and
		// is left as it is.
		if (index == INDEX_ALL) {
			((DYPShowWaterFlowFragment) fragments[INDEX_ALL]).setSortType(DYPShowListType.ShowListType_ALL);
		} else if (index == INDEX_LOCAL) {
			((DYPShowWaterFlowFragment) fragments[INDEX_LOCAL]).setSortType(DYPShowListType.ShowListType_Local);
		} else if (index == INDEX_SIMI) {
			((DYPShowWaterFlowFragment) fragments[INDEX_SIMI]).setSortType(DYPShowListType.ShowListType_SiMi);
		} else if (index == INDEX_SHOP2) {
			((DYPShowWaterFlowFragment) fragments[INDEX_SHOP2]).setSortType(DYPShowListType.ShowListType_Shop2);
		}
	}

	private String owner_id;// 店铺或是渔场的ownerid
	private int fisher_count;
	private int show_count;
	private int typeid;
	/**
	 * Request code used when choosing among several owned fisheries and shops.
	 */
	public static final int SELECT_OWNID = 1778;
	private ConfigBean config;

	/**
	 * Works out which fishery or shop a new activity belongs to; for example, one fishery and no
	 * shops give a total of 1, so that fishery's id and the fishery typeid are used and the editor
	 * opens at once.
	 */
	private void gotoGetOwnerId() {

		if (config == null) {
			config = UserInfo.getSingleton().getConfigbean();
		}

		// A missing mobile number or no login sends the user to the login screen and stops here.
		if (TextUtils.isEmpty(UserInfo.getSingleton().getLoginBean().getMobile())
				|| !UserInfo.getSingleton().isLogin()) {
			// 跳登陆
			Intent intent = new Intent(getActivity(), DYPMyLoginActivity.class);
			startActivity(intent);
			return;
		}
		LoginBean lb = UserInfo.getSingleton().getLoginBean();
		// A count is updated only when its list is non-null; otherwise the field keeps its
		// previous value.
		if (lb.getOwn_fisheries() != null) {
			fisher_count = lb.getOwn_fisheries().size();
		}
		if (lb.getOwn_shops() != null) {
			show_count = lb.getOwn_shops().size();
		}

		if (fisher_count + show_count == 0) {
			showCustomToast("只有钓场主或者渔具店用户才能发起活动");
			return;
		} else if (fisher_count + show_count == 1) {
			if (fisher_count == 1) {
				owner_id = lb.getOwn_fisheries().get(0);
				typeid = config.getActivity_type_info().getFishery().getTypeid();
			} else {
				owner_id = lb.getOwn_shops().get(0);
				typeid = config.getActivity_type_info().getShop().getTypeid();
			}

			gotoAddAct();
		} else if (fisher_count + show_count > 1) {
			// With two or more owners, the chooser returns its pick as JSON under data, which
			// onActivityResult handles under SELECT_OWNID.
			Intent intent = new Intent(getActivity(), DYPMyShopAndFisheryActivity.class);
			intent.putExtra("get", true);
			startActivityForResult(intent, SELECT_OWNID);

			return;
		}

	}

	protected void gotoAddPic() {

		TextView textView = new TextView(getActivity());
		textView.setText("钓友晒图");
		// The title has a default text, which is replaced on the INDEX_SHOP2 and INDEX_SIMI tabs.
		if (index == INDEX_SHOP2) {
			textView.setText("发布出售信息");
		}
		if (index == INDEX_SIMI) {
			textView.setText("发布私密信息");
		}
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(18f);
		textView.setHeight(DensityUtil.getSingleton().dip2px(45));

		// 这里分别设置3个button，同时建立响应函数
		String tmp = "可多选";
		// All three buttons report to this fragment's onClick.
		new AlertDialog.Builder(getActivity()).setCustomTitle(textView).setPositiveButton("拍照", this)
				.setNeutralButton("从相册选图(" + tmp + ")", this).setNegativeButton("取消", this).show();
	}

	protected void switchTab(RadioGroup group, int checkedId) {
		// Each waterflow tab is shown first and then given its sort type; the square tab is only
		// shown.
		switch (checkedId) {
		case R.id.rb0:
			showFragmentByIndex(INDEX_ALL);
			((DYPShowWaterFlowFragment) fragments[INDEX_ALL]).setSortType(DYPShowListType.ShowListType_ALL);
			break;
		case R.id.rb1:
			showFragmentByIndex(INDEX_LOCAL);
			((DYPShowWaterFlowFragment) fragments[INDEX_LOCAL]).setSortType(DYPShowListType.ShowListType_Local);
			break;
		case R.id.rb2:
			showFragmentByIndex(INDEX_SIMI);
			((DYPShowWaterFlowFragment) fragments[INDEX_SIMI]).setSortType(DYPShowListType.ShowListType_SiMi);
			break;
		case R.id.rb3:
			showFragmentByIndex(INDEX_SHOP2);
			((DYPShowWaterFlowFragment) fragments[INDEX_SHOP2]).setSortType(DYPShowListType.ShowListType_Shop2);
			break;
		case R.id.rb4:
			showFragmentByIndex(INDEX_SQUARE);
			break;

		default:
			break;
		}
	}

	private void showFragmentByIndex(int index) {
		this.index = index;
		FragmentTransaction ft = fm.beginTransaction();
		// Shows the chosen slot and hides every other visible slot, all in a single commit.
		for (int i = 0; i < fragments.length; i++) {
			if (index == i) {
				ft.show(fragments[i]);
			} else if (!fragments[i].isHidden()) {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();
	}

	@Override
	public void initData() {
		// All five fragments are created and added up front, so switching tabs only toggles
		// visibility.
		fragments[0] = Fragment.instantiate(getActivity(), DYPShowWaterFlowFragment.class.getName());
		fragments[1] = Fragment.instantiate(getActivity(), DYPShowWaterFlowFragment.class.getName());
		fragments[2] = Fragment.instantiate(getActivity(), DYPShowWaterFlowFragment.class.getName());
		fragments[3] = Fragment.instantiate(getActivity(), DYPShowWaterFlowFragment.class.getName());
		fragments[4] = Fragment.instantiate(getActivity(), DYPShowSquareFragment.class.getName());

		FragmentTransaction ft = fm.beginTransaction();
		// Added from the last slot to the first, each under its fnames tag; none of them is hidden
		// here.
		for (int i = fragments.length - 1; i >= 0; i--) {
			ft.add(R.id.container, fragments[i], fnames[i]);
		}
		ft.commit();
		// Runs the adds immediately so the fragments are attached before the first tab receives
		// its sort type below.
		fm.executePendingTransactions();

		hideLoadingView();
		hideEmptyView();
		((DYPShowWaterFlowFragment) fragments[0]).setSortType(DYPShowListType.ShowListType_ALL);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(DialogInterface dialog, int witch) {
		// For the camera, the photo is written to a new timestamped temp path that other apps
		// reach through a URI.
		if (witch == DialogInterface.BUTTON_POSITIVE) // 拍照
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraPhotoPath = LocalUserFile.FOLDER_NAME + "/tmp" + System.currentTimeMillis() + ".jpg";
			Uri imageUri = LocalUserFile.uriForOtherApps(getActivity(), new File(cameraPhotoPath));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, RESULT_CAMERA);

		} else if (witch == DialogInterface.BUTTON_NEUTRAL) // 从相册选取照片
		{
			dialog.dismiss();

			Intent intent = new Intent(getActivity(), MultiImageChooserActivity.class);

			// The album chooser lets the user pick up to 10 images.
			intent.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY, 10);
			startActivityForResult(intent, RESULT_ALBUM);

		} else if (witch == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception raised while handling a result ends in a single failure toast.
		try {
			if (requestCode == RESULT_CAMERA) {
				// A cancelled camera shot returns without touching the temp file.
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				// 拍照
				String filePath = LocalUserFile.FOLDER_NAME + "/image" + System.currentTimeMillis() + ".jpg";
				// The temp photo is decoded with 800 by 800 as the target size and written to a
				// new timestamped image file, which is the file that gets uploaded.
				Bitmap b = ImageResizer.decodeSampledBitmapFromFile(cameraPhotoPath, 800, 800);
				ImageCommonFun.compressBmpToFile(b, filePath);
				// The temp file is deleted only when decoding returned a bitmap.
				if (b != null) {
					b.recycle();
					File ff = new File(cameraPhotoPath);
					ff.delete();
				}
				// GPS data is added to the new file before it goes to the upload screen.
				ImageCommonFun.addGPS4Image(filePath);

				ArrayList<String> fileList = new ArrayList<String>();
				fileList.add(filePath);
				Intent intent = new Intent(getActivity(), DYPUploadActivity.class);
				intent.putStringArrayListExtra("files", fileList);
				intent.putExtra("TAG_IS_SOURCE_CAMERA", true);
				// A from extra marks uploads started on the INDEX_SHOP2 or INDEX_SIMI tab; other
				// tabs send none, and the album branch below does the same.
				if (index == INDEX_SHOP2) {
					intent.putExtra("from", "shop2");
				}
				if (index == INDEX_SIMI) {
					intent.putExtra("from", "simi");
				}
				startActivity(intent);

			} else if (requestCode == RESULT_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
				// A cancelled pick or one without data skips this branch and does nothing.
				ArrayList<String> list = data.getStringArrayListExtra("MULTIPLEFILENAMES");
				// 保存在本地的照片list
				Intent intent = new Intent(getActivity(), DYPUploadActivity.class);
				intent.putStringArrayListExtra("files", list);
				if (index == INDEX_SHOP2) {
					intent.putExtra("from", "shop2");
				}
				if (index == INDEX_SIMI) {
					intent.putExtra("from", "simi");
				}
				startActivity(intent);
			} else if (requestCode == SELECT_OWNID) {
				if (resultCode == Activity.RESULT_OK) {
					try {
						ConfigBean config = UserInfo.getSingleton().getConfigbean();
						// tp 0 marks the pick as a fishery and any other value as a shop; a parse
						// error is printed and the editor does not open.
						JSONObject item = new JSONObject(data.getStringExtra("data"));

						if (item.getInt("tp") == 0) {// 渔场
							owner_id = item.getString("fisheryid");
							typeid = config.getActivity_type_info().getFishery().getTypeid();
						} else { // 店铺
							owner_id = item.getString("shopid");
							typeid = config.getActivity_type_info().getShop().getTypeid();
						}

						gotoAddAct();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			ToastMaker.showToastLong(getActivity(), "图片获取失败");
		}
	};

	/**
	 * Opens the activity editor in add mode for the owner_id chosen above.
	 */
	protected void gotoAddAct() {
		Intent intent = new Intent(getActivity(), DYPActEditActivity.class);
		intent.putExtra("isAdd", true);
		intent.putExtra("owner_id", owner_id);
		startActivity(intent);
	}

}
