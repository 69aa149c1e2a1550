package com.velrano.backend;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (other/weather.php: the weather and fishing index of a place):
 * a loopback replacement server. There is no weather service here, so the weather is computed
 * from the place and the day: a seasonal climate by latitude and day of year, varied
 * deterministically by place and date; sunrise and sunset by the NOAA solar equations; the moon's
 * phase from its synodic month; and a fishing index from temperature, pressure, wind, rain and
 * moon. Times are China time (UTC+8), as the app's regions are Chinese.
 */
final class WeatherRoutes {
    private WeatherRoutes() {
    }

    static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    private static final String[] DAY_NAMES = {"今天", "明天", "后天"};
    private static final String[] WINDS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};
    private static final String[] AIR = {"优", "良", "轻度污染", "中度污染"};
    private static final String[] UV = {"最弱", "弱", "中等", "强", "很强"};

    static void register(BackendServer s) {
        Regions regions = Regions.of(s);
        s.route("other/weather.php", req -> weather(req, regions));
    }

    /**
     * Key 29: fisheryid (the fishery's point), else latitude/longitude with coordtype (none, or
     * 0/0, fails with ret 9). Answers city_name, last_update, now, today and three days of future,
     * as DYPWeatherFragment reads them.
     */
    static Map<String, Object> weather(Req req, Regions regions) {
        double lat, lng;
        double[] bd;
        if (req.has("fisheryid")) {
            Map<String, Object> f = req.store.find("fisheries", "id", req.get("fisheryid"));
            if (f == null) return Reply.fail(9, "钓点不存在");
            lat = PlaceRoutes.num(f.get("latitude"));
            lng = PlaceRoutes.num(f.get("longitude"));
            bd = new double[]{lat, lng};
        } else {
            lat = req.getDouble("latitude", 0);
            lng = req.getDouble("longitude", 0);
            // (0, 0) is what the app sends before it has a position fix
            if (lat == 0 && lng == 0) return Reply.fail(9, "无法获取您的位置");
            bd = Regions.toBd09(lat, lng, req.get("coordtype", "wgs84"));
        }
        Regions.Region region = regions.nearest(bd[0], bd[1]);
        String city = region == null ? "未知地区" : region.address();
        Map<String, Object> r = Reply.ok();
        r.putAll(forecast(lat, lng, city, ZonedDateTime.now(CHINA)));
        return r;
    }

    /** The weather reply (without ret) for a point, named city, at a moment. */
    static Map<String, Object> forecast(double lat, double lng, String city, ZonedDateTime now) {
        ZonedDateTime t = now.withZoneSameInstant(CHINA);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("city_name", city);
        m.put("last_update", t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:00:00")));
        List<Map<String, Object>> days = new ArrayList<>();
        for (int i = 0; i < 3; i++) days.add(day(lat, lng, t.toLocalDate().plusDays(i), DAY_NAMES[i]));
        Day today = new Day(lat, lng, t.toLocalDate());
        Map<String, Object> nowMap = new LinkedHashMap<>();
        double frac = (1 + Math.cos(2 * Math.PI * (t.getHour() + t.getMinute() / 60.0 - 14) / 24)) / 2;
        nowMap.put("temperature", String.valueOf(Math.round(today.low + (today.high - today.low) * frac)));
        nowMap.put("humidity", today.humidity + "%");
        nowMap.put("pressure", String.valueOf(today.pressure));
        nowMap.put("visibility", today.visibility + "km");
        nowMap.put("air_quality", AIR[today.air]);
        nowMap.put("text", today.text);
        nowMap.put("wind", today.wind);
        m.put("now", nowMap);
        Map<String, Object> todayMap = new LinkedHashMap<>();
        todayMap.put("uv_brief", UV[today.uv]);
        m.put("today", todayMap);
        m.put("future", days);
        return m;
    }

    private static Map<String, Object> day(double lat, double lng, LocalDate date, String name) {
        Day d = new Day(lat, lng, date);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("day", name);
        m.put("date", date.toString());
        m.put("text", d.text);
        m.put("high", String.valueOf(d.high));
        m.put("low", String.valueOf(d.low));
        m.put("wind", d.wind);
        m.put("cop", d.cop + "%");
        m.put("sunrise", clock(d.sunrise));
        m.put("sunset", clock(d.sunset));
        m.put("moonrise", clock(d.moonrise));
        m.put("moonset", clock(d.moonset));
        m.put("moon_phase_name", d.moonPhase);
        m.put("fish_brief", d.fishBrief);
        m.put("fish_details", d.fishDetails);
        return m;
    }

    /** Minutes after local midnight as HH:mm (wrapped into the day). */
    private static String clock(double minutes) {
        int m = (int) Math.round(minutes);
        m = ((m % 1440) + 1440) % 1440;
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    /** One day's weather at a place. */
    static final class Day {
        final int high, low, cop, windLevel, pressure, humidity, visibility, air, uv, score;
        final String text, wind, moonPhase, fishBrief, fishDetails;
        final double sunrise, sunset, moonrise, moonset, moonAge;

        Day(double lat, double lng, LocalDate date) {
            long seed = Math.round(lat * 10) * 1_000_003L + Math.round(lng * 10) * 7919L + date.toEpochDay();
            int doy = date.getDayOfYear();
            double absLat = Math.abs(lat);
            // +1 in the local summer, -1 in the local winter
            double season = Math.cos(2 * Math.PI * (doy - 200) / 365.25) * (lat >= 0 ? 1 : -1);
            double meanYear = 27 - 0.42 * Math.max(0, absLat - 12);
            double amplitude = 1.5 + 0.5 * Math.max(0, absLat - 15);
            double mean = meanYear + amplitude * season + (rnd(seed, 1) - 0.5) * 6;

            int c = (int) Math.round(15 + 30 * (season + 1) / 2 + (rnd(seed, 2) - 0.5) * 90);
            cop = Math.max(0, Math.min(95, c / 10 * 10));
            boolean rain = cop >= 60;
            double range = 6 + rnd(seed, 3) * 6 - (rain ? 3 : 0);
            high = (int) Math.round(mean + range / 2);
            low = (int) Math.round(mean - range / 2);
            if (cop >= 80) text = mean < 1 ? "中雪" : "中雨";
            else if (cop >= 60) text = mean < 1 ? "小雪" : "小雨";
            else if (cop >= 40) text = "阴";
            else if (cop >= 20) text = "多云";
            else text = "晴";

            windLevel = Math.min(6, 1 + (int) (rnd(seed, 4) * 4) + (season < -0.5 && lat > 30 ? 1 : 0));
            wind = WINDS[(int) (rnd(seed, 5) * WINDS.length)] + windLevel + "级";
            pressure = (int) Math.round(1013 - 7 * season + (rnd(seed, 6) - 0.5) * 12 - (rain ? 4 : 0));
            humidity = (int) Math.min(98, Math.round(30 + cop * 0.6 + rnd(seed, 7) * 10));
            visibility = rain ? 3 + (int) (rnd(seed, 8) * 6) : 10 + (int) (rnd(seed, 8) * 16);
            air = Math.min(AIR.length - 1, (int) (rnd(seed, 9) * 3) + (windLevel <= 1 && !rain ? 1 : 0));
            double sun = (season + 1) / 2 * (1 - cop / 100.0) * (1 - absLat / 90);
            uv = Math.max(0, Math.min(UV.length - 1, (int) Math.round(sun * 5)));

            double[] sunTimes = sunTimes(lat, lng, date);
            sunrise = sunTimes[0];
            sunset = sunTimes[1];
            moonAge = moonAge(date);
            moonPhase = moonPhaseName(moonAge);
            moonrise = sunrise + moonAge / 29.530588853 * 1440;
            moonset = moonrise + 745;

            int s = 50;
            double dayMean = (high + low) / 2.0;
            String tempNote, pressureNote, windNote, rainNote;
            if (dayMean >= 15 && dayMean <= 28) {
                s += 15;
                tempNote = "气温适宜，鱼儿觅食积极";
            } else if (dayMean >= 8 && dayMean <= 32) {
                s += 5;
                tempNote = dayMean < 15 ? "气温偏低，鱼口偏轻" : "气温偏高，鱼儿多在深水";
            } else if (dayMean < 3 || dayMean > 34) {
                s -= 20;
                tempNote = dayMean < 3 ? "天气寒冷，鱼儿少动" : "天气炎热，鱼儿躲在深水";
            } else {
                s -= 5;
                tempNote = dayMean < 8 ? "气温较低，鱼口较差" : "气温较高，鱼口较差";
            }
            if (pressure >= 1005 && pressure <= 1022) {
                s += 10;
                pressureNote = "气压" + pressure + "hPa平稳";
            } else if (pressure < 1000) {
                s -= 15;
                pressureNote = "气压" + pressure + "hPa偏低，鱼儿容易浮头";
            } else {
                pressureNote = "气压" + pressure + "hPa";
            }
            if (windLevel <= 3) {
                s += 10;
                windNote = "微风利于抛投";
            } else if (windLevel >= 5) {
                s -= 15;
                windNote = "风力较大，注意安全";
            } else {
                windNote = "风力稍大";
            }
            if (cop >= 80) {
                s -= 20;
                rainNote = "降水概率高，建议改日出钓";
            } else if (cop >= 60) {
                s -= 5;
                rainNote = "可能有雨，注意带好雨具";
            } else {
                if (cop < 40) s += 5;
                rainNote = "天气较好";
            }
            if (moonAge < 3 || moonAge > 26.5 || (moonAge > 13.5 && moonAge < 16.5)) s += 5;
            score = Math.max(0, Math.min(100, s));
            fishBrief = score >= 70 ? "适宜钓鱼" : score >= 45 ? "钓鱼一般" : "不宜钓鱼";
            fishDetails = "钓鱼指数" + score + "。" + tempNote + "；" + pressureNote + "；" + windNote + "；" + rainNote
                    + "。" + moonPhase + "，" + (dayMean > 25 ? "宜早晚出钓。" : "宜午后出钓。");
        }
    }

    /** A number in [0, 1) fixed by seed and salt (SplitMix64). */
    static double rnd(long seed, int salt) {
        long z = seed + salt * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        return (z >>> 11) * 0x1.0p-53;
    }

    /** Sunrise and sunset in minutes after local (UTC+8) midnight, by the NOAA solar equations. */
    static double[] sunTimes(double lat, double lng, LocalDate date) {
        double g = 2 * Math.PI / 365 * (date.getDayOfYear() - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double latR = Math.toRadians(lat);
        double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(latR) * Math.cos(decl))
                - Math.tan(latR) * Math.tan(decl);
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
        double rise = 720 - 4 * (lng + ha) - eqTime + 8 * 60;
        double set = 720 - 4 * (lng - ha) - eqTime + 8 * 60;
        return new double[]{rise, set};
    }

    /** The moon's age in days (0 = new moon) at noon of a date. */
    static double moonAge(LocalDate date) {
        // 2000-01-06 18:14 UTC was a new moon; JD of the date's noon UTC
        double jd = date.toEpochDay() + 2440587.5 + 0.5;
        double synodic = 29.530588853;
        double age = (jd - 2451550.26) % synodic;
        return age < 0 ? age + synodic : age;
    }

    static String moonPhaseName(double age) {
        String[] names = {"新月", "蛾眉月", "上弦月", "盈凸月", "满月", "亏凸月", "下弦月", "残月"};
        int i = (int) Math.floor((age / 29.530588853) * 8 + 0.5) % 8;
        return names[i];
    }
}
