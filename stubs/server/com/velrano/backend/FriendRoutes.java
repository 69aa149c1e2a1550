package com.velrano.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (friend/*.php: the friend list, add and delete): a loopback
 * replacement server. Friends rows: id (the friendid), uid (whose list), dst_uid, time.
 */
final class FriendRoutes {
    private FriendRoutes() {
    }

    static void register(BackendServer s) {
        s.route("friend/list.php", req -> list(s.store, req));
        s.route("friend/add.php", req -> add(s.store, req));
        s.route("friend/del.php", req -> del(s.store, req));
    }

    /** The caller's friends, newest first; paged when page_index / page_size are sent. */
    static Map<String, Object> list(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        List<Map<String, Object>> friends = new ArrayList<>();
        synchronized (st) {
            List<Map<String, Object>> rows = st.findAll("friends", "uid", String.valueOf(user.get("id")));
            rows.sort((a, b) -> Long.compare((Long) b.get("id"), (Long) a.get("id")));
            for (Map<String, Object> f : rows) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("friendid", f.get("id"));
                o.put("dst_uid", String.valueOf(f.get("dst_uid")));
                Map<String, Object> u = st.find("users", "id", f.get("dst_uid"));
                o.put("dst_nick", u == null ? "" : u.get("nick"));
                o.put("time", f.get("time"));
                friends.add(o);
            }
        }
        if (req.has("page_index") || req.has("page_size")) friends = req.page(friends, 30);
        Map<String, Object> r = Reply.ok();
        r.put("size", friends.size());
        r.put("friends", friends);
        return r;
    }

    /** Adds dst_uid to the caller's friends (once); friendid names the entry. */
    static Map<String, Object> add(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String uid = String.valueOf(user.get("id"));
        String dst = req.get("dst_uid", "").trim();
        synchronized (st) {
            if (st.find("users", "id", dst) == null) return Reply.fail(9, "用户不存在");
            if (dst.equals(uid)) return Reply.fail(9, "不能添加自己为好友");
            Map<String, Object> row = null;
            for (Map<String, Object> f : st.findAll("friends", "uid", uid)) {
                if (dst.equals(f.get("dst_uid"))) row = f;
            }
            if (row == null) {
                row = st.insert("friends");
                row.put("uid", uid);
                row.put("dst_uid", dst);
                row.put("time", Store.now());
            }
            Map<String, Object> r = Reply.ok();
            r.put("friendid", row.get("id"));
            return r;
        }
    }

    /** Removes the caller's friend entry friendid. */
    static Map<String, Object> del(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String uid = String.valueOf(user.get("id"));
        synchronized (st) {
            Map<String, Object> row = st.find("friends", "id", req.get("friendid", ""));
            if (row == null || !uid.equals(row.get("uid"))) return Reply.fail(9, "好友不存在");
            st.table("friends").remove(row);
        }
        return Reply.ok();
    }
}
