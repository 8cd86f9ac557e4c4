/*
 * Runs a server call off the UI thread: a subclass supplies doTask, doInBackground runs it and
 * turns any exception into a user-facing message and a null result, and onPostExecute decides from
 * the result code whether the callback gets the result or an error is shown. An optional
 * ProgressBar, attached with sefProgressBar before execution, is shown at start, fed 0-100 values
 * and hidden on cancel. errorMessage carries the failure text from the background step to the UI
 * step.
 */
package com.zalleria.android.wenote.client;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.zalleria.android.common.utils.ObjectUtils;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.UploadProgressListener;
import com.zalleria.powwow.android.util.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class WenoteApiAsyncTask extends AsyncTask<Void, Integer, WenoteService.BasicResultWrapper> implements UploadProgressListener {
	public static final int UNKNOWN_FAIL = -8080;

	public interface Callback {
		public void onResponse(WenoteService.BasicResultWrapper result);
	}
	Callback callback;
	
	/**
	 * Default text, shown when no catch or result code replaces it.
	 */
	String errorMessage = Utils.getString(R.string.error_network);
	protected ProgressBar prgBar = null;
	
	public WenoteApiAsyncTask(Callback callback) {
		super();
		
		this.callback = callback;
	}
	
	protected void onPreExecute() {
		if( prgBar != null ) {
			prgBar.setVisibility(ProgressBar.VISIBLE);
			prgBar.setMax(100);
		}
	}


	protected void onCancelled() {
		if( prgBar != null ) {
			prgBar.setMax(0);
			prgBar.setVisibility(ProgressBar.INVISIBLE);
		}
	}

	protected void onProgressUpdate(Integer... progress) {
		if( prgBar != null ) {
			prgBar.setProgress(progress[0]);
		}
	}	
	
	public void sefProgressBar(ProgressBar prgBar) {
		this.prgBar = prgBar;
	}
	
	/**
	 * Public bridge to the protected varargs publishProgress, so upload code can report a single
	 * percent value.
	 */
	public void publishProgress( int value ) {
		super.publishProgress(new Integer[]{value});
	}
	
	public abstract  WenoteService.BasicResultWrapper  doTask() throws Throwable;

	@Override
	protected WenoteService.BasicResultWrapper doInBackground(Void... arg0) {
		try {
			return doTask();
		} catch (UnknownHostException  e) {				
			// These two subclasses of IOException must be caught before it, or their catches would
			// be unreachable.
			errorMessage = Utils.getString(R.string.error_can_not_use_network);
		} catch (SocketTimeoutException e) {
			errorMessage = Utils.getString(R.string.error_can_connect_to_wenote_server);
			e.printStackTrace();
		} catch (IOException e) {
			errorMessage = Utils.getString(R.string.error_can_connect_to_wenote_server);
			e.printStackTrace();
		} catch (Throwable e) {
			errorMessage = Utils.getString(R.string.error_can_connect_to_wenote_server);
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(WenoteService.BasicResultWrapper result) {
		if( !ObjectUtils.isEmpty(result) ) {
			// "0" is success; it and the three codes below hand the result to the callback without
			// showing any message.
			if( Utils.equals(result.result,"0") ) {
				if( callback != null )
					callback.onResponse(result);
				return;
			} else if( Integer.parseInt(result.result) == APIResult.EXPIRED_SESSION )  {
				if( callback != null )
					callback.onResponse(result);
				return;
			} else if( Integer.parseInt(result.result) == APIResult.NOT_INSTALLED_DEVICE )  {
				if( callback != null )
					callback.onResponse(result);
				return;
			} else if( Integer.parseInt(result.result) == APIResult.COOKIE_NOT_FOUND )  {
				if( callback != null )
					callback.onResponse(result);
				return;
			} else {
				// Any other code swaps errorMessage for the text stored under that number in
				// Utils.mApps.resultCode; code "5", say, shows that entry and the callback gets
				// null.
				errorMessage = Utils.mApps.resultCode.get(Integer.parseInt(result.result));
			}
		}
		
		// Every failure path shows the message, then passes null to the callback, which must
		// accept it; with no callback it calls Utils.HideWait instead.
		Utils.ShowMessage(errorMessage);
		if( callback != null )
			callback.onResponse(null);
		else
			Utils.HideWait();
	}

	@Override
	public void transferred(long num) {
	}
}
