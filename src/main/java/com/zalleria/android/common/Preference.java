/*
 * Wraps one named SharedPreferences file for storing and reading boolean, String and int values by
 * key. The constructor opens the file with the given mode and keeps a single Editor. Every put and
 * remove reuses that Editor and commits at once, so each write is stored before the call returns.
 * Getters return the supplied default when a key is absent.
 */
package com.zalleria.android.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
	SharedPreferences preferences = null;
	SharedPreferences.Editor editor = null;


	public Preference(Context context, String prefname, int savetype) {

		 preferences = context.getSharedPreferences(prefname , savetype);
		 editor = preferences.edit();
	}

	public void putPrefrenceData(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}
	public void putPrefrenceData(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
	public void putPrefrenceData(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public boolean getPrefrenceData(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}
	public String getPrefrenceData(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}
	public int getPrefrenceData(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}
	
	public void removeData(String key) {
		editor.remove(key);
		editor.commit();
	}
}
