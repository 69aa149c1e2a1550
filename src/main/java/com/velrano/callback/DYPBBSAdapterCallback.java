/*
 * Callbacks for item, delete, nickname and reply actions, passing a JSONObject, a uid and name, or
 * for replies both plus an int index.
 */
package com.velrano.callback;

import org.json.JSONObject;

public interface DYPBBSAdapterCallback {
	public void DYPBBS_ItemClick(JSONObject obj);
	public void DYPBBS_DelComment(JSONObject obj);
	public void DYPBBS_NickClick(String uid, String name);
	public void DYPBBS_ReplyComment(JSONObject obj, String uid, int index, String name);
}
