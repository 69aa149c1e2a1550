/*
 * Holds the help-page web addresses the app opens, one public static String per topic, which
 * screens read directly when they show that help.
 */
package com.velrano.util;

/**帮助页面地址*/
public class DYP {
	/**
	 * Base help folder that every entry below sits under. None of these fields is final, so any
	 * code can reassign one at run time and later readers see the new address.
	 */
	public static String URL_SETTING_HELP = "http://baike.angler.example/help/app/";
	public static String URL_LVL_USEFUL = "http://baike.angler.example/help/app/2014-11-28/3861.html";
	public static String URL_LVL_ABOUT = "http://baike.angler.example/help/app/2014-11-28/3860.html";
	public static String URL_LVL_HOW_TO_IMPROVE = "http://baike.angler.example/help/app/2014-11-28/3859.html";
	public static String URL_LVL_HOW_TO_GET_FISHEY = "http://baike.angler.example/help/app/2014-12-01/3892.html";
	public static String URL_HOW_TO_TUIGUANG_FISHEY = "http://baike.angler.example/help/app/2014-11-28/3858.html";
	public static String URL_HOW_TO_UPLOAD_FISHEY = "http://baike.angler.example/help/app/2014-11-28/3857.html";
	
	/**
	 * From here on most pages come in LEFT and RIGHT pairs per topic (ACT_SHOW, SHOP2, SHOP, ACT),
	 * next to single pages on getting a shop or an organisation.
	 */
	public static String URL_HOW_TO_GET_SHOP = "http://baike.angler.example/help/app/2015-12-18/10292.html";// 如何获取商家？
	public static String URL_HOW_TO_GET_ZUZHI = "http://baike.angler.example/help/app/2015-12-18/10293.html";// 如何获取组织？
	public static String URL_ACT_SHOW_LEFT = "http://baike.angler.example/help/app/2015-12-18/10294.html";
	public static String URL_ACT_SHOW_RIGHT = "http://baike.angler.example/help/app/2015-12-18/10295.html";
	public static String URL_SHOP2_LEFT = "http://baike.angler.example/help/app/2015-12-18/10296.html";
	public static String URL_SHOP2_RIGHT = "http://baike.angler.example/help/app/2015-12-18/10297.html";// 商圈应该在右侧
	public static String URL_SHOP_LEFT = "http://baike.angler.example/help/app/2015-12-18/10290.html";
	public static String URL_SHOP_RIGHT = "http://baike.angler.example/help/app/2015-12-18/10291.html";// 商家应该在右侧
	public static String URL_ACT_LEFT = "http://baike.angler.example/help/app/2015-12-18/10288.html";// 应该在左侧
	public static String URL_ACT_RIGHT = "http://baike.angler.example/help/app/2015-12-18/10289.html";
	/**
	 * Stands alone, unpaired, for the page on the user's own shop and fishery.
	 */
	public static String URL_MY_SHOP_AND_FISHERY = "http://baike.angler.example/help/app/2016-01-09/10931.html";
}
