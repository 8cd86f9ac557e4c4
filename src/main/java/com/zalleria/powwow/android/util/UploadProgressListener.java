package com.zalleria.powwow.android.util;

/**
 * Told the number of bytes of an upload written so far.
 */
public interface UploadProgressListener {
	public void transferred(long num);
}
