package com.velrano.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Part of the host stand-in: Robolectric's default TabHost shadow puts tab indicators straight into
 * the TabHost and skips the TabWidget. These empty shadows (named in robolectric.properties) take
 * its place so the real TabHost and TabSpec code runs, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
