/*
 * Shows the picture wall for one activity id in a DYPShowWaterFlowFragment and lets the user add
 * pictures from the camera or from a multi-image album picker. Each path ends by starting
 * DYPUploadActivity with the file paths and act_id. initData reads act_id from the intent, and
 * onResume passes it and the list type to the fragment on every resume. The camera path uses the
 * cameraPhotoPath field. onClick sets it before launching the camera, and onActivityResult reads
 * it to process the photo. The activity is registered on the Otto bus between onCreate and
 * onDestroy.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.bean.UploadImageCompletedEvent;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.enums.DYPShowListType;
import com.velrano.fragments.DYPShowWaterFlowFragment;
import com.velrano.util.DYP;
import com.velrano.util.DensityUtil;
import com.velrano.util.LocalUserFile;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.bitmapfun.ImageResizer;
import com.squareup.otto.BusProvider;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

public class DYPActivityShow extends BaseActivityNew implements DialogInterface.OnClickListener{

    /**
     * Intent extra keys that DYPController.startOneActShowPage writes: ACT_ID carries the activity
     * id string, and SHOW_ACT_DETAIL carries a boolean that decides whether the title bar's detail
     * button is shown.
     */
    public static String ACT_ID = "act_id";
    public static String SHOW_ACT_DETAIL = "show_act_detail_bt";

    private String act_id;
    /**
     * Request codes that onActivityResult uses to tell a camera result from an album-picker
     * result.
     */
    private final int RESULT_CAMERA = 101;
    private final int RESULT_ALBUM = 102;

    /**
     * Looked up by tag in initView, so a recreated activity reuses the fragment the manager
     * already holds instead of adding a second copy.
     */
    private DYPShowWaterFlowFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets @Subscribe methods receive bus events, and it must be matched by the
        // unregister in onDestroy.
        BusProvider.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getDefault().unregister(this);
    }

    @Subscribe
    public void onUploadImageCompleted(UploadImageCompletedEvent event) {

    }

    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_activity_show, null);
    }

    @Override
    protected void initView() {

        // The tag is the fragment class name plus "_act", which is the same tag used in the add
        // transaction below.
        fragment = (DYPShowWaterFlowFragment) getSupportFragmentManager().findFragmentByTag(DYPShowWaterFlowFragment.class.getName() + "_act");
        if (fragment == null) {
            fragment = new DYPShowWaterFlowFragment();
        }

        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.middle.setText("活动晒图");
        tb.right.setVisibility(View.VISIBLE);

        // The button is shown unless the extra is absent or false. INVISIBLE keeps its space in
        // the title bar, so the title stays in place.
        if(!getIntent().getBooleanExtra(SHOW_ACT_DETAIL,false)){
            tb.right.setVisibility(View.INVISIBLE);
        }

        tb.right.setText("活动详情");
        // The height is 32dp converted to pixels through DensityUtil, and the width wraps the
        // text.
        ViewGroup.LayoutParams lp = tb.right.getLayoutParams();
        lp.height = DensityUtil.getSingleton().dip2px(32);
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        tb.right.setLayoutParams(lp);
        tb.right.setGravity(Gravity.CENTER);
        // These padding values are raw pixels, not dp.
        tb.right.setPadding(4, 2, 4, 2);
        tb.right.setTextColor(getResources().getColor(R.color.white));
        tb.right.setBackgroundResource(R.drawable.button_blue);

        tb.right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoActDetail();
            }
        });

        // The three bar views open a web page on the left, the add-picture dialog in the middle
        // and another web page on the right.
        findViewById(R.id.bar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLeftOnClick();
            }
        });

        findViewById(R.id.bar_middle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMiddleOnClick();
            }
        });

        findViewById(R.id.bar_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRightOnClick();
            }
        });

        // The fragment is added only when it is not already attached. A fragment found by tag is
        // already added, so only a newly created one gets committed.
        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, fragment.getClass().getName() + "_act").commit();
        }
    }

    private void gotoActDetail() {
        Intent intent = new Intent(this, DYPACTInfoActivity.class);
        // This uses the same "TAG_ACT_ID" key that DYPController.startOneActPage writes for
        // DYPACTInfoActivity.
        intent.putExtra("TAG_ACT_ID", act_id);
        startActivity(intent);
    }

    @Override
    protected void initData() {

        // This is null if the extra is missing, and that null is then passed to the fragment and
        // to the upload screen.
        act_id = getIntent().getStringExtra(ACT_ID);

        // Both placeholder views are hidden at once, because the list content is left to the
        // fragment.
        hideEmptyView();
        hideLoadingView();
    }

    private void doRightOnClick() {
        Intent intent = new Intent(this, DYPWebViewActivity.class);
        intent.putExtra("url", DYP.URL_ACT_SHOW_RIGHT);
        startActivity(intent);
    }

    private void doMiddleOnClick() {
        TextView textView = new TextView(this);
        textView.setText("活动晒图");
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(18);
        textView.setHeight(DensityUtil.getSingleton().dip2px(45));
        // This hint is appended to the album button label, and the picker is capped at nine images
        // in onClick.
        String tmp = "可选九张";

        // The activity itself listens for all three buttons, and onClick tells them apart by the
        // button constant.
        new AlertDialog.Builder(this)
                .setCustomTitle(textView)
                .setPositiveButton("拍照", this)
                .setNeutralButton("从相册选图(" + tmp + ")", this)
                .setNegativeButton("取消", this)
                .show();
    }

    private void doLeftOnClick() {

        Intent intent = new Intent(this, DYPWebViewActivity.class);
        intent.putExtra("url", DYP.URL_ACT_SHOW_LEFT);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These values are re-applied on every resume, so the fragment always has the act_id that
        // initData read.
        fragment.setActId(act_id);
        fragment.setSortType(DYPShowListType.ShowListType_Act_SHOW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A resultCode of 0 is Activity.RESULT_CANCELED, so a cancelled camera or picker does
        // nothing.
        if (resultCode == 0) {
            return;
        }

        if (requestCode == RESULT_CAMERA) {
            // The millisecond timestamp keeps each compressed output name distinct from earlier
            // uploads.
            String filePath = LocalUserFile.FOLDER_NAME + "/image" + System.currentTimeMillis() + ".jpg";
            // The camera's temporary file is decoded with sampling to about 800x800 to limit
            // memory. A missing or undecodable file gives null, and the method stops.
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(cameraPhotoPath, 800, 800);
            if (bitmap == null) {
                return;
            }
            // The compressed copy is written to filePath first. Only after that is the bitmap
            // recycled and the temporary camera file deleted.
            ImageCommonFun.compressBmpToFile(bitmap, filePath);
            if (bitmap != null) {
                bitmap.recycle();
                File ff = new File(cameraPhotoPath);
                ff.delete();
            }
            // Location data is added to the final compressed file, not to the deleted temporary
            // one.
            ImageCommonFun.addGPS4Image(filePath);

            // The single photo goes into a list, so the upload screen gets the same "files" extra
            // shape as it does from the album path.
            ArrayList<String> fileList = new ArrayList<String>();
            fileList.add(filePath);

            Intent intent = new Intent(this, DYPUploadActivity.class);
            intent.putStringArrayListExtra("files", fileList);
            intent.putExtra("act_id", act_id);
            intent.putExtra("from", "act");
            // Only the camera path sets this flag. The album path leaves it out.
            intent.putExtra("TAG_IS_SOURCE_CAMERA", true);
            startActivity(intent);

        } else if (requestCode == RESULT_ALBUM) {

            ToastMaker.showToastLong(this, "相册");
            // The picker returns the chosen paths under "MULTIPLEFILENAMES", and they are
            // forwarded unchanged as "files".
            ArrayList<String> list = data.getStringArrayListExtra("MULTIPLEFILENAMES");

            Intent intent = new Intent(this, DYPUploadActivity.class);
            intent.putExtra("act_id", act_id);
            intent.putExtra("from", "act");
            intent.putStringArrayListExtra("files", list);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int whitch) {

        if (whitch == AlertDialog.BUTTON_POSITIVE) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The path is stored in a field because onActivityResult needs it after the camera
            // returns. The timestamp keeps successive captures apart.
            cameraPhotoPath = LocalUserFile.FOLDER_NAME + "/tmp" + System.currentTimeMillis() + ".jpg";
            // LocalUserFile turns the file into a Uri that the camera app writes the full-size
            // photo to, through EXTRA_OUTPUT.
            Uri imageUri = LocalUserFile.uriForOtherApps(this, new File(cameraPhotoPath));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, RESULT_CAMERA);
        } else if (whitch == AlertDialog.BUTTON_NEUTRAL) {
            dialog.dismiss();

            Intent intent = new Intent(this, MultiImageChooserActivity.class);
            // The picker is limited to 9 images, which matches the hint in the dialog button.
            intent.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY, 9);
            startActivityForResult(intent, RESULT_ALBUM);

        } else if (whitch == AlertDialog.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }
}
