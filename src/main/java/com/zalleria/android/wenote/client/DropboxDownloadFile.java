/*
 * Downloads one Dropbox file in the background while a horizontal progress dialog shows the
 * percent done. The constructor builds and shows the dialog, so the task is created on the UI
 * thread. doInBackground streams the file into a fixed temporary file under the app home path,
 * then renames it to the remote file's last path segment. Byte counts flow from the Dropbox
 * progress callback through publishProgress to onProgressUpdate. onPostExecute dismisses the
 * dialog, shows success or the stored error text, and then calls the overridable onResponse hook.
 */
package com.zalleria.android.wenote.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class DropboxDownloadFile extends AsyncTask<Void, Long, Boolean> {

	private String remotePath;
	private DropboxAPI<?> dropboxApi;
	/**
	 * Total size from the latest progress callback, written on the background thread;
	 * onProgressUpdate divides by it.
	 */
	long totalBytes;

	private final ProgressDialog progressDialog;

	private FileOutputStream outputStream;

	private boolean canceled;

	private String errorMessage;

	private String fileName;

	public DropboxDownloadFile(Context context, DropboxAPI<?> dropboxApi, String remotePath) {
		this.dropboxApi = dropboxApi;
		this.remotePath = remotePath;
		this.fileName = lastSegment(this.remotePath);
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMax(100);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setMessage(String.format(Utils.getString(R.string.now_exporting),fileName));
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setProgress(0);
		this.progressDialog.setButton(Utils.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// doInBackground reads this flag only before opening the stream; a running
				// transfer is stopped by closing the stream below.
				canceled = true;
				errorMessage = "Canceled";

				// This will cancel the getFile operation
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
			}
		});
		this.progressDialog.show();
	}

	public void onResponse() {

	}

	/**
	 * Returns the text after the last slash, so "/Docs/a.pdf" gives "a.pdf". A path without a
	 * slash comes back unchanged, and one ending in a slash gives an empty string.
	 */
	private String lastSegment(String path) {
		int idx = path.lastIndexOf("/");
		if (idx >= 0) {
			path = path.substring(idx + 1);
		}
		return path;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (canceled)
				return false;

			// Download the remote file to the local cache
			String localCachePath;
			// Every download writes to this same temporary name first and is renamed only after
			// getFile has finished.
			localCachePath = Utils.mApps.HOME_PATH + "/" + "dropbox_dlownloading.tmp";

			try {
				outputStream = new FileOutputStream(localCachePath);
			} catch (FileNotFoundException e) {
				errorMessage = "Couldn't create a local file to store the " + localCachePath;
				return false;
			}

			dropboxApi.getFile(remotePath, null, outputStream,
					new ProgressListener() {
						@Override
						public void onProgress(long progress, long total) {
							totalBytes = total;
							publishProgress(progress);
						}
					});
			// Closed before renaming so all bytes are in the file; the finally block closes it
			// again on every exit path.
			Utils.closeQuietly(outputStream);
			File download_complte = new File(localCachePath);
			// The final name is HOME_PATH plus the remote name, so remote "/Docs/a.pdf" becomes
			// HOME_PATH/a.pdf.
			File download_rename = new File(Utils.mApps.HOME_PATH + "/" + lastSegment(remotePath));
			download_complte.renameTo(download_rename);			
			return true;

		} catch (DropboxUnlinkedException e) {
			errorMessage = "Dropbox is not linked.  Try again.";
		} catch (DropboxPartialFileException e) {
			// The file on the server has changed since we started the request.
			errorMessage = Utils.getString(R.string.alert_download_canceled);
		} catch (DropboxServerException e) {
			// Server-side exception. These are examples of what could happen,
			// but we don't do anything special with them here.
			if (e.error == DropboxServerException._304_NOT_MODIFIED) {
				// won't happen since we don't pass in revision
			} else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
				// Unauthorized
			} else if (e.error == DropboxServerException._403_FORBIDDEN) {
				// Not allowed to access this
			} else if (e.error == DropboxServerException._404_NOT_FOUND) {
				// path not found
			} else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
				// too many entries to return
			} else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
				// can't be thumbnailed
			} else {
				// Something else
			}
			// This gets the Dropbox error, translated into the user's language
			
			errorMessage = e.body.userError;
			// Prefers the server's user-facing text and falls back to its technical error string.
			if (errorMessage == null) {
				errorMessage = e.body.error;
			}
		} catch (DropboxIOException e) {
			errorMessage = "Network error.  Try again.";
		} catch (DropboxParseException e) {
			errorMessage = "Dropbox error.  Try again.";
		} catch (DropboxException e) {
			// Unknown error
			errorMessage = "Unknown error.  Try again.";
		} finally {
			Utils.closeQuietly(outputStream);
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		super.onProgressUpdate(progress);
		// Rounds to the nearest percent: 512 of 2048 bytes gives 100*0.25+0.5 = 25.5, which
		// truncates to 25.
		int percent = (int) (100.0 * (double) progress[0] / totalBytes + 0.5);
		progressDialog.setProgress(percent);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		
		// Guarded so that a failure while dismissing the dialog or showing the message still lets
		// onResponse run.
		try {
			progressDialog.dismiss();

			if (result) {
				Utils.ShowMessage(R.string.alert_download_complete);
			} else {
				Utils.ShowMessage(errorMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		onResponse();
	}


	public interface Callback {
		public void onResponse();
	}
}
