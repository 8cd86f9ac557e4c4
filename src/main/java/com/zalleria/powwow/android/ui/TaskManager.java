/*
 * Opens the task selected by Utils.mApps.selectTaskIdx from a shared map of DataTask entries keyed
 * by task index. GoPDFViewer branches on task_type. Conference types pass through an optional
 * password dialog to enterConference, which asks for the room server and then loads the room file
 * list in getFileInfo. File types go straight to getFileInfo, and other types run TaskOpener,
 * which prepares local files in the background and then starts ViewerActivity. Replies arrive
 * through callbacks, so the selected task is looked up again when each one arrives.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.FileInfo;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TaskManager {
	/**
	 * Time of the last accepted or ignored tap; it is static, so all instances share it.
	 */
	private static long lastClickTime = 1;
	private String password = "";
	private FragmentActivity activity = null;
	/**
	 * Keyed by task index; this same map object is published to Utils.mApps.tasklist, so later
	 * screens see removals made here.
	 */
	public ConcurrentHashMap<Long, DataTask> tasklist = new ConcurrentHashMap<Long, DataTask>();
	/**
	 * Always replaced by the constructor argument, then copied to Utils.mApps.selectFolderIdx once
	 * the room file list arrives.
	 */
	int folderIndex = 302;
	
	public TaskManager(FragmentActivity activity,	int folderIndex) {
		this.activity  = activity;
		this.folderIndex = folderIndex;
	}	

	public void clearTask() {
		tasklist.clear();
	}
	
	public DataTask removeTask(final long key) {
		return this.tasklist.remove(key);
	}
	
	public DataTask getTask(final long key) {
		return this.tasklist.get(key);
	}
	
	public DataTask putTask(final long key, final DataTask value) {
		return this.tasklist.put(key, value);
	}
	
	public void GoPDFViewer(boolean isViewer) {
		DataTask taskInfo = getTask(Utils.mApps.selectTaskIdx);
		// ignore repeated taps within one second
		if(System.currentTimeMillis() - lastClickTime <= 1000L) {
			Log.d("DownActivity2", "over instance.");
			lastClickTime = System.currentTimeMillis();
			return;
		}
		lastClickTime = System.currentTimeMillis();
		
		if (taskInfo == null) {
			ShowMessage(R.string.alert_error_getting_room_info);
			return;
		}

		Utils.mApps.tasklist = this.tasklist;
		// Type 0 needs a logged-in user and asks for a password only when task_secret is nonzero;
		// type 4 blocks guests only when isViewer is true.
		if (taskInfo.task_type == 0) {
			if (Utils.mApps.isGuestLogin) {
				Utils.showAlert(R.string.alert_after_logging_in_you_can_use_conf_in, activity);
			} else {
				// Cleared so that a password typed for an earlier room is not sent for a room
				// without a secret.
				password = "";
				if (taskInfo.task_secret == 0)
					enterConference();
				else
					ShowPassInputDlg();
			}
		} else if (taskInfo.task_type == 5) {
			playRecording();
		} else if (taskInfo.task_type == 4) {
			if (Utils.mApps.isGuestLogin && isViewer) {
				Utils.showAlert(R.string.alert_after_logging_in_you_can_use_doc_togeher_create, activity);
				return;
			}
			
			openFileInfo(isViewer);
		} else if (taskInfo.task_type == 10) {
			if (Utils.mApps.isGuestLogin) {
				Utils.showAlert(R.string.alert_after_logging_in_you_can_use_doc_togeher_view, activity);
			} else {
				enterConference();
			}
		} else if (taskInfo.task_type == 1) {
			new TaskOpener().execute(taskInfo);
		} else {
			new TaskOpener().execute(taskInfo);
		}
	}
	
	public void enterConference() {
		Utils.ShowWait(activity, R.string.connecting_room);
		final DataTask taskInfo = getTask(Utils.mApps.selectTaskIdx);
		Utils.mApps.sendEventHitForAnalytics("Meeting View", "방 입장", "진행중인 방에 입장한 횟수");
		// If the selected task is gone, the wait dialog is closed at once and no request is sent.
		if (taskInfo == null)
			Utils.HideWait();
		if(taskInfo != null) {
			Wenote.getRoomServerPort(taskInfo.task_comment, password, new WenoteApiAsyncTask.Callback() {
				
				@Override
				public void onResponse(WenoteService.BasicResultWrapper result) {
					Utils.HideWait();
					if (result == null)
						onEntryFailed();
					else {
						WenoteService.ServerInfoWrapper serverResult = (WenoteService.ServerInfoWrapper)result;
						// Integer.parseInt throws NumberFormatException if portno is not a decimal
						// number.
						Utils.mApps.setRoomServerInfo(serverResult.map.svrip, Integer.parseInt(serverResult.map.portno), serverResult.map.protocol);
						loadFileInfo();
					}
				}
			});			
		}
	}
	
	private void onEntryFailed() {
	}

	private void openFileInfo(boolean isViwer) {
		getFileInfo(isViwer);
	}
	
	private void loadFileInfo() {
		getFileInfo(false);
	}
	
	/**
	 * A recording needs a non-empty task_file before TaskOpener runs.
	 */
	private void playRecording() {
		DataTask taskInfo = getTask(Utils.mApps.selectTaskIdx);
		if (taskInfo == null || taskInfo.task_file.equals("")) {
			ShowMessage(R.string.alert_can_not_find_recording_file);
			return;
		}
		
		new TaskOpener().execute(taskInfo);
	}
	
	public void getFileInfo(final boolean isViwer) {
		// Captured now, so the type check after the reply uses the task that was selected when the
		// request was sent.
		final DataTask selectedTask = this.getTask(Utils.mApps.selectTaskIdx);
		if (selectedTask == null) {
        	ShowMessage(R.string.alert_can_not_find_conference_info);
			return;
		}
		Utils.ShowWait(activity, R.string.getting_room_info);
		Wenote.getRoomFileList(selectedTask.task_comment, password, new WenoteApiAsyncTask.Callback() {
			
			@Override
			public void onResponse(WenoteService.BasicResultWrapper result) {
				Utils.HideWait();
				if (result == null)
					return;
				
				// same room check
				if (getTask(Utils.mApps.selectTaskIdx) == null)
					return;

				// put fileinfos into playlist
				Utils.mApps.roomFileList = ((WenoteService.FileListWrapper)result).list;

				// re-arrange local folder name
				final File file = new File(Utils.mApps.HOME_PATH + "/" + getTask(Utils.mApps.selectTaskIdx).task_idx);
				// The folder is named after the selected task index, e.g. HOME_PATH/42 for
				// task_idx 42.
				if (!file.exists())
					file.mkdir();
				
				final DataTask task = getTask(Utils.mApps.selectTaskIdx);

				taskListLoopAct(new GlobalApps.TaskListLoopCallback() {
					
					@Override
					public boolean act(DataTask taskInfo) {
						// A different task with the same task_comment owns an older folder for
						// this room; that folder is moved to the new index and its entry is
						// dropped, and the loop stops after the first match.
						if (taskInfo.task_idx != task.task_idx && taskInfo.task_comment.equals(task.task_comment)) {
							// rename proper folder
							File oldTaskDir = new File(Utils.mApps.HOME_PATH + "/" + taskInfo.task_idx);
							// File.delete removes only an empty directory, so the folder just made
							// by mkdir can be cleared to let renameTo take its name.
							if (file.exists())
								file.delete();
							
							// When the old folder does not exist there is nothing to move, but the
							// stored index is still updated.
							if (!oldTaskDir.exists() || oldTaskDir.renameTo(file)) {
								DataManager.updateTaskIdx(taskInfo.task_idx, task.task_idx);
								
								// free memory
								removeTask(taskInfo.task_idx);
							}
							return true;
						}
						return false;
					}
				});
				
				Utils.mApps.selectFolderIdx = folderIndex;
				Utils.mApps.tasklist = tasklist;
				if (activity != null) {
					// Types 4 and 10 open DownActivity with the full file list and the viewer
					// flag; any other type keeps only the first file and opens without the flag,
					// or opens nothing if the list is empty.
					if (selectedTask.task_type == 4 || selectedTask.task_type == 10) {
						Intent intent = new Intent(activity, com.zalleria.powwow.android.ui.DownActivity.class);
						DownActivity.setArguments(intent, isViwer);
						activity.startActivity(intent);
					} else if (Utils.mApps.roomFileList.size() > 0){
						// keep only the first file
						FileInfo info = Utils.mApps.roomFileList.get(0);
						Utils.mApps.roomFileList.clear();
						Utils.mApps.roomFileList.add(info);
						Intent intent = new Intent(activity, com.zalleria.powwow.android.ui.DownActivity.class);
						activity.startActivity(intent);
					}				
				}
			}
		});
	}

	/**
	 * Calls the callback for each task in map order until it returns true.
	 */
	public void taskListLoopAct(GlobalApps.TaskListLoopCallback callback) {
		DataTask taskInfo;
		Set<Long> keys = tasklist.keySet();
		// The ConcurrentHashMap key set does not throw when the callback removes entries, as the
		// callback in getFileInfo does.
		for(long key : keys) {
			taskInfo = getTask(key);
			if (callback.act(taskInfo))
				break;
		}		
	}
	
	/**
	 * prepareTask runs on a background thread, between onPreExecute and onPostExecute, which both
	 * run on the UI thread where the wait dialog is shown and hidden.
	 */
	private class TaskOpener extends AsyncTask {
		/**
		 * Set in the background step and read by finishLoading on the UI thread.
		 */
		DataTask taskInfo = null;
		@Override
		protected void onPreExecute() {
			Utils.ShowWait(activity, R.string.now_loading);
		};
		
		@Override
		protected Object doInBackground(Object... param) {
			return prepareTask((DataTask) param[0]);   // a raw execute(task) hands an Object[], not a DataTask[]
		}
		
		@Override
		protected void onPostExecute(Object result) {
			finishLoading((Boolean)result);
		};
		
		protected Boolean prepareTask(final DataTask... params) {
			taskInfo = params[0];
			combineSoundFiles(taskInfo);
			
			// check bg
			File file = new File(Utils.mApps.HOME_PATH + "/" + Utils.mApps.selectTaskIdx + "/snap.bg");
			if (file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bmp != null) {
					// Only the orientation is kept: a 1280x720 image sets isImageLand true and a
					// 720x1280 image sets it false; the bitmap is recycled right away.
					Utils.mApps.isImageLand = (bmp.getWidth() > bmp.getHeight());
					bmp.recycle();
				}
			}
			
			return true;
		}
		
		protected void finishLoading(Boolean result) {
			Utils.HideWait();
			if (activity == null)
				Utils.ShowMessage(R.string.alert_wait_and_retry);
			else if (taskInfo.task_type == 9) {
				viewPdf(taskInfo.task_file);
			} else if (result) {
				if (Utils.mApps.fileList != null)
					Utils.mApps.fileList.clear();
				
				Utils.mApps.isViwerMode = false;
				Intent intent = new Intent(activity, com.zalleria.powwow.android.ui.ViewerActivity.class);
				ViewerActivity.setArguments(intent, Utils.mApps.selectTaskIdx, Utils.mApps.isViwerMode, Utils.mApps.fileList);
				activity.startActivity(intent);				
			} else
				ShowMessage(R.string.alert_not_exists_data_file);
		}
	}
	
	public void ShowPassInputDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final EditText input = new EditText(activity);
		
		builder.setTitle(R.string.password);
		input.setHint(R.string.hint_input_password);
		input.setSingleLine();
		builder.setView(input);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Locale.US makes the uppercasing the same whatever the device locale; the result
				// is also kept in Utils.mApps.conferencePass.
				password = input.getText().toString().trim().toUpperCase(Locale.US);
				Utils.mApps.conferencePass = password;
				enterConference();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	public void ShowMessage(String message) {
		if (activity != null)
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
	
	public void ShowMessage(int resId) {
		String message = activity.getResources().getString(resId);
		ShowMessage(message);
	}	
	
	public void combineSoundFiles(DataTask task) {
		// Only recordings (type 5) whose selected task folder has no merged sound.mp4 are
		// processed.
		if (task.task_type == 5) {
			File file = new File(Utils.mApps.HOME_PATH + "/" + Utils.mApps.selectTaskIdx + "/sound.mp4");
			if (!file.exists()) {
				// count the recorded sound parts, then merge them
				int i = 0;
				// Probes part files from index 0 up until one is missing, then passes the count:
				// if parts 0, 1 and 2 exist, probing part 3 fails with i at 4, so 3 is passed;
				// with no parts, 0 is passed.
				while (true) {
					file = ActionRecorder.getSoundFile(i++, Utils.mApps.selectTaskIdx);
					if (!file.exists()) {
						ActionRecorder.combineSoundFiles(i - 1, Utils.mApps.selectTaskIdx);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Opens ViewerActivity in viewer mode for one file, storing the file in
	 * Utils.mApps.selectedFile.
	 */
	public void viewPdf(String theFile) {
		Utils.mApps.isViwerMode = true;
		Utils.mApps.selectedFile = theFile;
		Intent intent = new Intent(activity, com.zalleria.powwow.android.ui.ViewerActivity.class);
		ViewerActivity.setArguments(intent, Utils.mApps.selectTaskIdx, Utils.mApps.isViwerMode, Utils.mApps.fileList);
		activity.startActivity(intent);
	}
}
