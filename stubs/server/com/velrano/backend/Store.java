package com.velrano.backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (its database and photo storage): a loopback replacement server.
 * In memory; tables are lists of LinkedHashMap rows, each with a long "id", and where it has an
 * author a String "uid" and a long "time" (epoch seconds). Uploaded photos are kept by file name.
 */
public class Store {
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String photoUrlBase = "";

    /** Score a user earns for each row he is the author of, by table. */
    static final Map<String, Integer> SCORE_PER_ROW = new LinkedHashMap<>();
    static {
        SCORE_PER_ROW.put("shows", 10);
        SCORE_PER_ROW.put("comments", 2);
        SCORE_PER_ROW.put("replies", 1);
        SCORE_PER_ROW.put("praises", 1);
        SCORE_PER_ROW.put("shares", 5);
        SCORE_PER_ROW.put("fisheries", 20);
        SCORE_PER_ROW.put("shops", 20);
        SCORE_PER_ROW.put("activities", 10);
    }

    /** The rows of a table, created empty on first use. */
    public synchronized List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<>();
            tables.put(name, t);
        }
        return t;
    }

    /** The next id of a table: 1, 2, 3, ... */
    public synchronized long nextId(String table) {
        Long n = ids.get(table);
        long next = n == null ? 1 : n + 1;
        ids.put(table, next);
        return next;
    }

    /** A new row with the next id, added to the table. */
    public synchronized Map<String, Object> insert(String table) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", nextId(table));
        table(table).add(row);
        return row;
    }

    /** The first row whose key equals value (compared as strings), or null. */
    public synchronized Map<String, Object> find(String table, String key, Object value) {
        String v = String.valueOf(value);
        for (Map<String, Object> row : table(table)) {
            if (row.containsKey(key) && v.equals(String.valueOf(row.get(key)))) return row;
        }
        return null;
    }

    /** All rows whose key equals value (compared as strings). */
    public synchronized List<Map<String, Object>> findAll(String table, String key, Object value) {
        String v = String.valueOf(value);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (row.containsKey(key) && v.equals(String.valueOf(row.get(key)))) out.add(row);
        }
        return out;
    }

    /** Stores a photo and returns its file name (random, with the given extension). */
    public synchronized String savePhoto(byte[] data, String ext) {
        String e = ext == null || ext.isEmpty() ? "jpg" : ext.replaceFirst("^\\.", "");
        String name;
        do {
            name = Long.toHexString(System.currentTimeMillis()) + "_" + randomDigits(6) + "." + e;
        } while (photos.containsKey(name));
        photos.put(name, data);
        return name;
    }

    /**
     * Stores a photo under a given name, e.g. "show/12/1.jpg": the app builds photo URLs as
     * &lt;kind base&gt;&lt;owner id&gt;/&lt;n&gt;.jpg and &lt;n&gt;m1.jpg (small size) itself. null data
     * removes the name.
     */
    public synchronized void putPhoto(String name, byte[] data) {
        if (data == null) photos.remove(name);
        else photos.put(name, data);
    }

    /** The photo stored under a name (savePhoto's or putPhoto's), or null. */
    public synchronized byte[] photo(String name) {
        return photos.get(name);
    }

    /**
     * Base URL under which photo names are served, e.g. http://127.0.0.1:8080/photo/ ; the
     * config's bases are this plus "show/", "fishery/", "shop/" and "user/".
     */
    public String photoUrlBase() {
        return photoUrlBase;
    }

    void setPhotoUrlBase(String base) {
        photoUrlBase = base;
    }

    /** n random decimal digits (SMS codes, sids, file names). */
    public synchronized String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** n random hex characters (passwords, session ids). */
    public synchronized String randomHex(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    /**
     * A user's score, from what he did: for each row he wrote, the points of its table
     * (SCORE_PER_ROW: show 10, comment 2, reply 1, praise 1, share 5, fishery 20, shop 20,
     * activity 10), plus 1 for each praise his shows received.
     */
    public synchronized int score(String uid) {
        if (uid == null) return 0;
        int s = 0;
        for (Map.Entry<String, Integer> e : SCORE_PER_ROW.entrySet()) {
            s += e.getValue() * findAll(e.getKey(), "uid", uid).size();
        }
        for (Map<String, Object> p : table("praises")) {
            Map<String, Object> show = find("shows", "id", p.get("show_id"));
            if (show != null && uid.equals(String.valueOf(show.get("uid")))) s += 1;
        }
        return s;
    }

    /** Seconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
