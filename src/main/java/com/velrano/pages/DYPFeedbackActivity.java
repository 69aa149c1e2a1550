/*
 * Sends user feedback. commitFeedback rejects empty text, joins the feedback and contact fields
 * with a space, and posts them with fixed zero id, type and report_type under
 * RequestKey.REQUEST_REPORT. requestSuccess closes the screen when ret is 0 for that key and
 * passes every other outcome to requestFail's toast.
 */
package com.velrano.pages;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

//意见反馈
public class DYPFeedbackActivity extends BaseActivityNew implements RequestCallBackDelegate{

    EditText et_feedback;
    EditText et_way;
    private Button commit;




    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_feedback,null);
    }

    @Override
    protected void initView() {
        tb.middle.setText("意见反馈");
        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.right.setVisibility(View.INVISIBLE);
        findViews();


    }

    @Override
    protected void initData() {
        hideEmptyView();
        hideLoadingView();
    }

    void findViews() {
        et_feedback=(EditText)findViewById(R.id.af_feedback_et);
        et_way=(EditText)findViewById(R.id.af_connect_et);
        commit=(Button)findViewById(R.id.commit);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitFeedback();
            }
        });

    }

    private void commitFeedback() {
        // Only an exactly empty field is rejected; whitespace alone passes.
        if (et_feedback.getText().toString().equals("")) {
            ToastMaker.showToastLong(this,"反馈不能为空");
        } else {
            // For example, "map is slow" with an empty contact field gives "map is slow " with a
            // trailing space.
            String content=et_feedback.getText().toString()+" "+et_way.getText().toString();

            // No progress dialog is shown; the outcome arrives only through requestSuccess or
            // requestFail.
            RequestHelper feedbackHelper = new RequestHelper(this, RequestKey.REQUEST_REPORT, this);
            feedbackHelper.reqMethod = METHOD.POST;
            DYPRequstParams params = new DYPRequstParams();
            params.put("uid", UserInfo.getSingleton().getUserID());
            params.put("sid", UserInfo.getSingleton().getsId());
            params.put("id", "0");
            params.put("type", "0");
            params.put("report_type", "0");
            params.put("content", content);
            feedbackHelper.requestWithParam(params);
        }
    }

    @Override
    public void requestFail(int requestKey, String error) {
        ToastMaker.showToastLong(this, "发送失败");

    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        // A missing "ret" stays -1 and any positive value also fails, so only 0 counts as success.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
        } else if (ret == 0) {
            if (requestKey == RequestKey.REQUEST_REPORT) {
                ToastMaker.showToastLong(this, "反馈成功!");
                finish();
            }
        } else {
            requestFail(requestKey, "数据格式错误");
        }
    }
}
