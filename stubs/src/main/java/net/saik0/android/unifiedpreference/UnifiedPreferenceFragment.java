// Stand-in for the UnifiedPreference library's
// net.saik0.android.unifiedpreference.UnifiedPreferenceFragment (the library is not available).
// The stand-in activity is always one pane, so these fragments are never shown.
package net.saik0.android.unifiedpreference;

import android.preference.PreferenceFragment;

/** A plain PreferenceFragment (base of the app's per-header fragments). */
public class UnifiedPreferenceFragment extends PreferenceFragment {
}
