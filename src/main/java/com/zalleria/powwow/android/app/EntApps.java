/*
 * Enterprise build settings: API paths use the "/apiserver/" prefix on the beta API and file
 * servers, and other documents and HWP documents are off. Socket.io and go-to-room are on, and
 * useStartLogin is false.
 */
package com.zalleria.powwow.android.app;

public class EntApps extends GlobalApps {
	@Override
	public String getApiPrefix() {
		return "/apiserver/";
	}

	@Override
	public boolean useOtherDocs() {
		return false;
	}
	
	@Override
	public boolean useHwpDoc() {
		return false;
	}

	@Override
	public boolean useSocketIO() {
		return true;
	}

	@Override
	public String getApiServer() {
		return "http://api-beta.example";
	}

	@Override
	public String getFileServer() {
		return "http://files-beta.example";
	}

	@Override
	public boolean useGoToRoom() {
		return true;
	}

	@Override
	public boolean useStartLogin() {
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
