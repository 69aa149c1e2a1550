package com.velrano.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's backend (user/*.php: login and registration, SMS codes, passwords, user
 * info, scores, share, search, praise): a loopback replacement server.
 * <p>
 * SMS codes: user/request_sms_code.php issues a random 6-digit code for an 11-digit mobile
 * number starting with 1 and prints "SMS code for &lt;mobile&gt;: &lt;code&gt;" to stdout instead
 * of sending it. A code is accepted once, within 10 minutes, for the number it was issued to
 * (and for its sms_code_id when the app sends one other than 0).
 */
final class UserRoutes {
    /** Seconds an SMS code stays valid. */
    static final long SMS_CODE_TTL = 600;

    private UserRoutes() {
    }

    static void register(BackendServer s) {
        s.route("user/login.php", req -> login(s, req));
        s.route("user/request_sms_code.php", req -> requestSmsCode(s.store, req));
        s.route("user/change_pwd.php", req -> changePwd(s.store, req));
        s.route("user/modify_info.php", req -> modifyInfo(s.store, req));
        s.route("user/infos.php", req -> infos(s.store, req));
        s.route("user/top_score.php", req -> topScore(s.store, req));
        s.route("user/share.php", req -> share(s.store, req));
        s.route("user/search.php", req -> search(s.store, req));
        s.route("user/praise.php", req -> praise(s.store, req));
    }

    // ---- login.php: keys 0 and 1 ----

    /**
     * One route for four cases, told apart by what the app sends:
     * mobile and sms_code (not "0"): registration of the mobile for the device user (uid/pwd),
     * who then has the mobile and the password new_pwd; mobile only: mobile + password login;
     * uid "0" or empty: registration of a new device user with the pwd sent; else: uid + pwd login.
     */
    static Map<String, Object> login(BackendServer s, Req req) throws Exception {
        Store st = s.store;
        String mobile = req.get("mobile", "0").trim();
        String code = req.get("sms_code", "0").trim();
        boolean hasMobile = !mobile.isEmpty() && !"0".equals(mobile);
        boolean hasCode = !code.isEmpty() && !"0".equals(code);
        String uid = req.get("uid", "").trim();
        String pwd = req.get("pwd", "");
        Map<String, Object> user;
        synchronized (st) {
            if (hasMobile && hasCode) {
                if (!validMobile(mobile)) return Reply.fail(9, "手机号格式错误");
                if (st.find("users", "mobile", mobile) != null) return Reply.fail(11, "该手机号已注册");
                String newPwd = req.get("new_pwd", "");
                if (newPwd.isEmpty()) return Reply.fail(9, "密码不能为空");
                Map<String, Object> sms = checkSmsCode(st, mobile, code, req.get("sms_code_id", "0"));
                if (sms == null) return Reply.fail(9, "验证码错误或已过期");
                sms.put("used", true);
                user = st.find("users", "id", uid);
                // the device user becomes the registered user; a user who already has a mobile
                // (or an unknown uid/pwd) gets a new account instead
                if (user == null || !pwd.equals(user.get("pwd")) || !"".equals(user.get("mobile"))) {
                    user = newUser(st, newPwd);
                }
                user.put("mobile", mobile);
                user.put("pwd", newPwd);
            } else if (hasMobile) {
                user = st.find("users", "mobile", mobile);
                if (user == null) return Reply.fail(10, "该手机号未注册");
                if (!pwd.equals(user.get("pwd"))) return Reply.fail(9, "密码错误");
            } else if (uid.isEmpty() || "0".equals(uid)) {
                user = newUser(st, pwd.isEmpty() ? st.randomHex(32) : pwd);
            } else {
                user = st.find("users", "id", uid);
                if (user == null) return Reply.fail(9, "用户不存在");
                if (!pwd.equals(user.get("pwd"))) return Reply.fail(9, "密码错误");
            }
            for (String k : new String[] {"os_platform", "hd_platform", "client_ver", "dev_uuid", "coordtype"}) {
                if (req.has(k)) user.put(k, req.get(k));
            }
            double lat = req.getDouble("latitude", 0), lon = req.getDouble("longitude", 0);
            if (lat != 0 || lon != 0) {
                user.put("latitude", lat);
                user.put("longitude", lon);
            }
            user.put("login_time", Store.now());
            return loginReply(s, user);
        }
    }

    private static Map<String, Object> newUser(Store st, String pwd) {
        Map<String, Object> u = st.insert("users");
        u.put("nick", "钓友" + u.get("id"));
        u.put("pwd", pwd);
        u.put("sid", st.randomHex(32));
        u.put("mobile", "");
        u.put("region_code", "");
        u.put("gt_cid", "");
        u.put("setting_push_flag", 0);
        u.put("time", Store.now());
        return u;
    }

    /** The fields Splash, DYPMyLoginActivity, DYPRegisterActivity and LoginBean read. */
    static Map<String, Object> loginReply(BackendServer s, Map<String, Object> user) throws Exception {
        Store st = s.store;
        String uid = String.valueOf(user.get("id"));
        Map<String, Object> r = Reply.ok();
        r.put("uid", uid);
        r.put("pwd", user.get("pwd"));
        r.put("sid", user.get("sid"));
        r.put("nick", user.get("nick"));
        r.put("mobile", user.get("mobile"));
        List<String> fisheries = ids(st.findAll("fisheries", "uid", uid));
        List<String> shops = ids(st.findAll("shops", "uid", uid));
        r.put("own_fisheryid", fisheries.isEmpty() ? "0" : fisheries.get(0));
        r.put("own_fisheries", fisheries);
        r.put("own_shops", shops);
        r.put("adm_del_show", 0);
        r.put("config_version", s.configVersion());
        r.put("config_url", s.configUrl());
        r.put("android_client_ver", s.androidClientVer);
        r.put("android_client_ver_whatsnew", s.androidClientWhatsNew);
        r.put("gt_cid", user.get("gt_cid"));
        r.put("new_smsg_count", MessageRoutes.unread(st, uid));
        return r;
    }

    private static List<String> ids(List<Map<String, Object>> rows) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : rows) out.add(String.valueOf(row.get("id")));
        return out;
    }

    // ---- SMS codes and passwords ----

    static boolean validMobile(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    /** from: 2 = find password (the number must be registered), 3 = register (it must not be). */
    static Map<String, Object> requestSmsCode(Store st, Req req) {
        String mobile = req.get("mobile", "").trim();
        if (!validMobile(mobile)) return Reply.fail(9, "手机号格式错误");
        String from = req.get("from", "");
        Map<String, Object> row;
        synchronized (st) {
            boolean registered = st.find("users", "mobile", mobile) != null;
            if ("3".equals(from) && registered) return Reply.fail(11, "该手机号已注册");
            if ("2".equals(from) && !registered) return Reply.fail(9, "该手机号未注册");
            row = st.insert("sms_codes");
            row.put("mobile", mobile);
            row.put("code", st.randomDigits(6));
            row.put("from", from);
            row.put("uid", req.get("uid", ""));
            row.put("used", false);
            row.put("time", Store.now());
        }
        System.out.println("SMS code for " + mobile + ": " + row.get("code"));
        Map<String, Object> r = Reply.ok();
        r.put("msg", "验证码已发送");
        r.put("sms_code_id", row.get("id"));
        return r;
    }

    /** The unused, unexpired sms_codes row matching mobile and code (and id unless "0"), or null. */
    static Map<String, Object> checkSmsCode(Store st, String mobile, String code, String id) {
        synchronized (st) {
            for (Map<String, Object> row : st.findAll("sms_codes", "mobile", mobile)) {
                if (Boolean.TRUE.equals(row.get("used"))) continue;
                if (Store.now() - (Long) row.get("time") > SMS_CODE_TTL) continue;
                if (id != null && !id.isEmpty() && !"0".equals(id) && !id.equals(String.valueOf(row.get("id")))) continue;
                if (code.equals(row.get("code"))) return row;
            }
            return null;
        }
    }

    /**
     * Find password (mobile, sms_code, sms_code_id, new_pwd) or change password (uid, old_pwd as
     * typed, new_pwd as its MD5, which is how the app stores passwords).
     */
    static Map<String, Object> changePwd(Store st, Req req) throws Exception {
        String newPwd = req.get("new_pwd", "");
        if (newPwd.isEmpty()) return Reply.fail(9, "新密码不能为空");
        synchronized (st) {
            Map<String, Object> user;
            if (req.has("sms_code")) {
                String mobile = req.get("mobile", "").trim();
                user = st.find("users", "mobile", mobile);
                if (user == null) return Reply.fail(9, "该手机号未注册");
                Map<String, Object> sms = checkSmsCode(st, mobile, req.get("sms_code").trim(), req.get("sms_code_id", "0"));
                if (sms == null) return Reply.fail(9, "验证码错误或已过期");
                sms.put("used", true);
            } else {
                user = st.find("users", "id", req.get("uid", ""));
                if (user == null) return Reply.fail(9, "用户不存在");
                String old = req.get("old_pwd", "");
                if (!md5(old).equals(user.get("pwd"))) {
                    return Reply.fail(9, "原密码错误");
                }
            }
            user.put("pwd", newPwd);
        }
        return Reply.ok();
    }

    /** Lower-case hex MD5 of the UTF-8 text (the app's MathUtil.get32MD5 form). */
    static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- modify_info.php: key 13 ----

    /**
     * Changes what is sent of: nick, photo (the avatar, a file part), gt_cid (the push client id),
     * setting_push_flag, region_code.
     */
    static Map<String, Object> modifyInfo(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String uid = String.valueOf(user.get("id"));
        synchronized (st) {
            if (req.params.containsKey("nick")) {
                String nick = req.get("nick").trim();
                if (nick.isEmpty()) return Reply.fail(9, "昵称不能为空");
                user.put("nick", nick);
            }
            byte[] photo = req.files.get("photo");
            if (photo != null && photo.length > 0) {
                st.putPhoto("user/" + uid + "/1.jpg", photo);
                st.putPhoto("user/" + uid + "/1m1.jpg", photo);
                user.put("avatar_time", Store.now());
            }
            if (req.has("gt_cid")) {
                String cid = req.get("gt_cid");
                user.put("gt_cid", cid);
                Map<String, Object> push = st.find("push", "uid", uid);
                if (push == null) {
                    push = st.insert("push");
                    push.put("uid", uid);
                }
                push.put("gt_cid", cid);
                push.put("time", Store.now());
            }
            if (req.has("setting_push_flag")) user.put("setting_push_flag", req.getInt("setting_push_flag", 0));
            if (req.has("region_code")) user.put("region_code", req.get("region_code"));
            Map<String, Object> r = Reply.ok();
            r.put("nick", user.get("nick"));
            r.put("setting_push_flag", user.get("setting_push_flag"));
            return r;
        }
    }

    // ---- scores ----

    /** A user's rank by Store.score: 1 + the number of users with a higher score. */
    static long ranking(Store st, String uid) {
        synchronized (st) {
            int mine = st.score(uid);
            long higher = 0;
            for (Map<String, Object> u : st.table("users")) {
                if (st.score(String.valueOf(u.get("id"))) > mine) higher++;
            }
            return higher + 1;
        }
    }

    static Map<String, Object> userInfo(Store st, Map<String, Object> u) {
        String uid = String.valueOf(u.get("id"));
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("uid", uid);
        m.put("nick", u.get("nick"));
        m.put("score", st.score(uid));
        m.put("ranking", ranking(st, uid));
        return m;
    }

    /** users: ids joined by commas (a trailing comma is fine); infos in that order. */
    static Map<String, Object> infos(Store st, Req req) {
        List<Map<String, Object>> infos = new ArrayList<>();
        synchronized (st) {
            for (String id : req.get("users", "").split(",")) {
                id = id.trim();
                if (id.isEmpty()) continue;
                Map<String, Object> u = st.find("users", "id", id);
                if (u != null) infos.add(userInfo(st, u));
            }
        }
        Map<String, Object> r = Reply.ok();
        r.put("infos", infos);
        return r;
    }

    /** Users ranked by score (highest first, at most 100), in region_code's area when sent. */
    static Map<String, Object> topScore(Store st, Req req) {
        String region = req.get("region_code", "");
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (st) {
            List<Map<String, Object>> users = new ArrayList<>();
            for (Map<String, Object> u : st.table("users")) {
                if (region.isEmpty() || Regions.matches(region, String.valueOf(u.get("region_code")))) users.add(u);
            }
            users.sort(Comparator.comparingInt((Map<String, Object> u) -> -st.score(String.valueOf(u.get("id"))))
                    .thenComparingLong(u -> (Long) u.get("id")));
            for (int i = 0; i < users.size() && i < 100; i++) list.add(userInfo(st, users.get(i)));
        }
        Map<String, Object> r = Reply.ok();
        r.put("list", list);
        return r;
    }

    /** A completed share (id, url, txt, type); counts in the user's score. */
    static Map<String, Object> share(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String uid = String.valueOf(user.get("id"));
        synchronized (st) {
            Map<String, Object> row = st.insert("shares");
            row.put("uid", uid);
            row.put("data", req.get("id", ""));
            row.put("url", req.get("url", ""));
            row.put("txt", req.get("txt", ""));
            row.put("type", req.get("type", ""));
            row.put("time", Store.now());
            Map<String, Object> r = Reply.ok();
            r.put("score", st.score(uid));
            return r;
        }
    }

    /**
     * Users other than the caller whose nick contains search_key (ignoring case) or whose id is
     * search_key, by id; paged by page_index (from 0) and page_size.
     */
    static Map<String, Object> search(Store st, Req req) {
        String key = req.get("search_key", "").trim();
        if (key.isEmpty()) return Reply.fail(9, "请输入昵称或ID");
        String me = req.get("uid", "");
        String lower = key.toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (st) {
            for (Map<String, Object> u : st.table("users")) {
                String id = String.valueOf(u.get("id"));
                if (id.equals(me)) continue;
                if (id.equals(key) || String.valueOf(u.get("nick")).toLowerCase(Locale.ROOT).contains(lower)) {
                    found.add(userInfo(st, u));
                }
            }
        }
        List<Map<String, Object>> page = req.page(found, 30);
        Map<String, Object> r = Reply.ok();
        r.put("user_count", page.size());
        r.put("users", page);
        return r;
    }

    /** Praise of a show (data = showid, type 1), once per user. */
    static Map<String, Object> praise(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String uid = String.valueOf(user.get("id"));
        String showId = req.get("data", "");
        synchronized (st) {
            Map<String, Object> show = st.find("shows", "id", showId);
            if (show == null) return Reply.fail(9, "该晒图不存在或已删除");
            for (Map<String, Object> p : st.findAll("praises", "show_id", showId)) {
                if (uid.equals(p.get("uid"))) return Reply.fail(9, "您已经称赞过了");
            }
            Map<String, Object> row = st.insert("praises");
            row.put("uid", uid);
            row.put("show_id", showId);
            row.put("type", req.get("type", "1"));
            row.put("time", Store.now());
            Map<String, Object> r = Reply.ok();
            r.put("praise_count", st.findAll("praises", "show_id", showId).size());
            return r;
        }
    }
}
