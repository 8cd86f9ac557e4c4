// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.android.AndroidAuthSession (the
// real SDK and its web sign-in are not available; only the members this app uses).
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

/**
 * Plain sign-in stand-in: startAuthentication links at once, with no web page. It makes a new
 * token pair and starts AuthActivity (when the manifest declares it), which finishes at once, so
 * the caller's activity is paused and resumed as after the real sign-in. There the caller asks
 * authenticationSuccessful(), calls finishAuthentication() and reads getAccessTokenPair() to keep
 * it; a session built later with that pair is linked.
 */
public class AndroidAuthSession implements Session {

    /** The pair made by the last startAuthentication, until a session finishes with it. */
    private static AccessTokenPair pendingTokens;

    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this(appKeyPair, accessType, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
        this.accessTokenPair = accessTokenPair;
    }

    public void startAuthentication(Context context) {
        synchronized (AndroidAuthSession.class) {
            pendingTokens = new AccessTokenPair("local-" + appKeyPair.key, UUID.randomUUID().toString());
        }
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().resolveActivity(intent, 0) != null)
            context.startActivity(intent);
    }

    /** True after startAuthentication until finishAuthentication takes the new pair. */
    public boolean authenticationSuccessful() {
        synchronized (AndroidAuthSession.class) {
            return pendingTokens != null;
        }
    }

    /** Links this session with the pair startAuthentication made. */
    public void finishAuthentication() throws IllegalStateException {
        synchronized (AndroidAuthSession.class) {
            if (pendingTokens == null)
                throw new IllegalStateException("No authentication was started");
            accessTokenPair = pendingTokens;
            pendingTokens = null;
        }
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return accessTokenPair != null;
    }

    @Override
    public void unlink() {
        accessTokenPair = null;
    }
}
