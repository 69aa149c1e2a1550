package com.socks.zlistview;

/**
 * Part of the replacement for the com.socks.zlistview library: how a ZSwipeItem shows its hidden
 * view. LayDown: it lies still under the content, which slides off it. PullOut: it slides in
 * from the edge together with the content.
 */
public enum ShowMode {
	LayDown, PullOut
}
