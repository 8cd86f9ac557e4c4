/*
 * Wraps a File with a kind (parent link, directory or document) and a changeable selection flag.
 * List code can then show a ".." entry for the parent folder and track which documents are picked.
 */
package com.zalleria.powwow.android.util.file;

import java.io.File;

public class FileItem {
	enum ItemType {
		PARENT, DIR, DOC
	}

	public final ItemType mType;
	public final File mFile;
	private boolean mIsSelected = false;

	public FileItem(ItemType type, File file) {
		this.mType = type;
		this.mFile = file;
	}

	public String getName() {
		// A parent entry holds the real parent folder, but it is always shown as "..".
		return isParent() ? ".." : mFile.getName();
	}

	public long length() {
		return mFile.length();
	}

	public String getAbsolutePath() {
		return mFile.getAbsolutePath();
	}

	public boolean isDirectory() {
		return mType == ItemType.DIR;
	}

	public boolean isParent() {
		return mType == ItemType.PARENT;
	}

	public void select(boolean bSelect){
		mIsSelected = bSelect;		
	}
	
	public boolean isSelected(){
		return mIsSelected;
	}
}
