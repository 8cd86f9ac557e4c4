// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.session.AccessTokenPair (the real
// SDK is not available; only the members this app uses).
package com.dropbox.client2.session;

/** The token pair a linked session holds. */
public final class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
