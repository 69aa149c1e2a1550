package com.baidu.mapapi.map;

import android.os.Bundle;

/**
 * Stand-in for the Baidu map SDK's Overlay: something added to the map with addOverlay, with the
 * extra-info Bundle the app attaches to it and its drawing order.
 */
public abstract class Overlay {

	int zIndex;
	private Bundle extraInfo;

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	public int getZIndex() {
		return zIndex;
	}
}
