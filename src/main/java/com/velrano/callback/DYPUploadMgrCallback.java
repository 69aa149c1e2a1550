/*
 * One callback reporting a DYPUploadTask's new DYPUploadStateType together with two int counters
 * and a JSONObject payload.
 */
package com.velrano.callback;

import com.velrano.util.net.uploader.DYPUploadStateType;
import com.velrano.util.net.uploader.DYPUploadTask;

import org.json.JSONObject;

public interface DYPUploadMgrCallback {
	public void uploadStateChanged(DYPUploadTask task, DYPUploadStateType type,int current,int total,JSONObject jsonObj);
}
