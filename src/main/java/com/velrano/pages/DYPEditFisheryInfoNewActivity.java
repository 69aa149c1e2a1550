/*
 * Lets a user add a new fishing spot or edit an existing one, then posts the title, coordinates,
 * charge type, a JSON description and up to three compressed photos through RequestHelper.
 * initView chooses the mode from the IS_EDIT extra. Edit mode fills the form from a passed JSON
 * object whose description text fillDatas parses. Add mode takes coordinates from the chosen
 * photos' metadata or the current location and compresses the photos on a background task. Map,
 * camera and album results come back through onActivityResult, which updates the shared lat, lon
 * and photo lists; the publish button runs commitData, and the request callbacks re-enable it and
 * close the screen on success.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPEditFisheryInfoNewActivity extends BaseActivityNew implements View.OnClickListener, RequestCallBackDelegate,
        DialogInterface.OnClickListener {

    public static final String IS_EDIT = "is_edit_diao_dian";
    /**
     * Used by delHTMLTag: a tag matches only if none of its inner characters is b, r or >, so tags
     * such as <p> are removed while <br/> is kept.
     */
    private static final String regEx_html1 = "<[^br>]+>";
    /**
     * Used by delALLHTMLTag: matches any complete tag, whatever its content.
     */
    private static final String regEx_html2 = "<[^>]+>";

    private static final String regEx_html_p = "<p.*?>(.*?)</p>";

    /**
     * Request code for DYPMapLongSelectionActivity; onActivityResult treats any result with this
     * code and non-null data as a chosen location.
     */
    private static final int TAG_LONG_MAP = 1343;
    private final int RESULT_CAMERA = 101, RESULT_ALBUM = 102;

    EditText et_ddm,
    /**
     * 联系姓名
     */
    et_lxxm,
    /**
     * 联系电话
     */
    et_lxdh,
    /**
     * 自驾路线
     */
    et_zjxl,
    /**
     * 公交路线
     */
    et_gjxl,
    /**
     * 开业时间
     */
    et_kysj,
    /**
     * 选位方式
     */
    et_xwfs,
    /**
     * 开杆形式
     */
    et_kgxs,
    /**
     * 限制杆长
     */
    et_xzgc,
    /**
     * 面积水深
     */
    et_mjss,
    /**
     * 收费标准
     */
    et_sfbz;
    CheckBox
    /**
     * 有无夜钓
     */
    cb_ywyd,
    /**
     * 有无餐饮
     */
    cb_ywcy,
    /**
     * 是否用虫
     */
    cb_sfyc,
    /**
     * 有无客房
     */
    cb_ywkf,
    /**
     * 是否活饵
     */
    cb_sfhe,
    /**
     * 有无停车
     */
    cb_ywtc,
    /**
     * 是否打窝
     */
    cb_sfdw,
    /**
     * 有无收鱼
     */
    cb_ywsy,
            cb_free, cb_unfree;

    Button bt_map;
    ImageView iv_upload;
    DYPMapPositionFragment fragmentMap;
    /**
     * Source photo paths, taken from the "files" extra in initView and replaced by the camera or
     * album result in onActivityResult.
     */
    ArrayList<String> filePathList;
    /**
     * Paths of the compressed jpg copies built by makeCompress; submitDiaoDian uploads these, not
     * filePathList.
     */
    ArrayList<String> uploadFilePathList;
    JSONObject fisheryObj;
    String fisheryId, latStr, lonStr;
    /**
     * Description text of the spot being edited, set only in edit mode and parsed by fillDatas.
     */
    String html;
    /**
     * Current coordinates in Baidu's system once converted. Zero on both means no location chosen
     * yet, which onResume and commitData both check.
     */
    double lat = 0, lon = 0;
    String coordtype = "";
    boolean isSourceCamera = false;// 是否拍照添加
    boolean isEdit = false;
    /**
     * Request key passed to RequestHelper: 27 when adding, switched to 28 in edit mode.
     * requestSuccess compares against it before closing the screen.
     */
    int REQUEST_KEY = 27;
    /**
     * Created together with the activity, so dispatchMessage runs on that thread and makeCompress
     * can hand it a bitmap from a background thread to show as the preview.
     */
    Handler handler = new Handler() {
        public void dispatchMessage(Message msg) {
            iv_upload.setImageBitmap((Bitmap) msg.obj);
        }
    };

    RelativeLayout rl_guide;
    ImageView iv_guide_map;
    /**
     * Set once a location comes back from the map screen; in edit mode it switches the submitted
     * coordtype to bd09.
     */
    boolean gps_changed;

    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_edit_fishery_info_new, null);
    }

    @Override
    protected void initView() {
        isEdit = getIntent().getBooleanExtra(IS_EDIT, false);

        tb.left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.right.setVisibility(View.VISIBLE);
        tb.right.setText("发布");
        ViewGroup.LayoutParams lp = tb.right.getLayoutParams();
        lp.height = DensityUtil.getSingleton().dip2px(32);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the publish button sizes to its text at a
        // fixed 32dp height.
        lp.width = -2;
        tb.right.setLayoutParams(lp);
        tb.right.setGravity(android.view.Gravity.CENTER);
        tb.right.setPadding(4, 2, 4, 2);
        tb.right.setTextColor(getResources().getColor(R.color.white));
        tb.right.setBackgroundResource(R.drawable.button_blue);
        tb.right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                commitData();
            }
        });

        findViews();
        addListeners();

        filePathList = getIntent().getStringArrayListExtra("files");
        isSourceCamera = getIntent().getBooleanExtra("TAG_IS_SOURCE_CAMERA", false);
        uploadFilePathList = new ArrayList<String>();
        // Edit mode keeps the photo lists from the intent, so no new photo is uploaded unless the
        // user picks one through the image dialog.
        if (isEdit) {
            REQUEST_KEY = 28;
            tb.middle.setText("修改钓点(需审核)");
            rl_guide.setVisibility(View.INVISIBLE);
            try {
                String jsonStr = getIntent().getStringExtra("fisheryinfo");
                // A missing or malformed "fisheryinfo" extra throws here, leaving fisheryObj null,
                // which the check below answers with a toast and finish.
                fisheryObj = new JSONObject(jsonStr);
                fisheryId = fisheryObj.getString("fisheryid");
                lon = fisheryObj.optDouble("longitude");
                lat = fisheryObj.optDouble("latitude");

                coordtype = UserInfo.getSingleton().getFishery_geo_type();

                html = fisheryObj.getString("description");
                fragmentMap.setPosition(lat, lon);
                et_ddm.setText(fisheryObj.optString("title"));
                // A charge type of "0" means free; any other value checks cb_unfree instead.
                cb_free.setChecked(getIntent().getStringExtra("TAG_FISHERY_ID_CHARGE_TYPE").equals("0"));
                cb_unfree.setChecked(!cb_free.isChecked());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (fisheryObj == null) {
                ToastMaker.showToastLong(this, "数据加载失败");
                finish();
            }

            fillDatas();
        } else {
            tb.middle.setText("添加钓点(需审核)");
            filePathList = getIntent().getStringArrayListExtra("files");
            isSourceCamera = getIntent().getBooleanExtra("TAG_IS_SOURCE_CAMERA", false);
            uploadFilePathList = new ArrayList<String>();
            // A new spot needs at least one photo, so an empty or absent list closes the screen
            // before any coordinate work.
            if (filePathList == null || filePathList.size() <= 0) {
                ToastMaker.showToastLong(this, "读取图片错误");
                finish();
                return;
            }
            // 读取图片中的经纬度
            if (filePathList != null) {
                // Stops at the first photo whose latitude and longitude are both present and
                // non-zero, so later photos are not read.
                for (String one : filePathList) {
                    latStr = coordText(ImageCommonFun.getLatitude4Image(one));
                    lonStr = coordText(ImageCommonFun.getLongitude4Image(one));
                    if (latStr != null && lonStr != null) { // 如果照片存在经纬度属性就不需要再读取了，直接退出循环
                        break;
                    }
                }
            }

            //有获得了经纬度信息
            if (latStr != null && lonStr != null) {
                lat = Double.valueOf(latStr);
                lon = Double.valueOf(lonStr);

                LatLng ll = new LatLng(lat, lon);
                // Photo metadata holds WGS84 coordinates; they are converted to Baidu coordinates
                // because a new spot is always submitted as bd09.
                ll = CoordinateHelper.wgs84ToBaidu(ll);
                lat = ll.latitude;
                lon = ll.longitude;

                coordtype = UserInfo.getSingleton().getDefault_geo_type();
            }
            // 拍照添加，图片的经纬度为0或空。则直接获取当前位置
            if (isSourceCamera && (lat == 0 || lon == 0)) {
                lat = LocationUtil.getSingleton().getLocation().getLatitude();
                lon = LocationUtil.getSingleton().getLocation().getLongitude();

                coordtype = UserInfo.getSingleton().getDefault_geo_type();
            }

            //有经纬度信息
            if (lat != 0 && lon != 0) {
                // When no coordinates were found, the map is only centred on the current location
                // while lat and lon stay zero, so onResume shows the guide and commitData refuses
                // until a map location is chosen.
                fragmentMap.setPosition(lat, lon);
            } else {
                fragmentMap.setPosition(LocationUtil.getSingleton().getLocation().getLatitude(), LocationUtil
                        .getSingleton().getLocation().getLongitude());
            }

            // 图片压缩处理,这里是一个异步任务显示了滚动条
            showProgressDialog("处理图片中...");
            // makeCompress decodes and writes every photo, so it runs off the main thread, and the
            // progress dialog closes when it finishes.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    makeCompress();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    dissmissProgressDialog();
                }
            }.execute();
        }
    }

    @Override
    protected void initData() {
        hideEmptyView();
        hideLoadingView();
    }

    // 根据情况显示引导页
    @Override
    protected void onResume() {
        super.onResume();
        // 新建钓点且没有从地图获取地点
        if (lat == 0 && lon == 0 && !isEdit) {
            rl_guide.setVisibility(View.VISIBLE);
        } else {
            rl_guide.setVisibility(View.INVISIBLE);
        }
    }

    void findViews() {
        et_ddm = (EditText) findViewById(R.id.aefi_ddm_et);
        et_lxxm = (EditText) findViewById(R.id.aefi_lxxm_et);
        et_lxdh = (EditText) findViewById(R.id.aefi_lxdh_et);
        et_zjxl = (EditText) findViewById(R.id.aefi_zjxl_et);
        et_gjxl = (EditText) findViewById(R.id.aefi_gjxl_et);
        et_kysj = (EditText) findViewById(R.id.aefi_kysj_et);
        et_xwfs = (EditText) findViewById(R.id.aefi_xwfs_et);
        et_kgxs = (EditText) findViewById(R.id.aefi_kgxs_et);
        et_xzgc = (EditText) findViewById(R.id.aefi_xzgc_et);
        et_mjss = (EditText) findViewById(R.id.aefi_mjss_et);
        et_sfbz = (EditText) findViewById(R.id.aefi_sfbz_et);

        cb_ywyd = (CheckBox) findViewById(R.id.aefi_ywyd_cb);
        cb_ywcy = (CheckBox) findViewById(R.id.aefi_ywcy_cb);
        cb_sfyc = (CheckBox) findViewById(R.id.aefi_sfyc_cb);
        cb_ywkf = (CheckBox) findViewById(R.id.aefi_ywkf_cb);
        cb_sfhe = (CheckBox) findViewById(R.id.aefi_sfhe_cb);
        cb_ywtc = (CheckBox) findViewById(R.id.aefi_ywtc_cb);
        cb_sfdw = (CheckBox) findViewById(R.id.aefi_sfdw_cb);
        cb_ywsy = (CheckBox) findViewById(R.id.aefi_ywsy_cb);
        cb_free = (CheckBox) findViewById(R.id.aefi_free_cb);
        // Free is the default until edit data or the user changes it.
        cb_free.setChecked(true);
        cb_unfree = (CheckBox) findViewById(R.id.aefi_unfree_cb);

        iv_upload = (ImageView) findViewById(R.id.au_image_iv);
        bt_map = (Button) findViewById(R.id.au_map_bt);
        fragmentMap = (DYPMapPositionFragment) (getSupportFragmentManager()
                .findFragmentById(R.id.au_map));

        rl_guide = (RelativeLayout) findViewById(R.id.au_guide_rl);
        iv_guide_map = (ImageView) findViewById(R.id.au_guid_map_iv);
    }

    /**
     * This decodes each file to at most about 800 by 800 pixels, writes a new jpg copy and appends
     * its path to uploadFilePathList. The list is cleared first, so it holds only the current
     * selection, and only the first three are uploaded. The first bitmap is
     * passed to the handler so the preview is set on the main thread; during initView this method
     * runs on a background thread.
     */
    void makeCompress() {
        // uploadFilePathList must already be created, since both initView paths call this only
        // after building the list.
        uploadFilePathList.clear();
        for (int i = 0; i < filePathList.size(); i++) {
            String path = filePathList.get(i);
            Bitmap bmp = ImageResizer.decodeSampledBitmapFromFile(path, 800, 800);
            if (i == 0) {
                Message m = Message.obtain();
                m.obj = bmp;
                handler.sendMessage(m);
            }
            // The timestamp plus index i keeps names distinct within one run; e.g. three photos in
            // one call give paths ending in ...0.jpg, ...1.jpg and ...2.jpg after the same time
            // value.
            String newPath = LocalUserFile.FOLDER_NAME + ("img" + System.currentTimeMillis() + i) + ".jpg";
            ImageCommonFun.compressBmpToFile(bmp, newPath);
            uploadFilePathList.add(newPath);
        }
    }

    void addListeners() {
        iv_upload.setOnClickListener(this);
        bt_map.setOnClickListener(this);
        iv_guide_map.setOnClickListener(this);

        // These two listeners keep at most one of the pair checked; unchecking one by hand leaves
        // both unchecked, which submitDiaoDian sends as charge_type "0".
        cb_free.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cb_unfree.setChecked(false);
                }
            }
        });
        cb_unfree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cb_free.setChecked(false);
                }
            }
        });
    }

    /**
     * 基本功能：
     * <p>
     * 清除所有标签
     *
     * @param htmlStr 带标签的字符串
     * @return String 不带标签的字符串
     */
    public static String delALLHTMLTag(String htmlStr) {
        // 定义HTML标签的正则表达式
        Pattern p_html;
        // Example: "<p>a<br/>b</p>" becomes "ab", since every tag is removed.
        p_html = Pattern.compile(regEx_html2, Pattern.CASE_INSENSITIVE);
        Matcher m_html = p_html.matcher(htmlStr);
        htmlStr = m_html.replaceAll(""); // 过滤元素标签
        return htmlStr.trim(); // 返回文本字符串
    }

    /**
     * 基本功能：
     * <p>
     * 替换普通HTML标签,保留含有 b 或 r 的标签(如 br)
     *
     * @param htmlStr 带标签的字符串
     * @return String 不带标签的字符串
     */
    public static String delHTMLTag(String htmlStr) {

        // 定义HTML标签的正则表达式
        Pattern p_html;
        // Example: "<p>a<br/>b</p>" becomes "a<br/>b", which lets fillDatas split the result into
        // lines on "<br/>".
        p_html = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
        Matcher m_html = p_html.matcher(htmlStr);
        htmlStr = m_html.replaceAll(""); // 过滤html标签
        return htmlStr.trim(); // 返回文本字符串
    }

    /**
     * Turns a photo coordinate into text, returning null for a null, non-numeric or zero value;
     * e.g. 0.0 gives null and "30.5" gives "30.5". The caller needs both values non-null to treat
     * a photo as located.
     */
    private static String coordText(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        try {
            return Double.parseDouble(text) == 0 ? null : text;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * JSONObject.quote escapes the text and wraps it in quotes; dropping the first and last
     * character leaves the escaped body for the hand-built JSON in submitDiaoDian, e.g. a"b
     * becomes a\"b.
     */
    private static String jsonText(String s) {
        String q = JSONObject.quote(s);
        return q.substring(1, q.length() - 1);
    }

    /**
     * Rebuilds the form from description text shaped as label:value lines joined by <br/>, such as
     * "联系电话:123<br/>有无夜钓:有". The labels match the keys submitDiaoDian writes. Any exception is
     * caught, leaving the fields filled up to that point.
     */
    void fillDatas() {
        try {
            if (html != null && !html.equals("")) {
                html = delHTMLTag(html);
                // Example: "开业时间:8:00<br/>有无客房:有" splits into two entries, 开业时间 → "8:00" and 有无客房
                // → "有".
                String[] array = html.split("<br/>");
                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < array.length; i++) {
                    // Only the first ASCII colon separates key and value, so a value such as
                    // "8:00" is kept. A line with no colon maps its key to an empty string.
                    String[] tmp = array[i].split(":", 2);
                    if (tmp.length == 2) {
                        map.put(tmp[0], tmp[1]);
                    } else {
                        map.put(tmp[0], "");
                    }
                }
                // Absent labels give null from the map, which clears the field.
                et_lxxm.setText(map.get("联系姓名"));
                et_lxdh.setText(map.get("联系电话"));
                et_zjxl.setText(map.get("自驾路线"));
                et_gjxl.setText(map.get("公交路线"));
                et_kysj.setText(map.get("开业时间"));
                et_xwfs.setText(map.get("选位方式"));
                et_kgxs.setText(map.get("开杆形式"));
                et_xzgc.setText(map.get("限制杆长"));
                et_mjss.setText(map.get("面积水深"));
                et_sfbz.setText(map.get("收费标准"));

                // Check boxes are only switched on here; any value other than 有 or 是, including a
                // missing label, leaves the box as it was.
                if ("有".equals(map.get("有无夜钓"))) {
                    cb_ywyd.setChecked(true);
                }
                if ("是".equals(map.get("是否用虫"))) {
                    cb_sfyc.setChecked(true);
                }
                if ("是".equals(map.get("是否活饵"))) {
                    cb_sfhe.setChecked(true);
                }
                if ("是".equals(map.get("是否打窝"))) {
                    cb_sfdw.setChecked(true);
                }
                if ("有".equals(map.get("有无餐饮"))) {
                    cb_ywcy.setChecked(true);
                }
                if ("有".equals(map.get("有无客房"))) {
                    cb_ywkf.setChecked(true);
                }
                if ("有".equals(map.get("有无停车"))) {
                    cb_ywtc.setChecked(true);
                }
                if ("有".equals(map.get("有无收鱼"))) {
                    cb_ywsy.setChecked(true);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {

        // Both the map button and the guide image open the same location picker with TAG_LONG_MAP.
        if (bt_map.getId() == v.getId()) {
            Intent intent = new Intent(DYPEditFisheryInfoNewActivity.this, DYPMapLongSelectionActivity.class);
            startActivityForResult(intent, TAG_LONG_MAP);
        } else if (iv_guide_map.getId() == v.getId()) {
            Intent intent = new Intent(DYPEditFisheryInfoNewActivity.this, DYPMapLongSelectionActivity.class);
            startActivityForResult(intent, TAG_LONG_MAP);
        } else if (iv_upload.getId() == v.getId()) {
            TextView tv = new TextView(this);
            tv.setText("修改钓点");
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);
            tv.setHeight(DensityUtil.getSingleton().dip2px(45));
            // All three buttons report to this activity's DialogInterface.OnClickListener, which
            // tells them apart by the which value.
            new AlertDialog.Builder(this).setCustomTitle(tv)
                    .setPositiveButton("拍照", this)
                    .setNeutralButton("从相册选图(可选三张)", this).setNegativeButton("取消", this)
                    .show();
        }
    }

    private void commitData() { // 提交数据按钮
        // Any coordinate below 0.01 counts as not chosen, including the zero left when no location
        // was found.
        if (lat < 0.01 || lon < 0.01) {
            ToastMaker.showToastLong(this, "请选择坐标"); // 没有坐标
        } else if (TextUtils.isEmpty(et_ddm.getText().toString())) { // 钓点名为空
            ToastMaker.showToastLong(this, "钓点名不能为空");
        } else {
            // The review notice is shown only before the first confirmed submit; after that, e.g.
            // a retry following a failed request, submission goes straight through.
            if (!que_ren_fa_bu) { // 重要，此处有二次弹窗
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示").setMessage("你提交的信息需要审核才会被显示。").setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        que_ren_fa_bu = true;
                        submitDiaoDian();
                    }
                });
                builder.show();
            } else {
                submitDiaoDian();
            }
        }

    }

    /**
     * Becomes true once the user confirms the review notice and stays true for the life of the
     * activity.
     */
    boolean que_ren_fa_bu = false;

    /**
     * 提交钓点信息
     */
    private void submitDiaoDian() {
        // Disabled to block repeated submits while the request runs; requestFail and
        // requestSuccess both enable it again.
        tb.right.setEnabled(false);
        // Eight flag texts, in the same order as the last eight keys of the format string: 有/无 for
        // the "有无" boxes and 是/否 for the "是否" boxes.
        String[] flags = new String[8];
        if (cb_ywyd.isChecked()) {
            flags[0] = "有";
        } else {
            flags[0] = "无";
        }
        if (cb_sfyc.isChecked()) {
            flags[1] = "是";
        } else {
            flags[1] = "否";
        }
        if (cb_sfhe.isChecked()) {
            flags[2] = "是";
        } else {
            flags[2] = "否";
        }
        if (cb_sfdw.isChecked()) {
            flags[3] = "是";
        } else {
            flags[3] = "否";
        }
        if (cb_ywcy.isChecked()) {
            flags[4] = "有";
        } else {
            flags[4] = "无";
        }
        if (cb_ywkf.isChecked()) {
            flags[5] = "有";
        } else {
            flags[5] = "无";
        }
        if (cb_ywtc.isChecked()) {
            flags[6] = "有";
        } else {
            flags[6] = "无";
        }
        if (cb_ywsy.isChecked()) {
            flags[7] = "有";
        } else {
            flags[7] = "无";
        }
        // Every user-entered value is escaped by jsonText before it goes into the format string,
        // so quotes or backslashes typed into a field keep the JSON valid.
        String jsonStr = String
                .format("{\"联系姓名\":\"%s\",\"联系电话\":\"%s\",\"自驾路线\":\"%s\","
                                + "\"公交路线\":\"%s\",\"开业时间\":\"%s\",\"选位方式\":\"%s\","
                                + "\"开杆形式\":\"%s\",\"限制杆长\":\"%s\",\"面积水深\":\"%s\","
                                + "\"收费标准\":\"%s\",\"有无夜钓\":\"%s\",\"是否用虫\":\"%s\","
                                + "\"是否活饵\":\"%s\",\"是否打窝\":\"%s\",\"有无餐饮\":\"%s\","
                                + "\"有无客房\":\"%s\",\"有无停车\":\"%s\",\"有无收鱼\":\"%s\"" + "}",
                        jsonText(et_lxxm.getText().toString()), jsonText(et_lxdh.getText().toString()),
                        jsonText(et_zjxl.getText().toString()), jsonText(et_gjxl.getText().toString()),
                        jsonText(et_kysj.getText().toString()), jsonText(et_xwfs.getText().toString()),
                        jsonText(et_kgxs.getText().toString()), jsonText(et_xzgc.getText().toString()),
                        jsonText(et_mjss.getText().toString()), jsonText(et_sfbz.getText().toString()),
                        flags[0], flags[1], flags[2], flags[3], flags[4], flags[5], flags[6],
                        flags[7]);

        RequestHelper editFisheryInfoHelper = new RequestHelper(this, REQUEST_KEY, this);// 这里是发布到后台的地方
        editFisheryInfoHelper.reqMethod = METHOD.POST; // 方式
        DYPRequstParams params = new DYPRequstParams(); // 组装参数

        params.put("longitude", lon + "");
        params.put("latitude", lat + "");
        params.put("charge_type", cb_unfree.isChecked() ? "1" : "0");
        params.put("title", et_ddm.getText().toString());
        params.put("uid", UserInfo.getSingleton().getUserID());
        // An edited spot keeps the server's configured coordinate type unless a new location was
        // picked on the map, which yields Baidu coordinates.
        if (isEdit) {
            params.put("fisheryid", String.valueOf(fisheryId));
            if (gps_changed) {
                params.put("coordtype", "bd09");
            } else {
                params.put("coordtype", UserInfo.getSingleton().getConfigbean().getFishery_geo_type());
            }
        } else {
            params.put("coordtype", "bd09"); // 百度坐标系
        }
        params.put("description", jsonStr); // json 放进去

        // 最多上传三张图片，i 是图片下标
        int i = 1;
        try {
            for (String one : uploadFilePathList) {
                // If adding a file throws, the loop ends and only the pictures added before it are
                // sent.
                params.put("pic" + i++, new File(one), "image/jpeg");
                if (i > 3) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("picflag", i == 1 ? "0" : "1");

        editFisheryInfoHelper.requestWithParam(params);
        showProgressDialog(); // 转圈圈
    }

    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();
        ToastMaker.showToastLong(this, "网络链接错误");
        tb.right.setEnabled(true);
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        tb.right.setEnabled(true);
        // A response without an integer "ret" keeps -1 and goes to requestFail, so the user sees
        // the network error toast.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        if (ret == 0) {
            // A success for any other key re-enables the button but leaves the screen open.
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
        try {
            // 来自地图界面 选择地点
            if (requestCode == TAG_LONG_MAP && data != null) {
                // 重新标记
                lat = data.getDoubleExtra("lat", 0);
                lon = data.getDoubleExtra("lon", 0);
                gps_changed = true;
                coordtype = "bd09"; // 百度坐标
                if (lat != 0 && lon != 0) {
                    fragmentMap.setPosition(lat, lon);
                }

            } else {
                // 拍照的照片
                if (requestCode == RESULT_CAMERA && resultCode == RESULT_OK) {
                    // The camera wrote its full image to cameraPhotoPath, set in the dialog
                    // handler before the capture intent started. It is decoded to about 800 by 800
                    // pixels, saved here, and the original is deleted only when decoding
                    // succeeded.
                    final String filePath = LocalUserFile.FOLDER_NAME + "/image"
                            + System.currentTimeMillis() + ".jpg";
                    Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(
                            cameraPhotoPath, 800, 800);
                    ImageCommonFun.compressBmpToFile(bitmap, filePath);
                    if (bitmap != null) {
                        bitmap.recycle();
                        // 删除拍摄的源文件
                        File ff = new File(cameraPhotoPath);
                        ff.delete();
                    }
                    // The saved copy then becomes the only source photo, and makeCompress runs on
                    // the main thread here to make its upload copy and preview.
                    ImageCommonFun.addGPS4Image(filePath);
                    ArrayList<String> fileList = new ArrayList<String>();
                    fileList.add(filePath);
                    filePathList = fileList;
                    // filePathList is replaced by the new selection, and makeCompress rebuilds
                    // uploadFilePathList from it.
                    makeCompress(); // 压缩
                } else if (requestCode == RESULT_ALBUM && resultCode == RESULT_OK && data != null) {
                    // The chooser returns its paths under "MULTIPLEFILENAMES"; they replace the
                    // earlier selection before compression.
                    ArrayList<String> list = data
                            .getStringArrayListExtra("MULTIPLEFILENAMES");
                    filePathList = list;
                    makeCompress(); // 压缩
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastMaker.showToastLong(this, "数据加载失败");
        }

    }

    public void onClick(DialogInterface dialog, int which) {

        // BUTTON1, BUTTON2 and BUTTON3 equal the positive, negative and neutral button values,
        // here 拍照, 取消 and 从相册选图.
        if (which == DialogInterface.BUTTON1) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraPhotoPath = LocalUserFile.FOLDER_NAME + "/tmp" + System.currentTimeMillis() + ".jpg";
            // The camera app writes into this uri, so cameraPhotoPath must be set before the
            // intent starts for onActivityResult to find the photo.
            Uri imageUri = LocalUserFile.uriForOtherApps(this, new File(cameraPhotoPath));// 获得拍照后存放路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);// 告诉相机拍照后存放的路径
            startActivityForResult(intent, RESULT_CAMERA);

        } else if (which == DialogInterface.BUTTON3) {
            dialog.dismiss();
            Intent intent = new Intent(this, MultiImageChooserActivity.class);
            // Caps the album chooser at three images, the same number submitDiaoDian uploads at
            // most.
            intent.putExtra(MultiImageChooserActivity.MAX_IMAGES_KEY, 3);
            startActivityForResult(intent, RESULT_ALBUM);
        } else if (which == DialogInterface.BUTTON2) {
            dialog.dismiss();
        }

    }

}
