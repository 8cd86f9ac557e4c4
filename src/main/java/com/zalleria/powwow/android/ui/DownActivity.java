/*
 * Downloads the files in the app's room file list into a folder per task, shows overall progress
 * on a circular bar, then opens ViewerActivity. onCreate posts resetFileListAndStart, and
 * downloadFileAt then walks the list one position at a time. Each CopyFileTaskFromCache downloads
 * one file in the background and, on success, moves to the next position. When the activity was
 * started to create a new session, each file is first registered with the server through
 * createRoomFile or uploadFile. Past the last file, that mode creates a room and saves a new
 * DataTask keyed by createdTime, while the other mode records the selected existing task locally.
 * PDFs are collected into Utils.mApps.fileList for the viewer, and other files go to ExtractFile.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.FileInfo;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.poll.HoloCircularProgressBar;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.ExtractFile;
import com.zalleria.powwow.android.util.Lists;
import com.zalleria.powwow.android.util.ProgressListener;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.WenoteFileSystem;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class DownActivity extends BaseActivity {

	private TextView filenameView;
	private HoloCircularProgressBar progressCircle;
	private TextView progressText;

	private GlobalApps app;
	/**
	 * Set in onCreate when an intent is present; in create-together mode it is the new task's id,
	 * its download folder name and its saved date.
	 */
	private long createdTime;

	private String currentFileName = "";

	private CopyFileTaskFromCache copyTask;

	/**
	 * Saved with the task by registerExistingTask: 5 when the task is a recording, otherwise 1.
	 */
	private int downloadType = 0;

	/**
	 * 1 for a task that isConfNow, otherwise the app's selected folder; saved with the task by
	 * registerExistingTask.
	 */
	private int folderIdx = 0;

	/**
	 * Made once per activity instance; used as the room id for createRoomFile, uploadFile and
	 * createRoom, and stored in the saved DataTask.
	 */
	private String roomUuid = UUID.randomUUID().toString();

	private Handler handler = new Handler();
	DataTask task;
	/**
	 * Read from the "isCreateViewTogethre" extra; it chooses between creating a room and reopening
	 * the selected task, and which id getTaskIdx returns.
	 */
	boolean createViewTogether = false;

	/**
	 * Server file numbers joined by "|", appended by createRoomFile and uploadFile, e.g. "12|15"
	 * after two files.
	 */
	private String fileNumbers = "";
	/**
	 * Position in roomFileList of the file being downloaded; updateProgress uses it to offset the
	 * overall percentage.
	 */
	int fileIndex = 0;
	/**
	 * Index in fileList of the file being handled, or -1 when it was not listed (only PDFs are).
	 */
	int fileListIndex = -1;

	/**
	 * Last step when not creating a room. It saves the selected task to DataManager if it is
	 * absent there, with roomFileList names joined by "|", but only when the task is non-secure
	 * and isConfNow. It then takes the room id from task_comment and opens the viewer. A missing
	 * task shows the download error with code -100 and closes.
	 */
	private void registerExistingTask() {

		DataTask task = app.getTask(app.selectTaskIdx);

		if (task != null) {
			if (!DataManager.existTask(task.task_idx)) {

				String task_title = task.task_title;
				String fileNames = "";
				for (int i = 0; i < app.roomFileList.size(); i++) {
					if (i > 0) {
						fileNames += "|";
					}
					fileNames += app.roomFileList.get(i).filename;
				}

				if (task.task_secure == 0 && task.isConfNow()) {
					DataManager.insertTask(task.task_idx, task_title, task.task_name, fileNames, task.task_date, folderIdx, downloadType, 1, task.task_comment, false, task.chatOpt, task.dCodeOpt, task.groupno);
				}
			}

			app.roomid = task.task_comment;

			openViewer();
		} else {
			String message = Utils.getString(R.string.error_while_downloading_file);
			Utils.ShowMessage(message + " (-100)");
			finish();
		}
	}

	/**
	 * Empties or creates the shared PDF list so entries from an earlier run are not passed on,
	 * then starts the chain at position 0.
	 */
	private void resetFileListAndStart() {
		if (Utils.mApps.fileList == null) {
			Utils.mApps.fileList = Lists.newArrayList();
		} else {
			Utils.mApps.fileList.clear();
		}

		downloadFileAt(0);
	}

	/**
	 * E.g. HOME_PATH "/h" and id 42 give "/h/42/"; the trailing slash lets downloadFileAt append a
	 * file name directly.
	 */
	private String getDownloadDir() {
		return String.format("%s/%s/", Utils.mApps.HOME_PATH, getTaskIdx());
	}

	private long getTaskIdx() {
		return createViewTogether ? createdTime : app.selectTaskIdx;
	}

	/**
	 * Adds an entry only when getFileType returns a non-zero type, and records its index so the
	 * server file number can be written into it later.
	 */
	private void addFileInfo(File file, int fileNo) {
		int fileType = Utils.getFileType(currentFileName);
		if (fileType != 0) {
			Date date = new Date(file.lastModified());
			FileInfoN info = new FileInfoN(fileType, currentFileName, file.length(), file.getAbsolutePath(), fileNo, date);
			info.isImageLand = Utils.mApps.isImageLand;
			Utils.mApps.fileList.add(info);
			fileListIndex = Utils.mApps.fileList.size() - 1;
		}
	}

	/**
	 * Passes the collected fileList and the active task id to ViewerActivity and finishes, so
	 * going back from the viewer skips this screen.
	 */
	private void openViewer() {
		if (createViewTogether) {
			app.initVal(true);
		} else {
			app.initVal(false);
		}
		Intent intent = new Intent(this, ViewerActivity.class);
		ViewerActivity.setArguments(intent, getTaskIdx(), Utils.mApps.isViwerMode, Utils.mApps.fileList);
		startActivity(intent);
		finish();
	}

	/**
	 * Sets the extra that onCreate reads; without it the activity reopens the selected task.
	 */
	public static void setArguments(Intent intent, boolean isCreateViewTogethre) {
		intent.putExtra("isCreateViewTogethre", isCreateViewTogethre);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getAttributes().dimAmount = 0.3f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		Intent intent = getIntent();

		if (intent != null) {
			createdTime = System.currentTimeMillis();
			createViewTogether = intent.getBooleanExtra("isCreateViewTogethre", false);
			if (createViewTogether) {
				// mkdir creates only the last level, so HOME_PATH must already exist.
				File file = new File(getDownloadDir());
				if (!file.exists()) {
					file.mkdir();
				}
			}
		}

		// Android requires this before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		app = (GlobalApps) mApp;

		// Closes before any layout when roomFileList is null, empty or has no entry of file type
		// 2.
		if (!this.hasPdfFile()) {
			finish();
		} else {

			task = app.getTask(app.selectTaskIdx);

			if (task == null) {
				finish();
			} else {

				if (createViewTogether) {
					app.conferenceName = task.task_title;
					// saveConferenceTask reads these: an empty password gives task_secret 0 and
					// secret "0" gives secure 0.
					app.conferencePass = "";
					app.conferenceSecret = "0";
				}

				this.setContentView(R.layout.downpage);

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				if (task.isConfNow()) {
					folderIdx = 1;
				} else {
					folderIdx = app.selectFolderIdx;
				}

				if (task.isRecording()) {
					downloadType = 5;
				} else {
					downloadType = 1;
				}

				filenameView = (TextView) findViewById(R.id.txt_filename);

				View noti = findViewById(R.id.notitxt);

				if (noti != null) {
					noti.setVisibility(View.GONE);
				}

				progressCircle = (HoloCircularProgressBar) findViewById(R.id.circleProgressBar);

				progressCircle.setProgressBackgroundColor(0x88ffffff);
				progressCircle.setProgressColor(0xff00b446);
				progressCircle.setProgress(0.0f);
				progressCircle.setVisibility(View.VISIBLE);
				progressText = (TextView) findViewById(R.id.txtProgress);

				// Shows the first name before the download begins; hasPdfFile already ensured the
				// list is not empty.
				filenameView.setText(Utils.urlDecode(app.roomFileList.get(0).filename));

				// Posting defers the start until onCreate has returned and the layout is in place.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						resetFileListAndStart();
					}
				}, 1);
			}
		}
	}

	private boolean hasPdfFile() {

		if (Utils.mApps.roomFileList == null || Utils.mApps.roomFileList.size() == 0) {
			return false;
		}

		for (int i = 0; i < Utils.mApps.roomFileList.size(); i++) {
			if (Utils.getFileType(Utils.mApps.roomFileList.get(i).filename) == 2)
				return true;
		}
		return false;
	}

	/**
	 * Returns the length cast to int, so 0 means missing, a directory or an empty file; lengths
	 * above Integer.MAX_VALUE do not fit.
	 */
	public int IsFileExist(File f) {
		if (f.isFile()) {
			return (int) f.length();
		} else {
			return 0;
		}
	}

	@Override
	public void onDestroy() {
		Log.d("onDestroy", "DownActivity");

		Utils.unbindDrawables(findViewById(R.id.rootView));
		System.gc();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation instead of closing at once.
		confirmExit(Utils.getString(R.string.confirm_cancel_download));
	}

	public void exit() {
		// Calls the superclass handler to skip the confirmation override, then cancels the
		// download so its ProgressListener reports cancellation.
		super.onBackPressed();

		if (copyTask != null) {
			copyTask.cancel(true);
		}
	}

	public void confirmExit(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Only OK exits; Cancel or dismissing the dialog lets the download continue.
		builder.setMessage(message).setCancelable(true).setTitle(R.string.ok)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Central step of the chain: downloads the file at pos, or when pos is past the end, finishes
	 * by creating a room or registering the existing task.
	 */
	private void downloadFileAt(int pos) {
		fileIndex = pos;
		// Reset so a non-PDF file, which addFileInfo never lists, does not take the previous
		// file's index in createRoomFile or uploadFile.
		fileListIndex = -1;
		String targetPath = getDownloadDir();
		if (pos < Utils.mApps.roomFileList.size()) {
			FileInfo info = Utils.mApps.roomFileList.get(pos);
			File file = new File(targetPath + info.filename);
			// Rejects names that resolve outside the download folder, such as "../x".
			if (!isInsideDir(new File(targetPath), file)) {
				Utils.ShowMessage(Utils.getString(R.string.error_while_downloading_file));
				finish();
				return;
			}
			this.currentFileName = Utils.urlDecode(file.getName());
			filenameView.setText(Utils.urlDecode(currentFileName));
			copyTask = new CopyFileTaskFromCache(info.filehash, pos, info);
			copyTask.execute(file);
		} else if (createViewTogether) {
			createRoom(roomUuid, app.conferenceName, app.conferencePass, app.conferenceSecret, "", Utils.mApps.myOptions.chat_option, Utils.mApps.myOptions.direct_code_option);
		} else {
			registerExistingTask();
		}
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// Appending the separator keeps "/a/b" from matching "/a/bc/x"; a path that cannot be
			// resolved counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Registers a downloaded file with the room by path and hash. A returned fileno of 0 leads to
	 * uploadFile. Otherwise the number is recorded and the chain continues at position, which the
	 * caller has already advanced. A null result shows an error and stops the chain without
	 * closing the screen.
	 */
	private void createRoomFile(final String roomUuid, final String filename, final String filehash, final ProgressBar progressbar, final int position) {

		Wenote.createRoomFile(roomUuid, filename, filehash, progressbar, new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(final WenoteService.BasicResultWrapper result) {
				if (result != null) {
					WenoteService.UploadFileWrapper wrapper = (WenoteService.UploadFileWrapper) result;

					if (progressbar != null)
						progressbar.setProgress(100);

					if (wrapper.map.fileno == 0) {
						uploadFile(roomUuid, filename, filehash, progressbar, position);
					} else {
						if (fileNumbers.length() > 0) {
							fileNumbers += "|";
						}
						fileNumbers += wrapper.map.fileno;
						if (fileListIndex >= 0) {
							Utils.mApps.fileList.get(fileListIndex).fileNo = wrapper.map.fileno;
						}
						downloadFileAt(position);
					}

				} else {
					Utils.ShowMessage(app, R.string.error_room_create_fail);
				}
			}
		});
	}

	/**
	 * Uploads the file and records its fileno the same way as createRoomFile, then continues at
	 * position. A null result stops the chain with an error.
	 */
	private void uploadFile(String roomUuid, final String filename, String filehash, final ProgressBar progressbar, final int position) {

		Wenote.uploadFile(roomUuid, filename, filehash, progressbar, new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(final WenoteService.BasicResultWrapper result) {
				if (result != null) {
					WenoteService.UploadFileWrapper wrapper = (WenoteService.UploadFileWrapper) result;

					if (progressbar != null)
						progressbar.setProgress(100);

					if (fileNumbers.length() > 0) {
						fileNumbers += "|";
					}
					fileNumbers += wrapper.map.fileno;
					if (fileListIndex >= 0) {
						Utils.mApps.fileList.get(fileListIndex).fileNo = wrapper.map.fileno;
					}
					downloadFileAt(position);

				} else {
					Utils.ShowMessage(app, R.string.error_room_create_fail);
				}
			}
		});
	}

	/**
	 * Runs after the last file in create-together mode. On success it stores the room id and
	 * server address, then saves the task. Integer.parseInt throws if portno is not numeric.
	 */
	private void createRoom(final String roomId, final String roomName, final String password, final String secret, final String memberIds, final String chatOpt,
			final String dcodeOpt) {

		Wenote.createRoom(roomId, roomName, password, secret, memberIds, chatOpt, dcodeOpt, "2", "", new WenoteApiAsyncTask.Callback() {

			@Override
			public void onResponse(final WenoteService.BasicResultWrapper result) {
				if (result != null) {
					WenoteService.RoomSvrInfoWrapper wrapper = (WenoteService.RoomSvrInfoWrapper) result;
					app.roomid = wrapper.map.roomid;
					Utils.mApps.setRoomServerInfo(wrapper.map.svrip, Integer.parseInt(wrapper.map.portno), wrapper.map.protocol);
					saveConferenceTask();

				} else {
					Utils.ShowMessage(app, R.string.error_room_create_fail);
				}
			}
		});
	}

	/**
	 * Builds the new task from the collected PDFs, e.g. a.pdf and b.pdf give "a.pdf|b.pdf". It
	 * stores the task under createdTime and selects it so openViewer and app.getTask find it.
	 */
	private void saveConferenceTask() {

		String task_title = app.conferenceName;
		String fileNames = "";
		for (int i = 0; i < app.fileList.size(); i++) {
			if (i > 0) {
				fileNames += "|";
			}
			fileNames += app.fileList.get(i).name;
		}

		Date date = new Date(createdTime);
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = format.format(date);
		String userName = app.isLogin ? app.getUserName() : Utils.getString(R.string.no_name);

		int secure = Utils.mApps.conferenceSecret.equals("0") ? 0 : 1;
		Utils.mApps.putTask(createdTime,
				new DataTask(createdTime, task_title, userName, 10, fileNames, dateString, 3l, roomUuid, "", 0, Utils.mApps.myOptions.chat_option, Utils.mApps.myOptions.direct_code_option, secure, task.groupno));

		if (app.conferencePass.length() == 0) {
			app.getTask(createdTime).task_secret = 0;
		} else {
			app.getTask(createdTime).task_secret = 1;
		}

		filenameView.setText(R.string.now_connecting);
		app.selectTaskIdx = createdTime;
		openViewer();
	}

	/**
	 * Splits the bar evenly across files using integer division. With 3 files, fileIndex 1 and 50
	 * in: offset 100/3*1 = 33, updated 33 + 50/3 = 49, shown as 0.49. With 3 files the last file
	 * peaks at 99.
	 */
	private void updateProgress(int percent) {
		int fileCount = Utils.mApps.roomFileList.size();
		int offset = 100 / fileCount * fileIndex;
		int updated = offset + percent / fileCount;

		progressCircle.setProgress(updated / 100f);
		progressText.setText(updated + "");
	}

	/**
	 * Handles one file per instance; position and fileInfo are fixed at construction, and the
	 * target file is passed to execute.
	 */
	public class CopyFileTaskFromCache extends AsyncTask<File, Integer, Boolean> {

		private File targetFile;
		private int position;
		private FileInfo fileInfo;
		private String fileHash;

		public CopyFileTaskFromCache(String filehash, int position, FileInfo fileInfo) {
			super();

			this.position = position;
			this.fileInfo = fileInfo;
			this.fileHash = filehash;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(File... targetFiles) {
			boolean result = false;

			targetFile = targetFiles[0];
			// The listener forwards this task's cancellation to the download and publishes each
			// value it receives.
			result = WenoteFileSystem.downloadFile(fileInfo.dnloadurl, targetFile.getAbsolutePath(), fileHash, true, new ProgressListener() {
				@Override
				public boolean isCancelled() {
					return CopyFileTaskFromCache.this.isCancelled();
				}

				@Override
				public void onUpdate(long done) {
					publishProgress((int) done);
				}
			});
			// On success, PDFs are listed for the viewer and other files go to ExtractFile with
			// the task id; both count as success. This runs on the background thread.
			if (result) {
				String extension = Utils.getExtension(targetFile.getName()).toLowerCase();

				if (Utils.equals(extension, "pdf")) {
					addFileInfo(targetFile, fileInfo.fileno);
					result = true;
				} else {
					ExtractFile.extractFile(getTaskIdx());
					result = true;
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			filenameView.setText(Utils.urlDecode(currentFileName));
			updateProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!isCancelled()) {

				// Success continues the chain; failure shows the download error and closes.
				if (result) {
					if (createViewTogether) {
						// In create-together mode the next download starts only after the server
						// answers for this file.
						createRoomFile(roomUuid, targetFile.getAbsolutePath(), this.fileHash, null, position + 1);
					} else {
						downloadFileAt(position + 1);
					}
				} else {
					Utils.ShowMessage(Utils.getString(R.string.error_while_downloading_file));
					finish();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
