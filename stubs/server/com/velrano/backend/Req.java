package com.velrano.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (the request as a PHP route sees it): a loopback replacement
 * server. Holds the GET query, POST form and multipart fields in params and the multipart file
 * parts (by field name) in files.
 */
public final class Req {
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** file name the client gave each file part (by field name) */
    public final Map<String, String> fileNames = new LinkedHashMap<>();
    public final Store store;

    Req(Store store) {
        this.store = store;
    }

    /** The value of a parameter, or null if absent. */
    public String get(String name) {
        return params.get(name);
    }

    public String get(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    /**
     * The page page_index (from 0) of page_size rows. When page_size is missing or not above 0,
     * pages hold unsized rows, or everything when unsized is 0.
     */
    public <T> List<T> page(List<T> all, int unsized) {
        int size = getInt("page_size", 0);
        if (size <= 0) size = unsized;
        if (size <= 0) return all;
        int from = Math.min(all.size(), Math.max(0, getInt("page_index", 0)) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    public int getInt(String name, int def) {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public long getLong(String name, long def) {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double getDouble(String name, double def) {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** True when the parameter is present and not empty. */
    public boolean has(String name) {
        String v = params.get(name);
        return v != null && !v.isEmpty();
    }

    /**
     * The users row of the request's uid whose sid matches the request's sid (as the app sends
     * them with each call), or null.
     */
    public Map<String, Object> user() {
        String uid = get("uid");
        String sid = get("sid");
        if (uid == null || sid == null) return null;
        synchronized (store) {
            Map<String, Object> u = store.find("users", "id", uid);
            if (u == null || u.get("sid") == null || !sid.equals(u.get("sid"))) return null;
            return u;
        }
    }
}
