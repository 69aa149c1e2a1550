package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's UiSettings: which gestures the MapView answers.
 */
public class UiSettings {

	private volatile boolean zoomGesturesEnabled = true;

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public boolean isZoomGesturesEnabled() {
		return zoomGesturesEnabled;
	}
}
