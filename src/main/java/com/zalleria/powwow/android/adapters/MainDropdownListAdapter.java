/*
 * Holds integer action codes for a dropdown menu and no behaviour. Codes 0 to 4 name five
 * top-level categories, and each category's filter codes sit in their own numeric range (100s,
 * 300s, 400s, 900s and 10000s), so no two groups share a value.
 */
package com.zalleria.powwow.android.adapters;

public class MainDropdownListAdapter {

	public static final int ACTION_NOTE = 0;
	public static final int ACTION_CONF = 1 ;
	public static final int ACTION_FILE = 2;
	public static final int ACTION_DOCU_CAST = 3;
	public static final int ACTION_DOCU_CAST_TOGETHER = 4;
	
	public static final int ACTION_NOTE_ALL = 100;
	public static final int ACTION_NOTE_BASIC = 101;
	
	public static final int ACTION_CONF_ALL = 300;
	public static final int ACTION_CONF_ING = 301;
	public static final int ACTION_CONF_FINISH = 302;
	public static final int ACTION_CONF_MY = 303;
	
	/**
	 * The file filters run from 400 to 406 in a single unbroken sequence.
	 */
	public static final int ACTION_FILE_ALL = 400;
	public static final int ACTION_FILE_LOCAL = 401;
	public static final int ACTION_FILE_UCLOUD = 402;
	public static final int ACTION_FILE_DROPBOX = 403;
	public static final int ACTION_FILE_RECORDED = 404;
	public static final int ACTION_FILE_DEVICE_STORAGE = 405;
	public static final int ACTION_FILE_IMAGES = 406;	
	
	public static final int ACTION_DOCU_CAST_ALL = 900;
	public static final int ACTION_DOCU_CAST_BASE = 901;
	
	public static final int ACTION_DOCU_CAST_TOGETHER_ALL = 10000;
	public static final int ACTION_DOCU_CAST_TOGETHER_BASE = 10001;

}
