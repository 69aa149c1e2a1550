/*
 * Wraps startup and shutdown of the Baidu navigation engine behind a process-wide singleton. init
 * stores the context that stop later passes to uninitEngine, so init must run before stop;
 * getSingleton alone creates an instance but leaves that context unset. startInit starts the
 * engine with the external-storage root as its directory. It logs the engine's start, success and
 * failure events and the result of the key check.
 */
package com.velrano.baidu.map;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;

public class BaiduNavManager {
    /**
     * Static and shared by every instance. Only init assigns it.
     */
    private static Context mContext;
    private static BaiduNavManager singleton = null;

    private BaiduNavManager(){

    }
    /**
     * Each call replaces the singleton with a fresh instance.
     */
    public static void init(Context ctx){
        mContext = ctx;
        singleton = new BaiduNavManager();
    }
    public static BaiduNavManager getSingleton(){
        if(null == singleton){
            singleton = new BaiduNavManager();
        }
        return singleton;
    }

    public void startInit(Activity act){
        BaiduNaviManager.getInstance().initEngine(act,
                getSdcardDir(), mNaviEngineInitListener,
                new LBSAuthManagerListener() {
                    @Override
                    public void onAuthResult(int result, String msg) {
                        // A result of 0 logs a passed key check. Any other value logs a failure
                        // message followed by the SDK's msg.
                        String str = null;
                        if (0 == result) {
                            str = "key校验成功!";
                        } else {
                            str = "key校验失败, " + msg;
                        }
                        Log.w("MM", "" + str);
                    }
                });
    }

    public void stop(){
        BaiduNaviManager.getInstance().uninitEngine(mContext);
    }
    private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
        public void engineInitSuccess() {
            Log.e("MM", "success");
        }

        public void engineInitStart() {
            Log.e("MM", "init start");
        }

        public void engineInitFail() {
            Log.e("MM", "init fail");
        }
    };


    /**
     * Returns null when external storage is not mounted, and startInit passes that null straight
     * to initEngine.
     */
    private String getSdcardDir() {
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }
}
