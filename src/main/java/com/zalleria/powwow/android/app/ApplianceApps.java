/*
 * Appliance build settings: server-info initialisation and local update are on; voice, banner,
 * individual, start note, and both the KakaoTalk and email invites are off. The app type is
 * "android.appliance" with use type "0", and the Dropbox key and secret come from these overrides.
 */
package com.zalleria.powwow.android.app;

public class ApplianceApps extends GlobalApps {
	@Override
	public boolean useInitServerInfo() {
		return true;
	}
	
	@Override
	public boolean useVoice() {
		return false;
	}

	@Override
	public boolean useLocalUpdate() {
		return true;
	}

	@Override
	public String getAppType() {
		return "android.appliance";
	}
	
	@Override
	public String getUseType() {
		return "0";
	}

	@Override
	public boolean useBanner() {
		return false;
	}
	
	@Override
	public boolean useIndividual() {
		return false;
	}
	
	@Override
	public boolean useStartNote() {
		return false;
	}
	
	@Override
	public boolean useInviteByKakaoTalk() {
		return false;
	}
	
	@Override
	public boolean useInviteByEmail() {
		return false;
	}
		
    //For Dropbox
    @Override
	public String getDropboxAppKey() {
		return "YOUR_DROPBOX_APP_KEY";
	}
    
    @Override
	public String getDropboxAppSecret() {
		return "YOUR_DROPBOX_APP_SECRET";
	}
}
