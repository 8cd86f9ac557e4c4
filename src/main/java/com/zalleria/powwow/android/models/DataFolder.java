/*
 * Folder record holding an index, a name and a background value; the second constructor copies
 * these three fields from another folder.
 */
package com.zalleria.powwow.android.models;

public class DataFolder {
	public int folder_idx = 0;
	public String folder_name = "";
	public int folder_bg = 0;

	public DataFolder(int idx, String name, int bg) {
		this.folder_idx = idx;
		this.folder_name = name;
		this.folder_bg = bg;
	}

	public DataFolder(DataFolder org) {
		this.folder_idx = org.folder_idx;
		this.folder_name = org.folder_name;
		this.folder_bg = org.folder_bg;
	}
}
