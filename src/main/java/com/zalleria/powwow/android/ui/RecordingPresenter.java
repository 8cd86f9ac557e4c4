/*
 * Drives one recording session: a one-second ticking timer counts elapsed time for the view, while
 * the ActionRecorder is started, paused, resumed, cancelled or stopped in step with it. Stopping
 * runs as an AsyncTask whose background step stops the recorder and, unless the caller asked to
 * delete, saves the result as a new task row; its post-execute step reports the outcome and tells
 * the view. The timer, the pending stop task and the elapsed count are shared by all these calls,
 * and cancelRecording also aborts a stop that is still running.
 */
package com.zalleria.powwow.android.ui;

import android.os.CountDownTimer;

import com.artifex.mupdf.AsyncTask;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

public class RecordingPresenter {
	/**
	 * Raised by one on each timer tick and set back to zero by start, stop and cancel, so
	 * getTimeText always shows the current session only.
	 */
	private int elapsedSeconds = 0;
	private CountDownTimer timer = null;
	private ActionRecorder recorder;
	private IRecordingView view = null;
	private AsyncTask<Void, Void, Boolean> stopTask = null;
	/**
	 * Raised just before each save, so successive saves from this presenter get names ending in
	 * -1, -2 and so on.
	 */
	private int fileSequence = 0;
	
	public RecordingPresenter(ActionRecorder recorder, IRecordingView view ) {
		this.recorder = recorder;
		this.view = view;
	}

	public boolean startRecording(int type, final long createTime, String name) {
        elapsedSeconds = 0;
		// With a Long.MAX_VALUE duration the countdown never finishes in practice, so it works as
		// an endless one-second ticker and onFinish has nothing to do.
		timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				elapsedSeconds++;
				view.onUpdateTime(getTimeText());
			}

			@Override
			public void onFinish() {}
		};
		
		boolean result = false;
		
		// The timer only starts, and the view only hears onStart, once the recorder accepts the
		// start; on refusal the timer stays built but idle and false is returned.
		if ( recorder.startRecording(type, name, createTime) ) {
			timer.start();
			view.onStart();
			result = true;
		}
		
		return result;
	}

	public String getTimeText() {
		// Splits whole seconds into H:MM:SS; for example 3725 seconds gives 3725/3600 = 1 hour,
		// (3725/60)%60 = 2 minutes and 3725%60 = 5 seconds, shown as "1:02:05".
		int hour = elapsedSeconds / 60 / 60;
		int min = (elapsedSeconds / 60) % 60;
		long sec = elapsedSeconds % 60;
		return String.format("%d:%02d:%02d", hour, min, sec);
	}
	
	public void cancelRecording(boolean delete) {
		// A stop that is still running is cancelled first, so its save and messages do not follow
		// the cancellation.
		if ( stopTask != null) {
			stopTask.cancel(true);
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		elapsedSeconds = 0;
		recorder.cancelRecording();
		view.onCanceled(delete);
	}

	public void stopRecording(final long createTime, final boolean delete, final String docName) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The timer is stopped and the count cleared right away, before the background stop
		// finishes.
		elapsedSeconds = 0;
		stopTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				view.onWaitStop();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return stopInBackground(params);
			}

			protected Boolean stopInBackground(Void... unused) {
				// A failed recorder stop skips the save and yields false, which later shows the
				// retry message.
				boolean result = recorder.stopRecording(false);
				if (result) {
					if (!delete) {
						result = saveRecording(docName + "-" + (++fileSequence), createTime);
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				finishStop(result);
			}
			
			// On success the stored message appears only when the recording was kept; clearing
			// stopTask here marks that no stop is pending any more.
			protected void finishStop(Boolean result) {
				Utils.HideWait();
				
				if (result) {
					if (!delete)
						Utils.ShowMessage(R.string.alert_stored_recordings);
				} else {
					Utils.ShowMessage(R.string.error_in_recording_retry);
				}
				
				stopTask = null;
				view.onStoped();
			}
		};
		stopTask.execute(null, null, null);
	}
	
	/**
	 * Page files are joined with "|" in the map's insertion order, e.g. "a.pdf|b.pdf"; an empty
	 * map gives "". The folder keyed by createTime is copied to one keyed by the upload time used
	 * for the task row. A copy failure is printed, no row is inserted and false is returned.
	 */
	private boolean saveRecording(String docName, long createTime) {
		String uuid = UUID.randomUUID().toString();
		final LinkedHashMap<Long,File> pdfFileList = view.getPdfFileList();
		long createTimeUpload = System.currentTimeMillis();
		
		Iterator<Long> it = pdfFileList.keySet().iterator();
		int i=0;
		long page;
		String pdfName ="";
		while(it.hasNext()) {
			page = it.next();
			if(i>0) pdfName+="|";
			pdfName+=pdfFileList.get(page).getName();
			i++;
		}
		
		String ctime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(createTimeUpload));
		File oldPath = new File(Utils.mApps.HOME_PATH+"/"+createTime);
		File newPath = new File(Utils.mApps.HOME_PATH+"/"+createTimeUpload);
		try {
			Utils.copyDirectory(oldPath, newPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// The task row is owned by the logged-in user's effective id, or by the no_name string
		// when nobody is logged in.
		DataManager.insertTask(createTimeUpload, docName, Utils.mApps.isLogin ? Utils.mApps.getEffectiveUserId() : Utils.getString(R.string.no_name), pdfName, ctime, 0L, 5, 2, uuid, false, "1", "1", "0");
		return true;
	}

	public void pauseRecording(int type) {
		// The timer is cancelled but kept, so resumeRecording can start it again and
		// elapsedSeconds continues from where it stopped.
		if (timer != null) {
			timer.cancel();
		}
		recorder.pauseRecording(type);
		view.onPause();
	}

	public boolean resumeRecording(int type) {
		// The recorder resumes against whatever PDF the app currently has open, which may differ
		// from the one recording started with.
		String name = Utils.mApps.getCurrentPDFName();
		
		boolean result = false;
		
		if ( recorder.resumeRecording(type, name) ) {
			if (timer != null) {
				timer.start();
			}
			view.onResume();
			result = true;
		}
		
		return result;
	}
}
