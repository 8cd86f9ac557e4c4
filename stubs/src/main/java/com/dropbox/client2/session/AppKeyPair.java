// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.session.AppKeyPair (the real SDK
// is not available; only the members this app uses).
package com.dropbox.client2.session;

/** The app's key and secret. */
public final class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
