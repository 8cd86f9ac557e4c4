/*
 * Declares the six callbacks a listener provides for room-list downloads, local file listing and
 * download-task reloads.
 */
package com.zalleria.powwow.android.ui;

public interface OnConferenceListListener {
	public void DownLoadRoomList();	
	public void DownLoadRoomList(String category, int tag);
	public void ShowLocalFileList();	
	public void reloadDownTask();	
	public void reloadDownTask(String category, int tag);
	public void initTaskList();
}
