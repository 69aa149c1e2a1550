package com.baidu.lbsapi.auth;

/**
 * Stand-in for the Baidu LBS key-check listener: gets the result of the key check (0 = passed)
 * when the navigation engine starts.
 */
public interface LBSAuthManagerListener {
	void onAuthResult(int result, String msg);
}
