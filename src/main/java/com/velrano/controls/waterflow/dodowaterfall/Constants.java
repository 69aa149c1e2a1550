/*
 * Shared integer settings for a paged, two-column waterfall picture list: total and per-load
 * picture counts, a handler message code and its send delay.
 */
package com.velrano.controls.waterflow.dodowaterfall;

public class Constants {
	/** 请求图片总数量 */
	public static final int PICTURE_TOTAL_COUNT = 10000;
	/** 每次加载图片数量 */
	public static final int PICTURE_COUNT_PER_LOAD = 30;
	/** 分页加载特定message常量 */
	public static final int HANDLER_WHAT = 1;
	/** 延迟200ms发送message */
	public static final int MESSAGE_DELAY = 200;
	/** column 数量 */
	public static final int COLUMN_COUNT = 2;
}
