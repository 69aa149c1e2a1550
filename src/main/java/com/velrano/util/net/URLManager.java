/*
 * Holds one lazily created, shared table from integer request keys to endpoint URLs.
 * shareURLManager builds the single instance on its first call, and the constructor fills urlHash
 * once. Callers then look up URLs with urlHash.get(key), as the image uploader does with its
 * upload key. Nearly every entry is the HTTPS base plus a path, so the base in force when the
 * class is initialized decides where those requests go.
 */
package com.velrano.util.net;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 用于集中管理所有的Url地址
 */
public class URLManager {

    private static URLManager singleton = null;

    public final static String DYPEnvDoman = "http://s1.api.anglerapp.example/v6/";
    /**
     * Read once, when the class is initialized, from the system property velrano.api.base, with
     * the literal as the fallback; setting the property later changes neither this value nor the
     * URLs already built from it.
     */
    public final static String DYPENVDOMAN_HTTPS= System.getProperty("velrano.api.base", "https://s1.api.anglerapp.example:8443/v6/");

    /**
     * Entries keep insertion order, so iteration shows 17 before 11, and 42 and 43 before 41. The
     * constructor puts 46 entries, one for each key from 0 to 45. The capacity of 80 is rounded up
     * to a 128-slot table that only resizes past 96 entries, so it never rehashes. Any other key
     * returns null.
     */
    public HashMap<Integer, String> urlHash = new LinkedHashMap<>(80);

    public static URLManager shareURLManager() {
        if (singleton == null)
            singleton = new URLManager();
        return singleton;
    }

    private URLManager() {
        // Some paths are shared by two keys (0 and 1, 2 and 22, 4 and 23, 42 and 43), so the key
        // alone, not the URL, tells such requests apart.
        urlHash.put(0,  DYPENVDOMAN_HTTPS+"user/login.php");
        urlHash.put(1,  DYPENVDOMAN_HTTPS+"user/login.php");
        urlHash.put(2,  DYPENVDOMAN_HTTPS+"show/simple_list.php");
        urlHash.put(3,  DYPENVDOMAN_HTTPS+"show/details.php");
        urlHash.put(4,  DYPENVDOMAN_HTTPS+"fishery/simple_list.php");
        urlHash.put(5,  DYPENVDOMAN_HTTPS+"fishery/details.php");
        urlHash.put(6,  DYPENVDOMAN_HTTPS+"show/upload_photo.php");
        urlHash.put(7,  DYPENVDOMAN_HTTPS+"show/submit.php");
        urlHash.put(8,  DYPENVDOMAN_HTTPS+"comment/list.php");
        urlHash.put(9,  DYPENVDOMAN_HTTPS+"comment/submit.php");
        urlHash.put(10, DYPENVDOMAN_HTTPS+"fave/add.php");
        urlHash.put(17, DYPENVDOMAN_HTTPS+"fave/del.php");
        urlHash.put(11, DYPENVDOMAN_HTTPS+"fishery/edit.php");
        urlHash.put(12, DYPENVDOMAN_HTTPS+"other/report.php");
        urlHash.put(13, DYPENVDOMAN_HTTPS+"user/modify_info.php");
        // The only entry not built on the HTTPS base: a fixed absolute URL.
        urlHash.put(14, "http://m.weather.com.cn/data/101010100.html");
        urlHash.put(15, DYPENVDOMAN_HTTPS+"other/get_region_code.php");
        urlHash.put(16, DYPENVDOMAN_HTTPS+"show/delete.php");
        urlHash.put(18, DYPENVDOMAN_HTTPS+"fave/list.php");
        urlHash.put(19, DYPENVDOMAN_HTTPS+"show/request_fishery.php");
        urlHash.put(20, DYPENVDOMAN_HTTPS+"smsg/list.php");
        urlHash.put(21, DYPENVDOMAN_HTTPS+"smsg/send.php");
        urlHash.put(22, DYPENVDOMAN_HTTPS+"show/simple_list.php");
        urlHash.put(23, DYPENVDOMAN_HTTPS+"fishery/simple_list.php");
        urlHash.put(24, DYPENVDOMAN_HTTPS+"user/praise.php");
        urlHash.put(25, DYPENVDOMAN_HTTPS+"comment/delete.php");
        urlHash.put(26, DYPENVDOMAN_HTTPS+"comment/reply.php");
        urlHash.put(27, DYPENVDOMAN_HTTPS+"fishery/pre_add.php");
        urlHash.put(28, DYPENVDOMAN_HTTPS+"fishery/pre_edit.php");
        urlHash.put(29, DYPENVDOMAN_HTTPS+"other/weather.php");
        urlHash.put(30, DYPENVDOMAN_HTTPS+"user/infos.php");
        urlHash.put(31, DYPENVDOMAN_HTTPS+"user/top_score.php");
        urlHash.put(32, DYPENVDOMAN_HTTPS+"user/request_sms_code.php");
        urlHash.put(33, DYPENVDOMAN_HTTPS+"friend/list.php");
        urlHash.put(34, DYPENVDOMAN_HTTPS+"friend/add.php");
        urlHash.put(35, DYPENVDOMAN_HTTPS+"friend/del.php");
        urlHash.put(36, DYPENVDOMAN_HTTPS+"user/change_pwd.php");
        urlHash.put(37, DYPENVDOMAN_HTTPS+"activity/simple_list.php");
        urlHash.put(38, DYPENVDOMAN_HTTPS+"activity/details.php");
        urlHash.put(39, DYPENVDOMAN_HTTPS+"activity/submit.php");
        urlHash.put(40, DYPENVDOMAN_HTTPS+"shop/simple_list.php");
        urlHash.put(42, DYPENVDOMAN_HTTPS+"shop/pre_update.php");
        urlHash.put(43, DYPENVDOMAN_HTTPS+"shop/pre_update.php");
        urlHash.put(41, DYPENVDOMAN_HTTPS+"shop/details.php");
        urlHash.put(44, DYPENVDOMAN_HTTPS+"user/share.php");
        urlHash.put(45, DYPENVDOMAN_HTTPS+"user/search.php");
    }
}
