/*
 * Shows the signed-in user's level and score beside a ten-row table of level score ranges and
 * names. initView fills the table from LvlAndScoreUitl.lst, then getMyLvl sends a GET request with
 * the user's id and session id. requestSuccess appends the score and its level name, both taken
 * from the first entry of the reply's infos array. Three links open fixed pages in
 * DYPWebViewActivity, and any failure shows a toast and closes the screen.
 */
package com.velrano.pages;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.local.UserInfo;
import com.velrano.util.DYP;
import com.velrano.util.LvlAndScoreUitl;
import com.velrano.util.LvlBean;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPMyLvlActivity extends BaseActivityNew implements RequestCallBackDelegate {
    TextView tv_my_lvl, tv_my_score;
    /**
     * The first ten views hold score ranges and the second ten hold level names, paired by
     * position in initLvlData.
     */
    TextView lvl1, lvl2, lvl3, lvl4, lvl5, lvl6, lvl7, lvl8, lvl9, lvl10, lvl11, lvl22, lvl33, lvl44, lvl55, lvl66, lvl77, lvl88, lvl99, lvl1010;

    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_my_lvl, null);
    }

    @Override
    protected void initView() {
        findViews();
        tb.middle.setText("个人等级");
        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tb.right.setVisibility(View.INVISIBLE);

        // The table comes from a local list, so it is filled before the request and does not wait
        // on the network.
        initLvlData();

        getMyLvl();
    }

    @Override
    protected void initData() {

    }

    private void initLvlData() {
        List<LvlBean> lst = LvlAndScoreUitl.lst;
        TextView[] arr1 = {lvl1, lvl2, lvl3, lvl4, lvl5, lvl6, lvl7, lvl8, lvl9, lvl10};
        TextView[] arr2 = {lvl11, lvl22, lvl33, lvl44, lvl55, lvl66, lvl77, lvl88, lvl99, lvl1010};
        // Entry i fills the i-th view of both arrays, so the list must have at most ten entries; a
        // bean with min 0 and max 100 makes the range view read "0-100分".
        for (int i = 0; i < lst.size(); i++) {
            LvlBean bean = lst.get(i);
            arr1[i].setText(bean.min + "-" + bean.max + "分");
            arr2[i].setText(bean.name);
        }
    }

    void findViews() {
        tv_my_lvl = (TextView) findViewById(R.id.my_lvl);
        tv_my_score = (TextView) findViewById(R.id.my_sorce);

        lvl1 = (TextView) findViewById(R.id.lvl_1);
        lvl2 = (TextView) findViewById(R.id.lvl_2);
        lvl3 = (TextView) findViewById(R.id.lvl_3);
        lvl4 = (TextView) findViewById(R.id.lvl_4);
        lvl5 = (TextView) findViewById(R.id.lvl_5);
        lvl6 = (TextView) findViewById(R.id.lvl_6);
        lvl7 = (TextView) findViewById(R.id.lvl_7);
        lvl8 = (TextView) findViewById(R.id.lvl_8);
        lvl9 = (TextView) findViewById(R.id.lvl_9);
        lvl10 = (TextView) findViewById(R.id.lvl_10);
        lvl11 = (TextView) findViewById(R.id.lvl_11);
        lvl22 = (TextView) findViewById(R.id.lvl_22);
        lvl33 = (TextView) findViewById(R.id.lvl_33);
        lvl44 = (TextView) findViewById(R.id.lvl_44);
        lvl55 = (TextView) findViewById(R.id.lvl_55);
        lvl66 = (TextView) findViewById(R.id.lvl_66);
        lvl77 = (TextView) findViewById(R.id.lvl_77);
        lvl88 = (TextView) findViewById(R.id.lvl_88);
        lvl99 = (TextView) findViewById(R.id.lvl_99);
        lvl1010 = (TextView) findViewById(R.id.lvl_1010);

        findViewById(R.id.lvl_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWebView(DYP.URL_LVL_ABOUT);
            }
        });

        findViewById(R.id.lvl_how_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWebView(DYP.URL_LVL_HOW_TO_IMPROVE);
            }
        });

        findViewById(R.id.lvl_useful).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWebView(DYP.URL_LVL_USEFUL);
            }
        });
    }

    /**
     * Passes the page address to DYPWebViewActivity as the "url" extra.
     */
    void gotoWebView(String url) {
        Intent intent = new Intent(this, DYPWebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }


    private void getMyLvl() {
        showProgressDialog("加载数据中...");
        RequestHelper helper = new RequestHelper(this, RequestKey.REQUEST_GET_INFOS, this);
        helper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        // The user's own id is also sent as users, and the first entry of the reply's infos array
        // is read as this user's data.
        params.put("users", UserInfo.getSingleton().getUserID());
        helper.requestWithParam(params);
    }

    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();
        ToastMaker.showToastLong(this, "获取数据失败");
        finish();
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();

        // Starting at -1 sends a missing or non-integer ret to the failure branch.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }

        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
        } else if (ret == 9) {
            // ret 9 shows the server's msg and leaves the screen open; if msg is absent the
            // JSONException is only printed.
            try {
                ToastMaker.showToastLong(this, resultJson.getString("msg"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (ret == 0) {
            if (requestKey == RequestKey.REQUEST_GET_INFOS) { //获取我的积分

                try {
                    // 解析数据
                    JSONArray arr = resultJson.getJSONArray("infos");
                    // Only the first element of infos is read, so an empty array or a missing
                    // score throws into the catch below.
                    int score = arr.getJSONObject(0).getInt("score");
                    // append keeps the label text already in the layout and adds the level name
                    // after two non-breaking spaces, so each successful reply adds to what is
                    // shown.
                    tv_my_lvl.append(Html.fromHtml("<font color='red'>&nbsp;&nbsp;" + LvlAndScoreUitl.getLvlName(score) + "</color>"));
                    tv_my_score.append(Html.fromHtml("<font color='red'>&nbsp;&nbsp;" + score + "积分</color>"));
                } catch (Exception e) {
                    // Reports a bad reply the same way as a network failure, which closes the
                    // screen.
                    requestFail(requestKey, "数据格式错误");
                    e.printStackTrace();
                }
            }
        }
        else {
            requestFail(requestKey, "数据格式错误");
            return;
        }

    }
}
