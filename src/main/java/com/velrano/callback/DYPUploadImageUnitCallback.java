/*
 * Success and failure callbacks, each receiving a JSONObject result.
 */
package com.velrano.callback;

import org.json.JSONObject;

public interface DYPUploadImageUnitCallback {
	public void uploadSuccess(JSONObject jsonObj);
	public void uploadFail(JSONObject jsonObj);
}
