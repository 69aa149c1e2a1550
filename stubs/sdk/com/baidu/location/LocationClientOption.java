package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption. The LocationClient stand-in uses
 * the scan span (a span of 1000 ms or more repeats the report while started) and whether GPS may
 * be used; the coordinate type and address flag are kept as given (fixes carry no address).
 */
public class LocationClientOption {

	private boolean openGps;
	private boolean needAddress;
	private String coorType = "gcj02";
	private int scanSpan;

	public void setOpenGps(boolean open) {
		this.openGps = open;
	}

	public boolean isOpenGps() {
		return openGps;
	}

	public void setIsNeedAddress(boolean need) {
		this.needAddress = need;
	}

	public boolean isNeedAddress() {
		return needAddress;
	}

	public void setCoorType(String type) {
		this.coorType = type;
	}

	public String getCoorType() {
		return coorType;
	}

	public void setScanSpan(int span) {
		this.scanSpan = span;
	}

	public int getScanSpan() {
		return scanSpan;
	}
}
