/*
 * Sends HTTP requests through AsyncHttpClient and reports results to a RequestCallBackDelegate,
 * tagged with the integer request key fixed at construction. requestWithParam signs the parameters
 * and looks up the URL for the key in URLManager. For GET it answers from ResponseCache when it
 * can, offers ret 0 responses to the cache, and falls back to a cached copy on failure. For POST
 * it can hand the response to a handler supplied by the caller instead. Both paths act on some
 * server "ret" codes by showing the server message, and sometimes by opening a login or splash
 * screen instead of calling the delegate. getData and getDataBig fetch a given URL directly with a
 * fixed cache_flag parameter. Set reqMethod before calling requestWithParam.
 */
package com.velrano.util.net;

import android.content.Context;
import android.content.Intent;

import com.velrano.Splash;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPMyLoginActivity;
import com.velrano.util.DebugLog;
import com.velrano.util.ToastMaker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
	/**
	 * One client per helper, so timeouts, headers and buffer sizes set on it carry over to later
	 * requests made through the same instance.
	 */
	private AsyncHttpClient client;
	private RequestCallBackDelegate reqDelegate;
	/**
	 * Picks the URL from URLManager.urlHash, is passed back in every delegate callback, and
	 * decides cache exemptions and the POST timeout.
	 */
	private int reqKey;
	private Context mContext;
	/**
	 * Used only for POST; when non-null it replaces the built-in handler, so ret-code handling and
	 * delegate callbacks are skipped.
	 */
	private JsonHttpResponseHandler resHandler;

	public RequestHelper(Context mContext, int reqKey,
			RequestCallBackDelegate reqDelegate) {
		client = new AsyncHttpClient();
		this.reqDelegate = reqDelegate;
		this.reqKey = reqKey;
		this.mContext = mContext;
	}

	public RequestHelper(Context mContext, int reqKey,
			RequestCallBackDelegate reqDelegate,
			JsonHttpResponseHandler resHandler) {
		client = new AsyncHttpClient();
		this.reqDelegate = reqDelegate;
		this.reqKey = reqKey;
		this.mContext = mContext;
		this.resHandler = resHandler;
	}

	/**
	 * Public and defaulting to GET; with PUT or DELETE, requestWithParam signs the params and then
	 * sends nothing.
	 */
	public METHOD reqMethod = METHOD.GET;

	public void requestWithParam(DYPRequstParams params) {

		if (reqMethod == METHOD.GET) {
			if (!params.has("cache_flag")) {
			}
		}
		params.addSign();
		client.setUserAgent("");

		if (reqMethod == METHOD.GET) {
			// An unknown key fails at once with "URL NOT FOUND!", without a network call.
			if (!URLManager.shareURLManager().urlHash.containsKey(reqKey)) {
				reqDelegate.requestFail(reqKey, "URL NOT FOUND!");
			} else {
				JSONObject jsonCache;
				// A hit calls requestSuccess synchronously, before requestWithParam returns.
				// Params holding cache_flag, or an exempt key, always miss here.
				if ((jsonCache = ResponseCache.getSingleton().get(params,
						reqKey, false)) != null) {
					DebugLog.d("CACHE_FLAG", "from cache");
					reqDelegate.requestSuccess(reqKey, jsonCache);
				} else {
					// The anonymous handler needs a final reference to the same params, to rebuild
					// the cache key later.
					final DYPRequstParams fParams = params;
					client.setUserAgent("");
					client.get(
							mContext,
							URLManager.shareURLManager().urlHash.get(reqKey),
							params, new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers,
										final JSONObject jsonObject) {
									try {
										int ret = jsonObject.getInt("ret");
										// ResponseCache.put adds cache_flag "2" and expire_time to
										// this very object, so the delegate receives those extra
										// fields too.
										if (ret == 0) {
											// save to cache
											ResponseCache.getSingleton().put(
													fParams, jsonObject, reqKey);
										}
										// ret 3 shows the session-expired toast and restarts
										// Splash. It returns without calling the delegate, so the
										// caller gets neither callback.
										if (ret == 3) {
											ToastMaker.showToastLong(mContext,
													"登录过期，重新登录");
											Intent intent = new Intent(
													mContext, Splash.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
													// 结束目标Activity和它之上的所有Activity后再开启目标Activity，启动的目标Activity成为新任务
													| Intent.FLAG_ACTIVITY_NEW_TASK);
											mContext.startActivity(intent);
											return;
										}
										// ret 12 opens the login screen and ret 13 only shows the
										// server msg; both return without notifying the delegate.
										if (ret == 12) {
											ToastMaker.showToastLong(mContext,
													jsonObject
															.optString("msg"));
											Intent intent = new Intent(
													mContext,
													DYPMyLoginActivity.class);
											mContext.startActivity(intent);
											return;
										}
										if (ret == 13) {
											ToastMaker.showToastLong(mContext,
													jsonObject
															.optString("msg"));
											return;
										}
										// ret 9 shows msg but still falls through to
										// requestSuccess; a missing "ret" field is ignored the
										// same way.
										if (ret == 9) {
											ToastMaker.showToastLong(mContext,
													jsonObject
															.optString("msg"));
										}

									} catch (JSONException e) {

									}
									DebugLog.d("CACHE_FLAG", "save cache");
									try {
										// A missing field throws and is ignored. A positive count
										// is added to the stored unread count and an Intent with
										// action "msg" is broadcast; zero or negative changes
										// nothing.
										int count = jsonObject
												.getInt("new_smsg_count");
										if (count > 0) {
											UserInfo.getSingleton()
													.setHasNewMsg(
															UserInfo.getSingleton()
																	.getNewMsgCount()
																	+ count);
											Intent intent = new Intent();
											intent.setAction("msg");
											if (mContext != null)
												mContext.sendBroadcast(intent);
										}
									} catch (Exception e) {
									}
									if (reqDelegate != null)
										reqDelegate.requestSuccess(reqKey,
												jsonObject);
								}

								// On failure the cache is read with isGet4Fail true. That ignores
								// cache_flag in params but still honours expiry and the exempt
								// keys, so stale-by-an-hour data is never served.
								@Override
								public void onFailure(int statusCode,
										Header[] headers, String errorStr,
										Throwable t) {
									JSONObject jsonCache = ResponseCache
											.getSingleton().get(fParams,
													reqKey, true);
									if (jsonCache != null)
										reqDelegate
												.requestSuccess(reqKey,
														jsonCache);
									else if (reqDelegate != null)
										reqDelegate.requestFail(reqKey, "网络错误");
								}

								// Same fallback when the error body parsed as a JSON array.
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONArray errorResponse) {
									JSONObject jsonCache = ResponseCache
											.getSingleton().get(fParams,
													reqKey, true);
									if (jsonCache != null)
										reqDelegate
												.requestSuccess(reqKey,
														jsonCache);
									else if (reqDelegate != null)
										reqDelegate.requestFail(reqKey, "网络错误");

								}

								// Same fallback when the error body parsed as a JSON object.
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									JSONObject jsonCache = ResponseCache
											.getSingleton().get(fParams,
													reqKey, true);
									if (jsonCache != null)
										reqDelegate
												.requestSuccess(reqKey,
														jsonCache);
									else if (reqDelegate != null)
										reqDelegate.requestFail(reqKey, "网络错误");

								}

							});

				}
			}
		} else if (reqMethod == METHOD.POST) {

			// Submitting or pre-adding/editing gets a 30000 ms timeout. It stays on this client
			// for any later call.
			if (reqKey == RequestKey.REQUEST_SUBMIT_SHOW
					|| reqKey == RequestKey.REQUEST_PRE_ADD
					|| reqKey == RequestKey.REQUEST_PRE_EDIT) {
				client.setTimeout(30000);
			}

			if (resHandler == null)
				client.post(mContext,
						URLManager.shareURLManager().urlHash.get(reqKey),
						params, new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject jsonObject) {
								// optString gives "" for a missing field, so a login response
								// without a mobile logs the local user out before the ret checks
								// run.
								if (reqKey == RequestKey.REQUEST_LOGIN) {
									String mobile = jsonObject
											.optString("mobile");
									if (mobile == null || "".equals(mobile)) {
										UserInfo.getSingleton().logout();
									}
								}

								// Same ret handling as GET except there is no ret 3 case, no
								// caching and no unread-count update.
								try {
									int ret = jsonObject.getInt("ret");
									if (ret == 12) {
										ToastMaker.showToastLong(mContext,
												jsonObject.optString("msg"));
										Intent intent = new Intent(mContext,
												DYPMyLoginActivity.class);
										mContext.startActivity(intent);
										return;
									}
									if (ret == 13) {
										ToastMaker.showToastLong(mContext,
												jsonObject.optString("msg"));
										return;
									}
									if (ret == 9) {
										ToastMaker.showToastLong(mContext,
												jsonObject.optString("msg"));
									}
								} catch (JSONException e) {

								}
								if (reqDelegate != null)
									reqDelegate.requestSuccess(reqKey,
											jsonObject);
							}

							// POST failures never fall back to the cache.
							@Override
							public void onFailure(int statusCode,
									Header[] headers, String errorStr,
									Throwable t) {
								if (reqDelegate != null)
									reqDelegate.requestFail(reqKey, "网络错误");
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONArray errorResponse) {
								if (reqDelegate != null)
									reqDelegate.requestFail(reqKey, "网络错误");
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								if (reqDelegate != null)
									reqDelegate.requestFail(reqKey, "网络错误");
							}

						});
			else
				client.post(mContext,
						URLManager.shareURLManager().urlHash.get(reqKey),
						params, resHandler);
		}
	}

	/**
	 * Fetches without the cookie header.
	 */
	public void getData(String url) {
		getData(url, false);
	}

	/**
	 * The URL is used as given rather than looked up by reqKey, and the cache is not consulted.
	 * The cache_flag "2" parameter is sent on every call.
	 */
	public void getData(String url, boolean hasCookie) {
		client.setUserAgent("");
		DYPRequstParams dp = new DYPRequstParams();
		dp.put("cache_flag", "2");
		dp.addSign();
		// addHeader stores the header on the client, so later requests from this helper send it as
		// well.
		if (hasCookie)
			client.addHeader("Cookie", "isexist=1");
		client.get(mContext, url, dp, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject jsonObject) {
				if (reqDelegate != null)
					reqDelegate.requestSuccess(reqKey, jsonObject);
			}

			// Only the first array element is passed on. An empty array throws, and the delegate
			// then gets requestFail.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				if (reqDelegate != null)
					try {
						reqDelegate.requestSuccess(reqKey,
								response.getJSONObject(0));
					} catch (JSONException e) {
						e.printStackTrace();
						reqDelegate.requestFail(reqKey, "网络错误");
					}
			}

			// Each failure overload calls super first, then reports the same generic network-error
			// message.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String errorStr, Throwable t) {
				super.onFailure(statusCode, headers, errorStr, t);
				if (reqDelegate != null)
					reqDelegate.requestFail(reqKey, "网络错误");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (reqDelegate != null)
					reqDelegate.requestFail(reqKey, "网络错误");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (reqDelegate != null)
					reqDelegate.requestFail(reqKey, "网络错误");
			}

		});
	}

	/**
	 * Like getData but raises the socket buffer to 800 * 1024 = 819200 bytes. Only the JSONObject
	 * success and String failure callbacks are overridden, so other outcomes do not reach the
	 * delegate.
	 */
	public void getDataBig(String url) {
		client.setUserAgent("");
		DYPRequstParams dp = new DYPRequstParams();
		dp.put("cache_flag", "2");
		dp.addSign();
		HttpConnectionParams.setSocketBufferSize(client.getHttpClient()
				.getParams(), 800 * 1024);

		client.get(mContext, url, dp, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject jsonObject) {
				if (reqDelegate != null)
					reqDelegate.requestSuccess(reqKey, jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String errorStr, Throwable t) {
				super.onFailure(statusCode, headers, errorStr, t);
				if (reqDelegate != null)
					reqDelegate.requestFail(reqKey, "网络错误");
			}
		});
	}

	@Deprecated
	public String getDataBig2(String urlStr) {
		URL url;
		String s = "";
		HttpURLConnection con = null;
		BufferedReader br = null;
		try {
			url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();
			con.connect();
			InputStream is = con.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				// readLine strips line breaks, so the lines are joined with no separator between
				// them.
				builder.append(line);
			}
			return builder.toString();
		} catch (Exception e) {
			return s;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
			if (con != null)
				con.disconnect();
		}
	}

	public void requestCancel() {
		if (client != null) {
			// The true flag lets requests already running be interrupted; requests tied to this
			// context by other helpers are cancelled as well.
			client.cancelRequests(mContext, true);
		}
	}
}
