/*
 * Shows the user's avatar and nickname, links to the nickname and password screens, and replaces
 * the avatar through a pick, crop and upload chain. Tapping the avatar row offers the gallery
 * (request 1) or the camera (request 2). Either result goes to the system crop screen (request 3),
 * and its 150x150 bitmap is shown, saved through ImageHelper and uploaded by commit as a multipart
 * POST. The layout, the toolbar tb and the loading views come from BaseActivityNew. onResume
 * refreshes the avatar and nickname each time the screen returns, so changes made in the child
 * screens appear.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.LocalUserFile;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageHelper;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPUpdataUserInfosActivity extends BaseActivityNew implements View.OnClickListener,RequestCallBackDelegate{
	


	ImageView header;
	LinearLayout header_ll;
	LinearLayout nick_ll;
	LinearLayout pwd_ll;
	
	TextView nick;
	
	/**
	 * Latest cropped avatar; commit falls back to the bitmap currently displayed while this is
	 * still null.
	 */
	Bitmap photo;
	
	/**
	 * Remote avatar address, built in initView from the user's URL base and ID, e.g. base + "42" +
	 * "/1m1.jpg"; it is used only when no local head image exists.
	 */
	String url;
	@Override
	protected View getCustomView() {
		View view = getLayoutInflater().inflate(R.layout.activity_updata_userinfo, null);
		return view;
	}

	@Override
	protected void initView() {
		findViews();
		addListeners();
		// The right-hand toolbar action is unused; INVISIBLE keeps its space in the bar.
		tb.right.setVisibility(View.INVISIBLE);
		tb.middle.setText("修改资料");
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		url=UserInfo.getSingleton().getUserUrlBase()+UserInfo.getSingleton().getUserID()+"/1m1.jpg";
	}

	@Override
	protected void initData() {
		// Nothing is fetched on open, so the base class's empty and loading placeholders are
		// hidden right away.
		hideEmptyView();
		hideLoadingView();
	}
	
	void findViews(){
		nick_ll=(LinearLayout) findViewById(R.id.nick_ll);
		nick=(TextView) findViewById(R.id.nick);
		header_ll=(LinearLayout) findViewById(R.id.header_ll);
		header=(ImageView) findViewById(R.id.header);
		pwd_ll=(LinearLayout) findViewById(R.id.pwd_ll);
	}
	
	void addListeners(){
		header.setOnClickListener(this);
		header_ll.setOnClickListener(this);
		nick_ll.setOnClickListener(this);
		pwd_ll.setOnClickListener(this);
	}
	
	private void commit() {
		showProgressDialog();
		RequestHelper changeNickHelper = new RequestHelper(this, RequestKey.REQUEST_MODIFY_USER_INFO, this);
		changeNickHelper.reqMethod = METHOD.POST;
		DYPRequstParams params=new DYPRequstParams();
		params.put("uid", UserInfo.getSingleton().getUserID());
		params.put("sid", UserInfo.getSingleton().getsId());
		// The JPEG is written to a fixed file in the external cache and replaces any earlier
		// upload; createNewFile does nothing if the file already exists.
		File f = new File(this.getExternalCacheDir(), "/hd.jpg");
		try {
			f.createNewFile();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if(photo==null){
				// The cast fails if the header shows a non-bitmap drawable; that error and any I/O
				// error reach the catch below, which stops the upload.
				BitmapDrawable drawable = (BitmapDrawable) header.getDrawable();  
				photo = drawable.getBitmap();
			}
			// Quality 100 asks for the least JPEG compression.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bitmapdata = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(bitmapdata);
			} finally {
				fos.close();
			}
			bos.close();
			// Sent as a file part named photo with an explicit image/jpeg type.
			params.put("photo",f,"image/jpeg");
		} catch (Exception e) {
			dissmissProgressDialog();
			ToastMaker.showToastLong(this, "头像保存失败!");
			return;
		}
		// Reached only when the photo file was written and attached.
		changeNickHelper.requestWithParam(params);
	}

	@Override
	public void onClick(View v) {
		if(header_ll.getId()==v.getId()){
			showPickDialog();
		}else if(nick_ll.getId()==v.getId()){
			Intent intent=new Intent(this,DYPMyNickNameActivity.class);
			startActivity(intent);
		}else if(pwd_ll.getId()==v.getId()){
			Intent intent=new Intent(this,DYPModifyPwdActivity.class);
			startActivity(intent);
		}
	}
	
	private void showPickDialog() {
			new AlertDialog.Builder(this)
					.setTitle("设置头像...")
					.setNegativeButton("相册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Code 1 sends the gallery result to the case 1 branch of
							// onActivityResult.
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							startActivityForResult(intent, 1);
						}
					})
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setNeutralButton("拍照", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera app writes the full photo to dyphd.jpg in the
									// external cache through a URI other apps can use; request 2
									// rebuilds the same path to read it back.
									intent.putExtra(MediaStore.EXTRA_OUTPUT,	LocalUserFile.uriForOtherApps(DYPUpdataUserInfosActivity.this, new File(getExternalCacheDir(),"/dyphd.jpg")));
									startActivityForResult(intent, 2);
								}
					})
					.show();	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1: picked from gallery, 2: taken with camera, 3: cropped result
		switch (requestCode) {
			case 1:
				// A cancelled gallery pick returns no data, so nothing happens.
				if (data != null && data.getData() != null)
					startPhotoZoom(data.getData());
				break;
			case 2 :
				// With EXTRA_OUTPUT set the camera may return no data, so success is judged only
				// by resultCode.
				if (resultCode != RESULT_OK)
					break;
				File temp=new File(getExternalCacheDir()+"/dyphd.jpg");
				startPhotoZoom(LocalUserFile.uriForOtherApps(this, temp));
				break;
			case 3 :
				if (data != null) {
					// The upload runs only when the crop returned a bitmap.
					if(setPicToView(data)){
						commit();
					}
				}
				break;
			default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Lets the crop app read the content URI, which the shared camera-file URI needs.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// A 1:1 aspect with a 150 px output gives a square 150x150 avatar.
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		// return-data makes the crop app put the bitmap in the result extras under data, which
		// setPicToView reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
	
	private boolean setPicToView(Intent picdata) {
		
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			photo= extras.getParcelable("data");
			if(photo==null){
				return false;
			}
			header.setImageBitmap(photo);
			// Saved locally so that onResume shows this image instead of fetching the remote one.
			ImageHelper.saveHead(photo);
			header.invalidate();
			return true;
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The locally saved head takes priority; the remote url is loaded only when none exists.
		Bitmap bm = ImageHelper.getHead();
		if(bm==null){
			ImageLocalCache.getSingleton().loadImageSmall(url, header);
		}else{
			header.setImageBitmap(bm);
		}
		nick.setText(UserInfo.getSingleton().getNickName());
	}


	@Override
	public void requestFail(int requestKey, String error) {
		dissmissProgressDialog();
		ToastMaker.showToastLong(this, "网络链接错误!");
	}

	@Override
	public void requestSuccess(int requestKey, JSONObject resultJson) {
		dissmissProgressDialog();
		// -1 marks a missing ret, which is handled as a failure.
		int ret=-1;
		try {
			ret=resultJson.getInt("ret");
		} catch (JSONException e) {
		}
		if(ret<0){
			requestFail(requestKey, "数据格式错误");
		}else if(ret==9){
			ToastMaker.showToastLong(this, ""+resultJson.optString("msg"));
		}else if(ret==0 && requestKey==RequestKey.REQUEST_MODIFY_USER_INFO){
			ToastMaker.showToastLong(this, "头像修改成功!");
		}else{
			requestFail(requestKey, "数据格式错误");
		}		
	}
}
