/*
 * Callbacks through which RequestHelper reports a JSON result or a failure message, tagged with
 * the request key.
 */
package com.velrano.util.net;

import org.json.JSONObject;

public interface RequestCallBackDelegate {
	void requestSuccess(int reqKey, JSONObject jsonObject);

	void requestFail(int reqKey, String errorMsg);
}
