/*
 * Shows a score leaderboard in a list, with a header row for the current user's avatar and rank.
 * After the view is built, setIsAll starts a top-scores request, optionally limited to the user's
 * region. It also fills the header rank, either from the application's cached user map or by
 * starting a second request for the user's own info. Both requests report back to requestSuccess
 * or requestFail, which use the request key to decide whether to refill the adapter or update the
 * header text.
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
import com.velrano.util.ImageLocalCache;
import com.velrano.util.LvlAndScoreUitl;
import com.velrano.util.ToastMaker;
import com.velrano.util.bitmapfun.ImageHelper;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPTopScoreFragment extends BaseFragment implements RequestCallBackDelegate {
    ListView listView;
    /**
     * The adapter exists from construction but stays empty (count 0) until the top-scores response
     * supplies a list.
     */
    ScoreAdapte mAdapter = new ScoreAdapte();
    Context mContext;
    View header;

    /**
     * When false, the top-scores request adds the user's region code, narrowing the board to that
     * region.
     */
    boolean isAll = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for ScoreAdapte, which inflates row layouts from this context.
        mContext = getActivity();
    }

    /**
     * The application's user cache, keyed by user ID string; the info response adds the current
     * user to it.
     */
    Map<String, User> userInfos;

    /**
     * This touches header, so call it only after onCreateView has run; before that, header is
     * null.
     */
    public void setIsAll(boolean isAll) {
        this.isAll = isAll;
        getMyLvl();

        // Looks up the current user in the application's cache first, so the info request is only
        // sent when the user isn't cached yet.
        userInfos = VelraNoApplication.dypApp.getUserInfos();
        User user = userInfos.get(UserInfo.getSingleton().getUserID());
        if (user != null) {
            String rank = "50000+";
            // Rankings below 50000 are shown exactly: 123 shows as "123", while 50000 or more
            // shows as "50000+".
            if (user.ranking < 50000) {
                rank = "" + user.ranking;
            }
            ((TextView) header.findViewById(R.id.rank)).setText("您的排名：" + rank);
        } else {
            RequestHelper myInfoHelper = new RequestHelper(getActivity(), RequestKey.REQUEST_GET_INFOS, this);
            myInfoHelper.reqMethod = METHOD.GET;
            DYPRequstParams params = new DYPRequstParams();
            params.put("uid", UserInfo.getSingleton().getUserID());
            params.put("sid", UserInfo.getSingleton().getsId());
            // The users parameter asks for this one user's info, so the response is expected to
            // describe just the current user.
            params.put("users", UserInfo.getSingleton().getUserID() + "");
            myInfoHelper.requestWithParam(params);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_score_list, container, false);
        findViews(view);
        addListeners(view);
        return view;
    }

    void findViews(View view) {
        // The header is inflated with no parent so ListView.addHeaderView can attach it; it is
        // kept in a field for the later rank updates.
        header = getActivity().getLayoutInflater().inflate(R.layout.score_list_header, null);
        ImageView iv = (ImageView) header.findViewById(R.id.iv_header);
        String url = UserInfo.getSingleton().getUserUrlBase() + UserInfo.getSingleton().getUserID() + "/1m1.jpg";
        Bitmap bm = ImageHelper.getHead();
        // Uses the head bitmap from ImageHelper when it has one, and otherwise loads the avatar
        // from a URL built from the user base URL and user ID.
        if (bm == null) {
            ImageLocalCache.getSingleton().loadImageSmall(url, iv);
        } else {
            iv.setImageBitmap(bm);
        }
        ((TextView) header.findViewById(R.id.rank)).setText("您的排名：获取中");


        listView = (ListView) view.findViewById(R.id.lst);
        // Adding the header before setAdapter makes the header list position 0, so every adapter
        // row is shifted down by one list position.
        listView.addHeaderView(header);
        listView.setAdapter(mAdapter);

    }

    void addListeners(View view) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), DYPFootActivity.class);
                long uid;
                String nick;
                // position 0 is the header showing the current user
                if (position == 0) {
                    uid = Long.parseLong(UserInfo.getSingleton().getUserID());
                    nick = UserInfo.getSingleton().getNickName();
                } else {
                    // getItemAtPosition goes through the header-aware wrapper adapter, so list
                    // position 1 maps to JSON item 0.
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

    /**
     * Shows the top-scores JSONArray directly, one JSON object per row, with no copy or parsing
     * beyond the read.
     */
    class ScoreAdapte extends BaseAdapter {

        JSONArray arr;

        public void setData(JSONArray arr) {
            this.arr = arr;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views keep their earlier trophy background, which is why the else
            // branch below clears it.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_score, parent, false);

            }
            if (position == -1) {
                convertView = header;
            } else {
                TextView index = (TextView) convertView.findViewById(R.id.index);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                TextView score = (TextView) convertView.findViewById(R.id.score);
                ImageView lv = (ImageView) convertView.findViewById(R.id.lv);
                // Adapter positions 0 to 2 show trophy images instead of a number.
                if (position == 0) {
                    index.setText("");
                    index.setBackgroundResource(R.drawable.ic_top_1);
                } else if (position == 1) {
                    index.setText("");
                    index.setBackgroundResource(R.drawable.ic_top_2);
                } else if (position == 2) {
                    index.setText("");
                    index.setBackgroundResource(R.drawable.ic_top_3);
                } else {
                    // Other rows show a 1-based rank: position 3 displays "4".
                    index.setText(position + 1 + "");
                    index.setBackgroundDrawable(null);
                }
                // getItem returns null if the array is missing or the index is bad; a missing nick
                // or score makes getString throw, which is caught and leaves the row's old text in
                // place.
                JSONObject json = (JSONObject) getItem(position);
                try {
                    name.setText(json.getString("nick"));
                    score.setText(json.getString("score") + "分");
                    // optInt falls back to 0 when score isn't a number, so the level image then
                    // comes from a score of 0.
                    lv.setImageResource(LvlAndScoreUitl.getLvlPic(json.optInt("score")));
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
            JSONObject object = null;
            if (arr != null) {
                try {
                    // Returns null instead of throwing when the entry is missing or isn't a JSON
                    // object.
                    object = arr.getJSONObject(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return object;
        }

        @Override
        public int getCount() {
            // With no data yet, the list shows only the header.
            return arr == null ? 0 : arr.length();
        }

    }


    /**
     * Shows a progress dialog that either callback dismisses; setIsAll may send a second request
     * that also dismisses it.
     */
    private void getMyLvl() {
        showProgressDialog("获取数据...");
        RequestHelper helper = new RequestHelper(getActivity(), RequestKey.REQUEST_GET_TOP_SCORES, this);
        helper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        // Without region_code, the server is asked for the global board.
        if (!isAll)
            params.put("region_code", UserInfo.getSingleton().getRegionCode());
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        helper.requestWithParam(params);
    }

    @Override
    public void requestFail(int requestKey, String error) {
        // The toast text is fixed, so the error argument doesn't change what the user sees.
        dissmissProgressDialog();
        ToastMaker.showToastLong(getActivity(), "获取数据失败");
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        dissmissProgressDialog();
        // A missing or non-integer ret keeps the default of -1, which is sent to the failure path
        // below.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e1) {
        }

        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
        } else {
            switch (ret) {
                case 0:
                    // ret 0 means success; the request key tells which of the two requests
                    // answered.
                    if (requestKey == RequestKey.REQUEST_GET_TOP_SCORES) {
                        try {
                            JSONArray arr = resultJson.getJSONArray("list");
                            // Replaces the whole data set, then notifies the list so it redraws
                            // the rows.
                            mAdapter.setData(arr);
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            requestFail(requestKey, "数据格式错误");
                        }
                    } else if (requestKey == RequestKey.REQUEST_GET_INFOS) {
                        try {
                            Gson gson = new Gson();
                            // Parses the infos array into User objects with Gson.
                            List<User> us = gson.fromJson(resultJson.get("infos").toString(),
                                    new TypeToken<List<User>>() {
                                    }.getType());
                            // An empty list throws here; the broad catch below turns that, or any
                            // parse error, into the failure toast.
                            User user = us.get(0);
                            // Only a reply about the current user is cached and shown in the
                            // header; a reply about someone else is ignored without any message.
                            if (String.valueOf(user.uid).equals(UserInfo.getSingleton().getUserID())) {
                                userInfos.put(String.valueOf(user.uid), user);
                                String rank = "50000+";
                                if (user.ranking < 50000) {
                                    rank = "" + user.ranking;
                                }
                                ((TextView) header.findViewById(R.id.rank)).setText("您的排名：" + rank);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            requestFail(requestKey, "数据格式错误");

                        }

                    }
                    break;
                // ret 9 shows the server's own msg text; if msg is missing, nothing is shown.
                case 9: {
                    try {
                        ToastMaker.showToastLong(getActivity(), resultJson.getString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;


                // Any other ret value shows the generic failure toast.
                default:
                    requestFail(requestKey, "数据格式错误");
                    break;
            }
        }


    }


}
