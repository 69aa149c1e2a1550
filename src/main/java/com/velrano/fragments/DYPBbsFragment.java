/*
 * Shows the comment thread of one target and posts new comments, replies and deletes to it. The
 * target is chosen by type (1 to 4 send showid, fisheryid, shopid or activityid) and by id.
 * request4Comment fetches pages of PAGE_COUNT comments, and requestSuccess merges each page into
 * jsonArray, with baseArray's local entries first on page 0. getUserScores then fills the
 * application-wide User cache for unseen uids before it gives jsonArray to the adapter and
 * advances pageIndex. The adapter calls back into the DYPBBS_* methods, which store the target
 * comment and switch commitType, so that send() then submits, replies or deletes.
 */
package com.velrano.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velrano.VelraNoApplication;
import com.velrano.R;
import com.velrano.adapters.DYPBBSAdapter;
import com.velrano.bean.User;
import com.velrano.callback.DYPBBSAdapterCallback;
import com.velrano.controls.refreshlistview.RListView;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPMessageActivity;
import com.velrano.util.JsonFuns;
import com.velrano.util.DebugLog;
import com.velrano.util.ToastMaker;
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

public class DYPBbsFragment extends Fragment implements RListView.IXListViewListener, RequestCallBackDelegate, DYPBBSAdapterCallback {
    /**
     * Page size sent as page_size. A comment_count below it marks the last page, and it turns a
     * returned offset into a page number, so offset 45 means page 1.
     */
    private final static int PAGE_COUNT = 30;
    private Context mContext;
    private DYPBBSAdapter adapter;
    private RListView lv;
    private Button bt_submit;
    private EditText et_sendmessage;
    private JSONArray jsonArray;
    /**
     * Target key. While it is "0", onRefresh and onLoadMore return at once, so no list request
     * goes out until setDataAndType supplies another id.
     */
    private String id = "0";
    /**
     * Target kind: 1 to 4 pick the id parameter name in the list, submit, delete and reply
     * requests, and any other value sends no target key.
     */
    int type;
    /**
     * Next page to request. Only getUserScores and its callback move it forward; onRefresh resets
     * it to 0, and a partial reload steps it back by one.
     */
    private int pageIndex = 0;
    /**
     * Set by request4Comment and cleared by any response to this delegate, so pull gestures made
     * during a request are ignored.
     */
    private boolean isLoading = false;
    private boolean hasMore = true;
    /**
     * Comment object from the last adapter callback; send() passes it to the chosen action.
     */
    JSONObject obj = null;
    int offset = 0;
    String commentId;
    /**
     * Selects what send() does: SUBMIT, REPLY or DEL. Failed writes and finished deletes or
     * replies set it back to SUBMIT.
     */
    int commitType = 0;

    static final int SUBMIT = 0;
    static final int DEL = 1;
    static final int REPLY = 2;

    /**
     * Name of the reply target, put into the reply content prefix.
     */
    String nick = null;
    String ownerUid = null;

    /**
     * Changes only the target kind; nothing is reloaded.
     */
    public void setBssType(int type) {
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Applies to the host activity's whole window: the keyboard starts hidden, and the window
        // pans rather than resizes when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bbs, container, false);
        // Must exist before findViews, which attaches it to the list. It starts with no rows and
        // reports item, nick, reply and delete events back to this fragment.
        adapter = new DYPBBSAdapter(mContext, null, this);
        findViews(view);
        addListeners(view);
        return view;
    }

    private LinearLayout loading_view;

    void findViews(View view) {
        lv = (RListView) view.findViewById(R.id.fbbs_lv);
        lv.setAdapter(adapter);
        lv.setPullLoadEnable(true);
        lv.setPullRefreshEnable(true);
        lv.setFastScrollEnabled(false);
        bt_submit = (Button) view.findViewById(R.id.fbbs_submit_bt);
        loading_view = (LinearLayout) view.findViewById(R.id.loading_view);
        et_sendmessage = (EditText) view.findViewById(R.id.et_sendmessage);
        // This button and fbbs_submit_bt both call send(), so either one acts according to
        // commitType.
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Local entries placed before the server's comments on page 0. getUserScores also looks up the
     * uid of its first entry.
     */
    private JSONArray baseArray;

    void addListeners(View view) {
        lv.setXListViewListener(this);
        bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * For types 2 to 4, builds one local comment from the current input text, appends it to the
     * given array and then refreshes; other types only store the arguments. An ownerUid of "0"
     * selects a different fixed nick. create_time is in seconds, so 12345678 ms becomes 12345.
     */
    public void setDataAndType(int type, String theId, JSONArray array, String owner_uid) {
        this.type = type;
        id = theId;
        this.baseArray = array;
        ownerUid = owner_uid;
        String comment = "";
        String newMsg;
        switch (type) {
            case 2:
                if (et_sendmessage != null) {
                    // Escaped so that quotes or backslashes in the typed text keep the hand-built
                    // JSON string parseable.
                    comment = escapeJson(et_sendmessage.getText().toString());
                }
                if (ownerUid != null && ownerUid.equals("0")) {
                    newMsg = "{\"create_time\":\"" + (System.currentTimeMillis() / 1000) + "\",\"content\":\"" + comment + "\",\"uid\":\"" + ownerUid + "\",\"commentid\":\"commentid\",\"nick\":\"\u672a\u8ba4\u9886\"}";
                } else {
                    newMsg = "{\"create_time\":\"" + (System.currentTimeMillis() / 1000) + "\",\"content\":\"" + comment + "\",\"uid\":\"" + ownerUid + "\",\"commentid\":\"commentid\",\"nick\":\"\u9493\u573a\u4e3b\"}";
                }
                JSONObject newComment = null;
                try {
                    newComment = new JSONObject(newMsg);
                    if (this.baseArray == null) {
                        this.baseArray = new JSONArray();
                    }
                    // baseArray is the caller's array itself, so put appends the entry to that
                    // array.
                    this.baseArray.put(newComment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                if (et_sendmessage != null) {
                    comment = escapeJson(et_sendmessage.getText().toString());
                }
                if (ownerUid != null && ownerUid.equals("0")) {
                    newMsg = "{\"create_time\":\"" + (System.currentTimeMillis() / 1000) + "\",\"content\":\"" + comment + "\",\"uid\":\"" + ownerUid + "\",\"commentid\":\"commentid\",\"nick\":\"\u672a\u8ba4\u9886\"}";
                } else {
                    newMsg = "{\"create_time\":\"" + (System.currentTimeMillis() / 1000) + "\",\"content\":\"" + comment + "\",\"uid\":\"" + ownerUid + "\",\"commentid\":\"commentid\",\"nick\":\" \u5e97\u4e3b\"}";
                }
                try {
                    newComment = new JSONObject(newMsg);
                    if (this.baseArray == null) {
                        this.baseArray = new JSONArray();
                    }
                    this.baseArray.put(newComment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                if (et_sendmessage != null) {
                    comment = escapeJson(et_sendmessage.getText().toString());
                }
                if (ownerUid != null && ownerUid.equals("0")) {
                    newMsg = "{\"create_time\":\"" + (System.currentTimeMillis() / 1000) + "\",\"content\":\"" + comment + "\",\"uid\":\"" + ownerUid + "\",\"commentid\":\"commentid\",\"nick\":\"\u672a\u8ba4\u9886\"}";
                } else {
                    newMsg = "{\"create_time\":\"" + (System.currentTimeMillis() / 1000) + "\",\"content\":\"" + comment + "\",\"uid\":\"" + ownerUid + "\",\"commentid\":\"commentid\",\"nick\":\" \u7ec4\u7ec7\u8005\"}";
                }
                try {
                    newComment = new JSONObject(newMsg);
                    if (this.baseArray == null) {
                        this.baseArray = new JSONArray();
                    }
                    this.baseArray.put(newComment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Has no effect while id is "0" or a list request is still running.
        onRefresh();
    }

    /**
     * Public no-argument constructor, which the framework uses when it recreates the fragment.
     */
    public DYPBbsFragment() {
    }

    /**
     * JSONObject.quote escapes the text and wraps it in quotes, and the substring removes the
     * outer pair, so a"b becomes a\"b.
     */
    private static String escapeJson(String s) {
        String q = JSONObject.quote(s);
        return q.substring(1, q.length() - 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * GET for page pageIndex of the current target. The response comes back to requestSuccess or
     * requestFail, and pageIndex is advanced later by getUserScores.
     */
    void request4Comment() {
        RequestHelper commentHelper = new RequestHelper(mContext, RequestKey.REQUEST_GET_COMMENT_LIST, this);
        commentHelper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        switch (type) {
            case 1:
                params.put("showid", String.valueOf(id));
                break;
            case 2:
                params.put("fisheryid", String.valueOf(id));
                break;
            case 3:
                params.put("shopid", String.valueOf(id));
                break;
            case 4:
                params.put("activityid", String.valueOf(id));
                break;
        }
        params.put("page_index", String.valueOf(pageIndex));
        params.put("page_size", String.valueOf(PAGE_COUNT));
        isLoading = true;
        commentHelper.requestWithParam(params);
    }

    @Override
    public void onRefresh() {

        if (id.equals("0")) return;
        if (isLoading) return;
        // A refresh starts again from page 0 and allows load-more again.
        hasMore = true;
        pageIndex = 0;
        request4Comment();

    }

    @Override
    public void onLoadMore() {
        if (id.equals("0")) return;
        if (isLoading) return;
        // After the last page, a load-more only shows a toast and stops the list's load indicator.
        if (!hasMore) {
            ToastMaker.showToastShort(mContext, "\u6ca1\u6709\u66f4\u591a\u4e86");
            lv.stopLoadMore();
            return;
        }
        request4Comment();
    }

    /**
     * Keys 9, 25 and 26 show a toast, return to SUBMIT mode and return before the list indicators
     * are stopped. Key 8 also hides the initial loading view.
     */
    @Override
    public void requestFail(int requestKey, String error) {
        dissmissProgressDialog();
        isLoading = false;
        if (8 == requestKey) {
            loading_view.setVisibility(View.GONE);
            ToastMaker.showToastLong(mContext, "\u7f51\u7edc\u94fe\u63a5\u9519\u8bef");
        } else if (9 == requestKey) {
            ToastMaker.showToastLong(mContext, "\u7559\u8a00\u53d1\u9001\u5931\u8d25\uff0c\u7f51\u7edc\u94fe\u63a5\u9519\u8bef");

            commitType = DYPBbsFragment.SUBMIT;
            nick = null;
            return;
        } else if (25 == requestKey) {
            ToastMaker.showToastLong(mContext, "\u7559\u8a00\u5220\u9664\u5931\u8d25\uff0c\u7f51\u7edc\u94fe\u63a5\u9519\u8bef");
            commitType = DYPBbsFragment.SUBMIT;
            nick = null;
            return;
        } else if (26 == requestKey) {
            ToastMaker.showToastLong(mContext, "\u7559\u8a00\u56de\u590d\u5931\u8d25\uff0c\u7f51\u7edc\u94fe\u63a5\u9519\u8bef");
            nick = null;
            commitType = DYPBbsFragment.SUBMIT;
            return;
        } else {
            ToastMaker.showToastLong(mContext, "\u7f51\u7edc\u94fe\u63a5\u9519\u8bef");
        }
        lv.stopRefresh();
        lv.stopLoadMore();
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        loading_view.setVisibility(View.GONE);
        dissmissProgressDialog();
        isLoading = false;
        try {
            int ret = resultJson.getInt("ret");
            if (ret == 0) {
                if (8 == requestKey) {
                    int count = resultJson.getInt("comment_count");
                    DebugLog.d("COMMENT_COUNT", count + "");
                    // For example, a count of 12 marks this as the last page, and the next
                    // load-more only shows a toast.
                    if (count < PAGE_COUNT) {
                        hasMore = false;
                    }
                    JSONArray array = resultJson.getJSONArray("comments");
                    // Page 0 replaces the list, with baseArray passed first to the join when it
                    // exists. Later pages are joined after what is already loaded.
                    if (pageIndex == 0 && baseArray == null) {
                        jsonArray = array;
                        lv.stopRefresh();
                    } else if (baseArray != null && pageIndex == 0) {
                        jsonArray = baseArray;
                        jsonArray = JsonFuns.joinJSONArray(jsonArray, array);
                        lv.stopRefresh();
                    } else if (pageIndex != 0) {
                        jsonArray = JsonFuns.joinJSONArray(jsonArray, array);
                        lv.stopLoadMore();
                    }
                    // pageIndex is not advanced here. getUserScores does that once user info is
                    // resolved, and it also hands jsonArray to the adapter.
                    getUserScores(array);

                } else if (9 == requestKey) {
                    ToastMaker.showToastLong(mContext, "\u7559\u8a00\u6210\u529f!");
                    // With pages 0 and 1 loaded (pageIndex 2): offset 45 is page 1, which is
                    // dropped and fetched again; offset 65 is page 2, which is fetched; offset 10
                    // is page 0, and nothing reloads.
                    int offset = resultJson.optInt("offset");
                    // the new comment is on the last loaded page: drop that page and load it again
                    if (offset / PAGE_COUNT == pageIndex - 1) {
                        delLastPage();
                        pageIndex -= 1;
                        request4Comment();
                    } else if (offset / PAGE_COUNT == pageIndex) {
                        request4Comment();
                    }
                } else if (25 == requestKey) {
                    ToastMaker.showToastLong(mContext, "\u5220\u9664\u6210\u529f!");
                    commitType = DYPBbsFragment.SUBMIT;
                    onRefresh();
                } else if (26 == requestKey) {
                    ToastMaker.showToastLong(mContext, "\u8bc4\u8bba\u6210\u529f!");
                    et_sendmessage.setText("");
                    onRefresh();
                    commitType = DYPBbsFragment.SUBMIT;
                    nick = null;
                }

            } else if (ret == 9) {
                if (25 == requestKey) {
                    commitType = DYPBbsFragment.SUBMIT;
                }
                ToastMaker.showToastLong(mContext, resultJson.optString("msg"));
            } else {
                // isLoading is already false; requestFail shows the toast and resets state for
                // this key.
                requestFail(requestKey, "");
            }
        } catch (JSONException e) {
            ToastMaker.showToastLong(mContext, "\u7f51\u7edc\u94fe\u63a5\u9519\u8bef");
        }

    }


    /**
     * Keeps the entries from index 0 through (pageIndex - 1) * PAGE_COUNT (with pageIndex 2,
     * indices 0 to 30) and shows the trimmed array. If jsonArray is shorter, get throws, and both
     * the array and the adapter stay as they were.
     */
    private void delLastPage() {
        int p = pageIndex - 1;
        int count = p * PAGE_COUNT;
        // Stops a negative count when pageIndex is 0.
        if (count < 0) {
            count = 0;
        }
        JSONArray tmp = new JSONArray();
        try {
            for (int i = 0; i <= count; i++) {
                tmp.put(jsonArray.get(i));
            }
            jsonArray = tmp;
            adapter.setArray(jsonArray, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the profiles of commenters missing from the shared cache, then advances pageIndex.
     * The adapter gets jsonArray when nothing is missing or when the profile request returns ret
     * 0.
     */
    private void getUserScores(JSONArray array) {

        // Application-wide cache of User by uid string, shared with DYPBBS_NickClick and
        // DYPBBS_ItemClick.
        final Map<String, User> map = VelraNoApplication.dypApp.getUserInfos();
        // Every outcome of this request advances pageIndex, so the next load-more asks for the
        // following page. Only ret 0 adds users to the cache.
        RequestHelper helper = new RequestHelper(mContext, RequestKey.REQUEST_GET_INFOS, new RequestCallBackDelegate() {
            @Override
            public void requestFail(int requestKey, String error) {
                pageIndex++;
                ToastMaker.showToastLong(mContext, "\u7f51\u7edc\u94fe\u63a5\u9519\u8bef");
            }

            @Override
            public void requestSuccess(int requestKey, JSONObject resultJson) {
                try {
                    int ret = resultJson.getInt("ret");
                    if (ret == 9) {
                        ToastMaker.showToastLong(mContext, resultJson.getString("msg"));
                        pageIndex++;
                    } else if (ret == 0) {
                        Gson gson = new Gson();
                        // Parses infos into User objects and stores each by uid, replacing any
                        // cached entry with the same uid.
                        List<User> m = gson.fromJson(resultJson.get("infos").toString(), new TypeToken<List<User>>() {
                        }.getType());
                        for (User user : m) {
                            map.put(user.uid, user);
                        }
                        // On a failed key 30 request, pageIndex still advances and the adapter
                        // keeps its previous rows.
                        pageIndex++;
                        adapter.setArray(jsonArray, type);
                    } else {
                        pageIndex++;
                        ToastMaker.showToastLong(mContext, "\u7f51\u7edc\u94fe\u63a5\u9519\u8bef");
                    }
                } catch (Exception e) {
                    pageIndex++;
                    ToastMaker.showToastLong(mContext, "\u7f51\u7edc\u94fe\u63a5\u9519\u8bef");
                }
            }
        });
        helper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        int count = array.length();
        StringBuffer sb = new StringBuffer();
        try {
            for (int i = 0; i < count; i++) {
                // uids are read as ints and turned back into strings to match the map keys, and a
                // missing uid reads as 0. Repeats are kept, so uids 5, 5 and 7 give "5,5,7,".
                if (!map.containsKey(String.valueOf(array.getJSONObject(i).optInt("uid")))) {
                    sb.append(array.getJSONObject(i).optInt("uid")).append(",");
                }
            }
            // When baseArray is null, this line throws and the empty catch skips only the owner
            // check, because the loop has already finished.
            if (!map.containsKey(String.valueOf(baseArray.getJSONObject(0).optInt("uid")))) {
                sb.append(baseArray.getJSONObject(0).optInt("uid")).append(",");
            }
        } catch (Exception e) {

        }
        // Nothing is missing, so no request is made and the list is updated at once.
        if (sb.length() == 0) {

            pageIndex++;
            adapter.setArray(jsonArray, type);
        } else {
            String tmp = sb.toString();
            // Drops the trailing comma: "5,7," is sent as "5,7".
            params.put("users", tmp.substring(0, tmp.length() - 1));
            helper.requestWithParam(params);
        }
    }

    /**
     * Input that is empty or only whitespace just shows a toast. Otherwise commitType picks the
     * action, with obj as the target comment.
     */
    private void send() {
        if (et_sendmessage.getText().toString().trim().equals("")) {
            ToastMaker.showToastLong(mContext, "\u7559\u8a00\u4e0d\u80fd\u4e3a\u7a7a");
        } else {
            switch (commitType) {
                case DYPBbsFragment.SUBMIT:
                    SubmitComment(obj);
                    break;
                case REPLY:
                    replyComment(obj);
                    break;
                case DEL:
                    delComment(obj);
                    break;
            }
        }
    }

    /**
     * POSTs uid, sid, the target key and the trimmed input text. The response is handled by this
     * fragment's requestSuccess or requestFail.
     */
    private void SubmitComment(JSONObject obj) {

        showProgressDialog();
        RequestHelper chatHelper = new RequestHelper(mContext, RequestKey.REQUEST_SUBMIT_COMMENT, this);
        chatHelper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        switch (type) {
            case 1:
                params.put("showid", String.valueOf(id));
                break;
            case 2:
                params.put("fisheryid", String.valueOf(id));
                break;
            case 3:
                params.put("shopid", String.valueOf(id));
                break;
            case 4:
                params.put("activityid", String.valueOf(id));
                break;
        }
        params.put("content", et_sendmessage.getText().toString().trim());
        chatHelper.requestWithParam(params);
    }


    /**
     * Clicks on the user's own uid are ignored. A cached nick takes the place of the given one,
     * and confirming the dialog opens DYPMessageActivity for that user.
     */
    @Override
    public void DYPBBS_NickClick(String uid, String nick) {
        if (uid.equals(UserInfo.getSingleton().getUserID())) {
            return;
        }
        final String oUid = uid;
        Map<String, User> map = VelraNoApplication.dypApp.getUserInfos();
        try {
            if (map.containsKey(uid)) {
                nick = map.get(uid).nick;
            }
        } catch (Exception e) {

        }
        final String oNick = nick;
        new AlertDialog.Builder(mContext).setTitle("\u63d0\u793a").setMessage("\u662f\u5426\u5411[" + oNick + "]\u53d1\u9001\u5c0f\u7eb8\u6761?").setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent it1 = new Intent(mContext, DYPMessageActivity.class);
                // Long.parseLong throws NumberFormatException if uid is not numeric.
                it1.putExtra("TAG_OUID", Long.parseLong(oUid));
                it1.putExtra("TAG_ONICK", oNick);
                startActivity(it1);
            }
        }).setNegativeButton("\u5426", null).show();
    }

    /**
     * Unlike SubmitComment, sends no sid. If obj has no commentid, the exception is printed and
     * the request goes out without it.
     */
    private void delComment(JSONObject obj) {
        showProgressDialog();
        RequestHelper chatHelper = new RequestHelper(mContext, RequestKey.REQUEST_DEL_COMMENT, this);
        chatHelper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        switch (type) {
            case 1:
                params.put("showid", String.valueOf(id));
                break;
            case 2:
                params.put("fisheryid", String.valueOf(id));
                break;
            case 3:
                params.put("shopid", String.valueOf(id));
                break;
            case 4:
                params.put("activityid", String.valueOf(id));
                break;
        }
        try {
            params.put("commentid", obj.getString("commentid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        chatHelper.requestWithParam(params);
    }

    /**
     * Deletes at once without going through send(), so the input text is not checked. DEL stays
     * set until a delete response sets it back.
     */
    @Override
    public void DYPBBS_DelComment(JSONObject obj) {
        this.obj = obj;
        commitType = DEL;

        delComment(obj);
    }

    /**
     * Only records the reply target and readies the input; nothing is sent until send().
     */
    @Override
    public void DYPBBS_ReplyComment(JSONObject obj, String commentId, int offset, String nick) {
        this.obj = obj;
        this.offset = offset;
        this.commentId = commentId;
        commitType = REPLY;
        this.nick = nick;
        setEditViewStat();

    }


    /**
     * POSTs uid, the target key, commentId, offset and the formatted reply text, with no sid.
     */
    private void replyComment(JSONObject obj) {
        showProgressDialog();
        RequestHelper chatHelper = new RequestHelper(mContext, RequestKey.REQUEST_REPLY_COMMENT, this);
        chatHelper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        switch (type) {
            case 1:
                params.put("showid", String.valueOf(id));
                break;
            case 2:
                params.put("fisheryid", String.valueOf(id));
                break;
            case 3:
                params.put("shopid", String.valueOf(id));
                break;
            case 4:
                params.put("activityid", String.valueOf(id));
                break;
        }
        params.put("commentid", commentId);
        String chatTxt = et_sendmessage.getText().toString().trim();
        // With empty trimmed text, no request is sent.
        if (chatTxt.equals("")) {
            ToastMaker.showToastLong(mContext, "\u8bc4\u8bba\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
        } else {
            // The content is a fixed prefix, the target's nick and a separator, followed by the
            // typed text.
            params.put("content", "\u56de\u590d " + nick + "\uff1a" + chatTxt);
            params.put("offset", offset + "");
            chatHelper.requestWithParam(params);
        }
    }

    /**
     * Clears the input and forces the soft keyboard open, so the reply is typed from scratch.
     */
    private void setEditViewStat() {
        et_sendmessage.requestFocus();
        et_sendmessage.setFocusableInTouchMode(true);
        et_sendmessage.setHint("");
        et_sendmessage.setText("");
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(et_sendmessage, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Switches to reply mode for the clicked comment and prefers the cached nick for its uid.
     * Unlike DYPBBS_ReplyComment, this leaves offset as it was.
     */
    @Override
    public void DYPBBS_ItemClick(JSONObject obj) {
        this.obj = obj;
        commentId = obj.optString("commentid", null);
        nick = obj.optString("nick", null);
        // optInt gives 0 when uid is missing or not numeric, so the lookup uses the key "0".
        User user = VelraNoApplication.dypApp.getUserInfos().get(String.valueOf(obj.optInt("uid")));
        if (user != null) {
            nick = user.nick;
        }
        commitType = REPLY;
        setEditViewStat();
    }


    /**
     * Created on first use and reused by every later write.
     */
    ProgressDialog progDialog = null;

    private void showProgressDialog() {
        if (progDialog == null)
            progDialog = new ProgressDialog(getActivity());
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage("\u6570\u636e\u63d0\u4ea4\u4e2d\n");
        progDialog.show();
    }

    /**
     * Does nothing if no dialog was ever created.
     */
    private void dissmissProgressDialog() {
        if (progDialog != null)
            progDialog.dismiss();
    }

}
