package com.velrano.backend;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend (its reply envelope): a loopback replacement server.
 * RequestHelper treats ret 0 as success; 3 = login expired (GET), 9 = toast and go on,
 * 12 = needs the mobile login screen, 13 = toast only.
 */
public final class Reply {
    private Reply() {
    }

    public static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ret", 0);
        m.put("msg", "成功");
        return m;
    }

    /** The reply to a request whose uid/sid name no user session (ret 3: login expired). */
    public static Map<String, Object> noSession() {
        return fail(3, "登录过期，请重新登录");
    }

    public static Map<String, Object> fail(int ret, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ret", ret);
        m.put("msg", msg);
        return m;
    }
}
