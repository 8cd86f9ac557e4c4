// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.ProgressListener (the real SDK is
// not available; only the members this app uses).
package com.dropbox.client2;

/** Told how far a download has got. */
public abstract class ProgressListener {
    /** Called after each block written: bytes so far and the file's total size. */
    public abstract void onProgress(long bytes, long total);
}
