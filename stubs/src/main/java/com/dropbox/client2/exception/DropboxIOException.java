// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.exception.DropboxIOException (the
// real SDK is not available; only the members this app uses).
package com.dropbox.client2.exception;

/** Reading the file failed. */
public class DropboxIOException extends DropboxException {
    private static final long serialVersionUID = 1L;

    public DropboxIOException(Throwable cause) {
        super(cause);
    }
}
