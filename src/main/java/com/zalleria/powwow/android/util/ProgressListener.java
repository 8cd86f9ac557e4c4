package com.zalleria.powwow.android.util;

/**
 * Progress of a transfer (percent for WenoteFileSystem downloads); isCancelled stops it.
 */
public interface ProgressListener {
	public void onUpdate(long progress);

	public boolean isCancelled();
}
