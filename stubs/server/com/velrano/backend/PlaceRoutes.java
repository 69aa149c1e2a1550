package com.velrano.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend (fishery/*.php and shop/*.php: fisheries and tackle shops,
 * their lists, details, adding and editing): a loopback replacement server.
 * Fisheries and shops are rows of the "fisheries" and "shops" tables; their ids (and those of
 * activities) come from one sequence, "places", because the app favourites all three as type 2.
 * Photos arrive as multipart files pic1..pic3 and are stored under the names the app asks for:
 * &lt;fishery|shop&gt;/&lt;id&gt;/&lt;n&gt;m1.jpg and &lt;n&gt;.jpg.
 */
final class PlaceRoutes {
    private PlaceRoutes() {
    }

    /** What differs between the two kinds of place. */
    static final class Kind {
        final String table, idKey, photoDir, shareType, noun;
        final int commentType;

        Kind(String table, String idKey, String photoDir, int commentType, String shareType, String noun) {
            this.table = table;
            this.idKey = idKey;
            this.photoDir = photoDir;
            this.commentType = commentType;
            this.shareType = shareType;
            this.noun = noun;
        }
    }

    /** comment type 2 / share type 2 (DYPBbsFragment, DYPFisheryInfoNewActivity.doShare) */
    static final Kind FISHERY = new Kind("fisheries", "fisheryid", "fishery", 2, "2", "钓点");
    /** comment type 3 / share type 7 (DYPShopInfoNewActivity.doShare) */
    static final Kind SHOP = new Kind("shops", "shopid", "shop", 3, "7", "渔具店");

    /** Field order of the fishery description form (DYPEditFisheryInfoNewActivity.submitDiaoDian). */
    static final String CONTACT_FIELD = "联系电话";

    private static final Gson GSON = new Gson();

    static void register(BackendServer s) {
        Regions regions = Regions.of(s);
        s.route("fishery/simple_list.php", req -> list(req, FISHERY));
        s.route("fishery/details.php", req -> details(req, FISHERY));
        s.route("fishery/pre_add.php", req -> save(req, regions, FISHERY, false));
        s.route("fishery/pre_edit.php", req -> save(req, regions, FISHERY, true));
        s.route("fishery/edit.php", PlaceRoutes::editFishery);
        s.route("shop/simple_list.php", req -> list(req, SHOP));
        s.route("shop/details.php", req -> details(req, SHOP));
        s.route("shop/pre_update.php", req -> save(req, regions, SHOP, "preedit".equals(req.get("action"))));
        seed(s.store, regions);
    }

    // ---- who is asking ----

    /**
     * The users row behind a request: by uid and sid where the app sends a sid, by uid alone where
     * it sends none (fishery/pre_add, comment/delete, ...). Null if unknown.
     */
    static Map<String, Object> author(Req req) {
        if (req.get("sid") != null) return req.user();
        String uid = req.get("uid");
        return uid == null || uid.isEmpty() ? null : req.store.find("users", "id", uid);
    }

    /**
     * The reply to a POST whose uid/sid name no user: ret 12, which RequestHelper answers on POST
     * by opening the login screen (its ret 3 branch, Reply.noSession, is for GET only).
     */
    static Map<String, Object> notLoggedIn() {
        return Reply.fail(12, "请先登录");
    }

    // ---- fishery/simple_list.php, shop/simple_list.php ----

    /**
     * Keys 4/23 and 40. Filters (one of, in this order): only_my_faved=1 (the user's favourites),
     * only_mine=1 (what the user added), comment_uid (places that user commented on),
     * search_key (title contains it), else region_code (province, city or district). With
     * latitude/longitude each entry gets "distance" (metres) and the list goes nearest first;
     * page_index/page_size page it when sent.
     */
    static Map<String, Object> list(Req req, Kind kind) {
        Store st = req.store;
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (st) {
            String uid = req.get("uid", "");
            List<Map<String, Object>> rows = new ArrayList<>();
            if ("1".equals(req.get("only_my_faved"))) {
                List<Map<String, Object>> faves = new ArrayList<>(FaveRoutes.favesOf(st, uid, "2"));
                faves.sort(Comparator.comparingLong(f -> -((Number) f.get("time")).longValue()));
                for (Map<String, Object> f : faves) {
                    Map<String, Object> row = st.find(kind.table, "id", f.get("data"));
                    if (row != null && !rows.contains(row)) rows.add(row);
                }
            } else if ("1".equals(req.get("only_mine"))) {
                rows.addAll(st.findAll(kind.table, "uid", uid));
            } else if (req.has("comment_uid")) {
                Set<String> ids = new LinkedHashSet<>();
                for (Map<String, Object> c : st.findAll("comments", "uid", req.get("comment_uid"))) {
                    if (String.valueOf(kind.commentType).equals(String.valueOf(c.get("type")))) {
                        ids.add(String.valueOf(c.get("target")));
                    }
                }
                for (String id : ids) {
                    Map<String, Object> row = st.find(kind.table, "id", id);
                    if (row != null) rows.add(row);
                }
            } else if (req.get("search_key") != null) {
                String key = req.get("search_key").trim().toLowerCase();
                for (Map<String, Object> row : st.table(kind.table)) {
                    if (String.valueOf(row.get("title")).toLowerCase().contains(key)) rows.add(row);
                }
            } else {
                String region = req.get("region_code");
                for (Map<String, Object> row : st.table(kind.table)) {
                    if (Regions.matches(region, (String) row.get("region_code"))) rows.add(row);
                }
            }
            boolean located = req.has("latitude") && req.has("longitude");
            double lat = req.getDouble("latitude", 0), lng = req.getDouble("longitude", 0);
            for (Map<String, Object> row : rows) {
                Map<String, Object> item = item(st, kind, row);
                if (located) {
                    item.put("distance", (int) Regions.distance(lat, lng, num(row.get("latitude")),
                            num(row.get("longitude"))));
                }
                out.add(item);
            }
            if (located && !"1".equals(req.get("only_my_faved"))) {
                out.sort(Comparator.comparingInt(i -> (Integer) i.get("distance")));
            } else if (!"1".equals(req.get("only_my_faved"))) {
                out.sort(Comparator.comparingLong(i -> -((Number) i.get("create_time")).longValue()));
            }
        }
        List<Map<String, Object>> page = req.page(out, 0);
        Map<String, Object> r = Reply.ok();
        r.put("content", page);
        r.put("size", page.size());
        r.put("total", out.size());
        return r;
    }

    /** A list entry: what DYPNearFisheryAdapter / DYPNearShopAdapter / TestBaseAdapter read. */
    static Map<String, Object> item(Store st, Kind kind, Map<String, Object> row) {
        String id = String.valueOf(row.get("id"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(kind.idKey, id);
        m.put("title", row.get("title"));
        m.put("latitude", row.get("latitude"));
        m.put("longitude", row.get("longitude"));
        m.put("poi_code", 0);
        if (kind == FISHERY) m.put("charge_type", row.get("charge_type"));
        m.put("photo_info", photoInfo(row));
        m.put("region_code", row.get("region_code"));
        m.put("address", row.get("address"));
        m.put("owner_uid", row.get("uid"));
        m.put("create_time", row.get("time"));
        m.put("activity_count", st.findAll("activities", "owner_id", id).size());
        m.put("share_count", shareCount(st, kind, id));
        m.put("fave_count", FaveRoutes.faveCount(st, "2", id));
        m.put("comment_count", CommentRoutes.count(st, kind.commentType, id));
        if (kind == FISHERY) m.put("show_count", showsAt(st, row).size());
        return m;
    }

    /** The photo_info string the screens parse a second time: {"photos":[{photoid,width,height}]}. */
    @SuppressWarnings("unchecked")
    static String photoInfo(Map<String, Object> row) {
        Map<String, Object> info = new LinkedHashMap<>();
        Object photos = row.get("photos");
        info.put("photos", photos == null ? new ArrayList<>() : photos);
        return GSON.toJson(info);
    }

    /** How often a place was shared (user/share.php rows of its share type and id). */
    static int shareCount(Store st, Kind kind, String id) {
        int n = 0;
        for (Map<String, Object> sh : st.table("shares")) {
            if (kind.shareType.equals(String.valueOf(sh.get("type")))
                    && id.equals(String.valueOf(sh.get("data")))) n++;
        }
        return n;
    }

    /** Shows posted at a fishery: those ShowRoutes.fisheryOf places there (as show/simple_list.php filters). */
    static List<Map<String, Object>> showsAt(Store st, Map<String, Object> place) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (st) {
            for (Map<String, Object> show : st.table("shows")) {
                if (ShowRoutes.fisheryOf(st, show) == place) out.add(show);
            }
        }
        return out;
    }

    // ---- fishery/details.php, shop/details.php ----

    /** Keys 5 and 41: the list entry plus description, contact, active users, favourite state. */
    static Map<String, Object> details(Req req, Kind kind) {
        Store st = req.store;
        Map<String, Object> r = Reply.ok();
        synchronized (st) {
            Map<String, Object> row = st.find(kind.table, "id", req.get(kind.idKey));
            if (row == null) return Reply.fail(9, kind.noun + "不存在");
            r.putAll(item(st, kind, row));
            r.put("description", row.get("description"));
            r.put("contect", row.get("contect"));
            r.put("active_users", activeUsers(st, kind, row));
            r.put("faved", FaveRoutes.faveId(st, req.get("uid", ""), "2", String.valueOf(row.get("id"))));
            if (kind == FISHERY) {
                Object notice = row.get("notice");
                r.put("notice", notice == null ? new ArrayList<>() : notice);
            }
        }
        return r;
    }

    /** The owner, then everyone who commented on the place or (fisheries) posted a show there. */
    static List<String> activeUsers(Store st, Kind kind, Map<String, Object> row) {
        Set<String> uids = new LinkedHashSet<>();
        String owner = String.valueOf(row.get("uid"));
        if (!"0".equals(owner)) uids.add(owner);
        for (Map<String, Object> c : CommentRoutes.commentsOf(st, kind.commentType, String.valueOf(row.get("id")))) {
            uids.add(String.valueOf(c.get("uid")));
        }
        if (kind == FISHERY) {
            for (Map<String, Object> show : showsAt(st, row)) uids.add(String.valueOf(show.get("uid")));
        }
        return new ArrayList<>(uids);
    }

    // ---- fishery/pre_add.php, fishery/pre_edit.php, shop/pre_update.php ----

    /**
     * Keys 27/28 and 42/43: title, latitude/longitude (+ coordtype), description, charge_type
     * (fisheries) or contect (shops), photos pic1..pic3 when picflag=1. A new place belongs to its
     * submitter; an edit keeps the owner.
     */
    static Map<String, Object> save(Req req, Regions regions, Kind kind, boolean edit) {
        Store st = req.store;
        Map<String, Object> user = author(req);
        if (user == null) return notLoggedIn();
        String title = req.get("title", "").trim();
        double lat = req.getDouble("latitude", 0), lng = req.getDouble("longitude", 0);
        if (lat < 0.01 || lng < 0.01) return Reply.fail(9, "请选择坐标");
        if (title.isEmpty()) return Reply.fail(9, kind == FISHERY ? "钓点名不能为空" : "店名不能为空");
        if (kind == SHOP && req.get("contect", "").trim().isEmpty()) return Reply.fail(9, "联系方式不能为空");
        double[] bd = Regions.toBd09(lat, lng, req.get("coordtype", "bd09"));
        List<byte[]> pics = new ArrayList<>();
        if (!"0".equals(req.get("picflag"))) {
            for (int i = 1; i <= 3; i++) {
                byte[] p = req.files.get("pic" + i);
                if (p != null && p.length > 0) pics.add(p);
            }
        }
        Map<String, Object> row;
        synchronized (st) {
            if (edit) {
                row = st.find(kind.table, "id", req.get(kind.idKey));
                if (row == null) return Reply.fail(9, kind.noun + "不存在");
                place(row, regions, kind, title, bd[0], bd[1], req);
                if (!pics.isEmpty()) putPhotos(st, kind, row, pics);
            } else {
                row = create(st, regions, kind, String.valueOf(user.get("id")), title, bd[0], bd[1], req, pics);
            }
        }
        Map<String, Object> r = Reply.ok();
        r.put(kind.idKey, String.valueOf(row.get("id")));
        return r;
    }

    /** A new place of a user: the one code path of user submissions and of the seed. */
    static Map<String, Object> create(Store st, Regions regions, Kind kind, String uid, String title, double lat,
                                      double lng, Req req, List<byte[]> pics) {
        synchronized (st) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", st.nextId("places"));
            row.put("uid", uid);
            row.put("time", Store.now());
            place(row, regions, kind, title, lat, lng, req);
            putPhotos(st, kind, row, pics);
            st.table(kind.table).add(row);
            return row;
        }
    }

    /** Fills a place row's fields from a submission (title and bd09 point given). */
    static void place(Map<String, Object> row, Regions regions, Kind kind, String title, double lat, double lng,
                      Req req) {
        row.put("title", title);
        row.put("latitude", lat);
        row.put("longitude", lng);
        Regions.Region region = regions.nearest(lat, lng);
        row.put("region_code", region == null ? "" : region.id);
        row.put("address", region == null ? "" : region.address());
        if (kind == FISHERY) {
            row.put("charge_type", req.getInt("charge_type", 0) == 0 ? 0 : 1);
            Map<String, String> form = descriptionForm(req.get("description", ""));
            row.put("description", form == null ? req.get("description", "") : html(form));
            row.put("contect", form == null ? "" : form.getOrDefault(CONTACT_FIELD, ""));
        } else {
            row.put("contect", req.get("contect", "").trim());
            row.put("description", req.get("description", ""));
        }
    }

    /** The fishery form the app sends as a JSON object of label -> value, or null if it is not one. */
    static Map<String, String> descriptionForm(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) return null;
            Map<String, String> form = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                form.put(f.getKey(), f.getValue().isJsonNull() ? "" : f.getValue().getAsString());
            }
            return form;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The description as shown (a WebView) and read back by DYPEditFisheryInfoNewActivity.fillDatas:
     * "label:value" lines joined by &lt;br/&gt;, values HTML-escaped.
     */
    static String html(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> f : form.entrySet()) {
            sb.append(escape(f.getKey())).append(':').append(escape(f.getValue())).append("<br/>");
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Stores the photos under &lt;dir&gt;/&lt;id&gt;/&lt;n&gt;m1.jpg and &lt;n&gt;.jpg and lists them on the row. */
    static void putPhotos(Store st, Kind kind, Map<String, Object> row, List<byte[]> pics) {
        List<Map<String, Object>> photos = new ArrayList<>();
        int n = 1;
        for (byte[] p : pics) {
            String prefix = kind.photoDir + "/" + row.get("id") + "/" + n;
            st.putPhoto(prefix + "m1.jpg", p);
            st.putPhoto(prefix + ".jpg", p);
            int[] size = imageSize(p);
            Map<String, Object> ph = new LinkedHashMap<>();
            ph.put("photoid", n);
            ph.put("width", size[0]);
            ph.put("height", size[1]);
            photos.add(ph);
            n++;
        }
        row.put("photos", photos);
    }

    /** Width and height of a JPEG or PNG ({0, 0} if neither). */
    static int[] imageSize(byte[] b) {
        if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return new int[]{be32(b, 16), be32(b, 20)};
        }
        if (b.length > 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            int i = 2;
            while (i + 9 < b.length) {
                if ((b[i] & 0xff) != 0xFF) {
                    i++;
                    continue;
                }
                int marker = b[i + 1] & 0xff;
                if (marker == 0xFF) {
                    i++;
                    continue;
                }
                int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    int h = ((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff);
                    int w = ((b[i + 7] & 0xff) << 8) | (b[i + 8] & 0xff);
                    return new int[]{w, h};
                }
                i += 2 + len;
            }
        }
        return new int[]{0, 0};
    }

    private static int be32(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    // ---- fishery/edit.php ----

    /**
     * Key 11: a new description form (DYPEditFisheryInfoActivity) or a notice (new_notice and
     * new_notice_type 1 放鱼 / 2 练杆 / 3 比赛, DYPNoticeSubmitActivity) for a fishery.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> editFishery(Req req) {
        Store st = req.store;
        if (author(req) == null) return notLoggedIn();
        synchronized (st) {
            Map<String, Object> row = st.find(FISHERY.table, "id", req.get("fisheryid"));
            if (row == null) return Reply.fail(9, "钓点不存在");
            if (req.has("new_notice")) {
                List<Map<String, Object>> notices = (List<Map<String, Object>>) row.get("notice");
                if (notices == null) {
                    notices = new ArrayList<>();
                    row.put("notice", notices);
                }
                Map<String, Object> n = new LinkedHashMap<>();
                n.put("content", req.get("new_notice"));
                n.put("type", req.getInt("new_notice_type", 0));
                n.put("create_time", Store.now());
                notices.add(0, n);
            } else if (req.get("description") != null) {
                Map<String, String> form = descriptionForm(req.get("description"));
                row.put("description", form == null ? req.get("description") : html(form));
                row.put("contect", form == null ? "" : form.getOrDefault(CONTACT_FIELD, ""));
            } else {
                return Reply.fail(9, "没有要修改的内容");
            }
        }
        return Reply.ok();
    }

    // ---- seed ----

    /**
     * A few fisheries and shops around Beijing (and one each in Shanghai and Guangzhou), owned by
     * a seed user, so a new install's nearby lists are not empty. Made by the same code as user
     * submissions.
     */
    static void seed(Store st, Regions regions) {
        synchronized (st) {
            if (st.find("users", "nick", SEED_NICK) != null) return;
            Map<String, Object> user = st.insert("users");
            user.put("nick", SEED_NICK);
            // no one knows its password or session, so no one can log in as it
            user.put("pwd", st.randomHex(32));
            user.put("sid", st.randomHex(32));
            user.put("mobile", "");
            user.put("region_code", "");
            user.put("time", Store.now());
            String uid = String.valueOf(user.get("id"));
            seedPlace(st, regions, FISHERY, uid, "朝阳公园垂钓园", 39.944, 116.486, "0",
                    form("王师傅", "010-65950001", "东四环朝阳公园南门", "公交至朝阳公园南门", "6:00-18:00", "先到先选",
                            "全天", "4.5米", "约20亩，水深2米", "免费", "无", "是", "是", "是", "无", "无", "有", "无"));
            seedPlace(st, regions, FISHERY, uid, "东城龙潭湖钓场", 39.893, 116.412, "1",
                    form("李经理", "010-67110002", "二环左安门内", "公交至龙潭湖公园", "7:00-19:00", "抽签",
                            "按天", "5.4米", "约35亩，水深2.5米", "80元/天", "有", "否", "是", "是", "有", "无", "有", "有"));
            seedPlace(st, regions, FISHERY, uid, "温榆河野钓点", 40.051, 116.552, "0",
                    form("", "", "京承高速至温榆河", "", "全天", "自选", "不限", "不限", "河道，水深1-3米", "免费",
                            "有", "是", "是", "是", "无", "无", "无", "无"));
            seedPlace(st, regions, FISHERY, uid, "浦东滴水湖钓场", 30.905, 121.936, "1",
                    form("陈先生", "021-58280003", "沪芦高速至临港", "地铁16号线滴水湖站", "6:00-20:00", "先到先选",
                            "全天", "6.3米", "湖区，水深3米", "60元/天", "有", "是", "是", "否", "有", "有", "有", "无"));
            seedShop(st, regions, uid, "老北京渔具店", 39.921, 116.419, "010-64010004", "竿、线、钩、饵料齐全，可代客绑钩。");
            seedShop(st, regions, uid, "朝阳路亚渔具行", 39.925, 116.458, "010-65020005;13800000005",
                    "路亚竿、拟饵专营，周末有路亚讲座。");
            seedShop(st, regions, uid, "天河渔具批发部", 23.131, 113.331, "020-38880006", "海竿、台钓用品批发零售。");
        }
    }

    static final String SEED_NICK = "钓点管家";

    private static String form(String... v) {
        String[] labels = {"联系姓名", "联系电话", "自驾路线", "公交路线", "开业时间", "选位方式", "开杆形式",
                "限制杆长", "面积水深", "收费标准", "有无夜钓", "是否用虫", "是否活饵", "是否打窝", "有无餐饮",
                "有无客房", "有无停车", "有无收鱼"};
        JsonObject o = new JsonObject();
        for (int i = 0; i < labels.length; i++) o.addProperty(labels[i], v[i]);
        return o.toString();
    }

    private static void seedPlace(Store st, Regions regions, Kind kind, String uid, String title, double lat,
                                  double lng, String chargeType, String description) {
        Req req = new Req(st);
        req.params.put("charge_type", chargeType);
        req.params.put("description", description);
        create(st, regions, kind, uid, title, lat, lng, req, new ArrayList<>());
    }

    private static void seedShop(Store st, Regions regions, String uid, String title, double lat, double lng,
                                 String contact, String description) {
        Req req = new Req(st);
        req.params.put("contect", contact);
        req.params.put("description", description);
        create(st, regions, SHOP, uid, title, lat, lng, req, new ArrayList<>());
    }

    static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
