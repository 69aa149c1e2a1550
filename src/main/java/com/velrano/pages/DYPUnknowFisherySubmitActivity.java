/*
 * Lets the user name and describe a fishing spot for an existing post, then sends both to the
 * server in one POST. onCreate parses the post JSON passed under TAG_SHOW_INFO into showObj and
 * binds the toolbar and the two text fields. onClick checks both fields before building the
 * request from the shared UserInfo session and showObj's showid. The reply comes back through
 * requestSuccess or requestFail, and each first dismisses the progress dialog shown when the
 * request went out.
 */
package com.velrano.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPUnknowFisherySubmitActivity extends Activity implements View.OnClickListener, RequestCallBackDelegate {
    /**
     * Intent extra key whose value must be a JSON object string holding a showid field.
     */
    public final static String TAG_SHOW_INFO = "TAG_SHOW_INFO";


    ImageButton bt_back;
    TextView tv_title;
    ImageButton bt_submit;
    TextView tv_submit;

    EditText et_fishery_name;
    EditText et_fishery_info;
    private ProgressDialog progDialog;

    /**
     * Post data parsed in onCreate; only its showid is read, and only when submitting.
     */
    JSONObject showObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unknow_fishery_submit);
        try {
            String jsonStr = getIntent().getStringExtra(TAG_SHOW_INFO);
            showObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            ToastMaker.showToastLong(this, "数据解析失败!");
            finish();
        }
        findViews();
        addListeners();
        init();

    }

    void findViews() {
        bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
        bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
        tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
        tv_title = (TextView) findViewById(R.id.tbab_title_tv);
        et_fishery_name = (EditText) findViewById(R.id.aufs_fishery_name_et);
        et_fishery_info = (EditText) findViewById(R.id.aufs_fishery_info_et);
    }

    void addListeners() {
        bt_back.setOnClickListener(this);
        bt_submit.setOnClickListener(this);
    }

    void init() {
        tv_title.setText("提交钓点");
        tv_submit.setText("提交");
    }

    @Override
    public void onClick(View v) {
        if (bt_back.getId() == v.getId()) {
            finish();
        } else if (bt_submit.getId() == v.getId()) {
            // The name is checked before the description, so when both are empty only the name
            // message shows.
            if (et_fishery_name.getText().toString().isEmpty()) {
                ToastMaker.showToastLong(this, "钓点名称不能为空");
            } else if (et_fishery_info.getText().toString().isEmpty()) {
                ToastMaker.showToastLong(this, "钓点描述不能为空");
            } else {
                RequestHelper submitHelper = new RequestHelper(this, RequestKey.REQUEST_SHOW_REQUEST_FISHERY, this);
                DYPRequstParams params = new DYPRequstParams();
                params.put("uid", UserInfo.getSingleton().getUserID());
                params.put("sid", UserInfo.getSingleton().getsId());
                try {
                    // If showid is absent, the JSONException is only logged and the request is
                    // built without that parameter.
                    params.put("showid", String.valueOf(showObj.getString("showid")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("fishery_title", et_fishery_name.getText().toString());
                params.put("fishery_description", et_fishery_info.getText().toString());
                // POST is set before requestWithParam so the call uses it; the reply arrives
                // through this activity's RequestCallBackDelegate methods.
                submitHelper.reqMethod = METHOD.POST;
                submitHelper.requestWithParam(params);
                showProgressDialog();
            }
        }
    }

    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();
        ToastMaker.showToastLong(this, "网络链接错误,提交失败");
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // -1 marks a missing or non-integer ret, so such replies fall into the failure branch
        // below.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        // ret 0 is success and 2 means no permission; any other value, for example 1, is passed to
        // requestFail and shown as a failed submission.
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
        } else if (ret == 0) {
            // Only the fishery submission key closes the screen; a success for any other key is
            // ignored.
            if (requestKey == RequestKey.REQUEST_SHOW_REQUEST_FISHERY) {
                ToastMaker.showToastLong(this, "提交成功!");
                finish();
            }
        } else if (ret == 2) {
            ToastMaker.showToastLong(this, "没有权限");
        } else {
            requestFail(requestKey, "数据格式错误");
        }
    }

    private void showProgressDialog() {
        // The dialog is created once and reused on later submissions; because it is cancelable,
        // the back key can dismiss it.
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage("提交数据中\n");
        progDialog.show();
    }

    private void dissmissProgressDialog() {
        // Guards against a reply that arrives before any dialog was created.
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }
}
