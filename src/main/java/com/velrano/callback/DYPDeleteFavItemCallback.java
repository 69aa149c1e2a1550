/*
 * One-method callback that passes the JSONObject of the item to delete.
 */
package com.velrano.callback;

import org.json.JSONObject;

public interface DYPDeleteFavItemCallback {
	public void delItem(JSONObject jsonObj);
}
