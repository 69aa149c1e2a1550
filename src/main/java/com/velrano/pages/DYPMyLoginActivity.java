/*
 * Collects a phone number and password, posts them with device and location details as a login
 * request, and handles the reply through the request callbacks. Clicks route through onClick to
 * registration, password recovery or lonin, which validates the fields, starts the request and
 * shows a progress dialog that both callbacks dismiss. A successful reply fills the shared
 * UserInfo singleton, saves the user id and password through LocalUserFile and finishes with
 * RESULT_OK, while failures show a toast and close the screen.
 */
package com.velrano.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.DeviceUtil;
import com.velrano.util.LocalUserFile;
import com.velrano.util.MathUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import org.json.JSONException;
import org.json.JSONObject;

public class DYPMyLoginActivity extends BaseActivity implements View.OnClickListener, RequestCallBackDelegate {
    static final int code_find_pwd = 100;
    /**
     * Request code checked in onActivityResult, where a RESULT_OK result carrying it clears the
     * stored login state.
     */
    static final int code_register = 200;
    EditText tel, pwd;
    Button reg, login;
    Button find_pwd;
    ImageButton bt_back, bt_submit;
    TextView tv_submit, tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViews();
        addListeners();
        tv_title.setText("用户登录");
        // Hides the toolbar's right-hand action, which this screen never attaches a listener to.
        tv_submit.setVisibility(View.INVISIBLE);
        bt_submit.setVisibility(View.INVISIBLE);
        }

    void findViews(){
        bt_back= (ImageButton) findViewById(R.id.tbab_back_bt);
        bt_submit= (ImageButton) findViewById(R.id.tbab_right_bt);
        tv_submit= (TextView) findViewById(R.id.tbab_right_tv) ;
        tv_title= (TextView) findViewById(R.id.tbab_title_tv) ;
        tel= (EditText) findViewById(R.id.name);
        pwd= (EditText) findViewById(R.id.pwd);
        reg= (Button) findViewById(R.id.bt_register);
        login= (Button) findViewById(R.id.bt_lonin);
        find_pwd=(Button)findViewById(R.id.find_pwd);
    }
    void addListeners(){
        // Back only closes the screen without setting a result, so the caller receives the default
        // RESULT_CANCELED.
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        reg.setOnClickListener(this);
        login.setOnClickListener(this);
        find_pwd.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if(reg.getId()== v.getId()){

            gotoRegister();
        }
        else if(login.getId()== v.getId()){
            lonin();
        }else if(find_pwd.getId()== v.getId()){
            // Password recovery replaces this screen rather than stacking on it, since finish
            // follows startActivity.
            Intent intent=new Intent(this, DYPFindPwd1Activity.class);
            startActivity(intent);
            finish();
        }
    }

    private void gotoRegister() {
        Intent intent = new Intent(this, DYPRegisterActivity.class);
        startActivity(intent);
        finish();
    }

    private void lonin() {
        // Both checks test the raw text, so a field holding only spaces passes and is sent as
        // typed.
        if(TextUtils.isEmpty(tel.getText().toString())){
            ToastMaker.showToastShort(this, "手机号不能为空");
        }else if(TextUtils.isEmpty(pwd.getText().toString())){
            ToastMaker.showToastShort(this, "密码不能为空");
        }else {
            RequestHelper loginHelper = new RequestHelper(this, RequestKey.REQUEST_LOGIN, this);
            loginHelper.reqMethod = METHOD.POST;
            DYPRequstParams params = new DYPRequstParams();
            params.put("uid", "0");
            // Only the MD5 digest from MathUtil is sent, never the typed password.
            params.put("pwd", MathUtil.get32MD5(pwd.getText().toString()));
            params.put("mobile", tel.getText().toString());
            params.put("os_platform", DeviceUtil.getSingleton().getSystemVersion());
            // Joins three device values with '|' separators, so platform A, MAC B and id C become
            // "A|B|C".
            params.put("hd_platform", DeviceUtil.getSingleton().getPlatform() + "|" + DeviceUtil.getSingleton().getMac() + "|" + DeviceUtil.getSingleton().getOtherId());
            params.put("client_ver", DeviceUtil.getSingleton().getAppVersion());
            params.put("dev_uuid", DeviceUtil.getSingleton().getUUID());
            params.put("coordtype", "bd09");
            double lon = UserInfo.getSingleton().getLon();
            double lat = UserInfo.getSingleton().getLat();
            // Coordinates are sent as text built by concatenation, so a longitude of 116.4 becomes
            // "116.4".
            params.put("longitude", lon + "");
            params.put("latitude", lat + "");
            loginHelper.requestWithParam(params);

            showProgressDialog();
        }
    }

    @Override
    public void requestFail(int requestKey, String error) {
        // Also reached from requestSuccess for malformed replies, so every failure ends this
        // screen after the toast.
        dissmissProgressDialog();
        ToastMaker.showToastLong(this, "获取数据失败");
        finish();
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // Starting at -1 sends a missing or non-integer ret field, which makes getInt throw, into
        // the failure branch below.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }

        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
        } else if (ret == 9) {
            ToastMaker.showToastShort(this, resultJson.optString("msg"));
        } else if(ret==10){
            ToastMaker.showToastShort(this, "请注册");
            // ret 10 simulates a tap on the register button, which goes through onClick to
            // gotoRegister and closes this screen.
            reg.performClick();
        }
        else if (ret == 0) {
            if (requestKey == RequestKey.REQUEST_LOGIN) {//登录
                try {
                    // optString yields an empty string for any absent field, so missing values are
                    // stored as empty rather than throwing.
                    UserInfo.getSingleton().getLogin(resultJson.toString());
                    UserInfo.getSingleton().setPassword(resultJson.optString("pwd"));
                    UserInfo.getSingleton().setsId(resultJson.optString("sid"));
                    UserInfo.getSingleton().setNickName(resultJson.optString("nick"));
                    UserInfo.getSingleton().setOwnFisheryId(resultJson.optString("own_fisheryid"));
                    UserInfo.getSingleton().setUserID(resultJson.optString("uid"));
                    // Persists the pwd value returned by the server, not the digest sent in the
                    // request.
                    LocalUserFile.save(UserInfo.getSingleton().getUserID(), UserInfo.getSingleton().getPassword());
                    UserInfo.getSingleton().setLogin(resultJson);
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    // Any exception while storing the login is reported like a malformed reply.
                    requestFail(requestKey, "数据格式错误");
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        } else {
            requestFail(requestKey, "数据格式错误");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the child screen's result code to this screen's own caller and closes, whatever
        // the request code.
        setResult(resultCode);
        finish();

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case code_register:
                    UserInfo.getSingleton().setLogin(null);
                    finish();
                    break;

                default:
                    break;
            }

        }
    }
}
