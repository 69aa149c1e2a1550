package com.velrano.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (fave/*.php: a user's favourites): a loopback replacement
 * server. A "faves" row is {id, uid, type, data, title, time}: type "1" a show (data = showid),
 * "2" a fishery, shop or activity (data = its id; the three share one id sequence), "3" a wiki
 * page (data = its url).
 */
final class FaveRoutes {
    private FaveRoutes() {
    }

    static void register(BackendServer s) {
        s.route("fave/add.php", FaveRoutes::add);
        s.route("fave/del.php", FaveRoutes::del);
        s.route("fave/list.php", FaveRoutes::list);
    }

    /** Key 10: uid, sid, data, type, title. Answers the favourite's id as "faveid" (never 0). */
    static Map<String, Object> add(Req req) {
        Store st = req.store;
        Map<String, Object> user = PlaceRoutes.author(req);
        if (user == null) return PlaceRoutes.notLoggedIn();
        String uid = String.valueOf(user.get("id"));
        String type = req.get("type", "").trim();
        String data = req.get("data", "").trim();
        if (data.isEmpty()) return Reply.fail(9, "收藏内容为空");
        long id;
        synchronized (st) {
            if ("1".equals(type)) {
                if (st.find("shows", "id", data) == null) return Reply.fail(9, "晒图不存在");
            } else if ("2".equals(type)) {
                if (st.find("fisheries", "id", data) == null && st.find("shops", "id", data) == null
                        && st.find("activities", "id", data) == null) return Reply.fail(9, "收藏的内容不存在");
            } else if (!"3".equals(type)) {
                return Reply.fail(9, "收藏类型错误");
            }
            id = faveId(st, uid, type, data);
            if (id == 0) {
                Map<String, Object> row = st.insert("faves");
                row.put("uid", uid);
                row.put("type", type);
                row.put("data", data);
                row.put("title", req.get("title", ""));
                row.put("time", Store.now());
                id = (Long) row.get("id");
            }
        }
        Map<String, Object> r = Reply.ok();
        r.put("faveid", id);
        return r;
    }

    /** Key 17: uid, sid, faveid (the favourite's data as the app sends it, or its id), type. */
    static Map<String, Object> del(Req req) {
        Store st = req.store;
        Map<String, Object> user = PlaceRoutes.author(req);
        if (user == null) return PlaceRoutes.notLoggedIn();
        String uid = String.valueOf(user.get("id"));
        String type = req.get("type", "").trim();
        String faveid = req.get("faveid", "").trim();
        int removed = 0;
        synchronized (st) {
            for (Iterator<Map<String, Object>> it = st.table("faves").iterator(); it.hasNext(); ) {
                Map<String, Object> f = it.next();
                if (!uid.equals(f.get("uid")) || !type.equals(f.get("type"))) continue;
                if (faveid.equals(f.get("data"))) {
                    it.remove();
                    removed++;
                }
            }
            if (removed == 0) {
                // a favourite's own id
                for (Iterator<Map<String, Object>> it = st.table("faves").iterator(); it.hasNext(); ) {
                    Map<String, Object> f = it.next();
                    if (uid.equals(f.get("uid")) && type.equals(f.get("type"))
                            && faveid.equals(String.valueOf(f.get("id")))) {
                        it.remove();
                        removed++;
                    }
                }
            }
        }
        // removing a favourite that is already gone succeeds too, so the app's local list can follow
        Map<String, Object> r = Reply.ok();
        r.put("removed", removed);
        return r;
    }

    /** Key 18: uid, sid, type (optional). The user's favourites, newest first, under "faves". */
    static Map<String, Object> list(Req req) {
        Store st = req.store;
        Map<String, Object> user = PlaceRoutes.author(req);
        if (user == null) return Reply.noSession();
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (st) {
            List<Map<String, Object>> rows = favesOf(st, String.valueOf(user.get("id")), req.get("type"));
            rows.sort(Comparator.comparingLong(f -> -((Number) f.get("time")).longValue()));
            for (Map<String, Object> f : rows) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("faveid", f.get("id"));
                m.put("data", f.get("data"));
                m.put("type", Integer.parseInt((String) f.get("type")));
                m.put("title", f.get("title"));
                m.put("create_time", f.get("time"));
                out.add(m);
            }
        }
        List<Map<String, Object>> page = req.page(out, 0);
        Map<String, Object> r = Reply.ok();
        r.put("faves", page);
        r.put("size", page.size());
        return r;
    }

    /** A user's favourite rows of one type (all types when type is null or empty). */
    static List<Map<String, Object>> favesOf(Store st, String uid, String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (st) {
            for (Map<String, Object> f : st.findAll("faves", "uid", uid)) {
                if (type == null || type.isEmpty() || type.equals(f.get("type"))) out.add(f);
            }
        }
        return out;
    }

    /** The id of a user's favourite of (type, data), or 0 when he has none. */
    static long faveId(Store st, String uid, String type, String data) {
        synchronized (st) {
            for (Map<String, Object> f : st.findAll("faves", "uid", uid)) {
                if (type.equals(f.get("type")) && data.equals(f.get("data"))) return (Long) f.get("id");
            }
        }
        return 0;
    }

    /** How many users have (type, data) among their favourites. */
    static int faveCount(Store st, String type, String data) {
        int n = 0;
        synchronized (st) {
            for (Map<String, Object> f : st.findAll("faves", "data", data)) {
                if (type.equals(f.get("type"))) n++;
            }
        }
        return n;
    }
}
