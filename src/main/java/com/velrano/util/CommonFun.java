/*
 * Static helpers for location data and JSON lists. They decode encoded coordinates marked by
 * poi_code and measure distances with Location.distanceBetween, some from the position stored in
 * UserInfo. They also reorder JSONArray items by distance, start time, popularity or charge type,
 * and look up a weather station ID in the cached region tree. Each sorter walks the input once and
 * inserts every object into an ArrayList at the first position where it belongs. It then copies
 * that list into a new JSONArray, leaving the input array as it was. Any JSONException makes a
 * sorter return null.
 */
package com.velrano.util;

import android.location.Location;

import com.velrano.bean.ActDetail;
import com.velrano.local.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公用的 移动的计算的方法写在这里
 * poi解密
 */
public class CommonFun {

    /**
     * Keeps the integer part and replaces each character of the fractional part with the table
     * character at index (character - '0') mod 10. Input without a dot is treated as "0.0". With
     * more than one dot, everything after the second dot is dropped.
     */
    public static String decode_poi1(String oristr) {
        final String pcs = new String("5691387420");

        String[] st = oristr.split("\\.");

        if (st.length < 2) {
            st = new String[]{"0", "0"};
        }
        String t1 = new String(st[1]);

        // 小数部分的每一位数字按替换表解码
        for (int i = st[1].length() - 1; i >= 0; i--) {

            int t = st[1].charAt(i);
            t = (t - '0') % 10;
            t1 = t1.substring(0, i) + pcs.charAt(t) + t1.substring(i + 1);

        }

        return st[0] + "." + t1;
    }

    public static void decode_poi(JSONObject jsonObj) {
        try {

            // Decoding runs only when poi_code is 1 and then resets it to 0, so a second call on
            // the same object does nothing.
            boolean doit = (jsonObj.getInt("poi_code") == 1);

            if(doit){
                // The input text comes from String.valueOf(double), so 30.5 becomes "30.5". The
                // decoded values are stored back as strings, not numbers. A missing or non-numeric
                // field throws JSONException, which is swallowed; poi_code is reset only after
                // both coordinates have been written.
                jsonObj.put( "latitude",decode_poi1(String.valueOf(jsonObj.getDouble("latitude"))));
                jsonObj.put("longitude",decode_poi1(String.valueOf(jsonObj.getDouble("longitude"))) );
                jsonObj.put("poi_code", 0);
            }

        } catch (JSONException e) {

        }
    }


    public static void decode_poi(ActDetail.OwnerEntity ownerEntity) {

        // Applies the same rule to an owner entity, whose coordinates are already strings.
        boolean doit = (ownerEntity.getPoi_code() == 1);

        if(doit){
            ownerEntity.setLatitude( decode_poi1(ownerEntity.getLatitude()));
            ownerEntity.setLongitude(decode_poi1(ownerEntity.getLongitude()));
            ownerEntity.setPoi_code(0);
        }

    }

    /**
     * 计算2点距离,当前位置和给定的差值 返回单位KM
     */
    public static String getDistanceFromHere(double lat_b, double lon_b) {

        // This is integer division, so 2500 m gives "2KM" and anything under 1000 m gives "0KM".
        int dis = getDistanceFromLocal(lat_b, lon_b);

        return String.valueOf(dis / 1000) + "KM";
    }

    /**
     * 计算当前位置和给定的距离长度 返回单位M
     */
    public static int getDistanceFromLocal(double lat_b, double lon_b) {
        float[] results = new float[1];
        // The origin is the latitude and longitude last stored in UserInfo. distanceBetween writes
        // meters into results[0], which is truncated to int here.
        Location.distanceBetween(UserInfo.getSingleton().getLat(),
                UserInfo.getSingleton().getLon(), lat_b, lon_b, results);

        return (int) results[0];
    }

    /**
     * 计算任意2经纬度点的距离
     */
    public static double getDistance(double lat_a, double lng_a, double lat_b,
                                     double lng_b) {
        float[] results = new float[1];
        Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);

        // The float distance in meters is widened to double.
        return results[0];
    }

    /**
     * 距离排序
     */
    public static JSONArray makeDistance(JSONArray jsonArray) {
        try {
            JSONObject jsonObj;
            JSONArray jArr = new JSONArray();
            List<JSONObject> alist = new ArrayList<JSONObject>();

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObj = (JSONObject) jsonArray.get(i);
                // Every element needs an int "distance". The order is ascending: a new item goes
                // before the first existing item with a strictly larger distance, so equal
                // distances keep input order. For distances 5, 3, 5 the result is 3, 5, 5, with
                // the first 5 still ahead of the second.
                int jObjDis = jsonObj.getInt("distance");
                int j = 0;
                for (; j < alist.size(); j++) {
                    int objDis = alist.get(j).getInt("distance");
                    if (jObjDis < objDis) {
                        break;
                    }
                }
                alist.add(j, jsonObj);
            }

            for (JSONObject obj : alist) {
                jArr.put(obj);
            }
            alist.clear();
            return jArr;
        } catch (JSONException e) {

            return null;
        }
    }

    /***
     * 作品 活动的 时间排序
     *
     * @param jsonArray 未排序的
     * @return 排序后的
     */
    public static JSONArray makeHot_Activity(JSONArray jsonArray) {
        try {

            final long now = System.currentTimeMillis() / 1000; //获得当前时间

            JSONObject jsonObj; //源

            JSONArray jArr = new JSONArray();       //结果

            List<JSONObject> alist = new ArrayList<JSONObject>(); //排序用的列表
            List<JSONObject> falist = new ArrayList<JSONObject>(); //未开始的列表

            List<JSONObject> talist = new ArrayList<JSONObject>(); //已经结束的列表

            for (int i = 0, len = jsonArray.length(); i < len; i++) {

                jsonObj = jsonArray.getJSONObject(i);

                // Times are compared in seconds, since now is divided by 1000. An activity whose
                // activity_time equals now counts as ended.
                if (jsonObj.getLong("activity_time") - now > 0) {

                    falist.add(jsonObj);

                } else {

                    talist.add(jsonObj);

                }

            }

            for (int i = 0; i < falist.size(); i++) {
                jsonObj = falist.get(i);

                // Upcoming activities are sorted ascending, so the soonest comes first, and ties
                // keep input order.
                long jObjDis = jsonObj.getLong("activity_time");
                int j = 0;
                for (; j < alist.size(); j++) {
                    final JSONObject obj = alist.get(j);
                    long objDis = obj.getLong("activity_time");
                    if (objDis > jObjDis) {
                        break;//没开始的活动，时间越近排的越靠前
                    }
                }
                alist.add(j, jsonObj);
            }

            for (JSONObject obj : alist) {
                jArr.put(obj);
            }

            // Ended activities follow after all upcoming ones, in their original order and
            // unsorted.
            for (JSONObject obj : talist) {
                jArr.put(obj);
            }

            alist.clear();
            falist.clear();
            talist.clear();

            return jArr;
        } catch (JSONException e) {

            return null;
        }
    }

    public static JSONArray makeSortHot(JSONArray jsonArray) {
        try {

            JSONObject jsonObj;
            JSONArray jArr = new JSONArray();
            List<JSONObject> alist = new ArrayList<JSONObject>(); //排序用的列表

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObj = (JSONObject) jsonArray.get(i);

                // The score is comment_count plus twice show_count, with missing fields counting
                // as 0. A new item goes before the first item with a strictly lower score, giving
                // a descending order in which ties keep input order. For example, 4 comments and 1
                // show scores 6, which ranks ahead of 5 comments and 0 shows at 5.
                int jObjDis = jsonObj.optInt("comment_count") + jsonObj.optInt("show_count") * 2;
                int j = 0;
                for (; j < alist.size(); j++) {

                    final JSONObject obj = alist.get(j);

                    int objDis = obj.optInt("comment_count") + obj.optInt("show_count") * 2; //按 评论数,展示数
                    if (jObjDis > objDis) {
                        break;
                    }
                }
                alist.add(j, jsonObj);
            }

            for (JSONObject obj : alist) {
                jArr.put(obj);
            }

            alist.clear();
            return jArr;
        } catch (JSONException e) {
            return null;
        }
    }

    /***
     * 免费的展示出来的，收费的推到最里面
     */
    public static JSONArray makeSortFree(JSONArray jsonArray) {
        try {

            JSONObject jsonObj;
            JSONArray jArr = new JSONArray();

            List<JSONObject> alist = new ArrayList<JSONObject>(); //排序用的列表

            int front = 0;
            int isFree;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObj = (JSONObject) jsonArray.get(i);

                isFree = jsonObj.getInt("charge_type"); //0免费

                if (isFree == 0) {
                    // front counts the free items placed so far. Free items (charge_type 0)
                    // therefore stay at the head in input order, and all others follow in input
                    // order.
                    alist.add(front++, jsonObj);
                } else {
                    alist.add(jsonObj);
                }
            }

            for (JSONObject obj : alist) {
                jArr.put(obj);
            }

            alist.clear();
            return jArr;
        } catch (JSONException e) {
            return null;
        }
    }

    /***
     * 根据regionCode查找气象厅气象站ID
     */
    public static String getWeatherCodeByReigonCode(int regionCode) {
        // Searches the cached region JSON three levels deep: the "data" entries, their "sub_list"
        // and those entries' "sub_list". A parent is checked before its children, and the "wid" of
        // the first entry whose id matches is returned. The result is an empty string when the
        // cache is empty, nothing matches, or an exception occurs. That includes an entry at the
        // first two levels with no "sub_list", which ends the whole search.
        String localRegionStr = UserInfo.getSingleton().getRegionData();
        String code = "";
        if (localRegionStr.isEmpty()) return code;
        try {
            JSONArray js = new JSONObject(localRegionStr).getJSONArray("data");
            for (int i = 0; i < js.length(); i++){
                JSONObject obj = js.getJSONObject(i);
                if(obj.getInt("id") == regionCode) return obj.getString("wid");
                JSONArray js1 = obj.getJSONArray("sub_list");
                for(int i1 = 0; i1 < js1.length(); i1 ++){
                    JSONObject obj1 = js1.getJSONObject(i1);
                    if(obj1.getInt("id") == regionCode) return obj1.getString("wid");
                    JSONArray js2 = obj1.getJSONArray("sub_list");
                    for(int i2 = 0; i2 < js2.length(); i2 ++){
                        JSONObject obj2 = js2.getJSONObject(i2);
                        if(obj2.getInt("id") == regionCode) return obj2.getString("wid");
                    }
                }
            }
        }catch (Exception e){}
        return code;
    }
}
