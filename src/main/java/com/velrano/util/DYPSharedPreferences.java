/*
 * Stores plain strings in the private "VelraNo" preferences file and writes each change with
 * commit. saveObj and loadObj only forward to saveStr and loadStr. As in the RQ store, the
 * instance comes from the application object, and init(context) replaces it and keeps the context
 * for the null fallbacks.
 */
package com.velrano.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrano.VelraNoApplication;

public class DYPSharedPreferences {

	private static DYPSharedPreferences singleton;
	private static Context mContext;
	
	SharedPreferences sp = null;

	private DYPSharedPreferences() {
		sp = VelraNoApplication.dypApp.getSharedPreferences("VelraNo", Context.MODE_PRIVATE);
	}

	public static DYPSharedPreferences getSingleton() {

		if (singleton == null) {
			singleton = new DYPSharedPreferences();
		}

		return singleton;
	}
	
	public static void init(Context context) {
		DYPSharedPreferences.mContext = context;
		singleton = new DYPSharedPreferences();
	}
	
	public void remove(String key){
		if(sp == null){
			sp = mContext.getSharedPreferences("VelraNo", Context.MODE_PRIVATE);
		}
		
		SharedPreferences.Editor edit = sp.edit();
		edit.remove(key);
		edit.commit();
	}
	
	public boolean contains(String key){
		if(sp == null){
			sp = mContext.getSharedPreferences("VelraNo", Context.MODE_PRIVATE);
		}
		return sp.contains(key);
	}

	public void saveObj(String key, String obj) {
		saveStr(key, obj);
	}
	
	public void saveStr(String key, String obj) {
		if(sp == null){
			sp = mContext.getSharedPreferences("VelraNo", Context.MODE_PRIVATE);
		}
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, obj);// 放入String
		editor.commit();// 提交到文件
	}
	
	public String loadStr(String key) {
		// 获得SharedPreferences对象
		if(sp == null){
			sp = mContext.getSharedPreferences("VelraNo", Context.MODE_PRIVATE);
		}
		// A missing key returns "" rather than null, so an unsaved key and a saved empty string
		// look the same unless contains is checked.
		return sp.getString(key, "");
	}

	public Object loadObj(String key) {
		// The result is loadStr's String, typed as Object.
		return loadStr(key);
	}

}
