// Stand-in for the Dropbox Core SDK v1 interface com.dropbox.client2.session.Session (the real SDK
// is not available; only the members this app uses).
package com.dropbox.client2.session;

/** A Dropbox session: linked while it holds an access token pair. */
public interface Session {

    /** Which part of the account the app may use. The stand-in serves one local folder either way. */
    enum AccessType {
        DROPBOX, APP_FOLDER
    }

    boolean isLinked();

    void unlink();
}
