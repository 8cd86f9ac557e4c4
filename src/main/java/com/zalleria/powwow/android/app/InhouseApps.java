/*
 * In-house build settings: the in-house tracker XML, local update from its own version file and
 * APK locations, app type "android.dev", and no forced update.
 */
package com.zalleria.powwow.android.app;

import com.zalleria.powwow.android.R;

public class InhouseApps extends GlobalApps {
	/**
	 * Set here so the tracker XML choice holds from construction on.
	 */
	public InhouseApps() {
		mTrackerSettingXml = R.xml.app_tracker_inhouse;
	}
    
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
        return "http://updates.example/app_android_version.txt";
    }

    @Override
    public String getLocalUpdateApkUrl() {
        return "http://updates.example/app_android_latest.apk";
    }
    
    @Override
    public String getAppType() {
    	return "android.dev";
    }
    
    @Override
    public boolean isForceUpdate() {
    	return false;
    }
}
