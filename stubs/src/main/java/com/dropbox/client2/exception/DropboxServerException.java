// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.exception.DropboxServerException
// (the real SDK is not available; only the members this app uses).
package com.dropbox.client2.exception;

/** An error answer with an HTTP-like status code (e.g. 404 for a path that is not there). */
public class DropboxServerException extends DropboxException {
    private static final long serialVersionUID = 1L;

    public static final int _304_NOT_MODIFIED = 304;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _415_UNSUPPORTED_MEDIA = 415;

    /** The error text, and the text meant for the user (null when there is none). */
    public static class Error {
        public String error;
        public String userError;
    }

    public final int error;
    public final Error body = new Error();

    public DropboxServerException(int error, String message) {
        super(message);
        this.error = error;
        this.body.error = message;
    }
}
