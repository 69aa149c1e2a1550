package com.velrano.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrano.Splash;
import com.velrano.bean.HasNewMessage;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPController;
import com.velrano.pages.DYPMessageActivity;
import com.velrano.pages.DYPWebViewActivity;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.squareup.otto.BusProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUitl {

    //个推 message type  = 0
    public static final int XIAOZHITIAO = 0;

    /**
     * 个推推送消息Type值
     */
    //收藏的作品有评论
    public static final int SHOW_IS_COMMENTED = 1;
    //收藏的渔具有评论
    public static final int FISHY_IS_COMMENTED = 2;
    //收藏的作品有回复
    public static final int SHOW_IS_REPLYED = 3;
    //收藏的渔具有回复
    public static final int FISHY_IS_REPLYED = 4;
    //收藏的店铺有评论
    public static final int SHOP_IS_COMMENTED = 5;
    //收藏的活动有评论
    public static final int MY_ACTIVITY_IS_COMMENTED = 6;
    //收藏的店铺有回复
    public static final int SHOP_IS_REPLYED = 7;

    //收藏的活动有回复
    public static final int MY_ACTIVITY_IS_REPLYED = 8;

    //系统消息
    public static final int SYSTEM_MSG = 9;

    //活动新发布作品
    public static final int ACTIVITY_HAS_NEW_SHOW = 10;
    // 活动已有新评论
    public static final int ACTIVITY_HAS_NEW_COMMENTED = 11;
    /**
     * Routed the same way as SHOW_IS_COMMENTED: it opens the show page for the payload's "id".
     */
    public static final int ACTIVITY_HAS_SECRET_SHOW = 12;

    /**
     * The count refresh runs even when msg is null; only the page opening needs a message.
     */
    public static void handlerPushMsg(Context context, String msg) {

        request4GetMsg(context);

        if (msg != null) {

            showNotification(context, msg);

        }
    }

    /**
     * Sends a GET with check_only=1 under RequestKey.REQUEST_SMSG_LIST. On success it posts a
     * HasNewMessage holding "smsg_count", and optInt makes that 0 when the field is absent.
     * Failures are ignored, so subscribers simply receive no event.
     */
    static void request4GetMsg(final Context ctx) {
        RequestHelper msgHelper = new RequestHelper(ctx, RequestKey.REQUEST_SMSG_LIST,
                new RequestCallBackDelegate() {

                    @Override
                    public void requestSuccess(int requestKey, JSONObject resultJson) {

                        BusProvider.getDefault()
                                .post(new HasNewMessage(resultJson.optInt("smsg_count")));

                    }

                    @Override
                    public void requestFail(int requestKey, String failJson) {

                    }

                });
        msgHelper.reqMethod = METHOD.GET;

        DYPRequstParams params = new DYPRequstParams();

        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("check_only", "1");

        msgHelper.requestWithParam(params);
    }

    /**
     * The method builds no notification itself; each branch opens a page right away, either
     * through ctx.startActivity or a DYPController helper. A payload without an integer "type"
     * throws JSONException and lands on the home page.
     */
    private static void showNotification(Context ctx, String msg) {
        try {
            JSONObject obj = new JSONObject(msg);

            int type = obj.getInt("type");

            //打开 那一页, 什么页

            Intent intent = new Intent();
            // This intent is launched only in the XIAOZHITIAO branch, so SINGLE_TOP affects only
            // that case.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            //设置通知点击
            switch (type) {

                case SHOW_IS_COMMENTED:// 作品有评论
                case SHOW_IS_REPLYED://作品有回复
                case ACTIVITY_HAS_SECRET_SHOW:
                    DYPController.startOneShowPage(ctx, obj.getString("id"), true);
                    break;
                case FISHY_IS_COMMENTED:// 收藏的渔具 有评论
                case FISHY_IS_REPLYED:// 收藏的渔具 有回复
                    // The second argument differs per branch: 2 for the gear types, 3 for the shop
                    // types and 4 for the activity types. The title and the empty "[]" image list
                    // are fixed, and the current user's ID is passed last.
                    DYPController.startOneCommentPage(ctx, 2, obj.getString("id"),//pid
                            "评论",//title
                            "[]",//imgs
                            UserInfo.getSingleton().getUserID(), true);//r:uid
                    break;
                case SHOP_IS_COMMENTED:// 收藏的店铺 有评论
                case SHOP_IS_REPLYED:// 收藏的店铺 有回复
                    DYPController.startOneCommentPage(ctx, 3, obj.getString("id"),//pid
                            "评论",//title
                            "[]",//imgs
                            UserInfo.getSingleton().getUserID(), true);//r:uid
                    break;
                case MY_ACTIVITY_IS_COMMENTED:// 我的活动 有评论
                case MY_ACTIVITY_IS_REPLYED:// 我的活动 有回复
                    DYPController.startOneCommentPage(ctx, 4, obj.getString("id"),//pid
                            "评论",//title
                            "[]",//imgs
                            UserInfo.getSingleton().getUserID(), true);//r:uid
                    break;

                case XIAOZHITIAO:
                    // The note sender's ID must be a decimal long held in the "id" string. The
                    // nickname shown is a fixed label.
                    long uid = Long.parseLong(obj.getString("id"));
                    String nick = "小纸条";
                    intent.setClass(ctx, DYPMessageActivity.class);
                    intent.putExtra("TAG_OUID", uid);
                    intent
                            .putExtra("TAG_ONICK", nick);
                    // A receiver context is not an Activity, and Android requires NEW_TASK to
                    // start an activity from such a context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    break;

                case SYSTEM_MSG:
                    String url = obj.getString("data");
                    if (url.startsWith("dyp://open/show/")) {
                        url = url.substring(url.lastIndexOf("/") + 1);
                        DYPController.startOneShowPage(ctx, url, true);
                    } else if (url.startsWith("dyp://open/fishery/")) {
                        url = url.substring(url.lastIndexOf("/") + 1);
                        DYPController.startOneFisheryPage(ctx, url, "0", true);
                    } else if (url.startsWith("dyp://open/shop/")) {
                        url = url.substring(url.lastIndexOf("/") + 1);
                        DYPController.startOneShopPage(ctx, url, true);
                    } else if (url.startsWith("dyp://open/activity/")) {
                        url = url.substring(url.lastIndexOf("/") + 1);
                        DYPController.startOneActPage(ctx, url, true);
                    } else if (url.startsWith("dyp://open/url/")) {
                        // For the url prefix only the prefix itself is stripped, so everything
                        // after it, slashes included, is passed unchanged as the "url" extra.
                        Intent wintent = new Intent(ctx, DYPWebViewActivity.class);
                        wintent.putExtra("url", url.substring("dyp://open/url/".length()));
                        wintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(wintent);
                    } else
                        openHomePage(ctx);
                    break;
                case ACTIVITY_HAS_NEW_SHOW:
                    DYPController.startOneShowPage(ctx, obj.getString("id"), true);
                    break;
                case ACTIVITY_HAS_NEW_COMMENTED:
                    DYPController.startOneActPage(ctx, obj.getString("id"), true);
                    break;

                // Any type without its own case opens the home page.
                default:
                    openHomePage(ctx);
                    break;
            }

        } catch (JSONException e) {
            // A JSONException from any branch, such as a missing "id" or "data", also falls back
            // to the home page.
            e.printStackTrace();
            openHomePage(ctx);
            Log.e("MM", "推送点击 error :" + e.getMessage());
        }
    }

    /**
     * Starts Splash in a new task with CLEAR_TOP, so if a Splash instance already exists in that
     * task, the activities above it are cleared. Any exception thrown by startActivity is
     * swallowed.
     */
    private static void openHomePage(Context ctx) {
        try {
            Intent itHome = new Intent(ctx, Splash.class);
            itHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            itHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(itHome);
        } catch (Exception e) {

        }
    }

}
