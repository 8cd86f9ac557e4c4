/*
 * Receives files that other apps share or open with this app. It copies each one into the app's
 * home directory and records it in the shared `Utils.mApps` selection, then routes to the file
 * viewer or to creating a meeting or note. `onCreate` first checks for an http/https view intent;
 * that starts an asynchronous download whose callback later resumes the same routing. Otherwise
 * `onCreate` shows a four-choice dialog or goes straight to the viewer. Every route calls
 * `handleIncomingIntent`, which picks a copier by action and MIME type; each copier sets
 * `currentFilePath` and appends to `selectedFiles`.
 */
package com.zalleria.powwow.android.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Window;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FileCopyActivity extends BaseActivity {

	/**
	 * Home-directory path of the latest copy or download target. The copiers and `downloadFromUri`
	 * set it; `routeToViewer` and the `http` branch of `handleIncomingIntent` read it. `viewPdf`
	 * treats the empty start value as nothing to show.
	 */
	private String currentFilePath = "";
	/**
	 * Captured once in `onCreate`; every handler reads action, type, data and extras from it.
	 */
	private Intent launchIntent;
	/**
	 * Used only by `downloadFile` for the asynchronous http/https fetch.
	 */
	protected AQuery aq;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("FileCopyActivity", "onRestoreInstanceState");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("FileCopyActivity", "onSaveInstanceState");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("FileCopyActivity", "onDestroy");
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		Log.d("FileCopyActivity", "onPostResume");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("FileCopyActivity", "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("FileCopyActivity", "onStart");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("FileCopyActivity", "onPause");
	}

	/**
	 * Shared images are copied home like other files, then merged into one PDF (a page per
	 * image), which becomes the selected file for the new meeting or note.
	 */
	private boolean handleIntent(Intent intent) {
		// Images are first copied home one by one; they are turned into PDF entries only if at
		// least one copy succeeded.
		boolean result = handleMultipleStreams(intent);
		if (result) {
			SelectedItemsManager manager = SelectedItemsManager.getInstance();
			// Clears the selection map so the PDF list is built only from this share's images.
			manager.setSelectedItems(new HashMap<Integer, HashMap<String, SelectedItem>>());
			for (String path : Utils.mApps.selectedFiles) {
				manager.select(0, SelectedItemsManager.Type.IMAGE, path, true);
			}
			ArrayList<FileInfoN> pdfList = new ArrayList<FileInfoN>();
			manager.makeFileList(pdfList);
			// Swaps the raw image paths for the generated PDF paths. `result` is reset so it is
			// true only if `makeFileList` produced an entry; with several entries, the last
			// becomes `selectedFile`.
			Utils.mApps.selectedFiles.clear();
			result = false;
			for (FileInfoN pdf : pdfList) {
				currentFilePath = pdf.absoluteFile;
				Utils.mApps.selectedFile = currentFilePath;
				Utils.mApps.selectedFiles.add(currentFilePath);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Picks a copier by action and type. For example, `ACTION_SEND_MULTIPLE` with "image/png" goes
	 * to `handleIntent`, and with "application/pdf" to `handleMultipleStreams`. `ACTION_SEND`
	 * passes `getData()`; when that is null, `handleFileUri` falls back to `EXTRA_STREAM`.
	 */
	private boolean handleIncomingIntent() {
		boolean result = false;
		Uri data = launchIntent.getData();
		String action = launchIntent.getAction();
		String type = launchIntent.getType();
		if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) { // Handle multiple Images 
				result = handleIntent(launchIntent);
			} else {
				result = handleMultipleStreams(launchIntent);
			}
		} else if (Intent.ACTION_SEND.equals(action) && type != null) { // Handle single stream being sent
			result = handleFileUri(data);
		} else if (Intent.ACTION_VIEW.equals(action)) { // Handle view intent
																										// from web page
			if (("content").equals(data.getScheme())) {
				result = copyContentUri(data);
			} else {
				if (("http").equals(data.getScheme()) || ("https").equals(data.getScheme())) {
					// already downloaded by tryDownloadHttpView()
					Utils.mApps.selectedFile = currentFilePath;
					Utils.mApps.selectedFiles.add(currentFilePath);
					result = true;
				} else {
					result = handleFileUri(data);
				}
			}
		}
		return result;
	}

	/**
	 * Returns true as soon as the download is queued, because the transfer is asynchronous. It
	 * returns false only on `OutOfMemoryError`, which also closes the activity. The copy is named
	 * from the last path element of the name `Utils` derives from the URI.
	 */
	private boolean downloadFromUri(Uri data) {
		boolean result = true;
		try {
			String filePath = Utils.getFileNameByUri(data);
			currentFilePath = homeFilePath(filePath);

			File fp = new File(currentFilePath);
			downloadFile(data.toString(), fp);
		} catch (OutOfMemoryError e) {
			result = false;
			System.out.println("Out of memory during buffer reading");
			Utils.ShowMessage(R.string.alert_deleted_or_invalid);
			finish();
		}

		return result;
	}

	/**
	 * Tries two routes. If the provider exposes a `MediaStore` DATA path, that path is copied as a
	 * plain file through `handleFileUri`. Otherwise the content stream is written into the home
	 * directory.
	 */
	private boolean copyContentUri(Uri data) {
		boolean result = true;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(data, proj, null, null, null);
		String filePath = null;
		if (cursor != null) {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// `getColumnIndex` returns -1 when the provider lacks the DATA column, and
			// `moveToFirst` is false on an empty cursor; either case leaves `filePath` null.
			if (column >= 0 && cursor.moveToFirst()) {
				filePath = cursor.getString(column);
			}
			cursor.close();
		}
		if (filePath != null) {
			Uri realUri = Uri.parse(filePath);
			// Overwritten by `copyFileToHome` when that copy succeeds.
			currentFilePath = Utils.getRealPathFromURI(realUri);
			return handleFileUri(realUri);
		} else {
			InputStream input = null;
			try {
				// Without a file path the provider's display name names the copy.
				String path = data.getLastPathSegment();
				Cursor nameCursor = getContentResolver().query(data, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
				if (nameCursor != null && nameCursor.moveToFirst() && nameCursor.getString(0) != null) {
					path = nameCursor.getString(0);
				}
				if (nameCursor != null) {
					nameCursor.close();
				}
				// Only the final name element is kept, so "docs/report.pdf" becomes
				// `HOME_PATH`/report.pdf. A home file with that name is truncated and replaced by
				// the new stream.
				currentFilePath = homeFilePath(path);
				input = getContentResolver().openInputStream(data);
				OutputStream output = new FileOutputStream(currentFilePath);
				// `copyAndClose` closes both streams on success and on failure.
				if (!copyAndClose(input, output)) {
					result = false;
					Utils.ShowMessage(R.string.alert_deleted_or_invalid);
				} else {
					Utils.mApps.selectedFile = currentFilePath;
					Utils.mApps.selectedFiles.add(currentFilePath);
				}
			} catch (OutOfMemoryError e) {
				result = false;
				System.out.println("Out of memory during buffer reading");
				Utils.ShowMessage(R.string.alert_deleted_or_invalid);
				finish();
			} catch (FileNotFoundException e) {
				Utils.closeQuietly(input);
				e.printStackTrace();
				Utils.ShowMessage(R.string.alert_deleted_or_invalid);
				finish();
				result = false;
			}
		}
		return result;
	}

	/**
	 * `String.valueOf` turns a null name into "null", so a null input yields `HOME_PATH`/null
	 * instead of throwing.
	 */
	private static String homeFilePath(String name) {
		return Utils.mApps.HOME_PATH + "/" + new File(String.valueOf(name)).getName();
	}

	/**
	 * Rejects the whole batch with a message when the item count exceeds `Utils.maxFileCount(0)`.
	 * Otherwise it copies each URI and returns true if any single copy succeeded.
	 */
	private boolean handleMultipleStreams(Intent data) {
		boolean result = false;
		if (data.hasExtra(Intent.EXTRA_STREAM)) {
			ArrayList<Parcelable> list = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (list.size() > Utils.maxFileCount(0)) {
				Utils.ShowMessage(String.format(Utils.getString(R.string.alert_can_select_files_max), Utils.maxFileCount(0)));
			} else {
				for (Parcelable p : list) {
					Uri path = (Uri) p;
					Log.w("uri", path.toString());
					if (("content").equals(path.getScheme())) {
						// The copy call comes before `|| result`, so short-circuiting never skips
						// later items once one has succeeded.
						result = copyContentUri(path) || result;
					} else {
						result = handleFileUri(path) || result;
					}
				}
			}
		}
		return result;
	}

	private void showChooseDialog(final Intent intent) {
		final CharSequence[] items = { "파일보기", "미팅생성", "노트생성", "취소" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("선택");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Index 0 opens the viewer, 1 creates a meeting, 2 creates a note, and 3 or any
				// other index just closes the activity.
				switch (i) {
				case 0: // 파일보기
					routeToViewer();
					break;
				case 1: // 미팅생성
					openMainToCreateMeeting(false);
					break;
				case 2: // 노트생성
					openMainToCreateNote(false);
					break;
				case 3: // 취소
					finishActivity();
					break;
				default:
					finishActivity();
					break;
				}
			}
		});// end setItems
		AlertDialog dialog = builder.create(); // 알림창 객체 생성
		dialog.show(); // 알림창 띄우기
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("FileCopyActivity", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The home directory must exist before any copier opens a `FileOutputStream` in it.
		Utils.makeHomePath();
		
		launchIntent = getIntent();
		// `Utils.mApps` is shared application state, so paths from an earlier launch would
		// otherwise be counted again.
		Utils.mApps.selectedFiles.clear();
		aq = new AQuery(this);

		// A true result means a download is in flight; routing is then left to the `downloadFile`
		// callback.
		if(!this.tryDownloadHttpView()){
			if (Utils.mApps.useViewOption()) {
				showChooseDialog(launchIntent);
			} else {
				routeToViewer();
			}
		}
	}

	private void finishActivity() {
		finish();
	}

	/**
	 * Refuses while a viewer is running outside viewer mode; a viewer-mode viewer is closed first.
	 * A true `isFileList` means `routeToViewer` already registered the files, so the intent is not
	 * copied twice or added twice to `selectedFiles`. The activity finishes in every case.
	 */
	private void openMainToCreateMeeting(boolean isFileList) {
		if (FileViewerActivity.isRunning && !Utils.mApps.isViwerMode) {
			Utils.ShowMessage(R.string.confirm_current_attending_another_room);
		} else {
			if (FileViewerActivity.isRunning) {
				FileViewerActivity.getLastInstance().finish();
			}
			if (isFileList || handleIncomingIntent()) {
				if (Utils.mApps.main != null) {
					Utils.mApps.main.reqAction(RequestCodes.CONFERENCE_NEW);
				} else {
					Intent intent = new Intent(this, Welcome.class);
					Welcome.setRequestCode(intent, RequestCodes.CONFERENCE_NEW);
					// Goes through `startActivityWelcome` so `Welcome` is launched without the
					// `REORDER_TO_FRONT` flag the overridden `startActivity` adds.
					startActivityWelcome(intent);
				}
				moveToFront();
			}
		}
		finish();
	}

	/**
	 * Same flow as meeting creation, except it always re-reads the incoming intent and sends
	 * `NOTE_NEW`.
	 */
	private void openMainToCreateNote(boolean isFileList) {
		if (FileViewerActivity.isRunning && !Utils.mApps.isViwerMode) {
			Utils.ShowMessage(R.string.confirm_current_attending_another_room);
		} else {
			if (FileViewerActivity.isRunning) {
				FileViewerActivity.getLastInstance().finish();
			}
			if (handleIncomingIntent()) {
				if (Utils.mApps.main != null) {
					Utils.mApps.main.reqAction(RequestCodes.NOTE_NEW);
				} else {
					Intent intent = new Intent(this, Welcome.class);
					Welcome.setRequestCode(intent, RequestCodes.NOTE_NEW);
					startActivityWelcome(intent);
				}
				moveToFront();
			}
		}
		finish();
	}

	private boolean handleFileUri(Uri data) {
		boolean result = false;
		if (data == null) {
			data = (Uri) launchIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		if (data != null) {
			String path = data.getPath();
			File f = new File(path);
			result = copyFileToHome(f);
		}
		return result;
	}

	/**
	 * Fails with a message when the source is missing or its name is refused by
	 * `Utils.canHandleDoc`.
	 */
	private boolean copyFileToHome(File fp) {
		boolean result = false;
		Log.d("FileCopyActiviy", fp.getAbsolutePath());
		if (fp.exists()) {
			String name = fp.getName();
			if(!Utils.canHandleDoc(name)){
				Utils.ShowMessage(Utils.getString(R.string.error_not_supported_file));
			} else {
				File homeCopy = new File(Utils.mApps.HOME_PATH + "/"+name);
				// Skipped when the source already is the home copy; opening a `FileOutputStream`
				// on it would truncate the file before it is read.
				if(!isSameFile(homeCopy, fp)){
					InputStream input = null;
					try {
						input = new FileInputStream(fp);
						OutputStream output = new FileOutputStream(Utils.mApps.HOME_PATH + "/"+name);
						if (!copyAndClose(input, output)) {
							Utils.ShowMessage(R.string.alert_deleted_or_invalid);
							return result;
						}
					} catch (FileNotFoundException e) {
						Utils.closeQuietly(input);
						e.printStackTrace();
						Utils.ShowMessage(R.string.alert_deleted_or_invalid);
						return result;
					}
				}
				currentFilePath = Utils.mApps.HOME_PATH + "/"+name;
				if (!currentFilePath.equals("")) {
					Utils.mApps.selectedFile = currentFilePath;
					Utils.mApps.selectedFiles.add(currentFilePath);
					result = true;
				}
			}
		} else {
			Utils.ShowMessage(R.string.alert_deleted_or_invalid);
		}
		return result;
	}

	@Override
	public void startActivity(Intent intent) {
		// Every launch from this activity brings an existing instance of the target forward
		// instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		super.startActivity(intent);
	}

	public void startActivityWelcome(Intent intent) {
		super.startActivity(intent);
	}

	/**
	 * After the files are registered, a view intent whose file `Utils.avView` accepts opens in the
	 * viewer. Send intents and files `avView` rejects go to meeting creation with `isFileList`
	 * true. The activity finishes afterwards either way.
	 */
	private void routeToViewer() {
		if (FileViewerActivity.isRunning && !Utils.mApps.isViwerMode) {
			Utils.ShowMessage(R.string.confirm_current_attending_another_room);
		} else {
			if (handleIncomingIntent()) {
	  			if (Utils.avView(this.currentFilePath)) {
	  				if (Intent.ACTION_VIEW.equals(launchIntent.getAction()) && Utils.avView(this.currentFilePath)) { // Handle view intent
						viewPdf(this.currentFilePath);
					} else {
						openMainToCreateMeeting(true);
					}
				} else {
					openMainToCreateMeeting(true);
				}
			}
		}
		finish();
	}

	/** Returns whether the whole stream was copied. */
	private boolean copyAndClose(InputStream input, OutputStream output) {
		try {
			transferBytes(input, output);
			// Closing inside `try` lets a failed flush or close count as a failed copy. The
			// `finally` block then closes again quietly on every path.
			input.close();
			output.flush();
			output.close();
			return true;
		} catch (Exception e) {
			Log.e("tag", "copy error", e);
			return false;
		} finally {
			Utils.closeQuietly(input);
			Utils.closeQuietly(output);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; if resolving fails, absolute paths are
	 * compared instead.
	 */
	private static boolean isSameFile(File a, File b) {
		try {
			return a.getCanonicalPath().equals(b.getCanonicalPath());
		} catch (IOException e) {
			return a.getAbsolutePath().equals(b.getAbsolutePath());
		}
	}

	private void transferBytes(InputStream in, OutputStream out) throws IOException {
		// A 1 MiB buffer is allocated on every call; `copyContentUri` and `downloadFromUri` catch
		// `OutOfMemoryError`.
		byte[] buffer = new byte[1024 * 1024];
		int len;

		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	protected void moveToFront() {
		// Below Honeycomb nothing happens. Otherwise every running task whose base activity string
		// contains the app package is moved to the front along with home.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
			for (int i = 0; i < list.size(); i++) {
				Log.d("Executed app", "Application executed : " + list.get(i).baseActivity.toShortString() + "\t\t ID: " + list.get(i).id);
				if (list.get(i).baseActivity.toShortString().indexOf("com.zalleria.powwow.android") > -1) {
					am.moveTaskToFront(list.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
				}
			}
		}
	}

	/**
	 * Registers the file as a task keyed by the current time, switches to viewer mode, and opens
	 * `FileViewerActivity` with that key and the shared file list.
	 */
	public void viewPdf(String pathName) {
	    if (!pathName.equals("")) {
			long time = System.currentTimeMillis();
			Utils.mApps.selectTaskIdx = time;
			registerTask(new File(pathName), time, "", 9);
			Utils.mApps.isViwerMode = true;
			Utils.mApps.selectedFile = pathName;
			Intent intent = createIntent(this, FileViewerActivity.class);
			FileViewerActivity.setArguments(intent, Utils.mApps.selectTaskIdx, Utils.mApps.isViwerMode, Utils.mApps.fileList);
			startActivity(intent);
		}
	}
	/**
	 * This method just creates an entire intent for an activity.
	 * 
	 * @param context
	 *            -- The current context
	 * @param cls
	 *            -- The target activity's class
	 * 
	 * @return Intent
	 */
	private static Intent createIntent(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	/**
	 * A non-empty prefix gives the name "prefix_name". Size is shown in human-readable units and
	 * the modification time as "yyyy-MM-dd HH:mm:ss". Names for which `Utils.getFileTypeIdx`
	 * returns 0 are not registered.
	 */
	private void registerTask(File fp, long time, String prefix, int kind) {
		Date lastModDate = new Date(fp.lastModified());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String fileSize = Utils.humanReadableByteCount(fp.length(), true);
		String fileName = fp.getName();
		if (prefix != "") {
			fileName = prefix + "_" + fp.getName();
		}
		if(Utils.getFileTypeIdx(fileName)==0){
		}else{
			Utils.mApps.putTask(time, new DataTask(time, fileName, fileSize, kind, fp.getAbsolutePath(), dateFormat.format(lastModDate), 6L, "", "", 0, "1", "1", 0, "0"));
		}
	}

	/**
	 * Shows a wait indicator while `AQuery` writes the URL into `file` in the background. The
	 * callback hides the indicator, then resumes the routing `onCreate` would have done; a null
	 * file means failure and closes the activity.
	 */
	private void downloadFile(String url, File file){
		Utils.ShowWait(this, R.string.now_downloding);
		AjaxCallback<File> cb = new AjaxCallback<File>() {
			@Override
			public void callback(String url, File file, AjaxStatus status) {
				Utils.HideWait();
				if(file!=null){
					if (Utils.mApps.useViewOption()) {
						showChooseDialog(launchIntent);
					} else {
						routeToViewer();
					}
				}else{
					finishActivity();
				}
			}
		};
		// A fixed mobile-browser User-Agent header is sent with the request.
		cb.header("User-Agent", "Mozilla/5.0(Linux; U; Android 2.2; en-gb; LG-P500 Build/FRF91) AppleWebKit/533.0 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		aq.download(url, file, cb);
	}
	
	/**
	 * Matches the same action and type branches as `handleIncomingIntent`, but acts only on
	 * `ACTION_VIEW` with an http or https scheme. It returns true once the download has started.
	 */
	private boolean tryDownloadHttpView() {
		boolean result = false;
		Uri data = launchIntent.getData();
		String action = launchIntent.getAction();
		String type = launchIntent.getType();
		if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
		} else { 
			if (Intent.ACTION_SEND.equals(action) && type != null) { // Handle single stream being sent
			} else {
				if (Intent.ACTION_VIEW.equals(action)) { // Handle view intent from web page
					if (("content").equals(data.getScheme())) {
					} else {
						if (("http").equals(data.getScheme()) || ("https").equals(data.getScheme())) {
							downloadFromUri(data);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
}
