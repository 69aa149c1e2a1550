/*
 * Integer identifiers for server endpoints. RequestHelper uses one to pick the URL from
 * URLManager.urlHash, to tag callbacks and to choose caching and timeouts. Values run from 0 to
 * 45, each used exactly once, though not in order of declaration. A new key needs an unused value
 * and a URL entry, or GET requests fail with URL NOT FOUND.
 */
package com.velrano.util.net;

public class RequestKey {
	// ---- user ----
	public static final int REQUEST_REGISTER = 0;
	/**
	 * POST responses for this key log the user out when mobile is empty.
	 */
	public static final int REQUEST_LOGIN = 1;
	public static final int REQUEST_GET_FAVE_FISHERY = 23;
	public static final int REQUEST_GET_FAVE_SHOW = 22;
	public static final int REQUEST_GET_FRIEND_LIST = 33;
	public static final int REQUEST_FRIEND_ADD = 34;
	public static final int REQUEST_FRIEND_DEL = 35;
	// ---- user ----

	public static final int REQUEST_GET_SHOW_SIMPLE_LIST = 2;
	public static final int REQUEST_GET_SHOW_DETAILS = 3;
	public static final int REQUEST_GET_FISHERY_SIMPLE_LIST = 4;
	public static final int REQUEST_GET_FISHERY_DETAILS = 5;

	public static final int REQUEST_UPLOAD_PHOTO = 6;
	/**
	 * POST with this key gets a 30000 ms timeout.
	 */
	public static final int REQUEST_SUBMIT_SHOW = 7;

	/**
	 * Never stored in or served from ResponseCache.
	 */
	public static final int REQUEST_GET_COMMENT_LIST = 8;
	public static final int REQUEST_SUBMIT_COMMENT = 9;
	public static final int REQUEST_DEL_COMMENT = 25;
	public static final int REQUEST_REPLY_COMMENT = 26;

	public static final int REQUEST_ADD_FAVE = 10;
	public static final int REQUEST_CANCEL_FAVE = 17;

	public static final int REQUEST_ZAN = 24;

	public static final int REQUEST_SUBMIT_FISHERY_DESC = 11;

	public static final int REQUEST_REPORT = 12;

	public static final int REQUEST_MODIFY_USER_INFO = 13;
	public static final int REQUEST_CHANGE_PWD = 36;
	public static final int REQUEST_WEATHER_URL = 14;
	/**
	 * Never cached.
	 */
	public static final int REQUEST_GET_REGION_CODE = 15;

	/**
	 * Never cached.
	 */
	public static final int REQUEST_FAVE_LIST = 18;
	public static final int REQUEST_SHOW_REQUEST_FISHERY = 19;

	/**
	 * Never cached, so the message list is always fetched fresh.
	 */
	public static final int REQUEST_SMSG_LIST = 20;
	public static final int REQUEST_SMSG_SEND = 21;

	public static final int REQUEST_GET_INFOS = 30;
	public static final int REQUEST_GET_TOP_SCORES = 31;
	public static final int REQUEST_GET_SMS_CODE = 32;
	/**
	 * These two get the 30000 ms POST timeout and are also never cached.
	 */
	public static final int REQUEST_PRE_ADD = 27;
	public static final int REQUEST_PRE_EDIT = 28;
	/**
	 * Never cached.
	 */
	public static final int REQUEST_GET_WEATHER_NEW = 29;
	public static final int REQUEST_DELETE_SHOW = 16;

	public static final int REQUEST_ADD_ACT = 39;
	public static final int REQUEST_GET_ACT_LIST = 37;
	public static final int REQUEST_GET_ACT_DETAIL = 38;

	public static final int REQUEST_GET_SHOP_LIST = 40;
	public static final int REQUEST_GET_SHOP_DETAIL = 41;
	public static final int REQUEST_GET_ADD_SHOP = 42;
	public static final int REQUEST_GET_EDIT_SHOP = 43;

	public static final int REQUEST_SHARED = 44;
	public static final int REQUEST_FIND_FRIENDS = 45;
}
