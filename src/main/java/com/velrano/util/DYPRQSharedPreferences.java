/*
 * Keeps Serializable objects in the private "VelraNoRQ" preferences file. saveObj Java-serialises
 * the object, Base64-encodes the bytes and commits the text under the key, and loadObj decodes and
 * deserialises it. The shared instance is built from the application object. init(context)
 * replaces that instance and records the context used when sp is null.
 */
package com.velrano.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrano.VelraNoApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;

public class DYPRQSharedPreferences {

	private static DYPRQSharedPreferences singleton;
	private static Context mContext;
	
	SharedPreferences sp = null;

	private DYPRQSharedPreferences() {
		sp = VelraNoApplication.dypApp.getSharedPreferences("VelraNoRQ", Context.MODE_PRIVATE);
	}

	public static DYPRQSharedPreferences getSingleton() {

		if (singleton == null) {
			singleton = new DYPRQSharedPreferences();
		}

		return singleton;
	}

	public static void init(Context context) {
		DYPRQSharedPreferences.mContext = context;
		// Each call builds a new instance. References taken earlier keep the old one, which reads
		// the same file.
		singleton = new DYPRQSharedPreferences();
	}
	
	public boolean contains(String key){
		if(sp == null){
			sp = mContext.getSharedPreferences("VelraNoRQ", Context.MODE_PRIVATE);
		}
		return sp.contains(key);
	}

	public void saveObj(String key, Object obj) {
		if(sp == null){
			sp = mContext.getSharedPreferences("VelraNoRQ", Context.MODE_PRIVATE);
		}

		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;

		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			String strBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, strBase64);// 放入String
			editor.commit();// 提交到文件
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (null != oos) {
				try {
					oos.close();
				} catch (Exception e) {
				}
			}

			if (null != baos) {
				try {
					baos.close();
				} catch (Exception e) {
				}
			}
		}

	}

	public Object loadObj(String key) {
		// 获得SharedPreferences对象
		if(sp == null){
			sp = mContext.getSharedPreferences("VelraNoRQ", Context.MODE_PRIVATE);
		}

		Object obj = null;
		// A missing key gives "", which decodes to no bytes. The ObjectInputStream constructor
		// then fails on the absent header, the exception is swallowed and null is returned, as it
		// is for corrupt or incompatible data.
		String productBase64 = sp.getString(key, "");
		// 读取字节
		byte[] base64 = Base64.decodeBase64(productBase64.getBytes());
		// 封装到字节流
		ByteArrayInputStream bais = new ByteArrayInputStream(base64);
		// 再去读取
		ObjectInputStream bis = null;
		try {
			bis = new ObjectInputStream(bais);
			obj = bis.readObject();
		} catch (Exception e) {
		} finally {
			if (null != bis) {
				try {
					bis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}

}
