/*
 * Debug settings: the in-house tracker XML, and a forced update only while debuggable is true.
 */
package com.zalleria.powwow.android.app;

import com.zalleria.powwow.android.R;

public class DebugApps extends GlobalApps {
	public DebugApps() {
		mTrackerSettingXml = R.xml.app_tracker_inhouse;
	}

	@Override
	public boolean isForceUpdate() {
		return debuggable;
	}
}
