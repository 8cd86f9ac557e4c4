/*
 * Resolves a connect code to rooms, records each room as a DataTask in a shared task map, and
 * opens the download or viewer screen for the selected task. enterConference(code) fetches room
 * info and hands it to onRoomInfo, which either reuses a task whose comment holds the room id or
 * adds new tasks, then calls fetchRoomFiles to load the file list and start DownActivity.
 * GoPDFViewer branches on the selected task's type: conferences go through the password dialog,
 * enterConference() and getFileInfo, while recordings and most other types go through
 * CombineViewTask. Each step reads state that the step before it left in Utils.mApps, such as
 * selectTaskIdx, roomFileList and tasklist.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.EditText;

import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.FileInfo;
import com.zalleria.android.wenote.client.model.RoomInfo;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class RoomManager {
	private RoomManagerCallbacks callbacks = null;
	private FragmentActivity activity = null;
	
	/**
	 * Static, so the one-second click guard in GoPDFViewer is shared by every RoomManager
	 * instance.
	 */
	private static long lastClickTime = 1;
	/**
	 * Last code whose room info request succeeded; the direct-connect dialog is prefilled with it.
	 */
	private String connectCode = "";
	/**
	 * Filled by each room info response and emptied again at the end of onRoomInfo.
	 */
	private List<RoomInfo> roomInfoList = null;
	/**
	 * Keyed by task_idx; the same map is later assigned to Utils.mApps.tasklist.
	 */
	public ConcurrentHashMap<Long, DataTask> mTaskList = null;
	int folderIdx = 302;
	
	/**
	 * Set by the password dialog and reset to empty in GoPDFViewer before a conference entry, then
	 * sent with the port and file list requests.
	 */
	private String password = "";
	
	public RoomManager(FragmentActivity activity, RoomManagerCallbacks callbacks, ConcurrentHashMap<Long, DataTask> taskList) {
		this.callbacks = callbacks;
		this.activity = activity;
		this.mTaskList = taskList;
	}
	
	public void enterConference(final String connectCode) {
		enterConference(connectCode, "");
	}
	
	/**
	 * A null response only hides the wait; a non-null one stores the rooms and the code, notifies
	 * the callback, and then continues straight into onRoomInfo with pass.
	 */
	public void enterConference(final String connectCode, final String pass) {
		showWait(R.string.getting_room_info);
		Wenote.getRoomInfoByConnectCode(connectCode, new WenoteApiAsyncTask.Callback() {
			
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				Utils.HideWait();
				if (result != null) {
					RoomManager.this.roomInfoList = ((WenoteService.RoomListWrapper)result).list;
					RoomManager.this.connectCode = connectCode;
					if (RoomManager.this.callbacks != null) {
						RoomManager.this.callbacks.onResponseRoomInfo();
					}
					
					onRoomInfo(pass);
				}
			}
		});
	}
	
	/**
	 * Unlike enterConference, this marks the session as a guest login, clears myGroup and stops
	 * after the callback, without creating tasks or fetching files.
	 */
	public void getRoomInfoByConnectCode(final String connectCode) {
		Utils.ShowWait(Utils.mApps, R.string.getting_room_info);
		Wenote.getRoomInfoByConnectCode(connectCode, new WenoteApiAsyncTask.Callback() {
			
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				Utils.HideWait();
				if (result != null) {
					RoomManager.this.roomInfoList = ((WenoteService.RoomListWrapper)result).list;
					Utils.mApps.isGuestLogin = true;
					Utils.mApps.myGroup = null;
					RoomManager.this.connectCode = connectCode;
					if (RoomManager.this.callbacks != null) {
						RoomManager.this.callbacks.onResponseRoomInfoByConnectCode();
					}
				}
			}
		});
	}
	
	public void ShowConnectCodeInputDlg()
	{
		DiretConnectRoomDialog.show(activity, RequestCodes.DIRECT_CONNECT_ROOM, this.connectCode);
	}
	
	/**
	 * Selects a task for the fetched rooms: the first existing task with a non-empty comment equal
	 * to a room id and the same task type wins; otherwise every room becomes a new task and the
	 * last one created is selected.
	 */
	public void onRoomInfo(String pass) {
		boolean matched = false;
		for (long tid : mTaskList.keySet()) {
			DataTask task = mTaskList.get(tid);
			if (task.task_comment.length() == 0)
				continue;
			for(int k = 0; k < roomInfoList.size(); k++)
			{
				RoomInfo roomInfo = roomInfoList.get(k);
				int taskType = Utils.getTaskType(roomInfo.type);
				
				if((task.task_type == taskType) && task.task_comment.equals(roomInfo.roomid))
				{
					roomInfoList.remove(k);
					Utils.mApps.selectTaskIdx = task.task_idx;
					matched = true;
					Utils.mApps.setRoomServerInfo(roomInfo.svrip, roomInfo.portno, roomInfo.protocol);
					break;
				}
			}
			// Ends the outer loop as well, so only the first match found is used.
			if(matched)
				break;
		}
		if(!matched) 
		{
			// If roomInfoList is empty, task_idx stays 0, so 0 becomes the selected index and
			// fetchRoomFiles finds no task unless one is keyed 0.
			long task_idx = 0;
			long time = System.currentTimeMillis();
			for(int i = 0; i < roomInfoList.size(); i++)
			{
				// Offsets from one timestamp keep keys distinct within the batch; three rooms at
				// time T get T, T+1 and T+2, and T+2 ends up selected.
				task_idx = time + i;
				RoomInfo roomInfo = roomInfoList.get(i);
				// cdatetime is read as 14 digits YYYYMMDDhhmmss and rebuilt as "YYYY-MM-DD
				// hh:mm:ss"; a shorter string throws StringIndexOutOfBoundsException.
				String cYear = roomInfo.cdatetime.substring(0, 4);
				String cMonth = roomInfo.cdatetime.substring(4, 6);
				String cDay = roomInfo.cdatetime.substring(6, 8);
				
				String cHour = roomInfo.cdatetime.substring(8, 10);
				String cMin = roomInfo.cdatetime.substring(10, 12);
				String cSecond = roomInfo.cdatetime.substring(12, 14);
				String cDateStr = cYear + "-" + cMonth + "-" + cDay + " " + cHour + ":" + cMin + ":" + cSecond;
				
				DataTask task = new DataTask(task_idx, roomInfo.title, roomInfo.usernm, Utils.getTaskType(roomInfo.type), "", cDateStr, 1, roomInfo.roomid, roomInfo.svrip, roomInfo.portno, roomInfo.thumbnail, roomInfo.chatopt, roomInfo.dcodeopt, roomInfo.groupno);
				if(roomInfo.isPasswdReq())
					task.task_secret = 1;
				if(roomInfo.isSecretFile())
					task.task_secure = 1;
				mTaskList.put(task_idx, task);
				// Each iteration overwrites the server info, so the last room's address is the one
				// kept.
				Utils.mApps.setRoomServerInfo(roomInfo.svrip, roomInfo.portno, roomInfo.protocol);
			}
			Utils.mApps.selectTaskIdx = task_idx;
		}
		
		roomInfoList.clear();
		fetchRoomFiles(pass);
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	private void showMessage(int msgResId)
	{
		Utils.ShowMessage(msgResId);
	}
	
	/**
	 * Needs selectTaskIdx set first; it requests the room's file list with pass and, on success,
	 * moves an older task's folder for the same room onto the selected task before opening
	 * DownActivity.
	 */
	private void fetchRoomFiles(String pass) {
		final DataTask roomTask = getTask(Utils.mApps.selectTaskIdx);
		if (roomTask == null) {
			showMessage(R.string.alert_can_not_find_conference_info);
			return;
		}
		
		Utils.ShowWait(activity, R.string.getting_room_info);
		Wenote.getRoomFileList(roomTask.task_comment, pass, new WenoteApiAsyncTask.Callback() {
			
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				Utils.HideWait();
				// The selected task is looked up again because it may have been removed while the
				// request was pending.
				if (result != null && getTask(Utils.mApps.selectTaskIdx) != null) {
					Utils.mApps.roomFileList = ((WenoteService.FileListWrapper)result).list;
					// Each task's files live in a folder named after its task_idx under HOME_PATH.
					String path = Utils.mApps.HOME_PATH + "/" + getTask(Utils.mApps.selectTaskIdx).task_idx;
					File sdfile = new File(path);
					if(!sdfile.exists())
						sdfile.mkdir();
					DataTask task = getTask(Utils.mApps.selectTaskIdx);
					// Looks for an older task for the same room, matched by its comment, so its
					// downloaded folder can be carried over.
					for(long key_idx : mTaskList.keySet())
					{
						if(key_idx == task.task_idx)
							continue;
						DataTask oldTask = getTask(key_idx);
						if(!oldTask.task_comment.equals(task.task_comment))
							continue;
						String old_path = Utils.mApps.HOME_PATH + "/" + oldTask.task_idx;
						File oldfile = new File(old_path);
						// The new folder is deleted so the rename can take its name; File.delete
						// only removes a directory that is empty.
						if(sdfile.exists()) {
							sdfile.delete();
						}
						// If the old folder is missing there is nothing to move; if the rename
						// fails, the old task is kept in the map and in storage.
						if (!oldfile.exists() || oldfile.renameTo(sdfile)) {
							DataManager.updateTaskIdx(oldTask.task_idx, task.task_idx);
							removeTask(oldTask.task_idx);
						}
						// Stops after the first duplicate, whether or not its folder was moved.
						break;
					}
					
					// The screens opened next read the tasks through the global map.
					Utils.mApps.tasklist = mTaskList;
					if (activity != null) {
						// Types 4 and 10 open with the whole file list. Other types keep only the
						// first file, and nothing opens when the list is empty.
						if (roomTask.task_type == 4 || roomTask.task_type == 10) {
							Intent intent = new Intent(activity, DownActivity.class);
							DownActivity.setArguments(intent, false);
							activity.startActivity(intent);
						}
						else if (Utils.mApps.roomFileList.size() > 0) {
							FileInfo fileInfo = Utils.mApps.roomFileList.get(0);
							Utils.mApps.roomFileList.clear();
							Utils.mApps.roomFileList.add(fileInfo);
							Intent intent = new Intent(activity, DownActivity.class);
							activity.startActivity(intent);
						}
					}
				}
			}
		});
	}
	
	
	private void showWait(int msgResId)
	{
		Utils.ShowWait(Utils.mApps, msgResId);
	}
	
	/**
	 * Only type 5 tasks are merged, and only when sound.mp4 is not yet in the selected task's
	 * folder; the folder comes from selectTaskIdx rather than from task.
	 */
	public void combineSoundFiles(final DataTask task)
	{
		if (task.task_type == 5) {
			if (!new File(Utils.mApps.HOME_PATH + "/" + Utils.mApps.selectTaskIdx + "/sound.mp4").exists()) {
				// Count the recorded sound parts and merge them into one file
				int i = 0;
				// Probes part files from index 0 until one is missing; with parts 0, 1 and 2
				// present, i is 4 after the failed probe, so 3 parts are merged.
				while(true){
					File file = ActionRecorder.getSoundFile(i++, Utils.mApps.selectTaskIdx);
					if (file.exists() == false) {
						ActionRecorder.combineSoundFiles(i - 1, Utils.mApps.selectTaskIdx);
						break;
					}
				}
			}
		}
		return;
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, and the merge in doInBackground runs on
	 * a worker thread.
	 */
	private class CombineViewTask extends AsyncTask<DataTask, Void, Boolean> {
		private DataTask task = null;
		
		@Override
		protected void onPreExecute() {
			if (activity != null)
				Utils.ShowWait(activity, R.string.now_loading);
		}

		@Override
		protected Boolean doInBackground(DataTask... tasks) {
			return combineSounds(tasks);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}
		
		/**
		 * Stores the task so that showResult, which runs after this returns, can branch on its
		 * type and file.
		 */
		protected Boolean combineSounds(DataTask... tasks) {
			task = tasks[0];
			combineSoundFiles(task);
			
			return true;
		}

		protected void showResult(Boolean result) {
			Utils.HideWait();
			
			// Without an activity no screen can be started, so the user is asked to retry.
			if(activity == null)
			{ 
				showMessage(R.string.alert_wait_and_retry);
				return;
			}
			
			// Type 9 tasks open their task_file in viewer mode instead of the regular viewer.
			if(task.task_type == 9)
			{
				viewPdf(task.task_file);
			}
			else
			{
				if (result) {
					if(Utils.mApps.fileList != null) Utils.mApps.fileList.clear();
					Utils.mApps.isViwerMode = false;
					Intent intent = new Intent(activity, ViewerActivity.class);
					ViewerActivity.setArguments(intent, Utils.mApps.selectTaskIdx, Utils.mApps.isViwerMode, Utils.mApps.fileList);

					activity.startActivity(intent);
				}
				else {
					showMessage(R.string.alert_not_exists_data_file);
				}
			}
		}
    }
	
	/**
	 * Requires a non-null activity; it switches the viewer into file mode and records fileName as
	 * the selected file before starting ViewerActivity.
	 */
	public void viewPdf(String fileName)
	{
		Utils.mApps.isViwerMode = true;

		Utils.mApps.selectedFile = fileName;
		Intent intent = new Intent(activity, ViewerActivity.class);
		ViewerActivity.setArguments(intent, Utils.mApps.selectTaskIdx, Utils.mApps.isViwerMode, Utils.mApps.fileList);
		activity.startActivity(intent);
	}
	
	public DataTask getTask(long key) {
		return mTaskList.get(key);
    }
	
	/**
	 * Debounced: a call within 1000 ms of the previous one is ignored but still resets the timer,
	 * so calls at 0, 800 and 1500 ms run only the first.
	 */
	public void GoPDFViewer(boolean isMyNote)
	{
		final DataTask myTask = getTask(Utils.mApps.selectTaskIdx);
		long currentClickTime = System.currentTimeMillis();
		long elapsedTime = currentClickTime - lastClickTime;
		if (elapsedTime <= 1000) {
			Log.d("DownActivity2", "over instance." );
			lastClickTime = System.currentTimeMillis();
			return;
		}
		
		lastClickTime = System.currentTimeMillis();
		if (myTask != null)
		{
			Utils.mApps.tasklist = mTaskList;

			if (myTask.task_type == 0) {
				if (Utils.mApps.isGuestLogin == true) {
					Utils.showAlert(R.string.alert_after_logging_in_you_can_use_conf_in, activity);
				}
				else {
					// The password is cleared so a value from an earlier room is not reused;
					// secret rooms ask for it again.
					password = "";
					if(myTask.task_secret == 0)
						enterConference();
					else
						ShowPassInputDlg();
				}
			}
			else if (myTask.task_type == 5) {
				openRecording();
			}
			else if (myTask.task_type == 4) {
				if (Utils.mApps.isGuestLogin == true && isMyNote) {
					Utils.showAlert(R.string.alert_after_logging_in_you_can_use_doc_togeher_create, activity);
				}
				else {
					fetchFileInfo(isMyNote);
				}
			}
			else if (myTask.task_type == 10) {
				if (Utils.mApps.isGuestLogin == true) {
					Utils.showAlert(R.string.alert_after_logging_in_you_can_use_doc_togeher_view, activity);
				}
				else {
					enterConference();
				}
			}
			else if(myTask.task_type == 1)
			{
				// Types 1, 9 and any type without its own branch all go through the background
				// merge and then the viewer.
				new CombineViewTask().execute(myTask);
			}
			else {				
				new CombineViewTask().execute(myTask);
			}
		}
		else {
			
			showMessage(R.string.alert_error_getting_room_info);
		}
	}
	
	/**
	 * Requires selectTaskIdx to point at a task; it asks for the room's server address with the
	 * current password, stores it, and then loads the file list through onServerReady.
	 */
	public void enterConference() {
		Utils.ShowWait(activity, R.string.connecting_room);
		final DataTask task = getTask(Utils.mApps.selectTaskIdx);
		if (task == null)
			Utils.HideWait();
		if (task != null) {
			Wenote.getRoomServerPort(task.task_comment, password, new WenoteApiAsyncTask.Callback() {
				
				@Override
				public void onResponse(WenoteService.BasicResultWrapper result) {
					Utils.HideWait();
					if (result != null) {
						// portno arrives as text and is parsed here; a non-numeric value throws
						// NumberFormatException inside the callback.
						Utils.mApps.setRoomServerInfo(((WenoteService.ServerInfoWrapper)result).map.svrip, Integer.parseInt(((WenoteService.ServerInfoWrapper)result).map.portno), ((WenoteService.ServerInfoWrapper)result).map.protocol);
						onServerReady();
					}
					else {
						onEnterFailed();
					}
				}
			});
			
		}
	}

	private void onEnterFailed() {
	}

	private void onServerReady() {
		getFileInfo(false);
	}
	
	/**
	 * Follows the same steps as fetchRoomFiles, using the password field and the loop helper, and
	 * also sets the folder index before DownActivity opens.
	 */
	public void getFileInfo(final boolean isMyNote) {
        final DataTask roomTask = getTask(Utils.mApps.selectTaskIdx);
        if (roomTask == null) {
                showMessage(R.string.alert_can_not_find_conference_info);
                return;
        }
        
        Utils.ShowWait(activity, R.string.getting_room_info);
        Wenote.getRoomFileList(roomTask.task_comment, password, new WenoteApiAsyncTask.Callback() {
                
                @Override
                public void onResponse(WenoteService.BasicResultWrapper result) {
                    Utils.HideWait();
                    if (result != null && getTask(Utils.mApps.selectTaskIdx) != null) {
                            Utils.mApps.roomFileList = ((WenoteService.FileListWrapper)result).list;
                           
                            String path = Utils.mApps.HOME_PATH + "/" + getTask(Utils.mApps.selectTaskIdx).task_idx;
                            final File sdfile = new File(path);
                            if(!sdfile.exists())
                                    sdfile.mkdir();
                            final DataTask task = getTask(Utils.mApps.selectTaskIdx);
                            
                            taskListLoopAct(new GlobalApps.TaskListLoopCallback() {
                    		@Override
                    		public boolean act(DataTask oldTask)
                    		{
                    			// Returning true ends the loop after the first other task for the
                    			// same room, whether or not its folder was moved.
                    			if((oldTask.task_idx != task.task_idx) && oldTask.task_comment.equals(task.task_comment))
                    			{
                    				String old_path = Utils.mApps.HOME_PATH + "/" + oldTask.task_idx;
                                    File oldfile = new File(old_path);
                                    if(sdfile.exists()) {
                                            sdfile.delete();
                                    }
                                    if (!oldfile.exists() || oldfile.renameTo(sdfile)) {
                                        DataManager.updateTaskIdx(oldTask.task_idx, task.task_idx);
                                        removeTask(oldTask.task_idx);
                                    }
                                    return true;
                		}
                		return false;
                        }});
                            
                            Utils.mApps.selectFolderIdx = folderIdx;
                            Utils.mApps.tasklist = mTaskList;
                            
                            if (activity != null) {
                                    if (roomTask.task_type == 4 || roomTask.task_type == 10) 
                                    {
                            			Intent intent = new Intent(activity, DownActivity.class);
										DownActivity.setArguments(intent, isMyNote);
										activity.startActivity(intent);
                                    }
                                    else {
										if (Utils.mApps.roomFileList.size() > 0) {
											FileInfo fileInfo = Utils.mApps.roomFileList.get(0);
											Utils.mApps.roomFileList.clear();
											Utils.mApps.roomFileList.add(fileInfo);
											Intent intent = new Intent(activity, DownActivity.class);
											activity.startActivity(intent);
										}
									}
                            }
                    }
            }});
	}
	
	/**
	 * Visits tasks until the callback returns true; ConcurrentHashMap iteration tolerates the
	 * removeTask calls callbacks make during the loop.
	 */
	public void taskListLoopAct(GlobalApps.TaskListLoopCallback callback) {
		for (Long key : mTaskList.keySet()) {
			DataTask task = getTask(key);
			if (callback.act(task)) {
				break;
			};
		}
	}
	
	public void ShowPassInputDlg() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		final EditText input = new EditText(activity);

		alert.setTitle(R.string.password);
		input.setHint(R.string.hint_input_password);
		input.setSingleLine();
		alert.setView(input);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The typed password is trimmed and upper-cased, so " ab1 " is sent as "AB1".
				password = input.getText().toString().trim().toUpperCase(Locale.US);
				
				Utils.mApps.conferencePass = password;
				enterConference();
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}
	
	private void openRecording() {
		final DataTask task = getTask(Utils.mApps.selectTaskIdx);
		// A recording needs a non-empty task_file; otherwise nothing is merged or opened.
		if (task == null || task.task_file.equals("")) {
			showMessage(R.string.alert_can_not_find_recording_file);
		}
		else {
			new CombineViewTask().execute(task);
		}
	}
	
	private void fetchFileInfo(boolean isMyNote) {
        getFileInfo(isMyNote);
}
	
	public DataTask removeTask(long key) {
		return mTaskList.remove(key);
	}
	
	 ///////////////////////////////////////////////////////////////////////////////
	 ///////////////////////////////////////////////////////////////////////////////
	 public interface RoomManagerCallbacks {
		 public void onResponseRoomInfoByConnectCode();
		 public void onResponseRoomInfo();
	 }
}
