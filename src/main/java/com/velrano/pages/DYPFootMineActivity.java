/*
 * Lists the signed-in user's own posts page by page in a pull-to-refresh list, together with the
 * upload tasks of the upload manager singleton, both shown by one adapter. Pulling down resets
 * pageIndex to 0 and pulling up asks for the page at pageIndex. Both go through
 * request4ShowListWithPageIndex, and requestSuccess then replaces or appends the JSON array and
 * advances pageIndex. The isHeaderLoading and isFooterLoading flags keep loads from overlapping,
 * and requestFail clears them. Deleting a post sends a POST and, on success, forces an uncached
 * refresh. Upload state callbacks from the manager are posted to a Handler before the list is
 * redrawn.
 */
package com.velrano.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.adapters.DYPFootMineAdapter;
import com.velrano.bean.UploadImageCompletedEvent;
import com.velrano.callback.DYPFootCellCallback;
import com.velrano.callback.DYPUploadMgrCallback;
import com.velrano.controls.refreshlistview.RListView;
import com.velrano.local.UserInfo;
import com.velrano.util.JsonFuns;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.uploader.DYPUploadStateType;
import com.velrano.util.net.uploader.DYPUploadTask;
import com.velrano.util.net.uploader.DYPUploadTaskManager;
import com.squareup.otto.BusProvider;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPFootMineActivity extends Activity implements View.OnClickListener, RequestCallBackDelegate, DYPFootCellCallback, RListView.IXListViewListener, DYPUploadMgrCallback {

    /**
     * Intent extra keys read in onCreate into uid and nick; the requests and the title take the
     * user from UserInfo instead.
     */
    public static final String TAG_FOOT_UID = "TAG_FOOT_UID";
    public static final String TAG_FOOT_NICK = "TAG_FOOT_NICK";
    RListView lv;
    DYPFootMineAdapter adapter;
    private ProgressDialog progDialog = null;
    ImageButton bt_back;
    ImageButton bt_submit;
    JSONArray showArray;
    /**
     * Index of the next page to request; it starts at 0, onRefresh sets it back to 0 and each
     * successful list response increments it.
     */
    int pageIndex = 0;
    /**
     * Cleared when a list response holds fewer than PAGE_COUNT items, so onLoadMore stops asking
     * the server and shows a toast instead.
     */
    boolean hasMore = true;
    boolean isHeaderLoading = false;
    boolean isFooterLoading = false;
    boolean isEdit = false;
    private static final int PAGE_COUNT = 30;
    TextView tv_title, tv_submit;
    /**
     * Set after a successful delete so that the next first-page request takes the uncached branch
     * and clears it again.
     */
    boolean isNOCache = false;
    long uid = 0;
    String nick = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_shows);

        uid = getIntent().getLongExtra(TAG_FOOT_UID, 0);
        nick = getIntent().getStringExtra(TAG_FOOT_NICK);

        findViews();
        addListeners();
        init();

        // The handler is bound to the thread running onCreate, the UI thread, so
        // uploadStateChanged can post adapter updates onto it.
        handler = new Handler();

        // The first page is requested before the spinner is shown; both requestSuccess and
        // requestFail dismiss it.
        request4ShowListWithPageIndex(0);
        showProgressDialog("数据获取中...");
    }

    void findViews() {
        bt_back = (ImageButton) findViewById(R.id.tbab_back_bt);
        bt_submit = (ImageButton) findViewById(R.id.tbab_right_bt);
        tv_submit = (TextView) findViewById(R.id.tbab_right_tv);
        tv_title = (TextView) findViewById(R.id.tbab_title_tv);
        lv = (RListView) findViewById(R.id.ams_lv);
    }

    void addListeners() {
        bt_back.setOnClickListener(this);
        lv.setXListViewListener(this);
        bt_submit.setOnClickListener(this);
    }

    void init() {
        tv_submit.setText("编辑");
        tv_title.setText(UserInfo.getSingleton().getNickName());

        lv.setPullLoadEnable(true);
        lv.setPullRefreshEnable(true);

        adapter = new DYPFootMineAdapter(this, null, this);
        lv.setAdapter(adapter);
        // The manager singleton holds a single callback field, so this activity replaces any
        // earlier receiver; onDestroy clears it again.
        DYPUploadTaskManager.getSingleton().callback = this;
    }

    @Override
    public void onBackPressed() {
        goback();
    }

    private void goback() {
        BusProvider.getDefault().post(new UploadImageCompletedEvent()); // 通知首页刷新
        finish();
    }

    @Override
    public void onRefresh() {
        // A pull-down during any running load is rejected and its indicator stopped, so two
        // responses cannot both update pageIndex.
        if (isHeaderLoading || isFooterLoading) {
            lv.stopRefresh();
            return;
        }
        // Resetting hasMore turns paging back on in case the previous list ended with a short
        // page.
        hasMore = true;
        pageIndex = 0;
        isHeaderLoading = true;
        request4ShowListWithPageIndex(pageIndex);
    }

    @Override
    public void onLoadMore() {
        if (hasMore) {
            // Repeated pull-ups during a page load are dropped; the flag is cleared in
            // requestSuccess or requestFail.
            if (isFooterLoading) {
                return;
            } else {
                isFooterLoading = true;
            }

            request4ShowListWithPageIndex(pageIndex);
        } else {
            lv.stopLoadMore();
            ToastMaker.showToastLong(this, "没有更多数据");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == bt_back.getId()) {
            goback();
        } else if (v.getId() == bt_submit.getId()) {
            isEdit = !isEdit; // true:编辑 false:默认
            adapter.setState(isEdit);
            if (isEdit) {
                tv_submit.setText("取消");
            } else {
                tv_submit.setText("编辑");
            }
        }

    }

    // 帖子列表请求
    private void request4ShowListWithPageIndex(int index) {
        // Finished upload tasks are removed from the manager before every list request.
        DYPUploadTaskManager.getSingleton().removeFinish();
        RequestHelper showHelper = new RequestHelper(this, RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST, this);
        showHelper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("create_uid", UserInfo.getSingleton().getUserID());// uid
        params.put("page_size", "" + PAGE_COUNT);
        // The page number sent comes from the pageIndex field; the index argument only chooses the
        // cache flag below.
        params.put("page_index", "" + pageIndex);
        // cache_flag 2 is sent on every first-page request, and on later pages only when the
        // stored read flag is non-zero. For example, after an upload finishes uploadStateChanged
        // sets that flag to 1, so a request for page 3 also carries cache_flag 2 and resets the
        // flag to 0; isNOCache is cleared in the same branch.
        if ((index == 0 && isNOCache) || UserInfo.getSingleton().getReadDBMyFoot() != 0) {
            UserInfo.getSingleton().setReadDBMyFoot(0);
            isNOCache = false;
            params.put("cache_flag", "2");
        } else if (index == 0) {
            params.put("cache_flag", "2");
        }
        showHelper.requestWithParam(params);
    }

    /**
     * 显示进度条
     * 
     * @param pStr
     */
    public void showProgressDialog(String pStr) {
        // The dialog is created once and reused, so later calls only change its message and show
        // it again.
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);

        progDialog.setMessage(pStr + "\n");
        progDialog.show();
    }

    /**
     * 取消进度条 手动取消进度条
     * 
     */
    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * The result comes back through requestSuccess or requestFail under REQUEST_DELETE_SHOW.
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

    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();
        // Both loading flags and both list indicators are reset, because a failure can end either
        // a refresh or a load-more.
        if (requestKey == RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST) {
            isFooterLoading = false;
            isHeaderLoading = false;
            ToastMaker.showToastShort(this, error);
            lv.stopLoadMore();
            lv.stopRefresh();
        } else if (requestKey == RequestKey.REQUEST_DELETE_SHOW) {
            ToastMaker.showToastShort(this, "网络链接错误,删除失败!");
        } else {
            ToastMaker.showToastShort(this, "未知错误");
        }
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // A missing or non-integer ret leaves -1, so such a response is handled like a negative
        // ret and reported as a format error.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e1) {
        }
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
            return;
        }
        try {
            if (requestKey == RequestKey.REQUEST_GET_SHOW_SIMPLE_LIST) {

                // A short page means there is nothing more. With PAGE_COUNT 30, a response of size
                // 12 sets hasMore to false, while size 30 keeps paging on.
                if (resultJson.getInt("size") < PAGE_COUNT) {
                    hasMore = false;
                } else {
                    hasMore = true;
                }
                JSONArray array = resultJson.getJSONArray("content");
                // pageIndex 0 means this reply answers a refresh, so the array replaces the old
                // list; a later page is joined onto the existing array.
                if (pageIndex == 0) {
                    showArray = array;
                    lv.stopRefresh();
                    isHeaderLoading = false;
                } else {
                    isFooterLoading = false;
                    showArray = JsonFuns.joinJSONArray(showArray, array);
                    lv.stopLoadMore();
                }
                // Advanced only after a successful parse, so after a failure the next pull-up asks
                // for the same page again.
                pageIndex++;

                adapter.setArray(showArray);
                return;
            } else if (requestKey == RequestKey.REQUEST_DELETE_SHOW) {
                ToastMaker.showToastShort(this, "删除成功!");
                // Marks the next first-page request as uncached and reloads from page 0; if a load
                // is still running, onRefresh returns without requesting.
                isNOCache = true;
                onRefresh();
                return;
            }
        } catch (JSONException e) {
        }
        // Reached when a JSON field is missing or the key matches neither request, so those cases
        // also report a format error.
        requestFail(requestKey, "数据格式错误");
    }

    @Override
    public void showCellClick(JSONObject showJson) {
        try {
            DYPController.startOneShowPage(this, showJson.getString("showid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uploadCellClick(DYPUploadTask task) {
        // Only failed uploads are restarted; taps on tasks in any other state do nothing.
        if (task.uploadType == DYPUploadStateType.UploadState_Fail) {
            task.start();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showCellDelClick(JSONObject showJson) {
        if (showJson == null) {
            return;
        }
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

    @Override
    public void uploadCellDelClick(final DYPUploadTask task) {
        // Finished tasks are ignored; the confirmation dialog appears only for tasks in other
        // states.
        if (task.uploadType == DYPUploadStateType.UploadState_Finish) {
            return;
        }
        new AlertDialog.Builder(this).setTitle("提示").setMessage("删除该上传任务?")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DYPUploadTaskManager.getSingleton().removeTask(task);
                        adapter.makeDataChanged();
                    }
                }).setNegativeButton("否", null).show();
    }

    @Override
    public void uploadStateChanged(final DYPUploadTask task, final DYPUploadStateType sType, final int progress, final int max, final JSONObject resultJson) {

        // A finished upload sets the read flag on the calling thread, so the next list request
        // carries cache_flag 2.
        if (sType == DYPUploadStateType.UploadState_Finish) {
            UserInfo.getSingleton().setReadDBMyFoot(1);
        }

        // The toast and redraw are posted to the handler made in onCreate, so they run on that
        // thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The server's msg text is shown only for ret 9 or 12, but the list is redrawn on
                // every state change.
                if (resultJson != null && (resultJson.optInt("ret") == 9 || resultJson.optInt("ret") == 12)) {
                    try {
                        ToastMaker.showToastShort(DYPFootMineActivity.this, "" + resultJson.getString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private Handler handler = null;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("DYPFootMineActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DYPFootMineActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The callback is cleared only if it still points to this instance, so a newer instance
        // that has registered keeps its callback.
        if (DYPUploadTaskManager.getSingleton().callback == this) {
            DYPUploadTaskManager.getSingleton().callback = null;
        }
        super.onDestroy();
    }
}
