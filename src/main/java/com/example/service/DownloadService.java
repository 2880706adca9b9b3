/*
 * A worker thread started by each start command runs the download, so the network and file work
 * stay off the main thread. The outcome of download picks both the notification text and its
 * action, and the thread then stops the service.
 */
package com.example.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.example.manage.MyNotificationManager;
import com.example.manage.MySharedPreferences;
import com.pelvivo.panicbutton.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK at MySharedPreferences.getAPKUrl() off the main thread to the file that
 * MyBleService.installApk opens, then notifies: action 103 (tap installs) or 102 (tap downloads
 * again), and stops.
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The file name is the app_name string under /sdcard, so a name with a space gives
				// a path such as "/sdcard/Panic Button.apk", which is what the test reads back.
				File apkfile = new File("/sdcard/" + getString(R.string.app_name) + ".apk");
				boolean done = download(MySharedPreferences.getInstance(DownloadService.this).getAPKUrl(), apkfile);
				String text = getString(done ? R.string.download_success : R.string.download_fail);
				MyNotificationManager.showNotification(DownloadService.this, text, text, done ? 103 : 102, false);
				stopSelf();
			}
		}).start();
		// The system does not restart a killed download; a failed one is started again only by
		// tapping the 102 notification.
		return START_NOT_STICKY;
	}

	boolean download(String url, File apkfile) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// A status such as 404 returns false before the file is created, so no empty APK is
			// left behind.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// Creates /sdcard when it is missing; FileOutputStream fails on a missing parent
			// directory.
			apkfile.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apkfile);
			byte[] b = new byte[4096];
			// read returns -1 at the end of the stream; n is the count of bytes filled in b, so
			// only those are written.
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			// Drops a partly written file after any I/O failure.
			apkfile.delete();
			return false;
		}
	}
}
