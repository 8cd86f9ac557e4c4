// Stand-in for the Dropbox Core SDK v1 activity com.dropbox.client2.android.AuthActivity (the real
// SDK and its web sign-in are not available). Manifest:
//   <activity android:name="com.dropbox.client2.android.AuthActivity" android:exported="false"/>
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows no page and finishes at once: AndroidAuthSession.startAuthentication has already made the
 * token pair; starting this only lets the calling activity pause and resume, where the app
 * finishes the sign-in.
 */
public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
