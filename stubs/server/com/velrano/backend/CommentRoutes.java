package com.velrano.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (comment/*.php: the comment boards of shows, fisheries, shops
 * and activities, with replies): a loopback replacement server. A "comments" row is
 * {id, uid, type (1 show, 2 fishery, 3 shop, 4 activity), target (the id), content, time}; a
 * "replies" row {id, uid, commentid, content, time}.
 */
final class CommentRoutes {
    private CommentRoutes() {
    }

    /** The id parameter of each comment type, as DYPBbsFragment sends them. */
    private static final String[] ID_PARAMS = {null, "showid", "fisheryid", "shopid", "activityid"};
    /** The table of each comment type's targets. */
    private static final String[] TABLES = {null, "shows", "fisheries", "shops", "activities"};

    static void register(BackendServer s) {
        s.route("comment/list.php", CommentRoutes::list);
        s.route("comment/submit.php", CommentRoutes::submit);
        s.route("comment/reply.php", CommentRoutes::reply);
        s.route("comment/delete.php", CommentRoutes::delete);
    }

    /** The comment type a request names by its id parameter (0 if none). */
    private static int type(Req req) {
        for (int t = 1; t < ID_PARAMS.length; t++) {
            if (req.has(ID_PARAMS[t])) return t;
        }
        return 0;
    }

    /**
     * Key 8: one of showid / fisheryid / shopid / activityid, page_index, page_size. The
     * target's comments, oldest first (a new one's "offset" is its index here), each with
     * "replies": the comment itself, then its replies. comment_count = entries on this page.
     */
    static Map<String, Object> list(Req req) {
        Store st = req.store;
        int type = type(req);
        if (type == 0) return Reply.fail(9, "缺少评论对象");
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (st) {
            for (Map<String, Object> c : commentsOf(st, type, req.get(ID_PARAMS[type]))) {
                Map<String, Object> m = entry(st, c);
                m.put("commentid", String.valueOf(c.get("id")));
                List<Map<String, Object>> replies = new ArrayList<>();
                replies.add(entry(st, c));
                for (Map<String, Object> rp : st.findAll("replies", "commentid", c.get("id"))) {
                    replies.add(entry(st, rp));
                }
                m.put("replies", replies);
                out.add(m);
            }
        }
        List<Map<String, Object>> page = req.page(out, 0);
        Map<String, Object> r = Reply.ok();
        r.put("comment_count", page.size());
        r.put("total", out.size());
        r.put("comments", page);
        return r;
    }

    /** uid, nick, content, create_time of a comment or reply row. */
    private static Map<String, Object> entry(Store st, Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", row.get("uid"));
        m.put("nick", nick(st, String.valueOf(row.get("uid"))));
        m.put("content", row.get("content"));
        m.put("create_time", row.get("time"));
        return m;
    }

    static String nick(Store st, String uid) {
        Map<String, Object> u = st.find("users", "id", uid);
        Object nick = u == null ? null : u.get("nick");
        return nick == null ? "" : String.valueOf(nick);
    }

    /** Key 9: uid, sid, the target's id parameter, content. Answers commentid and offset. */
    static Map<String, Object> submit(Req req) {
        Store st = req.store;
        Map<String, Object> user = PlaceRoutes.author(req);
        if (user == null) return PlaceRoutes.notLoggedIn();
        int type = type(req);
        if (type == 0) return Reply.fail(9, "缺少评论对象");
        String content = req.get("content", "").trim();
        if (content.isEmpty()) return Reply.fail(9, "留言不能为空");
        String target = req.get(ID_PARAMS[type]);
        Map<String, Object> row;
        int offset;
        synchronized (st) {
            if (st.find(TABLES[type], "id", target) == null) return Reply.fail(9, "评论的内容不存在");
            row = st.insert("comments");
            row.put("uid", String.valueOf(user.get("id")));
            row.put("type", type);
            row.put("target", target);
            row.put("content", content);
            row.put("time", Store.now());
            offset = commentsOf(st, type, target).indexOf(row);
        }
        Map<String, Object> r = Reply.ok();
        r.put("commentid", String.valueOf(row.get("id")));
        r.put("offset", offset);
        return r;
    }

    /** Key 26: uid, the target's id parameter, commentid, content ("回复 nick：..."), offset. */
    static Map<String, Object> reply(Req req) {
        Store st = req.store;
        Map<String, Object> user = PlaceRoutes.author(req);
        if (user == null) return PlaceRoutes.notLoggedIn();
        String content = req.get("content", "").trim();
        if (content.isEmpty()) return Reply.fail(9, "评论内容不能为空");
        Map<String, Object> row;
        synchronized (st) {
            if (st.find("comments", "id", req.get("commentid")) == null) return Reply.fail(9, "留言不存在");
            row = st.insert("replies");
            row.put("uid", String.valueOf(user.get("id")));
            row.put("commentid", req.get("commentid"));
            row.put("content", content);
            row.put("time", Store.now());
        }
        Map<String, Object> r = Reply.ok();
        r.put("replyid", String.valueOf(row.get("id")));
        r.put("offset", req.getInt("offset", 0));
        return r;
    }

    /**
     * Key 25: uid, the target's id parameter, commentid. The comment's author may delete it, and
     * so may the owner of what it is on (DYPBBSAdapter offers him delete on every row); its
     * replies go with it.
     */
    static Map<String, Object> delete(Req req) {
        Store st = req.store;
        Map<String, Object> user = PlaceRoutes.author(req);
        if (user == null) return PlaceRoutes.notLoggedIn();
        String uid = String.valueOf(user.get("id"));
        synchronized (st) {
            Map<String, Object> c = st.find("comments", "id", req.get("commentid"));
            if (c == null) return Reply.fail(9, "留言不存在");
            int type = ((Number) c.get("type")).intValue();
            Map<String, Object> target = st.find(TABLES[type], "id", c.get("target"));
            boolean owner = target != null && uid.equals(String.valueOf(target.get("uid")));
            if (!uid.equals(c.get("uid")) && !owner) return Reply.fail(9, "只能删除自己的留言");
            st.table("comments").remove(c);
            for (Iterator<Map<String, Object>> it = st.table("replies").iterator(); it.hasNext(); ) {
                if (String.valueOf(c.get("id")).equals(String.valueOf(it.next().get("commentid")))) it.remove();
            }
        }
        return Reply.ok();
    }

    /** The comments on one target, oldest first. */
    static List<Map<String, Object>> commentsOf(Store st, int type, String target) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (st) {
            for (Map<String, Object> c : st.findAll("comments", "target", target)) {
                if (String.valueOf(type).equals(String.valueOf(c.get("type")))) out.add(c);
            }
        }
        out.sort(Comparator.comparingLong(c -> (Long) c.get("id")));
        return out;
    }

    /** How many comments a target has. */
    static int count(Store st, int type, String target) {
        return commentsOf(st, type, target).size();
    }
}
