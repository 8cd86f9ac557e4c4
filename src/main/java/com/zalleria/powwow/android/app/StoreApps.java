/*
 * Store build settings: a forced update only while debuggable is true, and its own Dropbox key and
 * secret.
 */
package com.zalleria.powwow.android.app;

public class StoreApps extends GlobalApps {
	
	@Override
	public boolean isForceUpdate() {
		return debuggable;
	}
	
	@Override
    public String getDropboxAppKey() {
        return "YOUR_DROPBOX_APP_KEY";
    }

    @Override
    public String getDropboxAppSecret() {
        return "YOUR_DROPBOX_APP_SECRET";
    }
    
}
