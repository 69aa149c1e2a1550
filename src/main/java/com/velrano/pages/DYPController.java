/*
 * Static helpers that build and start intents for the app's detail screens. Each helper fills the
 * extra keys that the target activity reads. Overloads without a newTask argument pass false.
 * FLAG_ACTIVITY_NEW_TASK is needed when the caller's Context is not an Activity, because Android
 * refuses to start an activity from a non-Activity context without it.
 */
package com.velrano.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class DYPController {

    public static void startOneCommentPage(Context mContext, int type, String act_id, String title, String baseArray, String owner_uid) {
        startOneCommentPage(mContext, type, act_id, title, baseArray, owner_uid, false);
    }

    /***
     * @param newTask   是否另起一个任务栈
     */
    public static void startOneCommentPage(Context mContext, int type, String act_id, String title, String baseArray, String owner_uid, boolean newTask) {
        // The extras use DYPCommentsActivity's public keys, plus the literal "type" that its
        // getCustomView reads.
        Intent intent = new Intent(mContext, DYPCommentsActivity.class);
        intent.putExtra("type", type);
        intent.putExtra(DYPCommentsActivity.param_theId, act_id);
        intent.putExtra(DYPCommentsActivity.param_title, title);
        intent.putExtra(DYPCommentsActivity.param_baseArray, baseArray);
        intent.putExtra(DYPCommentsActivity.param_owner_uid, owner_uid);
        // Callers outside an Activity, such as a service or the application context, must pass
        // true here or startActivity will fail.
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Delegates with newTask false, so the caller's Context must be an Activity.
     */
    public static void startOneActSHowPage(Context mContext, String actid, boolean showActDetail) {
        startOneActShowPage(mContext, actid, false, showActDetail);
    }

    public static void startOneActShowPage(Context mContext, String actid, boolean newTask, boolean showActDetail) {
        Intent intent = new Intent(mContext, DYPActivityShow.class);
        // These keys must match what DYPActivityShow reads: the activity id string in initData and
        // the boolean detail flag in initView.
        intent.putExtra(DYPActivityShow.ACT_ID, actid);
        intent.putExtra(DYPActivityShow.SHOW_ACT_DETAIL, showActDetail);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static void startOneActPage(Context mContext, String actid) {
        startOneActPage(mContext, actid, false);
    }

    public static void startOneActPage(Context mContext, String actid, boolean newTask) {
        Intent intent = new Intent(mContext, DYPACTInfoActivity.class);
        // "TAG_ACT_ID" is the same key that DYPActivityShow uses when it opens DYPACTInfoActivity.
        intent.putExtra("TAG_ACT_ID", actid);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static void startOneShopPage(Context mContext, String shopId) {
        startOneShopPage(mContext, shopId, false);
    }

    public static void startOneShopPage(Context mContext, String showId, boolean newTask) {
        Intent intent = new Intent(mContext, DYPShopInfoNewActivity.class);
        // The shop id is passed under "TAG_SHOP_ID". The parameter is named showId, but it holds
        // the shop id.
        intent.putExtra("TAG_SHOP_ID", showId);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static void startOneShowPage(Context mContext, String showId) {
        startOneShowPage(mContext, showId, false);
    }

    public static void startOneShowPage(Context mContext, String showId, boolean newTask) {
        Intent intent = new Intent(mContext, DYPOneShowActivity.class);
        intent.putExtra("show_id", showId);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static void startOneFisheryPage(Context mContext, String fisheryId) {
        // A null charge_type becomes "0" in the full overload.
        startOneFisheryPage(mContext, fisheryId, null, false);
    }

    public static void startOneFisheryPage(Context mContext, String fisheryId, String charge_type) {
        startOneFisheryPage(mContext, fisheryId, charge_type, false);
    }

    public static void startOneFisheryPage(Context mContext, String fisheryId, String charge_type, boolean newTask) {

        // A null or empty charge type is sent as "0", so the target activity always receives a
        // non-empty string.
        String s = TextUtils.isEmpty(charge_type) ? "0" : charge_type;

        Intent intent = new Intent(mContext, DYPFisheryInfoNewActivity.class);
        // The fishery id is sent under the "TAG_ACT_ID" key, not a fishery-specific one.
        intent.putExtra("TAG_ACT_ID", fisheryId);
        intent.putExtra("TAG_FISHERY_ID_CHARGE_TYPE", s);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static void startFootActivity(Context mContext, long uid, String nick) {
        Intent intent = new Intent(mContext, DYPFootActivity.class);
        intent.putExtra("TAG_FOOT_UID", uid);
        intent.putExtra("TAG_FOOT_NICK", nick);
        // Unlike the other helpers, this one adds the new-task flag automatically whenever the
        // Context is not an Activity, instead of relying on a caller argument.
        if (!(mContext instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
