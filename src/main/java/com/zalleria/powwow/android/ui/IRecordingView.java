/*
 * Callbacks a view implements to reflect recording start, pause, resume, stop, cancel and timer
 * text, and to supply PDFs keyed by long.
 */
package com.zalleria.powwow.android.ui;

import java.io.File;
import java.util.LinkedHashMap;

public interface IRecordingView {

	public void onStart();
	public void onPause();
	public void onResume();
	public void onWaitStop();
	public void onStoped();
	public void onUpdateTime( String text );
	public void onCanceled( boolean isOk );


	public LinkedHashMap<Long, File> getPdfFileList();
}
