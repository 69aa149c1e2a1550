package com.velrano.backend;

import java.util.Map;

/**
 * Stand-in for the app's backend (other/report.php: reports and feedback; other/get_region_code.php:
 * the region of a point): a loopback replacement server.
 */
final class OtherRoutes {
    private OtherRoutes() {
    }

    static void register(BackendServer s) {
        s.route("other/report.php", req -> report(s.store, req));
        s.route("other/get_region_code.php", req -> regionCode(s, req));
    }

    /**
     * A report of a show / fishery / shop (id, type, report_type, content), or feedback (type 0,
     * id 0, content required).
     */
    static Map<String, Object> report(Store st, Req req) {
        Map<String, Object> user = req.user();
        if (user == null) return Reply.noSession();
        String type = req.get("type", "0");
        String content = req.get("content", "");
        if ("0".equals(type) && content.trim().isEmpty()) return Reply.fail(9, "反馈不能为空");
        synchronized (st) {
            Map<String, Object> row = st.insert("reports");
            row.put("uid", String.valueOf(user.get("id")));
            row.put("data", req.get("id", "0"));
            row.put("type", type);
            row.put("report_type", req.get("report_type", "0"));
            row.put("content", content);
            row.put("time", Store.now());
        }
        return Reply.ok();
    }

    /**
     * region_code of longitude/latitude; with no position (0, 0) the one the user last set
     * (modify_info.php), if any.
     */
    static Map<String, Object> regionCode(BackendServer s, Req req) {
        String code = regionCodeAt(s, req.getDouble("latitude", 0), req.getDouble("longitude", 0),
                req.get("coordtype", "bd09"));
        if (code == null) {
            Map<String, Object> user = req.user();
            Object known = user == null ? null : user.get("region_code");
            if (known == null || "".equals(known)) return Reply.fail(9, "无法获取您的位置");
            code = String.valueOf(known);
        }
        Map<String, Object> r = Reply.ok();
        r.put("region_code", code);
        return r;
    }

    /**
     * The district of the served region data nearest to the point (Regions.nearest, after turning
     * the point into bd09 as coordtype says), or null for (0, 0) or without region data.
     */
    static String regionCodeAt(BackendServer s, double lat, double lon, String coordtype) {
        if (lat == 0 && lon == 0) return null;
        double[] p = Regions.toBd09(lat, lon, coordtype);
        Regions.Region r = Regions.of(s).nearest(p[0], p[1]);
        return r == null ? null : r.id;
    }
}
