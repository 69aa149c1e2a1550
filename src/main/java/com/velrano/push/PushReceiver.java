/*
 * Receives push-service broadcasts and acts on the integer "action" extra. Action 10001 turns the
 * payload bytes into a string and hands it to PushUitl.handlerPushMsg. Action 10002 compares the
 * reported client ID with the copy kept in default shared preferences under "gt_cid". When they
 * differ, it posts the new ID to the server together with the current user's uid and sid. The
 * preference is written only after the server answers with ret 0, so a failed upload keeps the old
 * value and the next client-ID broadcast sends it again.
 */
package com.velrano.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrano.local.UserInfo;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        switch (bundle.getInt("action")) {

            case 10001:
                // 获取透传(payload)数据
                byte[] payload = bundle.getByteArray("payload");

                if (payload != null) {

                    // The bytes are decoded with the platform default charset.
                    String data = new String(payload);
                    Log.e("MM", "on push:" + data);
                    PushUitl.handlerPushMsg(context, data);

                }

                break;

            case 10002:
                // 获取ClientID(CID)，有变化时上传到服务器并与当前用户关联
                String new_cid = bundle.getString("clientid");
                // "-1" is the default when nothing has been stored yet, so the first client ID
                // that arrives always differs from it and is uploaded.
                String old_cid = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("gt_cid", "-1");
                Log.e("MM", "clientid==" + new_cid + " old:" + old_cid);
                // A null client ID also counts as different from the stored value and is sent.
                if (!old_cid.equals(new_cid)) {

                    syncCid(context, new_cid);

                }
                break;

            default:
                break;
        }

    }

    private void syncCid(final Context context, final String new_cid) {
        RequestHelper changeNickHelper = new RequestHelper(context,
                13, new RequestCallBackDelegate() {

            @Override
            public void requestFail(int requestKey, String failJson) {
                Log.e("MM", "synccid : error : " + failJson);
            }

            @Override
            public void requestSuccess(int requestKey,
                                       JSONObject resultJson) {
                try {
                    Log.e("MM", resultJson.toString());
                    // Only ret 0 counts as success; any other value leaves the stored ID
                    // unchanged. A reply without "ret" throws JSONException, which is only logged.
                    if (resultJson.getInt("ret") == 0) {
                        PreferenceManager
                                .getDefaultSharedPreferences(context).edit()
                                .putString("gt_cid", new_cid).commit();
                        Log.e("MM", "synccid ok new_cid : "
                                + resultJson.toString());
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

        });

        changeNickHelper.reqMethod = METHOD.POST;

        DYPRequstParams params = new DYPRequstParams();

        // uid and sid are read from the UserInfo singleton when the broadcast is handled, so the
        // client ID is tied to whoever is logged in at that moment.
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("gt_cid", new_cid);

        changeNickHelper.requestWithParam(params);
    }

}
