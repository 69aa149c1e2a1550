package com.velrano.backend;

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
 * Stand-in for the app's backend (activity/*.php: events a fishery or shop owner announces):
 * a loopback replacement server. An "activities" row is {id (from the "places" sequence), uid,
 * owner_id (the fishery or shop), type (the config's activity typeid of a fishery or a shop),
 * sub_type, activity_time (seconds), description, time}.
 */
final class ActivityRoutes {
    private ActivityRoutes() {
    }

    static void register(BackendServer s) {
        s.route("activity/simple_list.php", ActivityRoutes::list);
        s.route("activity/details.php", ActivityRoutes::details);
        s.route("activity/submit.php", req -> submit(s, req));
    }

    /**
     * Key 37: type (typeid), owner_id (one fishery or shop), else region_code (the owners' city),
     * or comment_uid (activities that user commented on); page_index, page_size. Newest first.
     */
    static Map<String, Object> list(Req req) {
        Store st = req.store;
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (st) {
            List<Map<String, Object>> rows = new ArrayList<>(st.table("activities"));
            rows.sort(Comparator.comparingLong(a -> -((Long) a.get("id"))));
            Set<String> commented = null;
            if (req.has("comment_uid")) {
                commented = new LinkedHashSet<>();
                for (Map<String, Object> c : st.findAll("comments", "uid", req.get("comment_uid"))) {
                    if ("4".equals(String.valueOf(c.get("type")))) commented.add(String.valueOf(c.get("target")));
                }
            }
            String type = req.get("type");
            for (Map<String, Object> a : rows) {
                if (commented != null && !commented.contains(String.valueOf(a.get("id")))) continue;
                if (type != null && !type.isEmpty() && !type.equals(String.valueOf(a.get("type")))) continue;
                Map<String, Object> owner = owner(st, a);
                if (owner == null) continue;
                if (req.has("owner_id")) {
                    if (!req.get("owner_id").equals(String.valueOf(a.get("owner_id")))) continue;
                } else if (commented == null && req.has("region_code")) {
                    if (!sameCity(req.get("region_code"), (String) owner.get("region_code"))) continue;
                }
                out.add(item(st, a));
            }
        }
        List<Map<String, Object>> page = req.page(out, 0);
        Map<String, Object> r = Reply.ok();
        r.put("content", page);
        r.put("size", page.size());
        r.put("total", out.size());
        return r;
    }

    /** The list of activities near the user: the city of his region code (its first four digits). */
    private static boolean sameCity(String regionCode, String ownerCode) {
        String w = regionCode.trim();
        if (w.length() != 6) return Regions.matches(w, ownerCode);
        return Regions.matches(w.endsWith("0000") ? w : w.substring(0, 4) + "00", ownerCode);
    }

    /** The fishery or shop an activity belongs to. */
    static Map<String, Object> owner(Store st, Map<String, Object> a) {
        Map<String, Object> o = st.find("fisheries", "id", a.get("owner_id"));
        return o != null ? o : st.find("shops", "id", a.get("owner_id"));
    }

    /** An activity as DYPNearActAdapter, DYPCommonMapActivity and ActDetail read it. */
    static Map<String, Object> item(Store st, Map<String, Object> a) {
        String id = String.valueOf(a.get("id"));
        Map<String, Object> o = owner(st, a);
        boolean fishery = st.find("fisheries", "id", a.get("owner_id")) != null;
        PlaceRoutes.Kind kind = fishery ? PlaceRoutes.FISHERY : PlaceRoutes.SHOP;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("activityid", id);
        m.put("owner_id", String.valueOf(a.get("owner_id")));
        m.put("type", a.get("type"));
        m.put("sub_type", a.get("sub_type"));
        m.put("activity_time", a.get("activity_time"));
        m.put("description", a.get("description"));
        m.put("title", o.get("title"));
        m.put("uid", a.get("uid"));
        m.put("create_time", a.get("time"));
        m.put("comment_count", String.valueOf(CommentRoutes.count(st, 4, id)));
        m.put("show_count", String.valueOf(st.findAll("shows", "owner_activityid", id).size()));
        m.put("fave_count", FaveRoutes.faveCount(st, "2", id));
        Map<String, Object> ow = new LinkedHashMap<>();
        String oid = String.valueOf(o.get("id"));
        ow.put("id", oid);
        ow.put("title", o.get("title"));
        ow.put("uid", o.get("uid"));
        ow.put("latitude", String.valueOf(o.get("latitude")));
        ow.put("longitude", String.valueOf(o.get("longitude")));
        ow.put("poi_code", 0);
        ow.put("photo_info", PlaceRoutes.photoInfo(o));
        ow.put("region_code", o.get("region_code"));
        ow.put("fave_count", String.valueOf(FaveRoutes.faveCount(st, "2", oid)));
        ow.put("share_count", String.valueOf(PlaceRoutes.shareCount(st, kind, oid)));
        ow.put("activity_count", String.valueOf(st.findAll("activities", "owner_id", oid).size()));
        m.put("owner", ow);
        return m;
    }

    /** Key 38: activityid. The activity with its owner, plus "faved" for the asking user. */
    static Map<String, Object> details(Req req) {
        Store st = req.store;
        Map<String, Object> r = Reply.ok();
        synchronized (st) {
            Map<String, Object> a = st.find("activities", "id", req.get("activityid"));
            if (a == null || owner(st, a) == null) return Reply.fail(9, "活动不存在");
            r.putAll(item(st, a));
            r.put("faved", FaveRoutes.faveId(st, req.get("uid", ""), "2", String.valueOf(a.get("id"))));
        }
        return r;
    }

    /**
     * Key 39: uid, sid, owner_id, type, sub_type, activity_time, description. Only the owner of
     * the fishery or shop may announce one; its type follows the owner's kind (the config's
     * activity_type_info typeids); an empty description is refused as the app refuses it.
     */
    static Map<String, Object> submit(BackendServer s, Req req) {
        Store st = req.store;
        Map<String, Object> user = PlaceRoutes.author(req);
        if (user == null) return PlaceRoutes.notLoggedIn();
        String uid = String.valueOf(user.get("id"));
        String description = req.get("description", "").trim();
        if (description.isEmpty()) return Reply.fail(9, "活动内容不能为空");
        if (req.getLong("activity_time", 0) <= 0) return Reply.fail(9, "活动开始时间不能为空");
        if (!req.has("sub_type")) return Reply.fail(9, "活动类型不能为空");
        Map<String, Object> row;
        synchronized (st) {
            Map<String, Object> fishery = st.find("fisheries", "id", req.get("owner_id"));
            Map<String, Object> owner = fishery != null ? fishery : st.find("shops", "id", req.get("owner_id"));
            if (owner == null || !uid.equals(String.valueOf(owner.get("uid")))) {
                return Reply.fail(9, "只有该钓场主或者渔具店用户才能发起活动");
            }
            row = new LinkedHashMap<>();
            row.put("id", st.nextId("places"));
            row.put("uid", uid);
            row.put("owner_id", String.valueOf(owner.get("id")));
            row.put("type", typeId(s, fishery != null, req.getInt("type", 0)));
            row.put("sub_type", req.getInt("sub_type", 0));
            row.put("activity_time", req.getLong("activity_time", 0));
            row.put("description", description);
            row.put("time", Store.now());
            st.table("activities").add(row);
        }
        Map<String, Object> r = Reply.ok();
        r.put("activityid", String.valueOf(row.get("id")));
        return r;
    }

    /** The config's activity typeid of a fishery or a shop; the sent one if the config has none. */
    private static int typeId(BackendServer s, boolean fishery, int sent) {
        try {
            JsonObject info = JsonParser.parseString(s.config()).getAsJsonObject()
                    .getAsJsonObject("activity_type_info");
            return info.getAsJsonObject(fishery ? "fishery" : "shop").get("typeid").getAsInt();
        } catch (Exception e) {
            return sent;
        }
    }
}
