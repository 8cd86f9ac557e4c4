/*
 * Fixed integer request codes that the UI screens use to tell apart the dialogs and activities
 * whose results come back to them, each code being a distinct value.
 */
package com.zalleria.powwow.android.ui;

public interface RequestCodes {
	int LOGIN = 0;
	int CONFERENCE_NEW = 1;
	int NOTE_NEW = 2;
	int FILES_SELECT = 11;
	int UPLOAD_REC = 12;
	int IMAGES_SELECT = 13;
	int SHOW_ROOM_INFO = 14;
	int SHOW_INVITE_ROOM = 15;
	int FILES_CHANGE = 16;
	int DIRECT_CONNECT_ROOM = 17;
	int SHOW_INVITED_LIST = 18;
	int SHOW_SIGNUP = 19;
	int SHOW_SERVER_SETTINGS = 20;
	
	int ACTION_IMAGE_CAPTURE = 31;
	int ACTION_CROP_FROM_CAMERA = 43;
	int ACTION_IMAGE_FROM_ALBUM = 42;
	int ACTION_IMAGE_FROM_CAPTURE = 41;
	
	int UCLOUD_LOGIN = 90;
}
