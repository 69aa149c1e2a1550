/*
 * Progress events from a DYPUploadTask: index is the number of images finished out of total, and
 * resultJson may be null on failure.
 */
package com.velrano.util.net.uploader;

import org.json.JSONObject;

/**
 * 用于上传的回调
 */
public interface DYPUploadTaskCallback {
    void uploadImgFail(DYPUploadTask uploadTask,int index,int total,JSONObject resultJson);
    void uploadImgSuccess(DYPUploadTask uploadTask,int index,int total,JSONObject resultJson);
    void uploadImgFinish(DYPUploadTask uploadTask,int total,JSONObject resultJson);
}
