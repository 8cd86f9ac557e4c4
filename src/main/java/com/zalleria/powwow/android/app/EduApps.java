/*
 * Education build settings: local update is on, with its own version-file and APK download
 * locations, and the banner is hidden. The app type is "android.edu" with use type "2", and the
 * Dropbox key and secret come from these overrides.
 */
package com.zalleria.powwow.android.app;

public class EduApps extends GlobalApps {
	@Override
	public boolean useLocalUpdate() {
		return true;
	}

	@Override
	public String getDropboxAppKey() {
		return "YOUR_DROPBOX_APP_KEY";
	}

	@Override
	public String getDropboxAppSecret() {
		return "YOUR_DROPBOX_APP_SECRET";
	}

	@Override
	public String getLocalUpdateUrl() {
		return "http://updates.example/app_android_version_edu.txt";
	}

	@Override
	public String getLocalUpdateApkUrl() {
		return "http://updates.example/app_android_latest_edu.apk";
	}
	
	@Override
	public boolean useBanner() {
		return false;
	}

	@Override
	public String getAppType() {
		return "android.edu";
	}

	@Override
	public String getUseType() {
		return "2";
	}
}
