/*
 * Lets the user edit the nickname held in UserInfo and submit it with a POST request. The field
 * starts with the current nickname, and submit strips spaces, rejects names over 30 characters or
 * equal to the current one, and otherwise sends uid, sid and the new name. On a reply whose ret is
 * 0 or above, other than 9, the stripped text is written back to UserInfo and the screen closes.
 */
package com.velrano.pages;

import android.app.Activity;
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

public class DYPMyNickNameActivity extends Activity implements View.OnClickListener, RequestCallBackDelegate {
    EditText et_nick;
    ImageButton bt_back, bt_submit;
    TextView tv_submit, tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_nick);
        findViews();
        addListeners();
        tv_title.setText("修改昵称");
        tv_submit.setText("提交");
        et_nick.setText(UserInfo.getSingleton().getNickName());
    }

    void findViews() {
        et_nick = (EditText) findViewById(R.id.amn_nickname_et);
        bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
        bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
        tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
        tv_title = (TextView) findViewById(R.id.tbab_title_tv);
    }

    void addListeners() {
        bt_back.setOnClickListener(this);
        bt_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (bt_back.getId() == v.getId()) {
            finish();
        } else {

            if (bt_submit.getId() == v.getId()) {
                // replace removes every space, inner ones included, so "a b " becomes "ab" before
                // the length and equality checks.
                String name = et_nick.getText().toString().replace(" ", "");

                if (name.length() > 30) {
                    ToastMaker.showToastLong(this, "字数太长,应小于30字");
                } else if (name.equals(UserInfo.getSingleton().getNickName())) {
                    ToastMaker.showToastLong(this, "昵称没有改变");
                } else {
                    //发送消息

                    RequestHelper changeNickHelper = new RequestHelper(this, RequestKey.REQUEST_MODIFY_USER_INFO, this);
                    changeNickHelper.reqMethod = METHOD.POST;
                    DYPRequstParams params = new DYPRequstParams();
                    params.put("uid", UserInfo.getSingleton().getUserID());
                    params.put("sid", UserInfo.getSingleton().getsId());
                    params.put("nick", name);
                    changeNickHelper.requestWithParam(params);
                }
            }
        }
    }

    @Override
    public void requestFail(int requestKey, String error) {
        // Also used for malformed replies, so those show the same network error toast, and the
        // screen stays open.
        ToastMaker.showToastLong(this, "网络链接错误!");
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        // A missing or non-integer ret keeps -1 and is treated as a failure.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }

        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
        } else if (ret == 9) {
            ToastMaker.showToastLong(this, resultJson.optString("msg"));
        } else if (requestKey == RequestKey.REQUEST_MODIFY_USER_INFO) {
            ToastMaker.showToastLong(this, "昵称修改成功!");
            // The saved nickname is read again from the field and stripped the same way as when
            // sent, since no field of the reply is used.
            UserInfo.getSingleton().setNickName(et_nick.getText().toString().replace(" ", ""));
            finish();
        } else {
            requestFail(requestKey, "数据格式错误");
        }

    }


}
