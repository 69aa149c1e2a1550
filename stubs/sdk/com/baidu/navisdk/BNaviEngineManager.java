package com.baidu.navisdk;

/**
 * Stand-in for the Baidu navigation SDK's BNaviEngineManager; the app uses only its engine start
 * listener, which BaiduNaviManager.initEngine reports to.
 */
public class BNaviEngineManager {

	public interface NaviEngineInitListener {
		void engineInitStart();

		void engineInitSuccess();

		void engineInitFail();
	}
}
