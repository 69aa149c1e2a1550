/*
 * Shows one user's profile page: the nickname and a level icon in the title, and that user's
 * shared photos in a list paged 30 at a time. initView reads the target uid and nick from the
 * intent, takes the favourite state from the local friend record, builds the title bar and list in
 * init, then loads page 0. A pull-down resets pageIndex to 0, and a pull-up asks for the current
 * pageIndex; requestSuccess replaces or appends showArray to match, then advances pageIndex. The
 * right title button adds or removes the user as a friend. A second button, visible when an admin
 * flag is 1, toggles the adapter's edit mode, and a confirmed delete posts the removal, then
 * reloads the list.
 */
package com.velrano.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.velrano.VelraNoApplication;
import com.velrano.R;
import com.velrano.adapters.DYPFootAdapter;
import com.velrano.bean.User;
import com.velrano.callback.DYPFootCellCallback;
import com.velrano.controls.refreshlistview.RListView;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.util.DensityUtil;
import com.velrano.util.JsonFuns;
import com.velrano.util.LvlAndScoreUitl;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.ResponseCache;
import com.velrano.util.net.uploader.DYPUploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人主页
 *
 */
public class DYPFootActivity extends BaseActivityNew implements View.OnClickListener, RequestCallBackDelegate, DYPFootCellCallback, RListView.IXListViewListener {

    /**
     * Intent extra keys read in initView: the uid as a long and the nick as a string.
     */
    public static final String TAG_FOOT_UID = "TAG_FOOT_UID";
    public static final String TAG_FOOT_NICK = "TAG_FOOT_NICK";
    /**
     * 是否处于编辑模式
     */
    private boolean isEdit;
    /**
     * 晒图列表数据
     */
    JSONArray showArray;
    /**
     * 晒图列表
     */
    RListView lv;

    /**
     * Stays 0 when the caller passes no uid extra.
     */
    long uid = 0L;
    String nick = "";

    Context mContext;
    DYPFootAdapter adapter;

    /**
     * Sent as page_size; requestSuccess compares the returned size with the literal 30, so the two
     * must agree.
     */
    private static final int PAGE_COUNT = 30;
    /**
     * Index of the next page to ask for; 0 means the response replaces the list instead of
     * extending it.
     */
    int pageIndex = 0;

    /**
     * Cleared when a page comes back shorter than a full page; onLoadMore then only shows a toast.
     */
    boolean hasMore = true;
    boolean isHeaderLoading = false;
    boolean isFooterLoading = false;

    /**
     * Mirrors whether a local friend record exists for uid, and flips only after the server
     * confirms an add or delete.
     */
    boolean isFaved = false;

    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.activity_my_shows_for_me, null);
    }

    @Override
    protected void initView() {
        mContext = this;
        // A missing uid extra gives 0; a missing nick gives null for the title.
        uid = getIntent().getLongExtra(TAG_FOOT_UID, 0L);
        nick = getIntent().getStringExtra(TAG_FOOT_NICK);

        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 退出
                DYPFootActivity.this.finish();
            }
        });
        tb.left.setBackgroundResource(R.drawable.bk_back_click);

        // The favourite state comes from the locally stored friend list, not from the server.
        if (LocalJsonDataMaker.getFriendInfoJson("" + uid) == null) {
            isFaved = false;
        } else {
            isFaved = true;
        }
        // findViews must run before init, which sets up lv; the adapter is created in init before
        // the first page request below.
        findViews();
        addListeners();
        init();

        request4ShowListWithPageIndex(0);
    }

    @Override
    protected void initData() {

    }

    void findViews() {
        lv = (RListView) findViewById(R.id.ams_lv);
    }

    void addListeners() {
        lv.setXListViewListener(this);
    }

    /**
     * 初始化标题栏和列表
     */
    void init() {

        // The unfavourite icon is set first, then chosen again from isFaved.
        tb.right.setBackgroundResource(R.drawable.tb_un_fav);
        tb.right.setVisibility(View.VISIBLE);
        try {
            if (!isFaved) {
                tb.right.setBackgroundResource(R.drawable.tb_un_fav);
            } else {
                tb.right.setBackgroundResource(R.drawable.tb_fav);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 设置标题
        tb.middle.setText(nick);
        tb.middle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });

        tb.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doFav();
            }
        });

        // 管理员编辑按钮
        if (VelraNoApplication.dypApp.adm_del_show == 1) {
            // The admin flag controls only visibility; the button is styled and wired below either
            // way.
            tb.right0.setVisibility(View.VISIBLE);
        } else {
            tb.right0.setVisibility(View.GONE);
        }
        tb.right0.setText("编辑");
        ViewGroup.LayoutParams lp = tb.right0.getLayoutParams();

        // 30dp converted to pixels for the current screen density.
        lp.height = DensityUtil.getSingleton().dip2px(30.f);
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        tb.right0.setLayoutParams(lp);

        tb.right0.setGravity(Gravity.CENTER);
        tb.right0.setPadding(2, 1, 2, 1);
        tb.right0.setTextColor(getResources().getColor(R.color.white));
        tb.right0.setBackgroundResource(R.drawable.button_blue);

        tb.right0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips edit mode and the label, and the adapter gets the new state.
                isEdit = !isEdit;
                adapter.setState(isEdit);
                if (isEdit) {
                    tb.right0.setText("取消");
                } else {
                    tb.right0.setText("编辑");
                }
            }
        });
        // 获取用户的信息
        getUserScores((int) uid);

        // Pull-up is enabled here, unlike the search page, because results arrive in pages.
        lv.setPullLoadEnable(true);
        lv.setPullRefreshEnable(true);

        adapter = new DYPFootAdapter(this, null, this);
        lv.setAdapter(adapter);
    }

    /**
     * A User already in the application's map (keyed by the uid string) updates the title at once;
     * otherwise the infos endpoint is asked for this uid and the first returned user is used.
     * Parse errors and request failures leave the title without an icon.
     */
    private void getUserScores(Integer uid) {
        Map<String, User> map = VelraNoApplication.dypApp.getUserInfos();
        if (map.containsKey(String.valueOf(uid)) && map.get(String.valueOf(uid)) != null) {
            updateTitle(map.get(String.valueOf(uid)));
        } else {
            RequestHelper helper = new RequestHelper(this, RequestKey.REQUEST_GET_INFOS,
                    new RequestCallBackDelegate() {
                        @Override
                        public void requestSuccess(int requestKey, JSONObject resultJson) {
                            try {
                                int result = resultJson.getInt("ret");
                                if (result == 0) {
                                    Gson gson = new Gson();

                                    java.lang.reflect.Type listType = new TypeToken<List<User>>() {
                                    }.getType();
                                    // "infos" is parsed by Gson as a list of User objects.
                                    List<User> m = gson.fromJson(resultJson.get("infos").toString(), listType);
                                    if (m != null && m.size() > 0) {
                                        updateTitle(m.get(0));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void requestFail(int requestKey, String error) {
                        }
                    });
            helper.reqMethod = METHOD.GET;
            DYPRequstParams params = new DYPRequstParams();
            params.put("uid", UserInfo.getSingleton().getUserID());
            params.put("sid", UserInfo.getSingleton().getsId());
            params.put("users", "" + uid);
            helper.requestWithParam(params);
        }

    }

    /**
     * 在标题旁显示用户等级图标
     *
     * @param user 用户
     */
    private void updateTitle(User user) {
        if (user != null) {
            Drawable drawable;
            // The icon for the user's level, picked from their score, is drawn to the right of the
            // title text.
            drawable = getResources().getDrawable(LvlAndScoreUitl.getLvlPic(user.score));
            tb.middle.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh starts only when no page request is pending and always restarts from page 0.
        // During a pending load-more, the refresh header is stopped at once; during a pending
        // refresh, nothing happens.
        if (!isHeaderLoading && !isFooterLoading) {
            hasMore = true;

            pageIndex = 0;
            isHeaderLoading = true;
            request4ShowListWithPageIndex(pageIndex);
        } else if (isFooterLoading) {
            lv.stopRefresh();
        }
    }

    @Override
    public void onLoadMore() {
        // No request is sent while a load-more is pending; when the last page was short, the
        // footer is stopped and a toast says there is no more data.
        if (hasMore) {
            if (!isFooterLoading) {
                isFooterLoading = true;
                request4ShowListWithPageIndex(pageIndex);
            }
        } else {
            lv.stopLoadMore();
            ToastMaker.showToastLong(this, "没有更多数据");
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 收藏或取消收藏该用户
     */
    private void doFav() {
        try {
            // The request is chosen by isFaved; the icon and flag change only in requestSuccess.
            if (!isFaved) {
                addFriend();
                showJH("收藏中...");
            } else {
                delFriend();
                showJH("取消收藏中...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void addFriend() {
        RequestHelper addHelper = new RequestHelper(this, RequestKey.REQUEST_FRIEND_ADD, this);
        addHelper.reqMethod = METHOD.POST;

        DYPRequstParams params = new DYPRequstParams();

        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("dst_uid", "" + uid);
        params.put("dst_nick", nick);

        addHelper.requestWithParam(params);
    }

    private void delFriend() {
        // The friendid comes from the local record saved at add time; if that record or key is
        // missing, the exception is caught and an empty friendid is sent.
        JSONObject obj = LocalJsonDataMaker.getFriendInfoJson(String.valueOf(uid));
        String fid = "";
        try {
            fid = obj.getString("friendid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestHelper addHelper = new RequestHelper(this, RequestKey.REQUEST_FRIEND_DEL, this);
        addHelper.reqMethod = METHOD.POST;

        DYPRequstParams params = new DYPRequstParams();

        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("friendid", fid);

        addHelper.requestWithParam(params);
    }

    /**
     * 发小纸条
     */
    private void sendMsg() {
        // 不能给自己发小纸条
        if (!UserInfo.getSingleton().getUserID().equals(String.valueOf(uid))) {
            // Copied into final locals so the dialog's click listener can use them.
            final String oUid = String.valueOf(uid), oNick = nick;

            new AlertDialog.Builder(this).setTitle("提示").setMessage("是否向[" + oNick + "]发送小纸条?")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(DYPFootActivity.this, DYPMessageActivity.class);
                            // The uid is passed back as a Long to the message page.
                            intent.putExtra("TAG_OUID", Long.valueOf(oUid));
                            intent.putExtra("TAG_ONICK", oNick);

                            startActivity(intent);
                        }
                    }).setNegativeButton("否", null).show();

        }
    }

    /**
     * @param index 页码（实际使用 pageIndex）
     */
    private void request4ShowListWithPageIndex(int index) {
        RequestHelper showHelper = new RequestHelper(this, RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST, this);

        showHelper.reqMethod = METHOD.GET;

        DYPRequstParams params = new DYPRequstParams();

        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("create_uid", "" + uid);
        params.put("page_size", "" + PAGE_COUNT);
        // The page number is taken from the pageIndex field, which onRefresh resets and
        // requestSuccess advances.
        params.put("page_index", "" + pageIndex);

        showHelper.requestWithParam(params);
    }

    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();
        // A failed page request clears both loading flags and stops both list indicators, so pulls
        // work again.
        if (requestKey == RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST) {
            isFooterLoading = false;
            isHeaderLoading = false;
            ToastMaker.showToastShort(this, error);
            lv.stopLoadMore();
            lv.stopRefresh();

        } else if (requestKey == RequestKey.REQUEST_FRIEND_ADD) {
            ToastMaker.showToastShort(this, "收藏好友失败");
        } else if (requestKey == RequestKey.REQUEST_FRIEND_DEL) {
            ToastMaker.showToastShort(this, "删除好友失败");
        } else if (requestKey == RequestKey.REQUEST_DELETE_SHOW) {
            ToastMaker.showToastShort(this, "网络链接错误,删除失败!");
        }
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // A missing or non-integer "ret" stays -1 and is handled as a format error.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");

        } else if (ret == 9) {
            ToastMaker.showToastShort(this, resultJson.optString("msg"));
            if (requestKey == RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST) {
                isFooterLoading = false;
                isHeaderLoading = false;
                lv.stopLoadMore();
                lv.stopRefresh();
            }
            // For an add, ret 9 is a refusal: the icon and the flag stay as they were, as no friend
            // record (with the friendid that delFriend sends) was stored.
        } else {
            try {
                if (requestKey == RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST) {

                    // 返回数据不足一页(30)时表示没有更多
                    int page_size = resultJson.getInt("size");
                    // A returned size below a full page ends paging: e.g. size 12 sets hasMore
                    // false, while size 30 keeps it true.
                    if (page_size < 30) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }

                    JSONArray array = resultJson.getJSONArray("content");
                    // Page 0 replaces showArray and ends the refresh; any later page is appended
                    // and ends the load-more.
                    if (pageIndex == 0) {
                        showArray = array;

                        lv.stopRefresh();

                        isHeaderLoading = false;
                    } else {
                        isFooterLoading = false;
                        showArray = JsonFuns.joinJSONArray(showArray, array);

                        lv.stopLoadMore();
                    }
                    // Advanced after every page: a refresh leaves it at 1, so the next pull-up
                    // asks for page 1.
                    pageIndex++;

                    adapter.setArray(showArray);
                    return;
                } else if (requestKey == RequestKey.REQUEST_FRIEND_ADD) {
                    ToastMaker.showToastShort(this, "收藏好友成功");
                    tb.right.setBackgroundResource(R.drawable.tb_fav);

                    delCache();
                    isFaved = true;
                    // 缓存到本地
                    JSONObject jsonObj = new JSONObject();
                    // The friendid from the response (0 if absent) is stored with the uid and
                    // nick, so delFriend can send it later and initView sees the user as a
                    // favourite.
                    jsonObj.put("friendid", resultJson.optInt("friendid"));
                    jsonObj.put("dst_uid", "" + uid);
                    jsonObj.put("dst_nick", nick);
                    LocalJsonDataMaker.addFriendFav(jsonObj);

                    return;
                } else if (requestKey == RequestKey.REQUEST_FRIEND_DEL) {
                    ToastMaker.showToastShort(this, "取消收藏好友成功");
                    tb.right.setBackgroundResource(R.drawable.tb_un_fav);

                    // The cached response is cleared on removal as well as on add.
                    delCache();
                    isFaved = false;

                    LocalJsonDataMaker.delFriendFav("" + uid);
                    return;
                } else if (requestKey == RequestKey.REQUEST_DELETE_SHOW) {
                    ToastMaker.showToastShort(this, "删除成功!");
                    // Reloads from page 0, unless a page request is already pending.
                    onRefresh();
                    return;
                }
            } catch (JSONException e) {
                // The parse error is only logged; the shared fallback below then reports a format
                // error.
                Log.e("MM", "..." + e.getMessage());
            }
            requestFail(requestKey, "数据格式错误");
        }
    }

    /**
     * Removes the cached response keyed by the viewer's id, with friendid set to the viewed uid.
     */
    void delCache() {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("uid", UserInfo.getSingleton().getUserID());
        keys.put("friendid", "" + uid);
        ResponseCache.getSingleton().delCache(keys, 33);
    }

    /**
     * 打开晒图详情
     *
     * @param showJson 晒图json
     */
    @Override
    public void showCellClick(JSONObject showJson) {
        try {
            // Opens the detail page by the item's showid; an item without one is ignored.
            DYPController.startOneShowPage(this, showJson.getString("showid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传列表跳转
     *
     * @param task 上传的任务
     */
    @Override
    public void uploadCellClick(DYPUploadTask task) {

    }

    /**
     * 点击删除按钮
     *
     * @param showJson 晒图json
     */
    @Override
    public void showCellDelClick(JSONObject showJson) {
        // 弹出删除确认
        if (showJson != null) {
            // The showid is read before the dialog opens, so an item without one shows no dialog.
            try {
                final String showId = showJson.getString("showid");
                new AlertDialog.Builder(this).setTitle("提示").setMessage("删除该晒图?")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteShow(showId);
                            }
                        }).setNegativeButton("否", null).show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传中取消
     *
     * @param task 上传的任务
     */
    @Override
    public void uploadCellDelClick(DYPUploadTask task) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause, so each visible period is counted once.
        MobclickAgent.onPageStart("DYPFootActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DYPFootActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * On success, requestSuccess shows a toast and reloads the list through onRefresh.
     */
    void deleteShow(String showId) {
        RequestHelper delHelper = new RequestHelper(this, RequestKey.REQUEST_DELETE_SHOW, this);
        delHelper.reqMethod = METHOD.POST;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("showid", "" + showId);
        delHelper.requestWithParam(params);
    }
}
