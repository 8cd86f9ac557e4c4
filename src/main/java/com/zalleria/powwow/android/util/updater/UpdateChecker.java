package com.zalleria.powwow.android.util.updater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Self-update from a plain web server: the version file holds the newest versionCode, optionally
 * followed by its versionName on the same or the next line; the APK is downloaded and handed to the
 * package installer.
 */
public class UpdateChecker {
	private final Context context;
	private boolean updateAvailable = false;
	public String newVersionName = "";

	public UpdateChecker(Context context) {
		this.context = context;
	}

	/**
	 * Reads the version file at url and compares its versionCode with the installed one.
	 */
	public void checkForUpdateByVersionCode(String url) {
		updateAvailable = false;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			try {
				String line;
				while ((line = r.readLine()) != null)
					sb.append(line).append('\n');
			} finally {
				r.close();
			}
			String[] parts = sb.toString().trim().split("\\s+");
			int newCode = Integer.parseInt(parts[0]);
			newVersionName = parts.length > 1 ? parts[1] : parts[0];
			int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			updateAvailable = newCode > current;
		} catch (Exception e) {
			Log.d("UpdateChecker", "check failed: " + e);
		}
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	/**
	 * Downloads the APK on a background thread and opens the package installer for it.
	 */
	public void downloadAndInstall(final String apkUrl, final String versionName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File apk = new File(context.getExternalCacheDir(), "update_" + versionName + ".apk");
					URLConnection conn = new URL(apkUrl).openConnection();
					InputStream in = conn.getInputStream();
					try {
						OutputStream out = new FileOutputStream(apk);
						try {
							byte[] buffer = new byte[8192];
							int read;
							while ((read = in.read(buffer)) != -1)
								out.write(buffer, 0, read);
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (Exception e) {
					Log.d("UpdateChecker", "download failed: " + e);
				}
			}
		}).start();
	}
}
