/*
 * Plain row model for a folder list entry. The three constructors all set index, top-menu value,
 * type, text, mBatchiText and selection mode. They differ only in whether they also set isSelect
 * or mCode. mBatchiSize and mSelectedCount are set by none of them and start at 0.
 */
package com.zalleria.powwow.android.models;

public class ItemFolder {
	public int mIdx = 0; 
	public int mTopMenu = 0;
	public int mType = 0;
	public String mText = "";
	public int mBatchiSize = 0;
	public String mBatchiText = "";
	public boolean isSelect = false;
	/**
	 * Stays "000" unless the constructor that takes a code argument is used.
	 */
	public String mCode = "000";
	public boolean mIsSelectionMode;
	
	public int mSelectedCount = 0;
	
	public ItemFolder( int idx, int top, int type, String text, String batchi, boolean isSelectionMode ) {
		mIdx = idx;
		mTopMenu = top;
		mType = type;
		mText = text;
		mBatchiText = batchi;
		isSelect = false;
		mIsSelectionMode = isSelectionMode;
	}
	
	public ItemFolder( int idx, int top, int type, String text, String batchi, boolean sel, boolean isSelectionMode ) {
		mIdx = idx;
		mTopMenu = top;
		mType = type;
		mText = text;
		mBatchiText = batchi;
		isSelect = sel;
		mIsSelectionMode = isSelectionMode;
	}

	public ItemFolder(int idx, int top, int type, String text, String batchi, String code, boolean isSelectionMode) {
		mIdx = idx;
		mTopMenu = top;
		mType = type;
		mText = text;
		mBatchiText = batchi;
		isSelect = false;
		mCode = code;
		mIsSelectionMode = isSelectionMode;
	}
}
