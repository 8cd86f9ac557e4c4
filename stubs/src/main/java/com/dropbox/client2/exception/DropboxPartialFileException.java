// Stand-in for the Dropbox Core SDK v1 class
// com.dropbox.client2.exception.DropboxPartialFileException (the real SDK is not available; only
// the members this app uses).
package com.dropbox.client2.exception;

/** A download stopped before the whole file was written (e.g. the output stream was closed). */
public class DropboxPartialFileException extends DropboxException {
    private static final long serialVersionUID = 1L;

    public DropboxPartialFileException(long bytesWritten) {
        super("Download stopped after " + bytesWritten + " bytes");
    }
}
