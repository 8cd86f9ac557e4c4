// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.session.TokenPair (the real SDK
// is not available; only the members this app uses).
package com.dropbox.client2.session;

/** A key and its secret. */
public abstract class TokenPair {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
