package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: one position fix (degrees, altitude in
 * metres). The LocationClient stand-in fills it from Android's last known location.
 */
public class BDLocation {

	private double latitude;
	private double longitude;
	private double altitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
}
