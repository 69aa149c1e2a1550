package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's CoordinateConverter (from / coord / convert). The map here is
 * drawn by the MapView stand-in, which uses the same coordinates the app gives it, so no datum
 * shift is applied: convert() hands back the given point unchanged.
 */
public class CoordinateConverter {

	/**
	 * Source coordinate systems the app names: GPS (WGS-84) and COMMON (GCJ-02).
	 */
	public enum CoordType {
		GPS, COMMON
	}

	private LatLng coord;

	/**
	 * Accepted for either type; see the class comment.
	 */
	public CoordinateConverter from(CoordType type) {
		return this;
	}

	public CoordinateConverter coord(LatLng latLng) {
		this.coord = latLng;
		return this;
	}

	/**
	 * The point set with coord (null if none was set), in the map's coordinates.
	 */
	public LatLng convert() {
		if (coord == null) {
			return null;
		}
		return new LatLng(coord.latitude, coord.longitude);
	}
}
