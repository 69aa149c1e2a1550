package com.velrano.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.velrano.VelraNoApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class LocalUserFile {
	
	// The client package address; the velrano.app.download setting (a system property) replaces it.
	public static final String APP_DOWNLOAD_URL = System.getProperty("velrano.app.download", "https://www.angler.example/app/download.php?from=android_client");
	
	public static final int IMAGE_QUALITY = 75;
	public static final int MAX_IMAGE_WIDTH = 800;
	public static final String DOWNLOAD_PATH = "/download";
	
	public final static String FOLDER_NAME = Environment.getExternalStorageDirectory().getPath() + "/.velrano/";

	// The login is kept in the app's private files, which other apps can't read. Older versions
	// kept it here on shared storage: it is read while the private file is missing and removed on save.
	private final static String FILE_NAME = Environment.getExternalStorageDirectory().getPath() + "/.velrano/infos.conf";

	/**
	 * file as an address another app (camera, crop, installer) may be given. From Android 7 on a
	 * file:// address may not leave the app, so there it is the FileProvider's content:// one
	 * (res/xml/file_paths.xml covers FOLDER_NAME and the external cache).
	 */
	public static Uri uriForOtherApps(Context context, File file) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
	}

	public static void save(String uid,String password) throws IOException{
		File file = new File(VelraNoApplication.dypApp.getFilesDir(), "infos.conf");
		if (!file.exists()) {
			File folder = new File(FOLDER_NAME);
			if(!folder.exists())
				folder.mkdirs();
			if (file.isDirectory())
				file.delete();
			file.createNewFile();
		}

		FileWriter writer = new FileWriter(file,false);
		BufferedWriter bw = new BufferedWriter(writer);
		bw.write(uid);
		bw.newLine();
		bw.write(password);
		bw.flush();
		bw.close();
		writer.close();
		new File(FILE_NAME).delete();
	}

	public static String[] getUidAndPassword() throws IOException{

		File file = new File(VelraNoApplication.dypApp.getFilesDir(), "infos.conf");
		if (!file.exists())
			file = new File(FILE_NAME);
		if (!file.exists())
			return null;

		FileReader reader = new FileReader(file);
		BufferedReader br = new BufferedReader(reader);
		String uid = br.readLine();
		String pwd = br.readLine();
		br.close();
		reader.close();

		return new String[] { uid, pwd };
	}
	
}
