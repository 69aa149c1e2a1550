package com.velrano.backend;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend (show/*.php: the shows feed and lists, details, photo upload,
 * submit, delete, request a fishery): a loopback replacement server.
 * <p>
 * A show is uploaded as the app's DYPUploadTask does it: each photo goes to upload_photo.php with
 * tmp_showid and its 1-based photoid, then submit.php names tmp_showid and photo_count and the
 * show is made from those uploads. Its photos are then served as
 * &lt;show base&gt;&lt;showid&gt;/&lt;photoid&gt;.jpg and ...m1.jpg (small size, same picture).
 */
final class ShowRoutes {
    /** A show belongs to the nearest fishery within this distance of its position. */
    static final double FISHERY_RADIUS_M = 1000;
    private static final Gson GSON = new Gson();

    private ShowRoutes() {
    }

    static void register(BackendServer s) {
        s.route("show/simple_list.php", req -> simpleList(s, req));
        s.route("show/details.php", req -> details(s.store, req));
        s.route("show/upload_photo.php", req -> uploadPhoto(s.store, req));
        s.route("show/submit.php", req -> submit(s, req));
        s.route("show/delete.php", req -> delete(s.store, req));
        s.route("show/request_fishery.php", req -> requestFishery(s.store, req));
    }

    // ---- lists: keys 2 and 22 ----

    /**
     * Shows newest first, filtered by what is sent (all filters apply together):
     * only_my_faved=1 (the caller's favourite shows, newest favourite first), create_uid (a user's
     * shows; "" = everyone), comment_uid (shows that user commented on), fisheryid (shows at that
     * fishery), activityid (shows of that activity; -1 = shows of any activity), plaza_type (20000
     * equipment, 20001 private, or a square type of the config: shows sent with that type, or
     * with its name as a tag or in their text), region_code (shows in that province for a code
     * ending in 0000, that city for one ending in 00, that district for any other code;
     * Regions.matches). Paged by page_index (from 0) and page_size (default 30).
     */
    static Map<String, Object> simpleList(BackendServer s, Req req) throws Exception {
        Store st = s.store;
        String me = req.get("uid", "");
        List<Map<String, Object>> content = new ArrayList<>();
        synchronized (st) {
            List<Map<String, Object>> rows = new ArrayList<>();
            if ("1".equals(req.get("only_my_faved"))) {
                List<Map<String, Object>> faves = new ArrayList<>();
                for (Map<String, Object> f : st.findAll("faves", "uid", me)) {
                    if ("1".equals(String.valueOf(f.get("type")))) faves.add(f);
                }
                newestFirst(faves);
                for (Map<String, Object> f : faves) {
                    Map<String, Object> show = st.find("shows", "id", f.get("data"));
                    if (show != null) rows.add(show);
                }
            } else {
                rows.addAll(st.table("shows"));
                newestFirst(rows);
            }
            String createUid = req.get("create_uid", "");
            String commentUid = req.get("comment_uid", "");
            String fisheryId = req.get("fisheryid", "");
            String activityId = req.get("activityid", "");
            String plaza = req.get("plaza_type", "");
            String region = req.get("region_code", "");
            String plazaName = plaza.isEmpty() ? null : plazaTypeName(s, plaza);
            for (Map<String, Object> show : rows) {
                String id = String.valueOf(show.get("id"));
                if (!createUid.isEmpty() && !createUid.equals(show.get("uid"))) continue;
                if (!commentUid.isEmpty() && !commented(st, commentUid, id)) continue;
                if (!fisheryId.isEmpty()) {
                    Map<String, Object> f = fisheryOf(st, show);
                    if (f == null || !fisheryId.equals(String.valueOf(f.get("id")))) continue;
                }
                if (!activityId.isEmpty()) {
                    String act = String.valueOf(show.get("owner_activityid"));
                    if ("-1".equals(activityId) ? act.isEmpty() : !activityId.equals(act)) continue;
                }
                if (!plaza.isEmpty() && !plaza.equals(show.get("plaza_type")) && (plazaName == null
                        || !tags(show).contains(plazaName) && !String.valueOf(show.get("title")).contains(plazaName))) continue;
                if (!region.isEmpty() && !Regions.matches(region, String.valueOf(show.get("region_code")))) continue;
                content.add(item(st, show, me));
            }
        }
        List<Map<String, Object>> page = req.page(content, 30);
        Map<String, Object> r = Reply.ok();
        r.put("size", page.size());
        r.put("content", page);
        return r;
    }

    private static void newestFirst(List<Map<String, Object>> rows) {
        rows.sort((a, b) -> {
            int c = Long.compare((Long) b.get("time"), (Long) a.get("time"));
            return c != 0 ? c : Long.compare((Long) b.get("id"), (Long) a.get("id"));
        });
    }

    private static boolean commented(Store st, String uid, String showId) {
        for (Map<String, Object> c : st.findAll("comments", "uid", uid)) {
            if ("1".equals(String.valueOf(c.get("type"))) && showId.equals(String.valueOf(c.get("target")))) return true;
        }
        return false;
    }

    /** The name of a square (plaza) type of the served config, or null. */
    private static String plazaTypeName(BackendServer s, String type) {
        try {
            Map<?, ?> config = GSON.fromJson(s.config(), Map.class);
            Map<?, ?> info = (Map<?, ?>) config.get("plaza_type_info");
            for (Object t : (List<?>) info.get("types")) {
                Map<?, ?> m = (Map<?, ?>) t;
                Object id = m.get("id");
                String ids = id instanceof Number ? String.valueOf(((Number) id).longValue()) : String.valueOf(id);
                if (type.equals(ids)) return String.valueOf(m.get("name"));
            }
        } catch (Exception e) {
            // a config without square types: only plaza_type itself matches
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<String> tags(Map<String, Object> show) {
        try {
            return GSON.fromJson(String.valueOf(show.get("tags")), List.class);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * The fisheries row nearest to the show's position within FISHERY_RADIUS_M, or null (also for
     * shows that hide their position or have none).
     */
    static Map<String, Object> fisheryOf(Store st, Map<String, Object> show) {
        if (Integer.valueOf(1).equals(show.get("hide_local"))) return null;
        double lat = (Double) show.get("latitude"), lon = (Double) show.get("longitude");
        if (lat == 0 && lon == 0) return null;
        synchronized (st) {
            Map<String, Object> best = null;
            double bestD = FISHERY_RADIUS_M;
            for (Map<String, Object> f : st.table("fisheries")) {
                if (!(f.get("latitude") instanceof Number) || !(f.get("longitude") instanceof Number)) continue;
                double d = Regions.distance(lat, lon, ((Number) f.get("latitude")).doubleValue(),
                        ((Number) f.get("longitude")).doubleValue());
                if (d <= bestD) {
                    bestD = d;
                    best = f;
                }
            }
            return best;
        }
    }

    /** A show as the lists and the detail screen read it. */
    static Map<String, Object> item(Store st, Map<String, Object> show, String me) {
        String id = String.valueOf(show.get("id"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("showid", id);
        m.put("uid", show.get("uid"));
        Map<String, Object> author = st.find("users", "id", show.get("uid"));
        m.put("nick", author == null ? "" : author.get("nick"));
        m.put("title", show.get("title"));
        m.put("tags", show.get("tags"));
        Map<String, Object> photoInfo = new LinkedHashMap<>();
        photoInfo.put("photos", show.get("photos"));
        m.put("photo_info", GSON.toJson(photoInfo));
        m.put("create_time", show.get("time"));
        m.put("latitude", show.get("latitude"));
        m.put("longitude", show.get("longitude"));
        m.put("poi_code", 0);
        m.put("hide_local", show.get("hide_local"));
        m.put("region_code", show.get("region_code"));
        m.put("plaza_type", show.get("plaza_type"));
        m.put("activityid", show.get("owner_activityid"));
        Map<String, Object> f = fisheryOf(st, show);
        m.put("fisheryid", f == null ? "" : String.valueOf(f.get("id")));
        m.put("fishery_title", f == null ? "" : String.valueOf(f.get("title")));
        List<Map<String, Object>> praises = st.findAll("praises", "show_id", id);
        m.put("praise_count", praises.size());
        int comments = 0;
        for (Map<String, Object> c : st.table("comments")) {
            if ("1".equals(String.valueOf(c.get("type"))) && id.equals(String.valueOf(c.get("target")))) comments++;
        }
        m.put("comment_count", comments);
        int praised = 0;
        for (Map<String, Object> p : praises) if (me.equals(p.get("uid"))) praised = 1;
        m.put("praised", praised);
        long faved = 0;
        for (Map<String, Object> fv : st.findAll("faves", "uid", me)) {
            if ("1".equals(String.valueOf(fv.get("type"))) && id.equals(String.valueOf(fv.get("data")))) faved = (Long) fv.get("id");
        }
        m.put("faved", faved);
        return m;
    }

    // ---- details: key 3 ----

    /** The show (showid) with the caller's praise and favourite state (faved = favourite id or 0). */
    static Map<String, Object> details(Store st, Req req) {
        synchronized (st) {
            Map<String, Object> show = st.find("shows", "id", req.get("showid", ""));
            if (show == null) return Reply.fail(9, "该晒图不存在或已删除");
            Map<String, Object> r = Reply.ok();
            r.putAll(item(st, show, req.get("uid", "")));
            return r;
        }
    }

    // ---- upload: keys 6 and 7 ----

    /**
     * One photo (file part "file") of a show being uploaded: uid, tmp_showid, photoid (from 1).
     * The upload carries no sid (DYPUploadImageUnit), so only the uid is checked. Replies with the
     * stored photo's name.
     */
    static Map<String, Object> uploadPhoto(Store st, Req req) {
        String uid = req.get("uid", "");
        byte[] data = req.files.get("file");
        synchronized (st) {
            if (st.find("users", "id", uid) == null) return Reply.fail(9, "用户不存在");
            if (data == null || data.length == 0) return Reply.fail(9, "没有收到图片");
            String tmp = req.get("tmp_showid", "");
            int photoId = req.getInt("photoid", 0);
            if (tmp.isEmpty() || photoId < 1) return Reply.fail(9, "参数错误");
            String name = st.savePhoto(data, "jpg");
            int w = 0, h = 0;
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null) {
                    w = img.getWidth();
                    h = img.getHeight();
                }
            } catch (Exception e) {
                // not a picture ImageIO reads: no size
            }
            // a photo sent again for the same place replaces the earlier one
            for (Iterator<Map<String, Object>> it = st.table("uploads").iterator(); it.hasNext(); ) {
                Map<String, Object> u = it.next();
                if (uid.equals(u.get("uid")) && tmp.equals(u.get("tmp_showid")) && Integer.valueOf(photoId).equals(u.get("photoid"))) it.remove();
            }
            Map<String, Object> row = st.insert("uploads");
            row.put("uid", uid);
            row.put("tmp_showid", tmp);
            row.put("photoid", photoId);
            row.put("name", name);
            row.put("width", w);
            row.put("height", h);
            row.put("time", Store.now());
            Map<String, Object> r = Reply.ok();
            r.put("name", name);
            r.put("photoid", photoId);
            r.put("tmp_showid", tmp);
            return r;
        }
    }

    /**
     * Makes the show from the photos uploaded for tmp_showid (photo_count of them, photoids 1..n):
     * title, tags ("a|b"), longitude, latitude, hide_local, plaza_type, owner_activityid,
     * fishery_description ("申请成为钓点" asks for the place to become a fishery). A tmp_showid
     * submitted before answers ret 6 (the app takes it as done) with that show's id.
     */
    static Map<String, Object> submit(BackendServer s, Req req) throws Exception {
        Store st = s.store;
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String uid = String.valueOf(user.get("id"));
        String tmp = req.get("tmp_showid", "");
        int count = req.getInt("photo_count", 0);
        synchronized (st) {
            for (Map<String, Object> show : st.findAll("shows", "uid", uid)) {
                if (!tmp.isEmpty() && tmp.equals(show.get("tmp_showid"))) {
                    Map<String, Object> r = Reply.fail(6, "该晒图已发布");
                    r.put("showid", String.valueOf(show.get("id")));
                    return r;
                }
            }
            if (count < 1) return Reply.fail(9, "请至少上传一张图片");
            List<Map<String, Object>> uploads = new ArrayList<>();
            for (int p = 1; p <= count; p++) {
                Map<String, Object> found = null;
                for (Map<String, Object> u : st.findAll("uploads", "tmp_showid", tmp)) {
                    if (uid.equals(u.get("uid")) && Integer.valueOf(p).equals(u.get("photoid"))) found = u;
                }
                if (found == null) return Reply.fail(9, "第" + p + "张图片没有上传");
                uploads.add(found);
            }
            String activity = req.get("owner_activityid", "");
            if (!activity.isEmpty() && st.find("activities", "id", activity) == null) return Reply.fail(9, "活动不存在");
            double lat = req.getDouble("latitude", 0), lon = req.getDouble("longitude", 0);
            Map<String, Object> show = st.insert("shows");
            String showId = String.valueOf(show.get("id"));
            show.put("uid", uid);
            show.put("time", Store.now());
            show.put("tmp_showid", tmp);
            show.put("title", req.get("title", ""));
            List<String> tags = new ArrayList<>();
            for (String t : req.get("tags", "").split("\\|")) if (!t.trim().isEmpty()) tags.add(t.trim());
            show.put("tags", GSON.toJson(tags));
            show.put("latitude", lat);
            show.put("longitude", lon);
            show.put("hide_local", req.getInt("hide_local", 0) == 1 ? 1 : 0);
            show.put("plaza_type", req.get("plaza_type", ""));
            show.put("owner_activityid", activity);
            String region = OtherRoutes.regionCodeAt(s, lat, lon, req.get("coordtype", "bd09"));
            show.put("region_code", region == null ? String.valueOf(user.get("region_code")) : region);
            List<Map<String, Object>> photos = new ArrayList<>();
            for (Map<String, Object> u : uploads) {
                byte[] data = st.photo(String.valueOf(u.get("name")));
                st.putPhoto("show/" + showId + "/" + u.get("photoid") + ".jpg", data);
                st.putPhoto("show/" + showId + "/" + u.get("photoid") + "m1.jpg", data);
                Map<String, Object> ph = new LinkedHashMap<>();
                ph.put("photoid", ((Integer) u.get("photoid")).longValue());
                ph.put("width", u.get("width"));
                ph.put("height", u.get("height"));
                photos.add(ph);
            }
            show.put("photos", photos);
            st.table("uploads").removeAll(uploads);
            String desc = req.get("fishery_description", "");
            if (!desc.isEmpty()) fisheryRequest(st, uid, showId, "", desc);
            Map<String, Object> r = Reply.ok();
            r.put("showid", showId);
            return r;
        }
    }

    // ---- delete: key 16; request_fishery: key 19 ----

    /** Deletes the caller's own show (showid), with its praises, favourites and comments. */
    static Map<String, Object> delete(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String uid = String.valueOf(user.get("id"));
        String showId = req.get("showid", "");
        synchronized (st) {
            Map<String, Object> show = st.find("shows", "id", showId);
            if (show == null) return Reply.fail(9, "该晒图不存在或已删除");
            if (!uid.equals(show.get("uid"))) return Reply.fail(9, "只能删除自己的晒图");
            st.table("shows").remove(show);
            st.table("praises").removeIf(p -> showId.equals(p.get("show_id")));
            st.table("faves").removeIf(f -> "1".equals(String.valueOf(f.get("type"))) && showId.equals(String.valueOf(f.get("data"))));
            List<Object> commentIds = new ArrayList<>();
            st.table("comments").removeIf(c -> {
                boolean of = "1".equals(String.valueOf(c.get("type"))) && showId.equals(String.valueOf(c.get("target")));
                if (of) commentIds.add(String.valueOf(c.get("id")));
                return of;
            });
            st.table("replies").removeIf(r -> commentIds.contains(String.valueOf(r.get("commentid"))));
            for (Object p : (List<?>) show.get("photos")) {
                Object photoId = ((Map<?, ?>) p).get("photoid");
                for (String suffix : Arrays.asList(".jpg", "m1.jpg")) st.putPhoto("show/" + showId + "/" + photoId + suffix, null);
            }
        }
        return Reply.ok();
    }

    /** Asks for the place of a show (showid) to become a fishery: fishery_title, fishery_description. */
    static Map<String, Object> requestFishery(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String showId = req.get("showid", "");
        synchronized (st) {
            if (st.find("shows", "id", showId) == null) return Reply.fail(9, "该晒图不存在或已删除");
            String title = req.get("fishery_title", "").trim();
            if (title.isEmpty()) return Reply.fail(9, "钓点名称不能为空");
            fisheryRequest(st, String.valueOf(user.get("id")), showId, title, req.get("fishery_description", ""));
        }
        return Reply.ok();
    }

    private static void fisheryRequest(Store st, String uid, String showId, String title, String desc) {
        Map<String, Object> row = st.insert("fishery_requests");
        row.put("uid", uid);
        row.put("show_id", showId);
        row.put("fishery_title", title);
        row.put("fishery_description", desc);
        row.put("time", Store.now());
    }
}
