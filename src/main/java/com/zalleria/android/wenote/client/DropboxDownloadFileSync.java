/*
 * Downloads one Dropbox file on the caller's thread, blocking until the transfer ends. The
 * constructor builds an AndroidAuthSession from the app key and secret plus any access token pair
 * stored in the "prefs" preferences. download then streams the file into a fixed temporary file
 * under the app home path, renames it to the remote file's last path segment, and records that
 * File for getFile. Progress goes straight to the caller's ProgressListener. A caught Dropbox
 * error gives a false result and usually leaves a message in errorMessage.
 */
package com.zalleria.android.wenote.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DropboxDownloadFileSync {

    /**
     * Read from the application object when the class is first loaded, so Utils.mApps must already
     * be set by then.
     */
    private final static String dropboxAppKey = Utils.mApps.getDropboxAppKey();
    private final static String dropboxAppSecret = Utils.mApps.getDropboxAppSecret();
    private final static Session.AccessType accessType = Session.AccessType.DROPBOX;

    private String remotePath;
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    
	private FileOutputStream outputStream;
	
	private boolean canceled;
	private String errorMessage;
	private File downloadedFile;
	public DropboxDownloadFileSync(Context context) {
		AndroidAuthSession session = createSession();
		dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
	}
	
	public void onResponse() {
	}


	private String lastSegment(String path) {
		int idx = path.lastIndexOf("/");
		if (idx >= 0) {
			path = path.substring(idx+1);
		}
		return path;
	}
	
	/**
	 * Returns null until a download reaches the rename step; after that it returns the target of
	 * the latest such download.
	 */
	public File getFile(){
		return downloadedFile;
	}

	public boolean download(String remotePath, ProgressListener progressListener) {
		this.remotePath = remotePath;
		boolean result = false;
		try {
			if (canceled)
				return false;


			// Download the remote file to the local cache
			String localCachePath;
			// This is the same name DropboxDownloadFile uses; the file is renamed once getFile
			// returns.
			localCachePath = Utils.mApps.HOME_PATH + "/" + "dropbox_dlownloading.tmp";

			try {
				outputStream = new FileOutputStream(localCachePath);
			} catch (FileNotFoundException e) {
				errorMessage = "Couldn't create a local file to store the " + localCachePath;
				return false;
			}

			dropboxApi.getFile(this.remotePath, null, outputStream,
					progressListener);
			File download_complte = new File(localCachePath);
			
			// The target is HOME_PATH plus the remote name, so "/Docs/a.pdf" becomes
			// HOME_PATH/a.pdf; it is recorded before the rename is attempted.
			downloadedFile = new File(Utils.mApps.HOME_PATH + "/" + lastSegment(this.remotePath));
			download_complte.renameTo(downloadedFile);
			return true;

		} catch (DropboxUnlinkedException e) {
			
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
			// Runs on every exit, so the stream is closed after success and after each caught
			// error.
			Utils.closeQuietly(outputStream);
		}
		// Reached only after a caught Dropbox exception, so the result here is false.
		return result;
	}

	protected void onProgressUpdate(Long... progress) {
	}

	/**
	 * Shows the success text or errorMessage, then calls onResponse; the try keeps a failing
	 * message display from skipping onResponse.
	 */
	protected void onPostExecute(Boolean result) {
		
		try {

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

    /**
     * Reports whether the session built in the constructor is linked, which depends on whether a
     * stored token pair was found.
     */
    public boolean avDropbox(){
    	return dropboxApi.getSession().isLinked();
    }
    /**
     * Reads ACCESS_KEY and ACCESS_SECRET from the private "prefs" file. If either is missing, the
     * pair is treated as absent and null is returned.
     */
    private static String[] loadStoredTokens() {
        SharedPreferences prefs = Utils.mApps.getSharedPreferences("prefs", 0);
        String key = prefs.getString("ACCESS_KEY", null);
        String secret = prefs.getString("ACCESS_SECRET", null);

        if (key == null || secret == null)
            return null;

        return new String[] {key, secret};
    }
    private static AndroidAuthSession createSession() {
        AppKeyPair appKeys = new AppKeyPair(dropboxAppKey, dropboxAppSecret);
        String[] stored = loadStoredTokens();

        AndroidAuthSession session;

        // With stored tokens the session starts authenticated; otherwise it holds only the app
        // keys.
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeys, accessType, accessToken);
        } else {
            session = new AndroidAuthSession(appKeys, accessType);
        }

        return session;
    }

	public interface Callback {
		public void onResponse();
	}
}
