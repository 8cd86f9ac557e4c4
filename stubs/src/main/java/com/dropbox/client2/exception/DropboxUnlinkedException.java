// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.exception.DropboxUnlinkedException
// (the real SDK is not available; only the members this app uses).
package com.dropbox.client2.exception;

/** A call was made on a session that is not linked. */
public class DropboxUnlinkedException extends DropboxException {
    private static final long serialVersionUID = 1L;

    public DropboxUnlinkedException() {
        super("The session is not linked");
    }
}
