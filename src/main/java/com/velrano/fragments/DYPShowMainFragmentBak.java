/*
 * Hosts four child fragments in one container and switches among them with show/hide transactions
 * driven by a RadioGroup. initData creates three DYPShowWaterFlowFragment instances and one
 * DYPShowSquareFragment, adds them all, and sets the first list's sort type. switchTab then shows
 * the chosen one, sets its sort type and records its position in index. The right-hand button
 * reads index: on tab 2 it resolves an owner id, directly or through a picker's activity result,
 * and opens the activity editor. On the other tabs it offers camera or album, and onActivityResult
 * forwards the chosen files to the upload page.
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

/**
 * 不使用Viewpager
 */
public class DYPShowMainFragmentBak extends BaseFragmentNew implements DialogInterface.OnClickListener {

	FragmentManager fm;
	/**
	 * Indexed by tab position: 0 to 2 hold water-flow lists and 3 holds the square grid. It is
	 * filled in initData, and switchTab, showFragmentByIndex and the upload event handler all rely
	 * on that having run.
	 */
	Fragment[] fragments = new Fragment[4];
	/**
	 * Tags for the child fragments, in the same order as fragments.
	 */
	String[] fnames = new String[]{"全国","本地","二手","广场"};
	private RadioGroup rg;
	private TextView left;
	private TextView right;
	private ConfigBean config;
	/**
	 * Path the camera app writes to. It is kept in the saved instance state so onActivityResult
	 * can still find the file if the fragment is recreated while the camera is open.
	 */
	private String cameraPhotoPath;
	/**
	 * Number of owned fisheries, refreshed only when the login bean's list is non-null; otherwise
	 * the earlier value stays.
	 */
	private int fisher_count;
	private int show_count;
	private int typeid;
	private String owner_id;
	/**
	 * Position of the visible tab, set by showFragmentByIndex; it decides what the right button
	 * and the upload event do.
	 */
	int index=0;
	/**
	 * Request codes that route results in onActivityResult.
	 */
	public static final int SELECT_OWNID = 1778;
	public static final int RESULT_CAMERA = 101;
	public static final int RESULT_ALBUM = 102;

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
		// Registered here and unregistered in onDestroy, so bus events reach this fragment for its
		// whole lifetime, even while it is off screen.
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
				switchTab(group,checkedId);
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
				// Tab 2 starts activity creation; every other tab adds pictures.
				if(index==2) gotoGetOwnerId();
				else gotoAddPic();
			}
		});
	}
	
	@Subscribe
	public void onUploadImageCompleted(UploadImageCompletedEvent event){
		// After an upload, re-applies the sort type of the visible list tab; on tab 3 nothing
		// happens.
		if(index==0){
			((DYPShowWaterFlowFragment)fragments[0]).setSortType(DYPShowListType.ShowListType_ALL);
		}
		else if(index==1){
			((DYPShowWaterFlowFragment)fragments[1]).setSortType(DYPShowListType.ShowListType_Local);
		}
		else if(index==2){
			((DYPShowWaterFlowFragment)fragments[2]).setSortType(DYPShowListType.ShowListType_Shop2);
		}
	}
	/**
     * 获取所属ID
     */
    
    private void gotoGetOwnerId(){
    	// Config is fetched lazily and kept; the single-owner branch below reads type ids from it.
    	if(config==null){
    		config = UserInfo.getSingleton().getConfigbean();
    	}
    	// A user without a mobile number, or not logged in, is sent to the login page instead.
    	if(TextUtils.isEmpty(UserInfo.getSingleton().getLoginBean().getMobile())||!UserInfo.getSingleton().isLogin()){
    		Intent intent = new Intent(getActivity(), DYPMyLoginActivity.class);
			startActivity(intent);
    	}else{
	    	LoginBean lb = UserInfo.getSingleton().getLoginBean();
	    	if(lb.getOwn_fisheries()!=null){
	    		fisher_count = lb.getOwn_fisheries().size();
	    	}
	    	if(lb.getOwn_shops()!=null){
	    		show_count = lb.getOwn_shops().size();
	    	}
	    	// Example: one fishery and no shops gives a total of 1, so that fishery becomes
	    	// owner_id and the editor opens at once. One fishery and one shop gives 2, so a picker
	    	// is opened and the choice arrives under SELECT_OWNID.
	    	if((fisher_count+show_count)==0){
	    		showCustomToast("只有钓场主或者渔具店用户才能发起活动");
	    	}else if(fisher_count+show_count==1){
	    		if(fisher_count==1){
	    			owner_id = lb.getOwn_fisheries().get(0);
	    			typeid = config.getActivity_type_info().getFishery().getTypeid();
	    		}else{
	    			owner_id = lb.getOwn_shops().get(0);
	    			typeid = config.getActivity_type_info().getShop().getTypeid();
	    		}
	    		gotoAddAct();
	    	}else if(fisher_count+show_count>1){
		    	Intent intent = new Intent(getActivity(), DYPMyShopAndFisheryActivity.class);
		    	intent.putExtra("get", true);
		    	startActivityForResult(intent,SELECT_OWNID);
	    	}
    	}
    }


	/**
	 * 添加图片
	 */
	protected void gotoAddPic() {
		// Custom dialog title, 45 dp tall converted to pixels.
		TextView textView = new TextView(getActivity());
		textView.setText("钓友晒图");
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(18);
		textView.setHeight(DensityUtil.getSingleton().dip2px(45));
		String tmp = "可多选";
		// All three buttons report to this fragment's onClick, which tells them apart by the
		// button constant.
		new AlertDialog.Builder(getActivity()).setCustomTitle(textView)
				.setPositiveButton("拍照", this)
				.setNeutralButton("从相册选图(" + tmp + ")", this)
				.setNegativeButton("取消", this).show();
	}

	/**
	 * 切换显示的页面
	 */

	protected void switchTab(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.rb0:
				showFragmentByIndex(0);
				((DYPShowWaterFlowFragment)fragments[0]).setSortType(DYPShowListType.ShowListType_ALL);
				break;
			case R.id.rb1:
				showFragmentByIndex(1);
				((DYPShowWaterFlowFragment)fragments[1]).setSortType(DYPShowListType.ShowListType_Local);
				break;
			case R.id.rb2:
				showFragmentByIndex(2);
				((DYPShowWaterFlowFragment)fragments[2]).setSortType(DYPShowListType.ShowListType_Shop2);
				break;
			case R.id.rb3:
				showFragmentByIndex(3);
				break;
			default:
				break;
		}
	}
	private void showFragmentByIndex(int index){
		// Index is stored first, so later clicks and events use the new tab even before the
		// transaction runs.
		this.index = index;
		FragmentTransaction ft = fm.beginTransaction();
		Fragment curFragment = null;
		// Shows the chosen fragment and hides every other one that is visible, all in one
		// transaction; fragments already hidden are skipped.
		for(int i = 0;i<fragments.length;i++){
			if(index==i){
				curFragment = fragments[i];
				ft.show(curFragment);
			}
			else {
				if(!fragments[i].isHidden()){
					ft.hide(fragments[i]);
				}
			}
		}
		ft.commit();
	}

	

	@Override
	public void initData() {
		// Three separate instances of the same list class; they differ only in the sort type set
		// later.
		fragments[0] = Fragment.instantiate(getActivity(), DYPShowWaterFlowFragment.class.getName());
		fragments[1] = Fragment.instantiate(getActivity(), DYPShowWaterFlowFragment.class.getName());
		fragments[2] = Fragment.instantiate(getActivity(), DYPShowWaterFlowFragment.class.getName());
		fragments[3] = Fragment.instantiate(getActivity(), DYPShowSquareFragment.class.getName());
		FragmentTransaction ft = fm.beginTransaction();
		// Added in reverse order, from 3 down to 0, each tagged with its fnames entry.
		for (int i = fragments.length - 1; i >= 0; i--) {
			ft.add(R.id.container, fragments[i], fnames[i]);
		}
		ft.commit();
        hideLoadingView();
        hideEmptyView();
		((DYPShowWaterFlowFragment)fragments[0]).setSortType(DYPShowListType.ShowListType_ALL);
	}

	@Override
	public void onResume() {
		
		
		
		super.onResume();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Camera: a timestamped temporary path is handed to the camera app as EXTRA_OUTPUT, so the
		// full image is written there and comes back under RESULT_CAMERA.
		if(which==AlertDialog.BUTTON_POSITIVE){
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cameraPhotoPath = LocalUserFile.FOLDER_NAME
					+ "/tmp" + System.currentTimeMillis()
					+ ".jpg";
			Uri imageUri = LocalUserFile.uriForOtherApps(getActivity(), new File(
					cameraPhotoPath));
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					imageUri);
			startActivityForResult(intent,
					RESULT_CAMERA);
		}
		else if(which==AlertDialog.BUTTON_NEUTRAL) {
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), MultiImageChooserActivity.class);
				// The album picker is capped at 10 images, and its result comes back under
				// RESULT_ALBUM.
				intent.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY,10);
				startActivityForResult(intent, RESULT_ALBUM);
		}
		else if(which==AlertDialog.BUTTON_NEGATIVE){
			dialog.dismiss();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Camera result: decodes the temporary photo sampled toward 800 by 800 and compresses
			// it to a new timestamped file. It then adds GPS data and sends a one-element list to
			// the upload page, flagged as coming from the camera.
			if (requestCode == RESULT_CAMERA && resultCode == Activity.RESULT_OK) {
				String filePath = LocalUserFile.FOLDER_NAME
						+ "/image" + System.currentTimeMillis()
						+ ".jpg";
	
				Bitmap bitmap = ImageResizer
						.decodeSampledBitmapFromFile(cameraPhotoPath,
								800, 800);
				ImageCommonFun.compressBmpToFile(bitmap, filePath);
				// The temporary file is deleted only when decoding produced a bitmap.
				if (bitmap != null) {
					bitmap.recycle();
					File ff = new File(cameraPhotoPath);//拍照使用的临时文件
					ff.delete();
				}
				//这里取自相机，必须加入GPS信息
				ImageCommonFun.addGPS4Image(filePath);
	
				ArrayList<String> fileList= new ArrayList<String>();
				fileList.add(filePath);
	
				Intent intent = new Intent(getActivity(),
							DYPUploadActivity.class);
				intent.putStringArrayListExtra("files",
							fileList);
				intent.putExtra("TAG_IS_SOURCE_CAMERA", true);
				startActivity(intent);
	
			} else if (requestCode == RESULT_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
				// The album picker's file list is passed on unchanged.
				ArrayList<String > list = data.getStringArrayListExtra("MULTIPLEFILENAMES");
				Intent intent = new Intent(getActivity(),
						DYPUploadActivity.class);
				intent.putStringArrayListExtra("files",
						list);
				startActivity(intent);
			}
			else if(requestCode==SELECT_OWNID){
				if(resultCode==Activity.RESULT_OK){
					try {
						ConfigBean config = UserInfo.getSingleton().getConfigbean();
						JSONObject item = new JSONObject(data.getStringExtra("data"));
						if(item.getInt("tp")==0){
							owner_id = item.getString("fisheryid");
							typeid = config.getActivity_type_info().getFishery().getTypeid();
						}else{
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
			// Any exception from the camera or album branches ends in a long toast reporting that
			// the image could not be obtained.
			ToastMaker.showToastLong(getActivity(), "图片获取失败");
		}
	}
	
	protected void gotoAddAct(){
		// Opens the editor in add mode for the owner_id set by gotoGetOwnerId or the picker
		// result.
		Intent intent = new Intent(getActivity(),DYPActEditActivity.class);
		intent.putExtra("isAdd", true);
		intent.putExtra("owner_id", owner_id);
		startActivity(intent);
	}


}
