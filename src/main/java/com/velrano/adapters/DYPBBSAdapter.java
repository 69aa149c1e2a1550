/*
 * Binds a JSON array of forum posts into list rows, where row 0 is the opening post and later rows
 * are numbered comments, each with avatar, name and badge icons, time, emoji-converted text and
 * nested replies. Binding row 0 in getView stores its uid in louzhu, which getSpanString and the
 * delete-button logic then compare against. The post type given to setArray picks the owner badge,
 * the first row's "how to" link, and whether the first row shows its time. Clicks on names,
 * delete, reply and nested replies are passed to the DYPBBSAdapterCallback when one is set.
 */
package com.velrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrano.VelraNoApplication;
import com.velrano.R;
import com.velrano.bean.User;
import com.velrano.callback.DYPBBSAdapterCallback;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPWebViewActivity;
import com.velrano.util.DYP;
import com.velrano.util.ImageLocalCache;
import com.velrano.util.LvlAndScoreUitl;
import com.velrano.view.VerticalImageSpan;
import com.example.facedemo.FaceConversionUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPBBSAdapter extends BaseAdapter {

    Context mContext;
    JSONArray array;
    /**
     * Taken from the application once here and looked up by uid on every bind, for the first row's
     * nickname and for each poster's level icon.
     */
    Map<String, User> userInfos;
    SimpleDateFormat format;
    DYPBBSAdapterCallback callback;

    public final static int BBS_TYPE_SHOW = 1;
    public final static int BBS_TYPE_FISHERY = 2;
    public final static int BBS_TYPE_SHOP = 3;
    public final static int BBS_TYPE_ACTIVITY = 4;
    /**
     * Stays 0 until setArray is called, and 0 matches none of the BBS_TYPE constants: rows then
     * take the non-show branch, and getSpanString adds no owner badge.
     */
    int type = 0; // 帖子类型

    String louzhu = ""; // 楼主ID
    /**
     * Keyed by post type and filled only for activity, shop and fishery posts; the show type has
     * no entry because its first row never shows the link.
     */
    Map<Integer, String> how_to = new HashMap<Integer, String>();
    Map<Integer, String> how_to_url = new HashMap<Integer, String>();

    public DYPBBSAdapter(Context c, JSONArray array, DYPBBSAdapterCallback listener) {
        mContext = c;
        callback = listener;
        this.array = array;
        userInfos = VelraNoApplication.dypApp.getUserInfos();
        // Minute precision, using the device's default locale and time zone.
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        how_to.put(BBS_TYPE_ACTIVITY, "如何成为组织者？");
        how_to.put(BBS_TYPE_SHOP, "如何成为渔具店主？");
        how_to.put(BBS_TYPE_FISHERY, "如何成为钓场主？");

        how_to_url.put(BBS_TYPE_ACTIVITY, DYP.URL_HOW_TO_GET_ZUZHI);
        how_to_url.put(BBS_TYPE_SHOP, DYP.URL_HOW_TO_GET_SHOP);
        how_to_url.put(BBS_TYPE_FISHERY, DYP.URL_LVL_HOW_TO_GET_FISHEY);
    }

    /** 设置楼主的UID */
    public void setLouZhuUid(String uid) {
        // Mapping null to an empty string keeps the later louzhu.equals(...) calls from being made
        // on null.
        louzhu = (uid == null) ? "" : uid;
    }

    /**
     * Type and data are set together because row layout, badges and the how-to link all depend on
     * the type; notifyDataSetChanged makes the list rebind with both.
     */
    public void setArray(JSONArray array, int type) {
        this.type = type;
        this.array = array;
        notifyDataSetChanged();
    }

    public void setListerner(DYPBBSAdapterCallback listener) {
        callback = listener;
    }

    @Override
    public int getCount() {
        return (null == array) ? 0 : array.length();
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        if (null != array) {
            try {
                // A position outside the array raises JSONException, which is swallowed, so the
                // method returns null.
                o = array.get(position);
            } catch (JSONException e) {

            }
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // Recycled rows keep state from the row they last showed, so the code below resets the
            // visibilities and listeners it changes, starting with hiding the replies container.
            if (convertView == null) {
                LayoutInflater layoutInflator = LayoutInflater.from(mContext);
                convertView = layoutInflator.inflate(R.layout.item_bbs, parent, false);
            }

            ImageView head = (ImageView) convertView.findViewById(R.id.head);
            TextView tv_username = (TextView) convertView.findViewById(R.id.ibbs_username_tv);
            TextView tv_time = (TextView) convertView.findViewById(R.id.ibbs_time_tv);
            TextView tv_index = (TextView) convertView.findViewById(R.id.ibbs_index_tv);
            TextView tv_comment = (TextView) convertView.findViewById(R.id.ibbs_comment_tv);
            TextView tv_del = (TextView) convertView.findViewById(R.id.ibbs_del_tv);
            TextView tv_reply = (TextView) convertView.findViewById(R.id.ibbs_reply_tv);
            LinearLayout comments = (LinearLayout) convertView.findViewById(R.id.comments);
            TextView tv_how_to = (TextView) convertView.findViewById(R.id.how_to);
            comments.setVisibility(View.GONE);

            final JSONObject obj = array.getJSONObject(position);
            final String nick = obj.getString("nick");
            final String uid = obj.getString("uid");
            final String commentId = obj.getString("commentid");
            // Louzhu is only updated when row 0 is bound; the owner checks in this and later rows
            // use whatever uid that binding stored.
            if (0 == position) {
                setLouZhuUid(uid);
            }

            /* 钓场、渔具店、活动帖的首楼没有用户ID时，楼主显示固定头像 */
            if ((type == BBS_TYPE_FISHERY
                    || type == BBS_TYPE_SHOP || type == BBS_TYPE_ACTIVITY)
                    && position == 0
                    && (null == uid || "0".equals(uid))) {
                head.setImageResource(R.drawable.ic_launcher);
            } else {
                // The avatar URL is the user base URL, then the uid, then "/1m1.jpg"; uid "42"
                // gives base + "42/1m1.jpg".
                String url = UserInfo.getSingleton().getUserUrlBase() + uid + "/1m1.jpg";
                ImageLocalCache.getSingleton().loadImageSmall(url, head);
            }

            // Show posts label the first row 楼主 and later rows with their position, and leave the
            // time visible.
            if (type == BBS_TYPE_SHOW) {
                if (0 == position) {
                    tv_index.setText("楼主");
                } else {
                    tv_index.setText("" + position);
                }
            } else {
                if (0 == position) {
                    // On other post types the first row swaps its time for the how-to link, whose
                    // text and target URL both come from the maps keyed by the current type.
                    tv_time.setVisibility(View.GONE);
                    tv_how_to.setVisibility(View.VISIBLE);
                    tv_how_to.setText(how_to.get(Integer.valueOf(type)));
                    tv_how_to.setClickable(true);
                    tv_how_to.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, DYPWebViewActivity.class);
                            intent.putExtra("url", how_to_url.get(Integer.valueOf(type)));
                            mContext.startActivity(intent);
                        }
                    });
                    tv_index.setText("楼主");
                } else {
                    tv_how_to.setVisibility(View.GONE);
                    tv_time.setVisibility(View.VISIBLE);
                    tv_index.setText("" + position);
                }
            }

            // The viewer's own rows get delete instead of reply, and the row click is cleared so a
            // reply listener left by a recycled view does not fire.
            if (uid.equals(UserInfo.getSingleton().getUserID())) {
                tv_del.setVisibility(View.VISIBLE);
                tv_reply.setVisibility(View.GONE);
                convertView.setOnClickListener(null);
            } else {
                tv_del.setVisibility(View.GONE);
                tv_reply.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        replyComment(obj, commentId, position - 1, nick);
                    }
                });
            }

            // 如果是楼主的话，能删除自己的所有评论，和楼层的帖子
            if (UserInfo.getSingleton().getUserID().equals(louzhu)) {
                tv_del.setVisibility(View.VISIBLE);
            }

            // 首楼不显示删除和回复
            if (position == 0) {
                tv_del.setVisibility(View.GONE);
                tv_reply.setVisibility(View.GONE);
            }

            tv_username.setText(nick);

            // 非鱼圈帖子的首楼使用本地用户信息中的昵称
            if (type != BBS_TYPE_SHOW) {
                if (position == 0) { /* 是楼主 */
                    // Without a local User entry the nickname from the JSON stays.
                    User user = userInfos.get(uid);
                    if (null != user) {
                        tv_username.setText(user.nick);
                    }
                }
            }

            // Appends the badge string from getSpanString: the owner gets an identity icon then a
            // level icon, others only a level icon if their User is known.
            tv_username.append(getSpanString(uid));

            // create_time is in seconds and Date needs milliseconds, so 1500 becomes 1,500,000.
            long timeStamp = obj.getLong("create_time") * 1000L;
            tv_time.setText(format.format(new Date(timeStamp)));

            String contentTxt = obj.getString("content");
            // Only space characters are stripped before the empty test, so "   " gets the
            // placeholder while text of tabs or newlines does not; this applies only to show
            // posts.
            if (type == BBS_TYPE_SHOW && contentTxt.replaceAll(" ", "").equals("")) {
                contentTxt = "楼主很懒,啥都没写哦!";
            }
            // Emoji codes in the text are turned into image spans by FaceConversionUtil.
            tv_comment.setText(convert(contentTxt));

            tv_username.setClickable(true);
            tv_username.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != callback) {
                        callback.DYPBBS_NickClick(uid, nick);
                    }
                }
            });

            tv_del.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    delComment(obj);
                }
            });

            tv_reply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    replyComment(obj, commentId, position - 1, nick);
                }
            });

            // Replies arrive as a string holding a JSON array whose element 0 is the comment
            // itself, so a length of 1 or less means no replies to show; the first row never shows
            // replies.
            if (0 < position && obj.has("replies")) {
                String tmp = obj.optString("replies");
                JSONArray replies = new JSONArray(tmp);
                if (replies.length() <= 1) {
                    comments.setVisibility(View.GONE);
                } else {
                    comments.setVisibility(View.VISIBLE);
                    comments.removeAllViews();
                    // Rebuilt from scratch with 2 px padding, and position - 1 is passed as the
                    // floor offset, so row 1 reports offset 0.
                    comments.addView(add(mContext, replies.length() - 1, 2, obj, replies, commentId, position
                            - 1));
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
        return convertView;
    }

    private SpannableString convert(String s) {
        return FaceConversionUtil.getInstace().getExpressionString(mContext, s);
    }

    private SpannableString getSpanString(String uid) {
        // 楼主名字后显示身份图标，之后显示等级图标
        SpannableString ss; // 3个空格位置
        // Three spaces act as icon slots: for the owner, slot 0 holds the identity icon and slot 2
        // the level icon; for anyone else the level icon sits in slot 1.
        if (louzhu.equals(uid)) {
            ss = new SpannableString("   ");
            Drawable d = null;
            switch (type) {
                case BBS_TYPE_ACTIVITY:
                    d = mContext.getResources().getDrawable(R.drawable.ic_zuzhi);
                    break;
                case BBS_TYPE_FISHERY:
                    d = mContext.getResources().getDrawable(R.drawable.ic_diaochang);
                    break;
                case BBS_TYPE_SHOP:
                    d = mContext.getResources().getDrawable(R.drawable.ic_dianzhu);
                    break;
                case BBS_TYPE_SHOW:
                    d = mContext.getResources().getDrawable(R.drawable.ic_louzhu);
                    break;
            }
            if (null != d) {
                // 这一步必须要做,否则不会显示.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                VerticalImageSpan span = new VerticalImageSpan(d);
                ss.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            ss = new SpannableString("   ");
        }
        User user = userInfos.get(uid);
        if (null != user) {
            // The level picture is chosen from the user's score by LvlAndScoreUitl; setBounds is
            // needed for the same reason as above.
            Drawable d = mContext.getResources().getDrawable(LvlAndScoreUitl.getLvlPic(user.score));
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            VerticalImageSpan span = new VerticalImageSpan(d);
            if (louzhu.equals(uid)) {
                ss.setSpan(span, 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ss.setSpan(span, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    /**
     * Builds a vertical layout with one inflated row per reply, skipping index 0 because it is the
     * comment itself, and hides the divider on the last row. A reply whose JSON fails to parse
     * still adds its row, left unfilled.
     */
    private LinearLayout add(Context context, int count, int pad, final JSONObject obj, JSONArray replies,
            final String commentId, final int offset) {
        /** 创建要放置控件的LinearLayout对象 */
        LinearLayout layout = new LinearLayout(context);
        // 设置垂直放置控件
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        int len = replies.length();
        for (int j = 1; j < len; j++) { // 0为评论本身
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.add, null);
            rl.setClickable(true);
            TextView content = (TextView) rl.findViewById(R.id.content);
            TextView time = (TextView) rl.findViewById(R.id.time);
            TextView reply = (TextView) rl.findViewById(R.id.reply);
            if (j == len - 1) {
                rl.findViewById(R.id.line).setVisibility(View.GONE);
            }

            try {
                final JSONObject json = replies.getJSONObject(j);
                final String nick = json.getString("nick");
                final String uid = json.getString("uid");
                // Shows the nickname in blue, then the badge icons, a space, and the reply text
                // with emoji converted.
                content.setText(Html.fromHtml("<font color='#1993E9'>" + nick + "</font>"));
                content.append(getSpanString(json.getString("uid")));
                content.append(" ");
                content.append(convert(json.optString("content")));

                long timeStamp = json.getLong("create_time") * 1000L;
                time.setText(format.format(new Date(timeStamp)));

                // Own replies get no reply button and no row click, matching the top-level rows.
                if (uid.equals(UserInfo.getSingleton().getUserID())) {
                    reply.setVisibility(View.GONE);
                    rl.setOnClickListener(null);
                } else {
                    reply.setVisibility(View.VISIBLE);
                    reply.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The callback receives the reply's own JSON but the parent's
                            // commentId and floor offset, so a reply to a reply stays under the
                            // same comment.
                            replyComment(json, commentId, offset, nick);
                        }
                    });
                    rl.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            replyComment(json, commentId, offset, nick);
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            layout.addView(rl);
        }
        return layout;
    }

    /**
     * Does nothing while no callback is set; delComment behaves the same way.
     */
    protected void replyComment(final JSONObject obj, String commentId, final int offset, final String nick) {
        if (null != callback) {
            callback.DYPBBS_ReplyComment(obj, commentId, offset, nick);
        }
    }

    protected void delComment(JSONObject obj) {
        if (null != callback) {
            callback.DYPBBS_DelComment(obj);
        }
    }
}
