/*
 * Keeps one user's session and app settings on the device and exposes them through getters and
 * setters. Most values go through the DYPSharedPreferences singleton under a fixed key, and each
 * getter returns a fixed default when the key is missing. The login flag is the exception: it
 * lives in the platform's default SharedPreferences. The session id, password and user id are also
 * cached in fields and filled from storage on first read. Changing to a different user clears that
 * user's favourites and sends friend and favourite download requests, whose responses come back
 * through requestSuccess and are stored. init must run first, because the network and asset code
 * reads the Context it stores.
 */
package com.velrano.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.velrano.VelraNoApplication;
import com.velrano.R;
import com.velrano.bean.ConfigBean;
import com.velrano.bean.LoginBean;
import com.velrano.util.DYPSharedPreferences;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.velrano.util.net.URLManager;
import com.google.gson.Gson;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for every request it sends, so all responses from initFriends, downloadFavs
 * and setRegionCode arrive in requestSuccess or requestFail on the shared instance.
 */
public class UserInfo implements RequestCallBackDelegate {
    /**
     * In-memory copies of three stored values. An empty string means "not loaded yet", so the
     * getters then fall back to the stored value.
     */
    private String sId = "";
    private String password = "";
    private String userID = "";

    /**
     * Replaced on each init call. getSingleton creates an instance lazily only if init was never
     * called, and in that case mContext stays null.
     */
    private static UserInfo singleton;
    /**
     * Used by the friend and favourite requests and by the asset read in getDefaultConfig. It is
     * null until init runs.
     */
    private static Context mContext;

    private UserInfo() {
    }

    /**
     * Discards any earlier instance, so its cached sId, password and userID fields are reloaded
     * from storage on the next read.
     */
    public static void init(Context context) {
        mContext = context;
        singleton = new UserInfo();
    }

    public static UserInfo getSingleton() {
        if (singleton == null) {
            singleton = new UserInfo();
        }
        return singleton;
    }

    // 登录状态 //
    public boolean logout() {
        // Clears only the login flag. Ids, password and cached lists remain in
        // DYPSharedPreferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VelraNoApplication.dypApp);
        return sp.edit().putBoolean("isLogin", false).commit();
    }

    public boolean isLogin() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VelraNoApplication.dypApp);
        return sp.getBoolean("isLogin", false);
    }

    /**
     * Marks the session as logged in. The user argument is not read, so the profile itself must be
     * stored through the other setters.
     */
    public boolean setLogin(JSONObject user) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(VelraNoApplication.dypApp);
        return sp.edit().putBoolean("isLogin", true).commit();
    }

    // 用户昵称 //
    public String getNickName() {
        // Shows the pattern most accessors below follow: check contains, then load the object and
        // call toString, or else return a default.
        if (DYPSharedPreferences.getSingleton().contains("nick")) {
            return DYPSharedPreferences.getSingleton().loadObj("nick").toString();
        } else {
            return "";
        }
    }

    public void setNickName(String nick) {
        DYPSharedPreferences.getSingleton().saveObj("nick", nick);
    }


    // 当前用户信息 SID UID //
    public String getsId() {
        // Hits storage only while the field is empty. After the first read or a setsId call, the
        // cached value wins until a new instance is made.
        if (!TextUtils.isEmpty(sId)) {
            return sId;
        } else {
            if (DYPSharedPreferences.getSingleton().contains("sId")) {
                sId = DYPSharedPreferences.getSingleton().loadObj("sId").toString();
            }
            return sId;
        }
    }

    public void setsId(String sId) {
        this.sId = sId;
        // Updates the field and storage together, so later getsId calls agree without reading
        // storage.
        DYPSharedPreferences.getSingleton().saveObj("sId", sId);
    }

    // 我的拥有渔场设定 //
    public void setOwnFisheryId(String ownFisheryId) {
        DYPSharedPreferences.getSingleton().saveObj("OwnFisheryId", ownFisheryId);
    }

    public String getOwnFisheryId() {
        if (DYPSharedPreferences.getSingleton().contains("OwnFisheryId")) {
            return DYPSharedPreferences.getSingleton().loadObj("OwnFisheryId").toString();
        } else {
            return "";
        }
    }

    // Oss数据源设定 //
    public String getShowUrlBase() {
        // Each image base URL getter falls back to a built-in host when none has been saved yet.
        if (DYPSharedPreferences.getSingleton().contains("showUrlBase")) {
            return DYPSharedPreferences.getSingleton().loadObj("showUrlBase").toString();
        } else {
            return "http://shows-oss.example/";
        }
    }

    public void setPlzazTypeInfo(String plzazTypeInfo) {
        DYPSharedPreferences.getSingleton().saveObj("plzazTypeInfo", plzazTypeInfo);
    }

    public String getPlzazTypeInfo() {
        if (DYPSharedPreferences.getSingleton().contains("plzazTypeInfo")) {
            return DYPSharedPreferences.getSingleton().loadObj("plzazTypeInfo").toString();
        }
        return "";
    }

    public void setShowUrlBase(String showUrlBase) {
        DYPSharedPreferences.getSingleton().saveObj("showUrlBase", showUrlBase);
    }

    public void setFisheryUrlBase(String fisheryUrlBase) {
        DYPSharedPreferences.getSingleton().saveObj("fisheryUrlBase", fisheryUrlBase);
    }

    public String getFisheryUrlBase() {
        if (DYPSharedPreferences.getSingleton().contains("fisheryUrlBase")) {
            return DYPSharedPreferences.getSingleton().loadObj("fisheryUrlBase").toString();
        } else {
            return "http://fisheries-oss.example/";
        }
    }

    /** 商店的图片地址**/
    public void setShopUrlBase(String fisheryUrlBase) {
        DYPSharedPreferences.getSingleton().saveObj("shopUrlBase", fisheryUrlBase);
    }

    public String getShopUrlBase() {
        if (DYPSharedPreferences.getSingleton().contains("shopUrlBase")) {
            return DYPSharedPreferences.getSingleton().loadObj("shopUrlBase").toString();
        } else {
            return "http://shop-oss.example/";
        }
    }

    public void setUserUrlBase(String userUrlBase) {
        DYPSharedPreferences.getSingleton().saveObj("userUrlBase", userUrlBase);
    }

    public String getUserUrlBase() {
        if (DYPSharedPreferences.getSingleton().contains("userUrlBase")) {
            return DYPSharedPreferences.getSingleton().loadObj("userUrlBase").toString();
        } else {
            return "http://photo-oss.example/";
        }
    }

    // 当前用户信息 密码 UID //
    public String getPassword() {
        // Same lazy cache as getsId. A stored empty password is reloaded on every call because the
        // field stays empty.
        if (!TextUtils.isEmpty(password)) {
            return password;
        } else {
            if (DYPSharedPreferences.getSingleton().contains("password")) {
                password = DYPSharedPreferences.getSingleton().loadObj("password").toString();
            }
            return password;
        }
    }

    public void setPassword(String password) {
        this.password = password;
        DYPSharedPreferences.getSingleton().saveObj("password", password);
    }

    /**
     * Same lazy cache. Callers treat the empty-string return as "no user stored".
     */
    public String getUserID() {
        if (!TextUtils.isEmpty(userID)) {
            return userID;
        } else {
            if (DYPSharedPreferences.getSingleton().contains("userID")) {
                userID = DYPSharedPreferences.getSingleton().loadObj("userID").toString();
            }
            return userID;
        }
    }

    /**
     * Stores the new id, then clears per-user data only when an earlier non-empty id differs.
     * Example: "" to "42" just saves. "42" to "42" just saves. "42" to "57" also resets the
     * favourites and the friend flags and downloads them again for "57".
     */
    public void setUserID(String userID) {
        // Must be read before saveObj, because getUserID may reload from storage and would
        // otherwise see the new id.
        String oldUserID = getUserID();
        DYPSharedPreferences.getSingleton().saveObj("userID", userID);
        // Returns before the field assignment below. This is harmless: an unchanged id is already
        // cached, and an empty field reloads the saved id on the next getUserID.
        if (oldUserID.equals(userID)) return;
        if (oldUserID.equals("")) return;
        // Overwrites the previous user's favourite lists so they never show for the new user while
        // the downloads are still pending.
        setFavFisheryList("");
        setFavShowList("");
        setFavUrlList("");
        setFavFriendList("");// 清除好友收藏
        // Removing these presence-based flags makes isFriendInit and isFavDown report false until
        // the new user's data has been fetched.
        DYPSharedPreferences.getSingleton().remove("setInitFriend");// 好友收藏中没有初始化的好友
        DYPSharedPreferences.getSingleton().remove("isFavDown");// 已更新的收藏
        // 先更新缓存的用户ID, 下载请求才会使用新用户
        this.userID = userID;
        // Both calls read getUserID. Without the field assignment just above, the cached field
        // would still hold the old id and the requests would be sent for the previous user.
        initFriends();
        downloadFavs();
    }

    // 下载更新好友信息
    private void initFriends() {
        // Uses mContext, so init must have been called. The response is handled in the
        // REQUEST_GET_FRIEND_LIST branch of requestSuccess, which also sets the setInitFriend
        // flag.
        RequestHelper fHelper = new RequestHelper(mContext, RequestKey.REQUEST_GET_FRIEND_LIST, this);
        fHelper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", getSingleton().getUserID());
        params.put("sid", getSingleton().getsId());
        fHelper.requestWithParam(params);
    }

    // 登陆后下载我的收藏
    private void downloadFavs() {
        // 秀
        RequestHelper favShowHelper = new RequestHelper(mContext, RequestKey.REQUEST_GET_FAVE_SHOW, this);
        favShowHelper.reqMethod = METHOD.GET;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", getUserID());
        params.put("sid", getSingleton().getsId());
        // Asks the server for this user's own favourites only. The response's content field is
        // stored as the favourite show list.
        params.put("only_my_faved", "1");
        favShowHelper.requestWithParam(params);

        // 渔场
        RequestHelper favFisheryHelper = new RequestHelper(mContext, RequestKey.REQUEST_GET_FAVE_FISHERY, this);
        favFisheryHelper.reqMethod = METHOD.GET;
        DYPRequstParams params2 = new DYPRequstParams();
        params2.put("uid", getUserID());
        params2.put("sid", getSingleton().getsId());
        params2.put("only_my_faved", "1");
        favFisheryHelper.requestWithParam(params2);

        // 链接
        RequestHelper favUrlHelper = new RequestHelper(mContext, RequestKey.REQUEST_FAVE_LIST, this);
        favUrlHelper.reqMethod = METHOD.GET;
        DYPRequstParams params3 = new DYPRequstParams();
        params3.put("uid", getUserID());
        params3.put("sid", getSingleton().getsId());
        // This request has no only_my_faved flag and filters by type instead. Its faves array
        // becomes the favourite URL list.
        params3.put("type", "3");
        favUrlHelper.requestWithParam(params3);
    }

    // 地图位置标记 //
    public double getLat() {
        // Returns 0 both when no location has been saved and when the stored text does not parse
        // as a double. A real coordinate of 0 therefore looks the same as "unknown".
        try {
            if (DYPSharedPreferences.getSingleton().contains("userLocation_lat")) {
                String lalon = DYPSharedPreferences.getSingleton().loadObj("userLocation_lat").toString();
                // Coordinates are kept as text because they are written with String.valueOf in
                // setUserLocation.
                return Double.valueOf(lalon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public double getLon() {
        try {
            if (DYPSharedPreferences.getSingleton().contains("userLocation_lon")) {
                String lalon = DYPSharedPreferences.getSingleton().loadObj("userLocation_lon").toString();
                return Double.valueOf(lalon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Writes latitude and longitude under separate keys. Read them with getLat and getLon, which
     * parse each one independently.
     */
    public void setUserLocation(double lat, double lon) {
        DYPSharedPreferences.getSingleton().saveObj("userLocation_lat", String.valueOf(lat));
        DYPSharedPreferences.getSingleton().saveObj("userLocation_lon", String.valueOf(lon));
    }

    // 标签 //
    public String getTagVersion() {
        if (DYPSharedPreferences.getSingleton().contains("tagVersion")) {
            return DYPSharedPreferences.getSingleton().loadObj("tagVersion").toString();
        } else {
            return "";
        }
    }

    public void setTagVersion(String tagVersion) {
        DYPSharedPreferences.getSingleton().saveObj("tagVersion", tagVersion);
    }

    // 配置 //
    public String getConfigVersion() {
        // The "-1" default marks "no config version saved yet", kept apart from any version the
        // server sends.
        if (DYPSharedPreferences.getSingleton().contains("cfgVersion")) {
            return DYPSharedPreferences.getSingleton().loadObj("cfgVersion").toString();
        } else {
            return "-1";
        }
    }

    public void setFishery_geo_type(String tagVersion) {
        DYPSharedPreferences.getSingleton().saveObj("fishery_geo_type", tagVersion);
    }

    /**
     * The flag works by presence of the key. The stored "1" is never read; isFriendInit only
     * checks contains.
     */
    public void setInitFriend() {
        DYPSharedPreferences.getSingleton().saveObj("setInitFriend", "1");
    }

    public boolean isFriendInit() {
        return DYPSharedPreferences.getSingleton().contains("setInitFriend");
    }

    /**
     * Constant value, also used as the fallback for the fishery and show geo types below.
     */
    public String getDefault_geo_type() {
        return "wgs84";
    }

    public String getFishery_geo_type() {
        if (DYPSharedPreferences.getSingleton().contains("fishery_geo_type")) {
            return DYPSharedPreferences.getSingleton().loadObj("fishery_geo_type").toString();
        } else {
            return "wgs84";
        }
    }

    public void setShow_geo_type(String tagVersion) {
        DYPSharedPreferences.getSingleton().saveObj("show_geo_type", tagVersion);
    }

    public String getShow_geo_type() {
        if (DYPSharedPreferences.getSingleton().contains("show_geo_type")) {
            return DYPSharedPreferences.getSingleton().loadObj("show_geo_type").toString();
        } else {
            return "wgs84";
        }
    }

    public void setShow_report_type(String tagVersion) {
        DYPSharedPreferences.getSingleton().saveObj("show_report_type", tagVersion);
    }

    public String getShow_report_type() {
        if (DYPSharedPreferences.getSingleton().contains("show_report_type")) {
            return DYPSharedPreferences.getSingleton().loadObj("show_report_type").toString();
        } else {
            return "";
        }
    }

    public void setShop_report_type(String data) {
        DYPSharedPreferences.getSingleton().saveObj("shop_report_type", data);
    }

    public String getShop_report_type() {
        if (DYPSharedPreferences.getSingleton().contains("shop_report_type")) {
            return DYPSharedPreferences.getSingleton().loadObj("shop_report_type").toString();
        } else {
            return "";
        }
    }

    public void setFishery_report_type(String tagVersion) {
        DYPSharedPreferences.getSingleton().saveObj("fishery_report_type", tagVersion);
    }

    public String getFishery_report_type() {
        if (DYPSharedPreferences.getSingleton().contains("fishery_report_type")) {
            return DYPSharedPreferences.getSingleton().loadObj("fishery_report_type").toString();
        } else {
            return "";
        }
    }

    public void setShow_photo_expires(long show_photo_expires) {
        DYPSharedPreferences.getSingleton().saveObj("show_photo_expires", String.valueOf(show_photo_expires));
    }

    /**
     * With no stored value, returns 60 * 60 * 24 * 30 = 2,592,000, the number of seconds in 30
     * days. The same default is returned if the stored text is not a valid long.
     */
    public long getShow_photo_expires() {//30天
        try {
            if (DYPSharedPreferences.getSingleton().contains("show_photo_expires")) {
                String sDate = DYPSharedPreferences.getSingleton().loadObj("show_photo_expires").toString();
                return Long.valueOf(sDate);
            } else {
                return 60 * 60 * 24 * 30;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 60 * 60 * 24 * 30;
        }
    }

    public void setFishery_photo_expires(long fishery_photo_expires) {
        DYPSharedPreferences.getSingleton().saveObj("fishery_photo_expires", String.valueOf(fishery_photo_expires));
    }

    /**
     * Default 60 * 60 * 24 * 7 = 604,800, the seconds in 7 days. It is used when the key is
     * missing or unparsable.
     */
    public long getFishery_photo_expires() {//7天
        try {
            if (DYPSharedPreferences.getSingleton().contains("fishery_photo_expires")) {
                String sDate = DYPSharedPreferences.getSingleton().loadObj("fishery_photo_expires").toString();
                return Long.valueOf(sDate);
            } else {
                return 60 * 60 * 24 * 7;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 60 * 60 * 24 * 7;
        }

    }


    public void setScoreLvl(String lvl) {
        DYPSharedPreferences.getSingleton().saveObj("score_lvl", lvl);
    }

    public String getScoreLvl() {
        if (DYPSharedPreferences.getSingleton().contains("score_lvl")) {
            return DYPSharedPreferences.getSingleton().loadObj("score_lvl").toString();
        } else {
            // The default level text comes from string resources, so it follows the device locale
            // rather than being stored.
            return VelraNoApplication.dypApp.getString(R.string.lvl_default);
        }
    }

    public void setConfigVersion(String tagVersion) {
        DYPSharedPreferences.getSingleton().saveObj("cfgVersion", tagVersion);
    }

    // Region //
    public String getRegionVersion() {
        if (DYPSharedPreferences.getSingleton().contains("regionVersion")) {
            return DYPSharedPreferences.getSingleton().loadObj("regionVersion").toString();
        } else {
            return "";
        }
    }

    public void setRegionVersion(String regionVersion) {
        DYPSharedPreferences.getSingleton().saveObj("regionVersion", regionVersion);
    }

    public String getRegionUrl() {
        if (DYPSharedPreferences.getSingleton().contains("regionUrl")) {
            return DYPSharedPreferences.getSingleton().loadObj("regionUrl").toString();
        } else {
            return "";
        }
    }

    public void setConfigUrl(String regionUrl) {
        DYPSharedPreferences.getSingleton().saveObj("configUrl", regionUrl);
    }

    public String getConfigUrl() {
        if (DYPSharedPreferences.getSingleton().contains("configUrl")) {
            return DYPSharedPreferences.getSingleton().loadObj("configUrl").toString();
        } else {
            return "";
        }
    }

    public void setRegionUrl(String regionUrl) {
        DYPSharedPreferences.getSingleton().saveObj("regionUrl", regionUrl);
    }

    // Android app version //
    public String getAndroidAppVersion() {
        // Checks that the stored version parses as a float before returning it. Example: "2.3" is
        // returned as is, while "abc" is overwritten in storage with "0" and "0" is returned.
        if (DYPSharedPreferences.getSingleton().contains("androidAppVersion")) {
            String version0 = DYPSharedPreferences.getSingleton().loadObj("androidAppVersion").toString();
            try {
                // The parsed value is thrown away. This call only acts as a format check; the
                // original text is what gets returned.
                Float.valueOf(version0);
                return version0;
            } catch (Exception e) {
                e.printStackTrace();
                setAndroidAppVersion("0");
                return "0";
            }
        } else {
            return "0";
        }
    }

    public void setAndroidAppVersion(String androidAppVersion) {
        DYPSharedPreferences.getSingleton().saveObj("androidAppVersion", androidAppVersion);
    }

    public String getAndroidAppVersionInfo() {
        // The key string is "getAndroidAppVersionInfo", not the method name minus the prefix. Keep
        // the setter and getter using the same literal.
        if (DYPSharedPreferences.getSingleton().contains("getAndroidAppVersionInfo")) {
            return DYPSharedPreferences.getSingleton().loadObj("getAndroidAppVersionInfo").toString();
        } else {
            return "";
        }
    }

    public void setAndroidAppVersionInfo(String androidAppVersionInfo) {
        DYPSharedPreferences.getSingleton().saveObj("getAndroidAppVersionInfo", androidAppVersionInfo);
    }

    /**
     * Returns 0 when no timestamp is stored or the stored text is not a long.
     */
    public long getAndroidAppVersionTimeStamp() {
        try {
            if (DYPSharedPreferences.getSingleton().contains("getAndroidAppVersionTimeStamp")) {
                String sDate = DYPSharedPreferences.getSingleton().loadObj("getAndroidAppVersionTimeStamp").toString();
                return Long.valueOf(sDate);
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setAndroidAppVersionTimeStamp(long androidAppVersionTimeStamp) {
        DYPSharedPreferences.getSingleton().saveObj("getAndroidAppVersionTimeStamp", String.valueOf(androidAppVersionTimeStamp));
    }


    public String getRegionData() {
        if (DYPSharedPreferences.getSingleton().contains("RegionData")) {
            return DYPSharedPreferences.getSingleton().loadObj("RegionData").toString();
        } else {
            return "";
        }
    }

    public void setRegionData(String regionData) {
        DYPSharedPreferences.getSingleton().saveObj("RegionData", regionData);
    }

    public String getTagData() {
        if (DYPSharedPreferences.getSingleton().contains("TagData")) {
            return DYPSharedPreferences.getSingleton().loadObj("TagData").toString();
        } else {
            return "";
        }
    }

    public void setTagData(String tagData) {
        DYPSharedPreferences.getSingleton().saveObj("TagData", tagData);
    }


    /**
     * The stored code is compared against in setRegionCode, so a new install always starts from
     * this built-in default.
     */
    public String getRegionCode() {
        if (DYPSharedPreferences.getSingleton().contains("regionCode")) {
            return DYPSharedPreferences.getSingleton().loadObj("regionCode").toString();
        } else {
            return "110000";
        }
    }

    /**
     * Stores the code and tells the server with a POST, but only when it differs from the current
     * value. This avoids a request when the same region is set again.
     */
    public void setRegionCode(String regionCode) {
        // A null regionCode throws here, before anything is saved.
        if (regionCode.equals(getRegionCode())) return;
        DYPSharedPreferences.getSingleton().saveObj("regionCode", regionCode);
        // 设置当前位置
        RequestHelper helper = new RequestHelper(VelraNoApplication.dypApp, RequestKey.REQUEST_MODIFY_USER_INFO, this);
        // This request uses the application context, so it works even if init has not set
        // mContext. The response reaches requestSuccess, where no branch matches this key and only
        // ret is checked.
        helper.reqMethod = METHOD.POST;
        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", getSingleton().getUserID());
        params.put("sid", getSingleton().getsId());
        params.put("region_code", regionCode);
        helper.requestWithParam(params);
    }

    // 数据 //
    public boolean isFavDown() {
        // Presence-based flag like setInitFriend. setFavDown(false) removes the key instead of
        // storing false.
        return DYPSharedPreferences.getSingleton().contains("isFavDown");
    }

    public void setFavDown(boolean isFavDown) {
        if (isFavDown) {
            DYPSharedPreferences.getSingleton().saveObj("isFavDown", String.valueOf(true));
        } else {
            DYPSharedPreferences.getSingleton().remove("isFavDown");
        }
    }

    public String getFavFriendList() {
        if (DYPSharedPreferences.getSingleton().contains("getFavFriendList")) {
            return DYPSharedPreferences.getSingleton().loadObj("getFavFriendList").toString();
        } else {
            // Every favourite and message list getter defaults to the text of an empty JSON array,
            // so callers can parse the result without a null check.
            return "[]";
        }
    }

    public void setFavFriendList(String favShowList) {
        DYPSharedPreferences.getSingleton().saveObj("getFavFriendList", favShowList);
    }

    public String getFavShowList() {
        if (DYPSharedPreferences.getSingleton().contains("getFavShowList")) {
            return DYPSharedPreferences.getSingleton().loadObj("getFavShowList").toString();
        } else {
            return "[]";
        }
    }

    public void setFavShowList(String favShowList) {
        DYPSharedPreferences.getSingleton().saveObj("getFavShowList", favShowList);
    }

    public String getFavFisheryList() {
        if (DYPSharedPreferences.getSingleton().contains("getFavFisheryList")) {
            return DYPSharedPreferences.getSingleton().loadObj("getFavFisheryList").toString();
        } else {
            return "[]";
        }
    }

    public void setFavFisheryList(String favFisheryList) {
        DYPSharedPreferences.getSingleton().saveObj("getFavFisheryList", favFisheryList);
    }

    public String getFavShopList() {
        if (DYPSharedPreferences.getSingleton().contains("getFavShopList")) {
            return DYPSharedPreferences.getSingleton().loadObj("getFavShopList").toString();
        } else {
            return "[]";
        }
    }

    public void setFavShopList(String list) {
        DYPSharedPreferences.getSingleton().saveObj("getFavShopList", list);
    }


    public String getFavUrlList() {
        if (DYPSharedPreferences.getSingleton().contains("getFavUrlList")) {
            return DYPSharedPreferences.getSingleton().loadObj("getFavUrlList").toString();
        } else {
            return "[]";
        }
    }

    public void setFavUrlList(String favUrlList) {
        DYPSharedPreferences.getSingleton().saveObj("getFavUrlList", favUrlList);
    }

    public void setCountOfMsg(int count) {
        DYPSharedPreferences.getSingleton().saveObj("getCountOfMsg", String.valueOf(count));
    }

    /**
     * Counters are stored as decimal strings. A missing or unparsable value reads as 0.
     */
    public int getCountOfMsg() {
        try {
            if (DYPSharedPreferences.getSingleton().contains("getCountOfMsg")) {
                String sDate = DYPSharedPreferences.getSingleton().loadObj("getCountOfMsg").toString();
                return Integer.valueOf(sDate);
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setReadDBMyFoot(int count) {
        DYPSharedPreferences.getSingleton().saveObj("getReadDBMyFoot", String.valueOf(count));
    }

    public int getReadDBMyFoot() {
        try {
            if (DYPSharedPreferences.getSingleton().contains("getReadDBMyFoot")) {
                String sDate = DYPSharedPreferences.getSingleton().loadObj("getReadDBMyFoot").toString();
                return Integer.valueOf(sDate);
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setMsgArray(String msgJsonArray) {
        DYPSharedPreferences.getSingleton().saveObj("getMsgArray", msgJsonArray);
    }

    public String getMsgArray() {
        if (DYPSharedPreferences.getSingleton().contains("getMsgArray")) {
            return DYPSharedPreferences.getSingleton().loadObj("getMsgArray").toString();
        } else {
            return "[]";
        }
    }

    /**
     * The setter name differs from the getter, getNewMsgCount, but both use the key
     * "getNewMsgCount".
     */
    public void setHasNewMsg(int newMsgCount) {
        DYPSharedPreferences.getSingleton().saveObj("getNewMsgCount", String.valueOf(newMsgCount));
    }

    public int getNewMsgCount() {
        try {
            if (DYPSharedPreferences.getSingleton().contains("getNewMsgCount")) {
                String sDate = DYPSharedPreferences.getSingleton().loadObj("getNewMsgCount").toString();
                return Integer.valueOf(sDate);
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


    @Override
    public void requestFail(int requestKey, String error) {
        // Only logs. It looks up the request's URL in the URLManager map by the request key, so
        // failed background requests are reported but not retried.
        Log.e("MM", "in userinfo request error" + URLManager.shareURLManager().urlHash.get(requestKey) + " " + error);
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        // Starting at -1 means a response without a readable integer ret is treated as a format
        // error below.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e1) {
        }
        // Negative ret skips all storage. Zero or positive ret processes the payload.
        if (ret < 0) {
            requestFail(requestKey, "数据格式错误");
        } else {
            try {
                // Sends each response to the store that matches its request key. Keys not listed
                // here, such as REQUEST_MODIFY_USER_INFO, store nothing.
                if (requestKey == RequestKey.REQUEST_GET_FRIEND_LIST) {
                    JSONArray array = resultJson.getJSONArray("friends");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj;
                        try {
                            // An element that is not a JSONObject is skipped on its own, so one
                            // bad entry does not stop the remaining friends from being added.
                            obj = (JSONObject) array.get(i);
                            LocalJsonDataMaker.addFriendFav(obj);
                        } catch (JSONException e) {
                        }
                    }
                    // Set after the loop even if the array was empty, marking the friend list as
                    // loaded for this user.
                    UserInfo.getSingleton().setInitFriend();
                } else if (requestKey == RequestKey.REQUEST_GET_FAVE_SHOW) {
                    // Stores the raw JSON text of content. getFavShowList later returns it as a
                    // string for callers to parse.
                    UserInfo.getSingleton().setFavShowList(resultJson.get("content").toString());
                } else if (requestKey == RequestKey.REQUEST_GET_FAVE_FISHERY) {
                    UserInfo.getSingleton().setFavFisheryList(resultJson.get("content").toString());
                } else if (requestKey == RequestKey.REQUEST_FAVE_LIST) {
                    // The URL favourites response uses a faves field, unlike the content field of
                    // the two favourite-list responses above.
                    UserInfo.getSingleton().setFavUrlList(resultJson.get("faves").toString());
                }
            } catch (Exception e) {
                // A missing field such as friends or content ends up here. Anything already stored
                // for this response is kept.
                requestFail(requestKey, "数据格式错误 " + e.toString());
            }


            // Runs after the branch above, so a positive ret stores its payload and is then also
            // reported through requestFail.
            if (ret != 0) {
                requestFail(requestKey, "数据格式错误");
            }
        }
    }


    /**
     * Stores the raw login JSON text unparsed. getLoginBean turns it into a LoginBean on each
     * call.
     */
    public void getLogin(String s) {
        getSp().saveStr("loginbean", s);

    }

    /**
     * Parses every time with a new Gson and no try block, so malformed stored text throws to the
     * caller.
     */
    public LoginBean getLoginBean() {
        Gson gson = new Gson();
        return gson.fromJson(getSp().loadStr("loginbean"), LoginBean.class);
    }

    private DYPSharedPreferences getSp() {
        return DYPSharedPreferences.getSingleton();
    }

    public void setConfig(String s) {
        getSp().saveStr("configbean", s);

    }

    /**
     * Prefers the server config saved by setConfig. It falls back to the bundled asset when
     * nothing parses into a bean.
     */
    public ConfigBean getConfigbean() {
        Gson gson = new Gson();
        ConfigBean configBean = null;
        try {
            configBean = gson.fromJson(getSp().loadStr("configbean"), ConfigBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gson yields null for null or empty input, so the asset fallback also covers the case
        // where no config was ever saved.
        if (configBean == null) {
            configBean = getDefaultConfig();
        }
        return configBean;
    }

    /**
     * Reads the asset named config and parses it as UTF-8 JSON. On any exception it returns null,
     * so getConfigbean can still return null.
     */
    private ConfigBean getDefaultConfig() {
        ConfigBean configBean = null;

        try {
            String fileName = "config";
            // AssetManager 需要相对于 assets 目录的路径
            InputStream is = mContext.getAssets().open(fileName);
            // Sizes the buffer from available() and reads once, so the whole asset is expected to
            // arrive in that single read call.
            byte[] b = new byte[is.available()];
            is.read(b);
            is.close();
            Gson gson = new Gson();
            // Decodes explicitly as UTF-8 so non-ASCII text in the asset does not depend on the
            // platform default charset.
            String json = EncodingUtils.getString(b, "UTF-8");
            configBean = gson.fromJson(json, ConfigBean.class);
        } catch (Exception e) {
            e.printStackTrace(); // 忽略
        }
        return configBean;
    }

}
