/*
 * Lists the users whose ids arrive as a JSON array argument, with a header row for the owner.
 * onCreate reads the id array, owner_uid and type from the arguments. initData joins the ids and
 * sends a GET request through RequestHelper, with this fragment as the callback. requestSuccess
 * fills the header and the adapter from the returned infos array and refreshes the cached record
 * of the signed-in user. A header tap opens DYPFootActivity for the owner, or a help URL for type
 * when no owner is known; a row tap opens DYPFootActivity for that row's user.
 */
package com.velrano.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrano.VelraNoApplication;
import com.velrano.R;
import com.velrano.bean.User;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPFootActivity;
import com.velrano.pages.DYPWebViewActivity;
import com.velrano.util.DYP;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageHelper;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPActiveUsersFragment extends BaseFragmentNew implements RequestCallBackDelegate {
    /**
     * The ListView wraps this adapter together with the header, so list row positions start at 1
     * while adapter positions start at 0.
     */
    ScoreAdapte mAdapter = new ScoreAdapte();
    ListView listView;
    View header;
    Context mContext;
    Map<String, User> userInfos;
    private String json;
    private ImageView headerImage;
    private TextView owner_nick;
    private String owner_uid;
    /**
     * Set when infos has no entry for owner_uid. A header tap then opens the help page instead of
     * a user page.
     */
    private boolean not_find_owner_info = false;
    int type;
    /**
     * Keys 2, 3 and 4 match the type argument, and how_to_url uses the same keys. Any other type
     * gives null text and a null URL.
     */
    Map<Integer, String> how_to = new HashMap<>();
    Map<Integer, String> how_to_url = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        json = getArguments().getString("json");
        owner_uid = getArguments().getString("owner_uid");
        // "0" is normalised to "-1". Later checks treat both values, and null, as having no owner.
        if ("0".equals(owner_uid)) {
            owner_uid = "-1";
        }
        type = getArguments().getInt("type");
        how_to.put(4,"如何成为组织者？");
        how_to.put(3,"如何成为渔具店主？");
        how_to.put(2,"如何成为钓场主？");
        how_to_url.put(4,DYP.URL_HOW_TO_GET_ZUZHI);
        how_to_url.put(3,DYP.URL_HOW_TO_GET_SHOP);
        how_to_url.put(2,DYP.URL_LVL_HOW_TO_GET_FISHEY);
    }

    @Override
    public View getCustomView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the base class adds the view to body itself.
        return LayoutInflater.from(mContext).inflate(R.layout.fragment_score_list,container,false);
    }

    @Override
    public void initView() {
        findViews();
        addListeners();
    }

    @Override
    public void initData() {
        // userInfos is kept so that requestSuccess can update the signed-in user's entry.
        userInfos = VelraNoApplication.dypApp.getUserInfos();
        User user = userInfos.get(UserInfo.getSingleton().getUserID());
        RequestHelper myInfoHelper = new RequestHelper(getActivity(), RequestKey.REQUEST_GET_INFOS, this);
        myInfoHelper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        try {
            // Each element is appended with a trailing comma, so ["12","34"] gives "12,34,". On a
            // parse error the users parameter is left out and the request is still sent.
            JSONArray users = new JSONArray(json);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < users.length(); i++) {
                sb.append(users.getString(i)).append(",");
            }
            params.put("users", sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myInfoHelper.requestWithParam(params);
    }

    void findViews() {
        // Inflated without a parent, so header is a standalone view handed to addHeaderView.
        header = getActivity().getLayoutInflater().inflate(R.layout.active_users_list_header, null);

        headerImage = (ImageView) header.findViewById(R.id.iv_header);
        owner_nick = (TextView) header.findViewById(R.id.nick);
        listView = findViewById(R.id.lst);
        // On older Android versions addHeaderView must come before setAdapter, which this order
        // keeps.
        listView.addHeaderView(header);
        listView.setAdapter(mAdapter);
    }

    void addListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), DYPFootActivity.class);
                long uid;
                String nick;
                // Position 0 is the header. With no known owner, the tap opens the help URL for
                // type and returns early.
                if (position == 0) {
                    if (owner_uid == null || owner_uid.equals("-1") || owner_uid.equals("0") || not_find_owner_info) {
                        Intent intent1 = new  Intent(mContext, DYPWebViewActivity.class);
                        intent1.putExtra("url", how_to_url.get(type));
                        mContext.startActivity(intent1);

                        return;
                    }
                    // parseLong requires owner_uid to be numeric at this point.
                    uid = Long.parseLong(owner_uid);
                    nick = owner_nick.getText() + "";
                } else {
                    // getItemAtPosition goes through the header-wrapping adapter, so list position
                    // 1 maps to adapter item 0.
                    JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                    uid = json.optLong("uid");
                    nick = json.optString("nick");
                }
                intent.putExtra("TAG_FOOT_UID", uid);
                intent.putExtra("TAG_FOOT_NICK", nick);
                startActivity(intent);
            }
        });
    }

    @Override
    public void requestFail(int requestKey, String error) {
        // Through the base class this hides both overlays before the toast.
        dissmissProgressDialog();
        ToastMaker.showToastLong(getActivity(), "获取数据失败");
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // ret stays -1 when the field is missing or not an int, which routes the response to
        // requestFail.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e1) {
        }
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
            return;
        } else if (ret == 9) {
            try {
                ToastMaker.showToastLong(getActivity(), resultJson.getString("msg"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else if (ret == 0) {
            // Only REQUEST_GET_INFOS is handled. Any other key with ret 0 does nothing.
            if (requestKey == RequestKey.REQUEST_GET_INFOS) {
                try {
                    Gson gson = new Gson();
                    JSONArray arr = resultJson.getJSONArray("infos");
                    String tmp = arr.toString();
                    // Header and rows come from the same infos array, so the owner also appears as
                    // a row.
                    updateHeaderView(arr);
                    mAdapter.setData(arr);
                    mAdapter.notifyDataSetChanged();

                    // The array is parsed again into User objects only to check its first entry.
                    // If that entry is the signed-in user, the application's cached record for
                    // that uid is replaced.
                    List<User> m = gson.fromJson(tmp, new TypeToken<List<User>>() {
                    }.getType());
                    if (m != null && m.size() != 0) {
                        User user = m.get(0);
                        if (String.valueOf(user.uid).equals(UserInfo.getSingleton().getUserID())) {
                            userInfos.put(user.uid, user);
                        }
                    }
                } catch (Exception e){
                    // Any exception, Gson errors included, is reported as a failure even though
                    // the list may already be filled.
                    e.printStackTrace();
                    requestFail(requestKey, "数据格式错误");
                }
            }
        } else {
            requestFail(requestKey, "数据格式错误");
        }

    }

    private void updateHeaderView(JSONArray arr) {
        try {
            // With no owner, the header shows a fixed label followed by the how_to text for type.
            if (owner_uid == null || owner_uid.equals("-1") || owner_uid.equals("0")) {
                owner_nick.setText("未认领  "+how_to.get(type));
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                // uids are compared as strings, and the first match wins.
                if (owner_uid.equals(arr.getJSONObject(i).getString("uid"))) {
                    owner_nick.setText(arr.getJSONObject(i).getString("nick"));
                    // The avatar URL is the base, then the uid, then "/1m1.jpg"; for uid 42 that
                    // gives base + "42/1m1.jpg".
                    String url = UserInfo.getSingleton().getUserUrlBase() + owner_uid + "/1m1.jpg";
                    // When the owner is the signed-in user, the locally held head bitmap is used
                    // if present. Otherwise the image loads through ImageLocalCache.
                    Bitmap bm = owner_uid.equals(UserInfo.getSingleton().getUserID()) ? ImageHelper.getHead() : null;
                    if (null == bm) {
                        ImageLocalCache.getSingleton().loadImageSmall(url, headerImage);
                    } else {
                        headerImage.setImageBitmap(bm);
                    }
                    return;
                }
            }
            // Reached only when no entry in infos matched owner_uid.
            not_find_owner_info=true;
            owner_nick.setText("未认领  "+how_to.get(type));
        } catch (Exception e) {
            // A JSON error can leave the header partly updated, with not_find_owner_info
            // unchanged.
            return;
        }
    }

    class ScoreAdapte extends BaseAdapter {
        JSONArray arr;


        public void setData(JSONArray arr) {
            this.arr = arr;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, and only new ones are inflated.
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.active_users_list_item, parent, false);
            if (position == -1) {
                convertView = header;
            } else {
                TextView name = (TextView) convertView.findViewById(R.id.nick);
                ImageView iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
                // Each row shows the nick and an avatar built with the same URL pattern as the
                // header.
                JSONObject item = (JSONObject) getItem(position);
                String url;
                try {
                    name.setText(item.getString("nick"));
                    url = UserInfo.getSingleton().getUserUrlBase() + item.getString("uid") + "/1m1.jpg";
                    ImageLocalCache.getSingleton().loadImageSmall(url, iv_header);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns null when no data is set, or when the element at position is not a JSON
            // object.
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
            // There are zero rows until setData is called. The header is counted by the ListView
            // wrapper, not here.
            return arr == null ? 0 : arr.length();
        }
    }
}
