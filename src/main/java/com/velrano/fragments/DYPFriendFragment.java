/*
 * Shows the friends stored locally through LocalJsonDataMaker.getFriendFavAll and opens
 * DYPFootActivity for the tapped person. A tap at position 0 opens the signed-in user's own page
 * instead. The list stays empty until refresh or a successful delete calls loadFriends2View. In
 * edit mode each row shows a delete icon that sends a friend-delete request. Only the server's
 * success reply then clears the cached response, removes the local friend and reloads.
 * requestSuccess also handles paged friend-list replies: page 0 replaces the list, later pages are
 * merged in, and hasMore comes from the reply size compared with PAGE_COUNT.
 */
package com.velrano.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrano.R;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.controls.waterflow.lib.internal.PLA_AdapterView;
import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPFootActivity;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.JsonFuns;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.ResponseCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPFriendFragment extends BaseFragment implements RequestCallBackDelegate, XListView.IXListViewListener {
    private Context mContext;
    /**
     * Page size; a list reply with fewer entries than this means there are no more pages.
     */
    private static final int PAGE_COUNT = 15;
    /**
     * Paging state read and updated only by the friend-list branches of requestSuccess and
     * requestFail.
     */
    private JSONArray showArray;
    private boolean hasMore = true;
    private int pageIndex = 0;
    private boolean isHeaderLoading = false;
    private boolean isFooterLoading = false;
    XListView lv;
    /**
     * Created with the fragment, so it exists before findViews attaches it and before setEdit
     * redraws it.
     */
    ScoreAdapte mAdapter = new ScoreAdapte();
    public boolean isEdit = false;

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        // The redraw switches each row between the delete icon and the arrow.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the local friend record for the uid to get its friendid. A missing record or field
     * is caught, fid stays empty, and the request then sends an empty friendid.
     */
    private void delFriend(String uid) {
        // Kept for the reply, which uses it for delCache and the local removal.
        this.uid = uid;
        JSONObject obj = LocalJsonDataMaker.getFriendInfoJson(uid + "");
        String fid = "";
        try {
            fid = obj.getString("friendid");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestHelper addHelper = new RequestHelper(mContext, RequestKey.REQUEST_FRIEND_DEL, this);
        addHelper.reqMethod = METHOD.POST;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("friendid", "" + fid);

        addHelper.requestWithParam(params);
        showProgressDialog("删除好友...");
    }

    String uid;

    /**
     * Clears the cached response keyed by the user id and the deleted friend's uid.
     */
    void delCache() {
        Map<String, String> keys = new HashMap<>();
        keys.put("uid", UserInfo.getSingleton().getUserID());
        keys.put("friendid", "" + uid);

        ResponseCache.getSingleton().delCache(keys, 33);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        findViews(view);
        addListeners(view);
        return view;
    }

    void findViews(View view) {
        lv = (XListView) view.findViewById(R.id.mpsf_lv);
        lv.setAdapter(mAdapter);
        // Both pull gestures are off, so the list changes only through refresh() or a delete
        // reply.
        lv.setPullLoadEnable(false);
        lv.setPullRefreshEnable(false);
    }

    void addListeners(View view) {
        lv.setXListViewListener(this);
        lv.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, DYPFootActivity.class);
                long uid;
                String nick;
                //本人
                if (position == 0) {
                    uid = Long.parseLong(UserInfo.getSingleton().getUserID());
                    nick = UserInfo.getSingleton().getNickName();
                } else {
                    JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                    // optLong yields 0 when dst_uid is missing.
                    uid = json.optLong("dst_uid");
                    nick = json.optString("dst_nick");
                }
                intent.putExtra("TAG_FOOT_UID", uid);
                intent.putExtra("TAG_FOOT_NICK", nick);
                startActivity(intent);
            }
        });
    }

    public void refresh() {
        loadFriends2View();
    }

    @Override
    public void onRefresh() {
    }


    @Override
    public void onLoadMore() {
    }

    void loadFriends2View() {
        JSONArray array = LocalJsonDataMaker.getFriendFavAll();
        mAdapter.setData(array);
    }

    class ScoreAdapte extends BaseAdapter {

        JSONArray arr;

        public void setData(JSONArray arr) {
            this.arr = arr;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so both branches below reset the icon and the click listener.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_friend, parent, false);

            }
            ImageView iv = (ImageView) convertView.findViewById(R.id.header);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            ImageView opt = (ImageView) convertView.findViewById(R.id.opt);
            final JSONObject json = (JSONObject) getItem(position);
            if (isEdit) {
                opt.setImageResource(R.drawable.icon_delete);
                opt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delFriend(json.optString("dst_uid"));
                    }
                });
            } else {
                opt.setImageResource(R.drawable.ic_jiantou);
                // Clearing the listener keeps a recycled row from keeping a delete handler from
                // edit mode.
                opt.setOnClickListener(null);
                opt.setClickable(false);
            }
            try {
                // The avatar URL is the user URL base, then the friend's dst_uid, then a fixed
                // small-image path. A missing dst_uid throws before both the image and the name
                // are set; a missing dst_nick leaves only the name unset.
                String url = UserInfo.getSingleton().getUserUrlBase() + json.getString("dst_uid") + "/1m1.jpg";
                ImageLocalCache.getSingleton().loadImageSmall(url, iv);
                name.setText(json.getString("dst_nick"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns null when no data is set or the index is out of range.
            JSONObject object = null;
            if (arr != null) {
                try {
                    object = arr.getJSONObject(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return object;
        }

        @Override
        public int getCount() {
            // Zero rows until setData gives a non-null array.
            return arr == null ? 0 : arr.length();
        }

    }

    private void request4FriendListWithPageIndex(int index) {
    }

    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();
        // Only list failures clear the paging flags and stop the header and footer; other failures
        // show a generic toast.
        if (requestKey == RequestKey.REQUEST_GET_FRIEND_LIST) {

            isFooterLoading = false;
            isHeaderLoading = false;
            ToastMaker.showToastShort(mContext, error);
            lv.stopLoadMore();
            lv.stopRefresh();
        } else {
            ToastMaker.showToastShort(mContext, "未知错误");
        }
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // A missing or non-integer ret stays -1 and is handled as a malformed reply.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
            return;
        } else if (ret == 9) {
            ToastMaker.showToastShort(mContext, resultJson.optString("msg"));
            return;
        }

        //正常响应
        try {
            if (requestKey == RequestKey.REQUEST_GET_FRIEND_LIST) {//获取好友列表
                lv.setRefreshTime(System.currentTimeMillis());
                // With PAGE_COUNT 15, a reply of size 15 keeps hasMore true, and a reply of size
                // 12 sets it false.
                if (resultJson.getInt("size") < PAGE_COUNT) {
                    hasMore = false;
                } else {
                    hasMore = true;
                }

                JSONArray array = resultJson.getJSONArray("friends");
                // Page 0 replaces the shown list; later pages are merged into it through
                // JsonFuns.joinJSONArrayQuChong.
                if (pageIndex == 0) {//刷新
                    showArray = array;
                    lv.stopRefresh();
                    isHeaderLoading = false;
                } else {//加载更多
                    isFooterLoading = false;
                    showArray = JsonFuns.joinJSONArrayQuChong(showArray, array);
                    lv.stopLoadMore();
                }

                // Advances after each successful page, so the next reply is handled as a following
                // page rather than a refresh.
                pageIndex++;
                mAdapter.setData(showArray);
            } else if (requestKey == RequestKey.REQUEST_FRIEND_DEL) {
                // The local removal and reload happen only here, after the server confirms the
                // delete.
                ToastMaker.showToastShort(mContext, "取消收藏好友成功");
                delCache();
                //删除本地
                LocalJsonDataMaker.delFriendFav(uid);
                loadFriends2View();
            }
        } catch (JSONException e) {
            requestFail(requestKey, "数据格式错误");
        }
    }


}
