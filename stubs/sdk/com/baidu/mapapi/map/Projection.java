package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Projection: converts between map points and pixels of the
 * MapView, with a Web-Mercator projection around the current centre (the world is 256dp * 2^zoom
 * wide). The view's centre shows the map's centre.
 */
public class Projection {

	private static final double MAX_LAT = 85.05112878;

	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	public Point toScreenLocation(LatLng latLng) {
		MapStatus status = map.getMapStatus();
		double world = worldSize(status.zoom);
		double dx = worldX(latLng.longitude, world) - worldX(status.target.longitude, world);
		double dy = worldY(latLng.latitude, world) - worldY(status.target.latitude, world);
		return new Point((int) Math.round(map.viewWidth() / 2.0 + dx),
				(int) Math.round(map.viewHeight() / 2.0 + dy));
	}

	public LatLng fromScreenLocation(Point point) {
		MapStatus status = map.getMapStatus();
		double world = worldSize(status.zoom);
		double x = worldX(status.target.longitude, world) + point.x - map.viewWidth() / 2.0;
		double y = worldY(status.target.latitude, world) + point.y - map.viewHeight() / 2.0;
		double lon = x / world * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
		return new LatLng(lat, lon);
	}

	private double worldSize(float zoom) {
		return 256.0 * map.density() * Math.pow(2, zoom);
	}

	private static double worldX(double lon, double world) {
		return (lon + 180.0) / 360.0 * world;
	}

	private static double worldY(double lat, double world) {
		double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * world;
	}
}
