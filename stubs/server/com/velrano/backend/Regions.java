package com.velrano.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's backend (its region lookup: which region of the served region data a
 * point lies in, and distances): a loopback replacement server. Reads the region data that
 * BackendServer serves (levels 2 and 3 carry "ln"/"la", bd09) and picks the nearest district.
 */
final class Regions {
    /** One district (level 3) of the region data, with its city and province. */
    static final class Region {
        final String id, name, cityId, cityName, provinceName;
        final double lat, lng;

        Region(String id, String name, String cityId, String cityName, String provinceName, double lat,
               double lng) {
            this.id = id;
            this.name = name;
            this.cityId = cityId;
            this.cityName = cityName;
            this.provinceName = provinceName;
            this.lat = lat;
            this.lng = lng;
        }

        /** e.g. "北京市朝阳区"; the city alone for a city-wide entry. */
        String address() {
            return id.equals(cityId) ? cityName : cityName + name;
        }
    }

    private final List<Region> regions;

    private Regions(List<Region> regions) {
        this.regions = regions;
    }

    /** The districts of the server's region data; none when it cannot be read. */
    static Regions of(BackendServer s) {
        List<Region> list = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(s.region()).getAsJsonObject();
            for (JsonElement p : root.getAsJsonArray("data")) {
                JsonObject province = p.getAsJsonObject();
                JsonArray cities = province.getAsJsonArray("sub_list");
                if (cities == null) continue;
                for (JsonElement c : cities) {
                    JsonObject city = c.getAsJsonObject();
                    String cityId = city.get("id").getAsString();
                    String cityName = city.get("name").getAsString();
                    JsonArray districts = city.getAsJsonArray("sub_list");
                    boolean any = false;
                    if (districts != null) {
                        for (JsonElement d : districts) {
                            JsonObject dist = d.getAsJsonObject();
                            // the "全<city>" entry repeats the city itself
                            if (cityId.equals(dist.get("id").getAsString()) || !dist.has("la")) continue;
                            list.add(new Region(dist.get("id").getAsString(), dist.get("name").getAsString(),
                                    cityId, cityName, province.get("name").getAsString(),
                                    dist.get("la").getAsDouble(), dist.get("ln").getAsDouble()));
                            any = true;
                        }
                    }
                    if (!any && city.has("la")) {
                        list.add(new Region(cityId, cityName, cityId, cityName, province.get("name").getAsString(),
                                city.get("la").getAsDouble(), city.get("ln").getAsDouble()));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("backend: region data unreadable, places get no region: " + e);
        }
        return new Regions(Collections.unmodifiableList(list));
    }

    /** The district nearest to a bd09 point, or null when there is no region data. */
    Region nearest(double lat, double lng) {
        Region best = null;
        double bestD = Double.MAX_VALUE;
        for (Region r : regions) {
            double d = distance(lat, lng, r.lat, r.lng);
            if (d < bestD) {
                bestD = d;
                best = r;
            }
        }
        return best;
    }

    /**
     * Whether a place in district placeCode lies in the region a list asks for: a province code
     * (xx0000) takes its whole province, a city code (xxxx00) its city, a district code itself.
     */
    static boolean matches(String wanted, String placeCode) {
        if (wanted == null || wanted.trim().isEmpty()) return true;
        if (placeCode == null || placeCode.isEmpty()) return false;
        String w = wanted.trim();
        if (w.length() != 6 || placeCode.length() != 6) return w.equals(placeCode);
        if (w.endsWith("0000")) return placeCode.startsWith(w.substring(0, 2));
        if (w.endsWith("00")) return placeCode.startsWith(w.substring(0, 4));
        return w.equals(placeCode);
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- coordinate systems: the app sends wgs84 (GPS), gcj02 or bd09 (Baidu map) points ----

    /** A point {lat, lng} of the given type ("wgs84", "gcj02", else bd09) as bd09. */
    static double[] toBd09(double lat, double lng, String coordtype) {
        double[] p = {lat, lng};
        if ("wgs84".equalsIgnoreCase(coordtype)) p = wgs84ToGcj02(lat, lng);
        if ("wgs84".equalsIgnoreCase(coordtype) || "gcj02".equalsIgnoreCase(coordtype)) p = gcj02ToBd09(p[0], p[1]);
        return p;
    }

    private static double[] wgs84ToGcj02(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[]{lat, lng};
        double a = 6378245.0, ee = 0.00669342162296594323;
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    private static double[] gcj02ToBd09(double lat, double lng) {
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
