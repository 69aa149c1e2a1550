/*
 * Shows a waterfall-list fragment for the shop-2 listing and lets the user post a sale listing
 * with photos. initView sets up the title bar and bottom bar, adds the fragment and sends the map
 * button to it; onResume then sets the fragment's list type each time the screen comes back. The
 * middle bottom button opens a dialog whose buttons are handled by onClick, which starts the
 * camera or a multi-image picker. onActivityResult turns either result into a file list for
 * DYPUploadActivity, and the cameraPhotoPath field carries the capture path from onClick to
 * onActivityResult.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.dialogs.DYPCitySelectionActivity;
import com.velrano.enums.DYPShowListType;
import com.velrano.fragments.DYPShowWaterFlowFragment;
import com.velrano.util.DYP;
import com.velrano.util.DensityUtil;
import com.velrano.util.LocalUserFile;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.bitmapfun.ImageResizer;

import java.io.File;
import java.util.ArrayList;

public class DYPNearShop2Activity extends BaseActivityNew implements DialogInterface.OnClickListener{

    /**
     * Created in initView and used by the map button and by onResume, so both rely on initView
     * having run first.
     */
    private DYPShowWaterFlowFragment fragment;
    /**
     * Read from the saved city selection when the view is built.
     */
    public String regionCode;
    /**
     * Request codes for startActivityForResult; they must differ so onActivityResult can tell
     * which screen returned.
     */
    private final int RESULT_CAMERA = 101;
    private final int RESULT_ALBUM = 102;
    public static final int RESULT_FISHERY_CITY = 103;
    public static final int RESULT_FISHERY_TYPE = 104;
    
    ImageView bar_left,bar_middle,bar_right;
    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_near_shop_2, null);
    }
    
    @Override
    protected void initView() {
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.middle.setText("不屏蔽联系信息");

        tb.left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tb.right.setBackgroundResource(R.drawable.v2_right_map);

        tb.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map view is left to the fragment, which holds the listed data.
                fragment.gotoFuJin();
            }
        });
        
        regionCode = DYPCitySelectionActivity.getRegionCode(this);


        // The fragment is added to R.id.container and tagged with its class name.
        fragment = (DYPShowWaterFlowFragment) Fragment.instantiate(this, DYPShowWaterFlowFragment.class.getName());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, fragment, DYPShowWaterFlowFragment.class.getName()).commit();
        ft.show(fragment);
        
        bar_left = (ImageView) getViewById(R.id.bar_left);
        bar_middle = (ImageView)getViewById(R.id.bar_middle);
        bar_right = (ImageView)getViewById(R.id.bar_right);
        bar_left.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                doLeftOnClick();
            }
        });
        bar_middle.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                doMiddleOnClick();
            }
        });
        bar_right.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                doRightOnClick();
            }
        });
        
        
    }

    private void doRightOnClick() {
        Intent intent = new Intent(this,DYPWebViewActivity.class);
        intent.putExtra("url", DYP.URL_SHOP2_RIGHT);
        startActivity(intent);
    }

    private void doMiddleOnClick() {

        TextView textView = new TextView(this);
        textView.setText("发布出售信息");
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        textView.setHeight(DensityUtil.getSingleton().dip2px(45));
        String tmp = "可选三张";
        new AlertDialog.Builder(this).setCustomTitle(textView).setPositiveButton("拍照", this)
                .setNeutralButton("从相册选图(" + tmp + ")", this).setNegativeButton("取消", this).show();
    
    }

    private void doLeftOnClick() {
        Intent intent = new Intent(this,DYPWebViewActivity.class);
        intent.putExtra("url", DYP.URL_SHOP2_LEFT);
        startActivity(intent);
    
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is Activity.RESULT_CANCELED, so a cancelled camera or picker starts nothing.
        if (resultCode == 0) {
            return;
        }

        if (requestCode == RESULT_CAMERA) {
            // A new timestamped name keeps the compressed copy apart from the temporary capture at
            // cameraPhotoPath, which is deleted below.
            String filePath = LocalUserFile.FOLDER_NAME + "/image" + System.currentTimeMillis() + ".jpg";

            // The capture is decoded down-sampled toward 800 by 800 to limit memory before it is
            // written again.
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(cameraPhotoPath, 800, 800);
            ImageCommonFun.compressBmpToFile(bitmap, filePath);
            // The temporary capture is deleted only when decoding gave a bitmap; otherwise the
            // file stays on disk.
            if (bitmap != null) {
                bitmap.recycle();
                File ff = new File(cameraPhotoPath);
                ff.delete();
            }
            // The GPS tag goes on the final copy, not on the deleted temporary file.
            ImageCommonFun.addGPS4Image(filePath);

            ArrayList<String> fileList = new ArrayList<String>();
            fileList.add(filePath);
            Intent intent = new Intent(this, DYPUploadActivity.class);
            intent.putStringArrayListExtra("files", fileList);
            // The camera flag and the "shop2" source go with a one-element file list; the album
            // branch sends no camera flag.
            intent.putExtra("TAG_IS_SOURCE_CAMERA", true);
            intent.putExtra("from", "shop2");
            startActivity(intent);
        }
        else if (requestCode == RESULT_ALBUM) {
            ToastMaker.showToastLong(this, "相册");
            // The picker returns its chosen paths under MULTIPLEFILENAMES, and they are forwarded
            // unchanged.
            ArrayList<String> list = data.getStringArrayListExtra("MULTIPLEFILENAMES");
            Intent intent = new Intent(this, DYPUploadActivity.class);
            intent.putStringArrayListExtra("files", list);
            intent.putExtra("from", "shop2");
            startActivity(intent);
        }

    }

    @Override
    protected void initData() {
        hideEmptyView();
        hideLoadingView();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The list type is set again on every resume; fragment is non-null here only once initView
        // has created it.
        fragment.setSortType(DYPShowListType.ShowListType_Shop2);
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1, -3 and -2 are DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE.
        if (which == -1) { // 拍照
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The path is stored in the field before the camera starts, because onActivityResult
            // reads it after the camera returns; the timestamp gives each capture its own name.
            cameraPhotoPath = LocalUserFile.FOLDER_NAME + "/tmp" + System.currentTimeMillis() + ".jpg";
            // The camera app writes the full-size image to this Uri, passed through EXTRA_OUTPUT.
            Uri imageUri = LocalUserFile.uriForOtherApps(this, new File(cameraPhotoPath));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, RESULT_CAMERA);
        }
        else if (which == -3) { // 从相册选图
            dialog.dismiss();
            Intent intent = new Intent(this, MultiImageChooserActivity.class);
            intent.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY, 3);
            startActivityForResult(intent, RESULT_ALBUM);
        }
        else if (which == -2) {// 取消
            dialog.dismiss();
        }

    }
    
}
