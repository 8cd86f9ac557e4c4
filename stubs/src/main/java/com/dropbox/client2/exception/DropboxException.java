// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.exception.DropboxException (the
// real SDK is not available; only the members this app uses).
package com.dropbox.client2.exception;

/** Base of every error the Dropbox calls throw. */
public class DropboxException extends Exception {
    private static final long serialVersionUID = 1L;

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
