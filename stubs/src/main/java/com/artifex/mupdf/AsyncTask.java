// Stand-in for MuPDF's bundled copy of android.os.AsyncTask, com.artifex.mupdf.AsyncTask (the
// MuPDF viewer library is not available; only the members this app uses).
package com.artifex.mupdf;

/** android.os.AsyncTask, plus the static cancel(long) the viewer calls before closing a document. */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    /**
     * Stops the renderer's own background drawing, waiting up to timeoutMs. This stand-in draws
     * pages on the caller's thread, so there is nothing to stop; the app's own tasks are left
     * running.
     */
    public static void cancel(long timeoutMs) {
    }
}
