/*
 * Uploads every file in the app's shared input file list one at a time, then creates a room that
 * references them, and reports the outcome to an OnResultListener. upload starts the chain. Each
 * server callback either records the returned file number and moves to the next file, or, when
 * that number is 0, sends the file itself first. uploadIndex and the fileNumbers string are state
 * the callbacks share, so only one chain may run per instance. The listener is called without a
 * null check and must be supplied.
 */
package com.zalleria.powwow.android;

import android.util.Log;
import android.widget.ProgressBar;

import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.powwow.android.ui.FileInfoN;
import com.zalleria.powwow.android.util.Utils;

import java.util.UUID;

public class UploadCategory {
	private int uploadIndex = 0;
	/**
	 * File numbers joined by "|" in upload order, e.g. "12|15" after two files; createRoom
	 * receives them as its file number list.
	 */
	private String fileNumbers = "";
	private String category = "";
	private String title = "";
	/**
	 * Random id sent with each file request; createRoom replaces it with the room id the server
	 * returns.
	 */
	private String roomId = UUID.randomUUID().toString();
	
	private WenoteApiAsyncTask uploadTask = null;
	
	private OnResultListener listener = null;
	
	public interface OnResultListener {
		public void onComplete(boolean success);
		public void onError(String errorMsg);
	}
	
	public UploadCategory(String title, String category, OnResultListener listener){
		this.listener = listener;
		this.title = title;
		this.category = category;
		uploadIndex = 0;
	}
	
	public void destory(){
		
	}
	
	private void uploadRoomFile(final String roomId, final String absoluteFile, final String fileHash, final ProgressBar progressBar) {
		uploadTask = Wenote.createRoomFile(roomId, absoluteFile, fileHash, progressBar, new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				if(result != null){
					WenoteService.UploadFileWrapper res = (WenoteService.UploadFileWrapper)result;
					if (progressBar != null) { progressBar.setProgress(100); }
					// A file number of 0 sends the file itself through uploadFile, whose callback
					// then records its number and continues the chain.
					if(res.map.fileno == 0){
						uploadFile(roomId, absoluteFile, fileHash, progressBar);
					}
					else{
						if(fileNumbers.length() > 0) fileNumbers += "|";
						fileNumbers += res.map.fileno;
						// uploadIndex was advanced before the request, so the item just sent sits
						// at uploadIndex - 1.
						Utils.mApps.filelist_in.get(uploadIndex - 1).fileNo = res.map.fileno;
						uploadNextFile();
					}
				}
				else{
					// The chain stops here and the listener hears of the failure.
					Utils.ShowMessage(Utils.mApps, R.string.error_room_create_fail);
					listener.onError(Utils.getString(R.string.error_room_create_fail));
				}
			}
		});		
	}
	
	private void uploadNextFile(){
		if(uploadIndex < Utils.mApps.filelist_in.size()){
			FileInfoN item = Utils.mApps.filelist_in.get(uploadIndex);
			Log.d("1234", "upload file:" + item.name);
			
			uploadIndex++;
			uploadRoomFile(roomId, item.absoluteFile, item.fileHash, null);
		}
		else{
			// Reached once every file is done, or straight away for an empty list, in which case
			// fileNumbers is still empty.
			createRoom(roomId, title, "", "0", "", fileNumbers, "1", category);
		}
	}
	
	public void upload(){
		uploadNextFile();
	}
	
	
	private void createRoom(String uid, final String title, String password, 
			String secretFile, String userNoList, String fileNoList, String type, String category) {   

		Wenote.createRoom(uid, title, password, secretFile, userNoList, fileNoList, type,
				category, new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				if(result != null){
					WenoteService.RoomSvrInfoWrapper r = (WenoteService.RoomSvrInfoWrapper)result;
					roomId = r.map.roomid;
					
					listener.onComplete(true);
					
					Utils.ShowMessage(R.string.alert_recording_file_upload_complete);
				}
				else{
					listener.onError(Utils.getString(R.string.error_failed_create_public_note));
				}
			}
		});		
	}
	
	private void uploadFile(final String roomId, final String absoluteFile, final String fileHash, final ProgressBar progressBar) {  
		Wenote.uploadFile(roomId, absoluteFile, fileHash, progressBar, new WenoteApiAsyncTask.Callback() {

			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				if(result != null){
					WenoteService.UploadFileWrapper res = (WenoteService.UploadFileWrapper)result;
					if (progressBar != null) { progressBar.setProgress(100); }
					if(fileNumbers.length() > 0) fileNumbers += "|";
					fileNumbers += res.map.fileno;
					Utils.mApps.filelist_in.get(uploadIndex - 1).fileNo = res.map.fileno;
					uploadNextFile();
				}
				else{
					listener.onError(Utils.getString(R.string.error_failed_uploading_recorded_file));
				}
			}
		});		
	}
}
