package com.velrano.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (smsg/*.php: private messages): a loopback replacement server.
 * <p>
 * The app keeps its conversations itself (LocalJsonDataMaker): smsg/list.php hands it the
 * messages sent to the user that it has not received yet (oldest first, each once), which the
 * app merges into its conversations; with check_only=1 it only counts them (smsg_count).
 * Messages rows: id, uid (sender), dst_uid, msg, type (0 = private message; other types are
 * notices, see DYPMessageFragment), other_data (JSON text), time, delivered, announced.
 */
final class MessageRoutes {
    private MessageRoutes() {
    }

    static void register(BackendServer s) {
        s.route("smsg/list.php", req -> list(s.store, req));
        s.route("smsg/send.php", req -> send(s.store, req));
    }

    private static List<Map<String, Object>> undelivered(Store st, String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : st.findAll("messages", "dst_uid", uid)) {
            if (!Boolean.TRUE.equals(m.get("delivered"))) out.add(m);
        }
        out.sort((a, b) -> Long.compare((Long) a.get("id"), (Long) b.get("id")));
        return out;
    }

    /** The number of messages to the user that the app has not received yet. */
    static int unread(Store st, String uid) {
        synchronized (st) {
            return undelivered(st, uid).size();
        }
    }

    /**
     * The number of the user's undelivered messages not yet announced (new_smsg_count, which the
     * app adds to its unread total), marking them announced.
     */
    static int announce(Store st, String uid) {
        synchronized (st) {
            int n = 0;
            for (Map<String, Object> m : undelivered(st, uid)) {
                if (!Boolean.TRUE.equals(m.get("announced"))) {
                    m.put("announced", true);
                    n++;
                }
            }
            return n;
        }
    }

    /** smsgs: the undelivered messages to the user, now delivered; check_only=1: smsg_count only. */
    static Map<String, Object> list(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String uid = String.valueOf(user.get("id"));
        Map<String, Object> r = Reply.ok();
        synchronized (st) {
            List<Map<String, Object>> rows = undelivered(st, uid);
            r.put("smsg_count", rows.size());
            if ("1".equals(req.get("check_only"))) return r;
            List<Map<String, Object>> smsgs = new ArrayList<>();
            for (Map<String, Object> m : rows) {
                m.put("delivered", true);
                m.put("announced", true);
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("smsgid", m.get("id"));
                o.put("send_uid", Long.parseLong(String.valueOf(m.get("uid"))));
                Map<String, Object> sender = st.find("users", "id", m.get("uid"));
                o.put("send_nick", sender == null ? "" : sender.get("nick"));
                o.put("dst_uid", Long.parseLong(uid));
                o.put("msg", m.get("msg"));
                o.put("type", m.get("type"));
                o.put("other_data", m.get("other_data"));
                o.put("time", m.get("time"));
                smsgs.add(o);
            }
            r.put("smsgs", smsgs);
            r.put("new_smsg_count", 0);
        }
        return r;
    }

    /** A private message (msg) to dst_uid. */
    static Map<String, Object> send(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String uid = String.valueOf(user.get("id"));
        String dst = req.get("dst_uid", "").trim();
        String msg = req.get("msg", "");
        if (msg.trim().isEmpty()) return Reply.fail(9, "留言不能为空");
        synchronized (st) {
            if (st.find("users", "id", dst) == null) return Reply.fail(9, "用户不存在");
            if (dst.equals(uid)) return Reply.fail(9, "不能给自己留言");
            Map<String, Object> m = st.insert("messages");
            m.put("uid", uid);
            m.put("dst_uid", dst);
            m.put("msg", msg);
            m.put("type", 0);
            m.put("other_data", "");
            m.put("time", Store.now());
            m.put("delivered", false);
            m.put("announced", false);
            Map<String, Object> r = Reply.ok();
            r.put("smsgid", m.get("id"));
            return r;
        }
    }
}
