/*
 * Runs the launch screen: it loads the bundled config asset, registers a new account or logs in
 * with stored credentials, and chains follow-up requests before opening the home activity. Every
 * request reports back to this activity, and requestSuccess and requestFail branch on the request
 * key. The fields isReg, favCount, isUpdateConfig, isUpdateRegion and regionVerson carry state
 * between those callbacks. The successful paths end in finishSplash, which starts the home screen
 * and closes this one.
 */
package com.velrano;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.velrano.local.LocalJsonDataMaker;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPHomeActivity;
import com.velrano.util.DeviceUtil;
import com.velrano.util.LocalUserFile;
import com.velrano.util.LocationUtil;
import com.velrano.util.MathUtil;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity implements RequestCallBackDelegate {
    /**
     * Request keys for the config and region-data downloads. They are handed to RequestHelper like
     * the RequestKey constants so both callbacks can tell these answers apart.
     */
    static final int TAG_GET_CONFIG = 9990;
    static final int TAG_GET_REGION_INFO = 9988;
    /**
     * Credentials read from LocalUserFile in onCreate and replaced by the server's values after a
     * successful login; null or empty means there is no account yet.
     */
    String uid;
    String pwd;
    /**
     * Counts answered favourite requests, whether they succeeded or failed. afterGetFav runs once
     * it reaches 3, one for each request that downloadFavs sends.
     */
    int favCount = 0;
    /**
     * Region data version announced by the latest config. It is stored next to the region data
     * only once TAG_GET_REGION_INFO succeeds.
     */
    String regionVerson;
    /**
     * Set when the server's region or config version differs from the stored one. afterGetFav
     * reads them to pick the next download.
     */
    boolean isUpdateRegion = false;
    boolean isUpdateConfig = false;
    boolean updateConfigSuccess = false;
    boolean updateRegionDataSuccess = false;
    /**
     * Order matters here. initConfig runs before the default seeding below, so on a first run,
     * when no tag version is stored, the default tag data overwrites the tag_data just read from
     * the asset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化个推推送
        PushManager.getInstance().initialize(getApplicationContext());
        initConfig();
        ShareSDK.initSDK(this);
        setContentView(R.layout.splash);

        // Any failure reading the stored file counts as having no account, which leads to the
        // cleanup and the register path below.
        try {
        // 读取本地储存的uid和pwd
            String str[] = LocalUserFile.getUidAndPassword();
            uid = str[0];
            pwd = str[1];
        }catch (Exception e){
            uid="";
            pwd ="";
        }
        // 如果本地储存不可用
        if (uid == null || pwd == null || "".equals(uid) || "".equals(pwd)) {
        	// 彻底清除本地用户数据
 			getSharedPreferences("VelraNo",MODE_PRIVATE).edit().clear().commit();
			// Both the named preferences file and the default preferences are wiped, so nothing
			// stored under a previous identity is kept when a new account is registered.
			PreferenceManager.getDefaultSharedPreferences(VelraNoApplication.dypApp).edit().clear().commit();
		}

        // An empty tag version marks a first run. Tag and region data are then seeded from string
        // resources so that lookups such as makeAreaInfo have data before any download.
        if (UserInfo.getSingleton().getTagVersion().equals("")) {
            UserInfo.getSingleton().setTagVersion(getString(R.string.tag_version_default));
            UserInfo.getSingleton().setTagData(getString(R.string.tag_default));
            UserInfo.getSingleton().setRegionVersion(getString(R.string.region_version_default));
            UserInfo.getSingleton().setRegionData(getString(R.string.region_default));
        }


        // Both branches post to REQUEST_LOGIN; isReg lets requestFail tell a failed registration
        // from a failed login.
        if (uid == null || pwd == null || uid.equals("") || pwd.equals("")) {
            register();
        } else {
            login();
        }
    }

    boolean isReg = false;

    // 注册接口
    private void register() {
        // Registration sends uid 0 and placeholder SMS fields. The server answers in the same
        // shape as a login, and requestSuccess saves the new uid and pwd it returns.
        isReg = true;
        RequestHelper helper;
        DYPRequstParams param;
        helper = new RequestHelper(this, RequestKey.REQUEST_LOGIN, this);
        helper.reqMethod = METHOD.POST;
        param = new DYPRequstParams();
        param.put("uid", "0");
        param.put("os_platform", DeviceUtil.getSingleton().getSystemVersion());
        param.put("hd_platform",
                DeviceUtil.getSingleton().getPlatform() + "|" + DeviceUtil.getSingleton().getMac() + "|"
                        + DeviceUtil.getSingleton().getOtherId());
        param.put("client_ver", DeviceUtil.getSingleton().getAppVersion());
        param.put("dev_uuid", DeviceUtil.getSingleton().getUUID());

        // Coordinates come from the stored user info, and the coordtype entry tells the server
        // they are in bd09.
        double lon = UserInfo.getSingleton().getLon();
        double lat = UserInfo.getSingleton().getLat();
        param.put("longitude", "" + lon);
        param.put("latitude", "" + lat);

        param.put("mobile", "0");
        param.put("sms_code", "0");
        param.put("sms_code_id", "0");
        // The initial password is the 32-character MD5 of the params' "tm" entry joined with a
        // fixed suffix. This method never puts "tm" itself, so it must already be in the map;
        // otherwise the text null is hashed instead.
        param.put("pwd", MathUtil.get32MD5((String) param.map.get("tm") + "<init-pwd-salt>"));

        param.put("coordtype", "bd09");
        helper.requestWithParam(param);
    }

    // 登录接口
    private void login() {
        // Sends the stored uid and pwd unchanged, together with the same device and location
        // fields that register sends.
        isReg = false;
        RequestHelper helper;
        DYPRequstParams param;
        helper = new RequestHelper(this, RequestKey.REQUEST_LOGIN, this);
        helper.reqMethod = METHOD.POST;
        param = new DYPRequstParams();
        param.put("uid", uid);
        param.put("pwd", pwd);
        param.put("os_platform", DeviceUtil.getSingleton().getSystemVersion());
        param.put("hd_platform",
                DeviceUtil.getSingleton().getPlatform() + "|" + DeviceUtil.getSingleton().getMac() + "|"
                        + DeviceUtil.getSingleton().getOtherId());
        param.put("client_ver", DeviceUtil.getSingleton().getAppVersion());
        param.put("dev_uuid", DeviceUtil.getSingleton().getUUID());
        param.put("mobile", "0");
        param.put("sms_code", "0");
        param.put("sms_code_id", "0");
        param.put("coordtype", "bd09");
        double lon = UserInfo.getSingleton().getLon();
        double lat = UserInfo.getSingleton().getLat();
        param.put("longitude", "" + lon);
        param.put("latitude", "" + lat);
        helper.requestWithParam(param);
    }

    /**
     * Fetches the friend list. requestSuccess adds each friend and then marks the list as
     * initialised, so later logins skip this request.
     */
    private void initFriends() {
        RequestHelper helper2 = new RequestHelper(this, RequestKey.REQUEST_GET_FRIEND_LIST, this);
        helper2.reqMethod = METHOD.GET;
        DYPRequstParams param2 = new DYPRequstParams();
        param2.put("uid", UserInfo.getSingleton().getUserID());
        param2.put("sid", UserInfo.getSingleton().getsId());
        helper2.requestWithParam(param2);
    }

    /**
     * Fires three independent GET requests. Each answer, success or failure, increments favCount,
     * and the third one triggers afterGetFav. Adding or removing a request here means changing the
     * 3 in every favCount check.
     */
    private void downloadFavs() {
        RequestHelper helper;
        DYPRequstParams param;
        helper = new RequestHelper(this, RequestKey.REQUEST_GET_FAVE_SHOW, this);
        helper.reqMethod = METHOD.GET;
        param = new DYPRequstParams();
        param.put("uid", uid);
        param.put("sid", UserInfo.getSingleton().getsId());
        param.put("only_my_faved", "1");
        helper.requestWithParam(param);

        RequestHelper helper2;
        DYPRequstParams param2;
        helper2 = new RequestHelper(this, RequestKey.REQUEST_GET_FAVE_FISHERY, this);
        helper2.reqMethod = METHOD.GET;
        param2 = new DYPRequstParams();
        param2.put("uid", uid);
        param2.put("sid", UserInfo.getSingleton().getsId());
        param2.put("only_my_faved", "1");
        helper2.requestWithParam(param2);

        RequestHelper helper3;
        DYPRequstParams param3;
        helper3 = new RequestHelper(this, RequestKey.REQUEST_FAVE_LIST, this);
        helper3.reqMethod = METHOD.GET;
        param3 = new DYPRequstParams();
        param3.put("uid", uid);
        param3.put("sid", UserInfo.getSingleton().getsId());
        param3.put("type", "3");
        helper3.requestWithParam(param3);
    }

    private void request4RegionCode() {
        
    	// Skipped when the user already has a saved city choice, or when there is no region data
    	// to resolve a code against. The answer handler repeats both checks.
    	SharedPreferences sp = getSharedPreferences("CITY_SELECTION", 0);
        if(sp.contains("TAG_CITY_NAME")){
        	return;
        }
        
        if (UserInfo.getSingleton().getRegionData().equals("")) {
            return;
        }
        RequestHelper helper4;
        DYPRequstParams param4;
        helper4 = new RequestHelper(this, RequestKey.REQUEST_GET_REGION_CODE, this);
        helper4.reqMethod = METHOD.GET;
        param4 = new DYPRequstParams();
        param4.put("uid", UserInfo.getSingleton().getUserID());
        param4.put("sid", UserInfo.getSingleton().getsId());
        // The request is only sent when a location fix exists; without one, no region code is
        // asked for and no callback follows.
        if (LocationUtil.getSingleton().getLocation() != null) {
            param4.put("longitude", "" + LocationUtil.getSingleton().getLocation().getLongitude());
            param4.put("latitude", "" + LocationUtil.getSingleton().getLocation().getLatitude());
            param4.put("cache_flag","2");
            param4.put("coordtype", "bd09");
            helper4.requestWithParam(param4);
        } else {
            param4.put("longitude", "0");
            param4.put("latitude", "0");
        }
    }

    /**
     * Called by the network layer and also by requestSuccess when an answer is unusable, so the
     * favourite counting below covers both paths.
     */
    @Override
    public void requestFail(int requestKey, String msg) {
        // This if is separate from the chain below, so a config failure also reaches that chain.
        // Unless a RequestKey constant equals TAG_GET_CONFIG, the chain's final else then ends the
        // splash.
        if (requestKey == TAG_GET_CONFIG) {
            ToastMaker.showToastShort(Splash.this, "获取配置信息出错：" + msg);
        }
        if (requestKey == RequestKey.REQUEST_LOGIN) {
            // A failed registration only shows a toast and leaves the splash open. A failed login
            // still moves on to the home screen, but without the welcome toast.
            if (isReg) {
                ToastMaker.showToastShort(Splash.this, "注册失败：" + msg);
            } else {
                ToastMaker.showToastShort(Splash.this, "登录失败：" + msg);
                request4RegionCode();
                finishSplash(false);

            }
        }else if (requestKey == RequestKey.REQUEST_GET_FRIEND_LIST){

        }else if (requestKey == RequestKey.REQUEST_GET_REGION_CODE){
        	
        }else if (requestKey == RequestKey.REQUEST_GET_FAVE_SHOW) {
            // Failures of the three favourite requests still count, so afterGetFav runs once every
            // request has answered, even if some of them failed.
            ++favCount;
            if (favCount >= 3) {
                afterGetFav();
            }
        } else if (requestKey == RequestKey.REQUEST_GET_FAVE_FISHERY) {
            ++favCount;
            if (favCount >= 3) {
                afterGetFav();
            }

        } else if (requestKey == RequestKey.REQUEST_FAVE_LIST) {
            ++favCount;

            if (favCount >= 3) {
                afterGetFav();
            }
        } else {
            // Any other key, the region download included, shows a generic error and opens the
            // home screen.
            ToastMaker.showToastShort(Splash.this, "未知错误:" + msg);
            finishSplash(false);
        }
    }
    
    /*
     * 初始化config
     */
    private void initConfig(){
    	//读取config文件
		try {  
			  
		    // available() is taken as the full size of the asset, and a single read fills the
		    // buffer. Any exception, such as a missing asset or invalid JSON, is printed and
		    // leaves the stored config as it was.
		    InputStream is = getAssets().open("config");  
		  
		    int lenght = is.available();  
		  
		    byte[] buffer = new byte[lenght];  
		  
		    is.read(buffer);  
		    is.close();

		    //将读取的内容转为字符串  
		    String result3 = EncodingUtils.getString(buffer, "UTF-8"); 
		
			JSONObject cfg = new JSONObject(result3);
	    	saveConfig(cfg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /*
     * 保存配置信息
     */
    private void saveConfig(JSONObject resultJson){
    	// The whole JSON is stored as well as each field. A missing key becomes an empty string,
    	// or 0 for the two expiry values, and overwrites whatever was stored before.
    	UserInfo.getSingleton().setConfig(resultJson.toString());
    	
        UserInfo.getSingleton().setConfigVersion(resultJson.optString("version"));
        
        UserInfo.getSingleton().setFishery_geo_type(resultJson.optString("fishery_geo_type"));
        UserInfo.getSingleton().setShow_geo_type(resultJson.optString("show_geo_type"));
        UserInfo.getSingleton().setShow_report_type(resultJson.optString("show_report_type"));
        UserInfo.getSingleton().setShop_report_type(resultJson.optString("shop_report_type"));
        UserInfo.getSingleton().setFishery_report_type(resultJson.optString("fishery_report_type"));
        UserInfo.getSingleton().setFishery_photo_expires(resultJson.optLong("fishery_photo_expires"));
        UserInfo.getSingleton().setShow_photo_expires(resultJson.optLong("show_photo_expires"));
        UserInfo.getSingleton().setShowUrlBase(resultJson.optString("show_photourl_base"));
        UserInfo.getSingleton().setShopUrlBase(resultJson.optString("shop_photourl_base"));
        UserInfo.getSingleton().setFisheryUrlBase(resultJson.optString("fishery_photourl_base"));
        UserInfo.getSingleton().setRegionUrl(resultJson.optString("region_data_url"));
        UserInfo.getSingleton().setUserUrlBase(resultJson.optString("user_photourl_base"));
        // 广场类型信息
        UserInfo.getSingleton().setPlzazTypeInfo(resultJson.optString("plaza_type_info"));
        
        // 钓场标签
        String data = resultJson.optString("tag_data");
		UserInfo.getSingleton().setTagData(data);
        
        // Only recorded here. The stored region version changes later, in the TAG_GET_REGION_INFO
        // handler, and only after the download succeeds.
        regionVerson  = resultJson.optString("region_data_version");
    }
    
    private void openWebUrl(String url) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        startActivity(intent);
        finish();
    }
    
    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        // A 1001 answer saves its message and URL in the default preferences and then continues
        // through the normal handling below. If either field is missing, getString throws before
        // commit and nothing is saved.
        if (requestKey == RequestKey.REQUEST_LOGIN) {
            if (resultJson.optInt("ret") == 1001) {
                try {
                    PreferenceManager.getDefaultSharedPreferences(Splash.this).edit()
                            .putString("msg_1001", resultJson.getString("msg"))
                            .putString("url_1001", resultJson.getString("url")).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Config and region answers return before the ret check below, so their bodies are used as
        // they arrive.
        if (requestKey == TAG_GET_CONFIG) {
        	saveConfig(resultJson);
            regionVerson = resultJson.optString("region_data_version");
            // For example, a stored region version "3" and a config version "4" make
            // isUpdateRegion true and start the region download. Equal versions finish the splash
            // right away.
            isUpdateRegion = !UserInfo.getSingleton().getRegionVersion().equals(regionVerson);
            if(isUpdateRegion){

                getRegionData();

            }else {

                updateConfigSuccess = true;
                if(isUpdateRegion && !TextUtils.isEmpty(UserInfo.getSingleton().getRegionUrl())){
                    getRegionData();
                }else {
                    request4RegionCode();
                    finishSplash();
                }

            }
            return;
        } else if (requestKey == TAG_GET_REGION_INFO) {
            try {
                // The whole response becomes the region data that makeAreaInfo later searches
                // under data and sub_list.
                String data = resultJson.toString();
                UserInfo.getSingleton().setRegionData(data);
                UserInfo.getSingleton().setRegionVersion(regionVerson);
                ToastMaker.showToastShort(Splash.this, "获取地理位置成功");
                updateRegionDataSuccess = true;
                
                request4RegionCode();
                finishSplash();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // A missing or non-integer ret leaves -1, which is reported as a malformed answer.
        int errorCode = -1;
        try {
            errorCode = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        if (errorCode < 0) {
            requestFail(requestKey, "数据格式错误");
            return;
        }
        try {
            // Only a negative ret stops this branch, so any other ret is processed. A missing
            // field throws into the catch below, which opens the home screen without the greeting.
            if (requestKey == RequestKey.REQUEST_LOGIN) {
                VelraNoApplication.dypApp.adm_del_show = resultJson.getInt("adm_del_show");
                uid = "" + resultJson.getString("uid");
                pwd = resultJson.getString("pwd");
                // 跟新用户登录信息
                UserInfo.getSingleton().getLogin(resultJson.toString());
                UserInfo.getSingleton().setUserID(uid);
                UserInfo.getSingleton().setPassword(pwd);
                // 保存uid和pwd
                LocalUserFile.save(UserInfo.getSingleton().getUserID(), UserInfo.getSingleton().getPassword());
                // 获取sid
                UserInfo.getSingleton().setsId(resultJson.getString("sid"));
                // 获取别名
                UserInfo.getSingleton().setNickName(resultJson.getString("nick"));
                
                UserInfo.getSingleton().setConfigUrl(resultJson.getString("config_url"));
                
                
                

                UserInfo.getSingleton().setOwnFisheryId(resultJson.getString("own_fisheryid"));
                // The client version fields are optional and a missing one is ignored. If only the
                // second field is missing, the first setter has already run.
                try {
                    UserInfo.getSingleton().setAndroidAppVersion(resultJson.getString("android_client_ver"));
                    UserInfo.getSingleton().setAndroidAppVersionInfo(resultJson.getString("android_client_ver_whatsnew"));
                } catch (Exception e) {
                }
                // 获取好友列表并存储
                if (!UserInfo.getSingleton().isFriendInit()) {
                    initFriends();
                }
                // Compares the stored config version with the one announced by login. A difference
                // makes afterGetFav, or the branch below, download the config from config_url.
                isUpdateConfig  = !UserInfo.getSingleton().getConfigVersion().equals(resultJson.optString("config_version"));
                if (!UserInfo.getSingleton().isFavDown()) {
                    // Reset before the requests go out so the three answers count from zero.
                    favCount = 0;

                    downloadFavs();

                } else {
                    if (isUpdateConfig ) {

                        getConfig();

                    }else {
                        request4RegionCode();
                        finishSplash();
                    }
                }
                return;

            } else if (requestKey == RequestKey.REQUEST_GET_FRIEND_LIST) {
                JSONArray friendArray = resultJson.getJSONArray("friends");
                for (int i = 0; i < friendArray.length(); i++) {
                    try {
                        JSONObject jo = (JSONObject) friendArray.get(i);

                        LocalJsonDataMaker.addFriendFav(jo);

                    } catch (JSONException e) {
                    }
                }
                // A JSONException on one entry skips only that entry. This flag is set afterwards
                // even for an empty array, so the list is not fetched again.
                UserInfo.getSingleton().setInitFriend();
            } else if (requestKey == RequestKey.REQUEST_GET_FAVE_SHOW) {
                // Only a zero "ret" stores the list. Any other answer still counts toward favCount.
                if (errorCode != 0) {
                    requestFail(requestKey, "数据格式错误");
                    return;
                }
                try {
                    // The content value is stored as its JSON text. A missing key throws, and the
                    // error is routed to requestFail, which still counts the answer.
                    UserInfo.getSingleton().setFavShowList(resultJson.get("content").toString());
                    ++favCount;
                    if (favCount >= 3) {
                        afterGetFav();
                    }
                } catch (JSONException e) {
                    requestFail(requestKey, "数据格式错误");

                    e.printStackTrace();
                }
            } else if (requestKey == RequestKey.REQUEST_GET_FAVE_FISHERY) {
                if (errorCode != 0) {
                    requestFail(requestKey, "数据格式错误");
                    return;
                }
                try {
                    UserInfo.getSingleton().setFavFisheryList(resultJson.get("content").toString());
                    ++favCount;
                    if (favCount >= 3) {
                        afterGetFav();
                    }
                } catch (JSONException e) {
                    requestFail(requestKey, "数据格式错误");
                    e.printStackTrace();
                }

            } else if (requestKey == RequestKey.REQUEST_FAVE_LIST) {
                if (errorCode != 0) {
                    requestFail(requestKey, "数据格式错误");
                    return;
                }
                try {
                    // Unlike the other two lists, this one is read from the faves key rather than
                    // content.
                    UserInfo.getSingleton().setFavUrlList(resultJson.get("faves").toString());
                    ++favCount;
                    if (favCount >= 3) {
                        afterGetFav();
                    }
                } catch (JSONException e) {
                    requestFail(requestKey, "数据格式错误");
                    e.printStackTrace();
                }

            } else if (requestKey == RequestKey.REQUEST_GET_REGION_CODE){
                // Checked again because a city may have been chosen while the request was in
                // flight, so the server's code never overwrites a saved choice.
                SharedPreferences sp = getSharedPreferences("CITY_SELECTION", 0);
                if(!sp.contains("TAG_CITY_NAME")){
                    if (UserInfo.getSingleton().getRegionData().equals("")) {

                        return;
                    }
                    String code = resultJson.getString("region_code");
                    UserInfo.getSingleton().setRegionCode(code);
                    makeAreaInfo(code);
                }
                return;
            }
        } catch (Exception e) {
        	// Any exception in the branches above ends the splash without the greeting. The
        	// isFinishing check below then prevents a second finish.
        	Log.e("MM","splash error==="+e.getMessage());
            finishSplash(false);
        }

        // Reached by keys that drop out of the chain, such as the friend list. A non-zero ret
        // there reports the error and finishes, unless the catch above has already finished the
        // activity.
        if (errorCode != 0) {
            if (isFinishing()) {
                return;
            }
            requestFail(requestKey, "数据格式错误");
            finishSplash(false);
            return;
        }
    }

    private void getRegionData(){
        // Uses the region URL saved by saveConfig; the answer arrives in requestSuccess under
        // TAG_GET_REGION_INFO.
        RequestHelper helper = new RequestHelper(Splash.this, TAG_GET_REGION_INFO, Splash.this);
        helper.getDataBig(UserInfo.getSingleton().getRegionUrl());
    }

    private void getConfig() {

        // Fetches the config from the URL saved at login; the answer arrives under TAG_GET_CONFIG.
        RequestHelper helper = new RequestHelper(Splash.this, TAG_GET_CONFIG, Splash.this);
        helper.getData(UserInfo.getSingleton().getConfigUrl());

    }

    private void afterGetFav() {
        // Marks the favourites as downloaded so later logins skip them. It then picks the next
        // step: a config update first, otherwise a region update, otherwise finish.
        UserInfo.getSingleton().setFavDown(true);
        if(isUpdateConfig){
            getConfig();
        }else if(isUpdateRegion){
            getRegionData();
        }else {
            request4RegionCode();
            finishSplash();
        }
    }

    private void finishSplash(){
        finishSplash(true);
    }

    private void finishSplash(boolean showToast) {
        if (showToast) {
            ToastMaker.showToastShort(Splash.this, "欢迎归来 " + UserInfo.getSingleton().getNickName());
        }
        Intent mainIntent = new Intent(Splash.this, DYPHomeActivity.class);
        // Removes any activities above an existing home screen in the task. finish then closes the
        // splash so that back does not return here.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }
    
    /**
     * Rounds the region code down to a multiple of 100, so 330106 gives 330100, and looks for that
     * id in each province's sub_list. A match saves province index i, area index j and city index
     * 0 in CITY_SELECTION; if several entries match, the last one wins. Non-numeric codes and
     * malformed region data change nothing.
     */
    void makeAreaInfo(String code){
        if(code==null || code.equals("")){
            return;
        }
        String theCode = "";
        try {
            long value = Long.valueOf(code);
            long diff = Long.valueOf(code)%100;
            theCode = ""+(value-diff);
        }catch (Exception e){
            return;
        }
        
        String regionData = UserInfo.getSingleton().getRegionData();

        try {
            JSONObject jsonObj = new JSONObject(regionData);
            JSONArray provinceArray = jsonObj.getJSONArray("data");
            for(int i=0;i<provinceArray.length();i++){
                JSONObject jsonObj2 = provinceArray.getJSONObject(i);
                JSONArray areaArray = jsonObj2.getJSONArray("sub_list");
                for(int j=0;j<areaArray.length();j++){
                    JSONObject jsonObject3 = areaArray.getJSONObject(j);

                    if(jsonObject3.getString("id").equals(theCode)){
                        SharedPreferences sp= getSharedPreferences("CITY_SELECTION", 0);
                    	SharedPreferences.Editor editor = sp.edit();
                    	//存储当前选中的省份和区域级别的下标
                    	editor.putInt("TAG_PROVINCE", i);
                    	editor.putInt("TAG_AREA", j);
                    	editor.putInt("TAG_CITY", 0);
                    	editor.putInt("TAG_BACK", 2);
                    	editor.commit();
                    	
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to the analytics agent; the onResume and onPause calls are meant to
        // be paired.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
}
