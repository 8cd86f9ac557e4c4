// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.exception.DropboxParseException
// (the real SDK is not available; only the members this app uses). The local folder stand-in
// parses no server replies, so nothing throws it; the app only catches it.
package com.dropbox.client2.exception;

/** A reply could not be parsed. */
public class DropboxParseException extends DropboxException {
    private static final long serialVersionUID = 1L;

    public DropboxParseException(String message) {
        super(message);
    }
}
