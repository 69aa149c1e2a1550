/*
 * Holds the permission name strings the app declares: one for the location service and one for the
 * push service.
 */
package com.velrano;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		public static final java.lang.String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
		public static final String velrano = "getui.permission.GetuiService.com.velrano";
	}
}
