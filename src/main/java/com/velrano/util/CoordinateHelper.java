/*
 * Converts a point to Baidu's BD-09 system with the Baidu map SDK's CoordinateConverter. Each call
 * builds a new converter, sets the source system and point, then returns convert(); the last two
 * methods are aliases.
 */
package com.velrano.util;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

public class CoordinateHelper {

    public static double pi = 3.14159265358979324;

    public static LatLng wgs84ToBaidu(LatLng latLng) {

        CoordinateConverter converter = new CoordinateConverter();

        // GPS marks the input as WGS-84.
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(latLng);

        LatLng desLatLng = converter.convert();

        return desLatLng;

    }

    public static LatLng gcj02ToBaidu(LatLng latLng) {

        CoordinateConverter converter = new CoordinateConverter();

        // COMMON marks the input as GCJ-02.
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(latLng);

        LatLng desLatLng = converter.convert();

        return desLatLng;

    }

    public static LatLng GPSToBaidu(LatLng ptWgs) {

        return wgs84ToBaidu(ptWgs);
    }

    public static LatLng gcj02_To_Bd09(LatLng ptGd) {

        return gcj02ToBaidu(ptGd);
    }
}
