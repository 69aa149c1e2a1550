package com.socks.zlistview;

/**
 * Part of the replacement for the com.socks.zlistview library: the edge of a ZSwipeItem its
 * hidden (bottom) view comes out from; the row's content slides the other way.
 */
public enum DragEdge {
	Left, Right
}
