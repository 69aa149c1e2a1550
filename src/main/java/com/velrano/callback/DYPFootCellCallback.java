/*
 * Click and delete callbacks in two pairs: one for cells tied to a DYPUploadTask, one for cells
 * tied to a JSONObject.
 */
package com.velrano.callback;

import com.velrano.util.net.uploader.DYPUploadTask;

import org.json.JSONObject;

public interface DYPFootCellCallback {
	public void uploadCellClick(DYPUploadTask task);
	public void uploadCellDelClick(DYPUploadTask task);
	
	public void showCellClick(JSONObject obj);
	public void showCellDelClick(JSONObject obj);
}
