/*
 * Collects a shop's title, contact text, description, map position and up to three photos, and
 * posts them through RequestHelper as an add ("preadd") or an edit ("preedit"), chosen by the
 * IS_EDIT extra. In edit mode initData fills the form from the "shopinfo" JSON. Otherwise it takes
 * a start position from photo GPS tags, the camera flag or the device location, then compresses
 * the photos on a background thread. The lat and lon fields are shared by the map picker result,
 * commitData's checks and the request body. requestSuccess closes the screen only when "ret" is 0.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.velrano.R;
import com.velrano.controls.MultiImageChooserActivity;
import com.velrano.fragments.DYPMapPositionFragment;
import com.velrano.local.UserInfo;
import com.velrano.map.DYPMapLongSelectionActivity;
import com.velrano.util.CoordinateHelper;
import com.velrano.util.DensityUtil;
import com.velrano.util.LocalUserFile;
import com.velrano.util.LocationUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageCommonFun;
import com.velrano.util.bitmapfun.ImageResizer;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPEditShopInfoActivity extends BaseActivityNew implements
View.OnClickListener,RequestCallBackDelegate,DialogInterface.OnClickListener {
    /**
     * Intent extra key for the boolean that puts the screen in edit mode.
     */
    public static final String IS_EDIT="is_edit_diao_dian";
    EditText name;
    EditText lxdh;
    EditText xxxx;
    String latStr;
    String lonStr;
    ImageView iv_upload;
    Button bt_map;
    RelativeLayout rl_guide;
    ImageView iv_guide_map;
    /**
     * Request codes for the camera and album results, told apart in onActivityResult.
     */
    private final int RESULT_CAMERA=101;
    private final int RESULT_ALBUM=102;
    /**
     * Request code for the map picker, used by both the map button and the guide image.
     */
    private static final int TAG_LONG_MAP=1343;
    /**
     * filePathList holds source image paths, and uploadFilePathList holds the compressed copies
     * that submitShop attaches.
     */
    ArrayList<String> filePathList;
    ArrayList<String> uploadFilePathList;
    DYPMapPositionFragment fragmentMap;
    /**
     * Zero means "no position yet" in initData, onResume and onActivityResult, and commitData
     * rejects anything below 0.01.
     */
    double lat=0;
    double lon=0;
    boolean isSourceCamera=false;//图片是否是拍照的
    boolean isEdit=false;
    JSONObject fisheryObj;
    String shopid;
    /**
     * 42 for a new shop; initData switches it to 43 in edit mode, and requestSuccess matches the
     * response against it.
     */
    int REQUEST_KEY=42;
    /**
     * Bound to the thread that builds the activity, so makeCompress can post from a background
     * thread and the preview is still set on the UI thread; every message's obj is taken to be a
     * Bitmap.
     */
    Handler handler=new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            iv_upload.setImageBitmap((Bitmap) msg.obj);
        }
    };


    private boolean gps_changed;//坐标是否被修改过


    @Override
    protected View getCustomView() {
        // initView reads isEdit to choose the title, so it has to be set here.
        isEdit=getIntent().getBooleanExtra(IS_EDIT,false);
        filePathList = getIntent().getStringArrayListExtra("files");
        isSourceCamera=getIntent().getBooleanExtra("TAG_IS_SOURCE_CAMERA",false);
        return getLayoutInflater().inflate(R.layout.activity_edit_shop_info_new, null);
    }

    @Override
    protected void initView() {
        findViews();
        tb.right.setVisibility(View.VISIBLE);
        tb.right.setText("发布");
        // Reshapes the right title-bar view into a 32dp-high button whose width wraps its text.
        ViewGroup.LayoutParams paramsRight=tb.right.getLayoutParams();
        paramsRight.height= DensityUtil.getSingleton().dip2px(32);
        paramsRight.width= ViewGroup.LayoutParams.WRAP_CONTENT;

        tb.right.setLayoutParams(paramsRight);
        tb.right.setGravity(Gravity.CENTER);
        tb.right.setPadding(4,2,4,2);
        tb.right.setTextColor(getResources().getColor(R.color.white));
        tb.right.setBackgroundResource(R.drawable.button_blue);

        tb.right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                commitData();
            }
        });
        tb.left.setBackgroundResource(R.drawable.bk_back_click);

        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isEdit) {
            tb.middle.setText("修改渔具店(需审核)");
        } else {
            tb.middle.setText("添加新渔具店(需审核)");
        }

        addListeners();


    }

    @Override
    protected void initData() {
        uploadFilePathList=new ArrayList<>();
        if (isEdit) {
            // A different key for edits, so requestSuccess only accepts the response to this
            // screen's own kind of request.
            REQUEST_KEY=43;
            rl_guide.setVisibility(View.INVISIBLE);
            try {
                String jsonStr=getIntent().getStringExtra("shopinfo");
                fisheryObj=new JSONObject(jsonStr);
                shopid=fisheryObj.getString("shopid");
                // optDouble gives NaN, not 0, when the key is missing.
                lon=fisheryObj.optDouble("longitude");
                lat=fisheryObj.optDouble("latitude");
                // Only this display copy is converted to BD-09 from the configured geo type, and
                // any other type passes through unchanged. lat and lon keep the stored values, so
                // an edit with no new map point sends back exactly what it received.
                LatLng ll = new LatLng(lat, lon);
                if ("wgs84".equals(UserInfo.getSingleton().getConfigbean().getShop_geo_type())) {
                    ll = CoordinateHelper.wgs84ToBaidu(ll);
                } else if ("gcj02".equals(UserInfo.getSingleton().getConfigbean().getShop_geo_type())) {
                    ll = CoordinateHelper.gcj02_To_Bd09(ll);
                }
                fragmentMap.setPosition(ll.latitude,ll.longitude);
                name.setText(fisheryObj.optString("title"));
                lxdh.setText(fisheryObj.optString("contect"));
                // HTML tags are stripped from the stored description before it goes into the
                // editable field.
                xxxx.setText(DYPEditFisheryInfoNewActivity.delALLHTMLTag(fisheryObj.optString("description")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // fisheryObj stays null only when the JSON itself fails to parse; a failure on a later
            // field leaves a partly filled form open.
            if (fisheryObj==null) {
                ToastMaker.showToastLong(this,"数据加载失败");
                finish();
            }


        } else {
            filePathList = getIntent().getStringArrayListExtra("files");
            isSourceCamera=getIntent().getBooleanExtra("TAG_IS_SOURCE_CAMERA",false);
            uploadFilePathList = new ArrayList<>();
            // finish() does not end this method, so it returns explicitly.
            if (filePathList == null || filePathList.size() <= 0) {
                ToastMaker.showToastLong(this, "读取图片错误");
                finish();
                return;
            }
            if (filePathList != null) {
                // Stops at the first photo whose tags give a non-zero latitude and longitude; if
                // none does, latStr and lonStr keep the last photo's values.
                for (String path : filePathList) {
                    latStr = String.valueOf(ImageCommonFun.getLatitude4Image(path));
                    lonStr = String.valueOf(ImageCommonFun.getLongitude4Image(path));
                    if ((0 != Float.valueOf(latStr) && 0 != Float.valueOf(lonStr))) {
                        break;
                    }

                }
            }
            // Photo GPS is treated as WGS-84 and converted to BD-09, the type that submitShop
            // declares for new shops.
            if (0 != Float.valueOf(latStr) && 0 != Float.valueOf(lonStr)) {
                lat = Double.valueOf(latStr);
                lon = Double.valueOf(lonStr);
                LatLng ll = new LatLng(lat, lon);
                ll=CoordinateHelper.wgs84ToBaidu(ll);
                lat=ll.latitude;
                lon=ll.longitude;
            }
            //如果提交的是拍照的图片，而且没有把标记点缩放到位置围度信息，则默认选择当前位置
            if (isSourceCamera&&(lat==0||lon==0)) {
                lat=LocationUtil.getSingleton().getLocation().getLatitude();
                lon=LocationUtil.getSingleton().getLocation().getLongitude();
            }
            // The device-location fallback only moves the map and leaves lat and lon at 0.
            // onResume then shows the guide, and commitData blocks until a point is picked.
            if (lat != 0 && lon != 0) {
                fragmentMap.setPosition(lat, lon);
            } else {
               fragmentMap.setPosition(LocationUtil.getSingleton().getLocation().getLatitude(),LocationUtil.getSingleton().getLocation().getLongitude());
            }
            // The progress dialog stays up until onPostExecute; the preview arrives earlier
            // through the handler.
            showProgressDialog("处理图片中...");
            new AsyncTask<Void,Void,Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    makeCompress();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    dissmissProgressDialog();
                }
            }.execute();

        }


        hideEmptyView();
        hideLoadingView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guide overlay appears only for a new shop with both coordinates still 0, which also
        // applies after returning from the pickers.
        if (lat==0&&lon==0&&(!isEdit)) {
            rl_guide.setVisibility(View.VISIBLE);
        } else {
            //在程序开始时判断是否要显示引导界面
            rl_guide.setVisibility(View.INVISIBLE);

        }
    }

    void findViews() {
        name=(EditText)findViewById(R.id.name);
        lxdh=(EditText)findViewById(R.id.lxdh);
        xxxx=(EditText)findViewById(R.id.xxxx);
        iv_upload=(ImageView)findViewById(R.id.au_image_iv);
        bt_map=(Button)findViewById(R.id.au_map_bt);
        fragmentMap=(DYPMapPositionFragment)getSupportFragmentManager().findFragmentById(R.id.au_map);
        rl_guide=(RelativeLayout)findViewById(R.id.au_guide_rl);
        iv_guide_map=(ImageView)findViewById(R.id.au_guid_map_iv);


    }


    /**
     * Decodes each image down-sampled for an 800x800 target and shows the first one through the
     * handler. It writes a compressed copy and appends it to uploadFilePathList. The list is
     * cleared first, so a new pick replaces the previous one, and submitShop attaches only the first three.
     */
    void makeCompress() {
        uploadFilePathList.clear();
        for (int i = 0; i < filePathList.size(); i++) {
            String path = filePathList.get(i);
            final Bitmap bmp = ImageResizer.decodeSampledBitmapFromFile(path, 800, 800);
            if (i == 0) {
                Message m = Message.obtain();
                m.obj = bmp;
                // Only the first image becomes the preview.
                handler.sendMessage(m);
            }
            // The index is added after the timestamp, so images compressed in the same millisecond
            // still get distinct names, e.g. "img" + 1234 + 2 gives "img12342.jpg".
            String newPath = LocalUserFile.FOLDER_NAME + "img" + System.currentTimeMillis() + i + ".jpg";
            ImageCommonFun.compressBmpToFile(bmp, newPath);
            uploadFilePathList.add(newPath);
        }
    }

    void addListeners() {
        iv_upload.setOnClickListener(this);
        bt_map.setOnClickListener(this);
        iv_guide_map.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        if (bt_map.getId()==v.getId()) {
            Intent i=new Intent(this, DYPMapLongSelectionActivity.class);
            startActivityForResult(i,TAG_LONG_MAP);
        } else if(iv_guide_map.getId()==v.getId()){
            Intent i=new Intent(this, DYPMapLongSelectionActivity.class);
            startActivityForResult(i,TAG_LONG_MAP);
        }else if (iv_upload.getId()==v.getId()) {
            //选择拍照还是相册选照片
            //自定义标题：
            TextView textView=new TextView(this);
            textView.setText("选择图片");
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(18);
            textView.setHeight(DensityUtil.getSingleton().dip2px(45));
            // All three buttons report to this activity's DialogInterface onClick, which tells
            // them apart by the button constant.
            new AlertDialog.Builder(this).setCustomTitle(textView).setPositiveButton("拍照",this)
                    .setNeutralButton("从相册选图(可选三张)",this)
                    .setNegativeButton("取消",this).show();
        }

    }

    /**
     * Checks run in order (coordinates, then name, then lxdh), and the first failure shows a toast
     * and stops.
     */
    private void commitData() {
        if (lat <0.01 || lon<0.01) {
            ToastMaker.showToastLong(this, "请选择坐标");
            return;
        }
        if (TextUtils.isEmpty(name.getEditableText().toString())) {
            ToastMaker.showToastLong(this, "店名不能为空");
            return;
        }
        if (TextUtils.isEmpty(lxdh.getEditableText().toString())) {
            ToastMaker.showToastLong(this, "联系方式不能为空");
            return;
        }
        // After the first confirmation que_ren_fa_bu stays true, so later submits from the same
        // screen skip the review notice.
        if (!que_ren_fa_bu) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("你提交的信息需要审核才会被显示。")
                    .setNegativeButton("取消", null);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    que_ren_fa_bu = true;
                    submitShop();
                }
            });
            builder.show();
        } else {
            submitShop();
        }


    }

    boolean que_ren_fa_bu;

    private void submitShop() {
        // A new helper is made for each submit, keyed by REQUEST_KEY so that requestSuccess can
        // recognise the reply.
        RequestHelper editFisheryInfoHelper = new RequestHelper(this, REQUEST_KEY, this);

        editFisheryInfoHelper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();
        params.put("longitude", "" + lon);
        params.put("latitude", "" + lat);
        params.put("uid", UserInfo.getSingleton().getUserID());
        if (isEdit) {
            params.put("shopid", String.valueOf(shopid));
            params.put("action", "preedit");
            // Map-picked and photo-derived points are BD-09. An edit whose point was never moved
            // still holds the stored values, so it declares the configured type they came in.
            if (gps_changed) {
                params.put("coordtype", "bd09");
            } else {
                params.put("coordtype", UserInfo.getSingleton().getConfigbean().getShop_geo_type());
            }
        } else {
            params.put("coordtype", "bd09");
            params.put("action", "preadd");
        }
        // i is the next picture slot: pic1 to pic3 are attached and the loop stops after the
        // third. Two files end with i = 3 and picflag "1"; no files, or an exception on the first
        // put, leave i = 1 and picflag "0".
        int i = 1;
        try {
            for (String path : uploadFilePathList) {
                params.put("pic" + i, new File(path), "image/jpeg");
                i++;
                if (i>3) {
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("picflag", i == 1 ? "0" : "1");
        params.put("title", name.getEditableText().toString());
        params.put("contect", lxdh.getEditableText().toString());
        params.put("description", xxxx.getEditableText().toString());
        editFisheryInfoHelper.requestWithParam(params);
        // Dismissed in requestFail or requestSuccess.
        showProgressDialog();
    }

    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();
        ToastMaker.showToastLong(this,"网络链接错误");
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // A missing or non-integer "ret" stays -1 and goes to requestFail, which shows the
        // network-error toast.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {

        }
        if (ret == 0) {
            // A ret of 0 for any other key does nothing.
            if (requestKey == REQUEST_KEY) {
                ToastMaker.showToastLong(this, "提交成功!稍后更新");
                finish();
            }
        } else {
            requestFail(requestKey, "数据格式错误");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception here is swallowed. When the album chooser returns no data, for example,
        // the null intent throws and the earlier picks are kept.
        try {
            //地图回调
            if (requestCode == TAG_LONG_MAP) {
                if (data != null) {
                    // Any returned intent marks the position as changed, even when it holds zeros;
                    // the map moves only when both values are non-zero.
                    gps_changed = true;//如果editshop，地图发生了改变。
                    lat = data.getDoubleExtra("lat", 0);
                    lon = data.getDoubleExtra("lon", 0);
                    if (!(lat == 0 || lon == 0)) {
                        fragmentMap.setPosition(lat, lon);
                    }
                }
            } else if (requestCode == RESULT_CAMERA) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                // The raw capture is downsampled and written to a new file, and it is deleted only
                // when decoding succeeded. GPS is then added to the copy, and makeCompress
                // compresses it again, here on the UI thread.
                String filePath = LocalUserFile.FOLDER_NAME + "/image"
                        + System.currentTimeMillis() + ".jpg";
                Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(cameraPhotoPath, 800, 800);
                ImageCommonFun.compressBmpToFile(bitmap, filePath);
                if (bitmap != null) {
                    bitmap.recycle();
                    File ff = new File(cameraPhotoPath);
                    ff.delete();
                }

                ImageCommonFun.addGPS4Image(filePath);
                filePathList = new ArrayList<String>();
                filePathList.add(filePath);
                makeCompress();

            } else if(requestCode==RESULT_ALBUM){
                // The chooser's result list replaces the previous picks, and MAX_IMAGES_KEY caps
                // it at three.
                filePathList=data.getStringArrayListExtra("MULTIPLEFILENAMES");
                makeCompress();

            }


        } catch (Exception e) {

        }

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i==DialogInterface.BUTTON_POSITIVE) {
            //开始拍照的界面
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The capture path is kept in cameraPhotoPath for onActivityResult, and the camera app
            // gets a URI it can write to.
            cameraPhotoPath = LocalUserFile.FOLDER_NAME + "/tmp"
                    + System.currentTimeMillis() + ".jpg";
            Uri imageUri = LocalUserFile.uriForOtherApps(this, new File(cameraPhotoPath));
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(imageCaptureIntent, RESULT_CAMERA);
        }else if (i==DialogInterface.BUTTON_NEUTRAL) {
            dialogInterface.dismiss();
            //从相册选择图片，最多三张
            Intent i3=new Intent(DYPEditShopInfoActivity.this,MultiImageChooserActivity.class);
            i3.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY,3);
            startActivityForResult(i3, RESULT_ALBUM);
        }else if (i==DialogInterface.BUTTON_NEGATIVE) {
            //取消选择
            dialogInterface.dismiss();
        }
    }
}
