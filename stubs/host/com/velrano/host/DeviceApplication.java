package com.velrano.host;

import com.velrano.VelraNoApplication;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Part of the host stand-in (robolectric.properties names it as the application): the app's own
 * Application on a device with a new, empty external storage for each test (a fresh install) that
 * is always at the same place, because the app fixes its paths there once per process
 * (LocalUserFile) while Robolectric moves the storage to a new folder for every test.
 */
public class DeviceApplication extends VelraNoApplication {

	private static final File STORAGE = new File("target/device-storage").getAbsoluteFile();

	@Override
	public void onCreate() {
		delete(STORAGE);
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		super.onCreate();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
