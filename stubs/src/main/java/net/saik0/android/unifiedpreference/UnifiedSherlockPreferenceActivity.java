// Stand-in for the UnifiedPreference library's
// net.saik0.android.unifiedpreference.UnifiedSherlockPreferenceActivity (the library is not
// available; only the members this app uses).
package net.saik0.android.unifiedpreference;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Always one pane: onCreate adds every preference of the xml resource given to setHeaderRes (a
 * PreferenceScreen) to this activity, read from and written to the preferences file named by
 * setSharedPreferencesName/Mode. The subclass binds its listeners through getPreferenceManager().
 */
public class UnifiedSherlockPreferenceActivity extends SherlockPreferenceActivity {
    private int headerRes;
    private String sharedPreferencesName;
    private int sharedPreferencesMode = MODE_PRIVATE;

    public void setHeaderRes(int headerRes) {
        this.headerRes = headerRes;
    }

    public void setSharedPreferencesName(String sharedPreferencesName) {
        this.sharedPreferencesName = sharedPreferencesName;
    }

    public void setSharedPreferencesMode(int sharedPreferencesMode) {
        this.sharedPreferencesMode = sharedPreferencesMode;
    }

    public boolean isSinglePane() {
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sharedPreferencesName != null)
            getPreferenceManager().setSharedPreferencesName(sharedPreferencesName);
        getPreferenceManager().setSharedPreferencesMode(sharedPreferencesMode);
        if (headerRes != 0)
            addPreferencesFromResource(headerRes);
    }
}
