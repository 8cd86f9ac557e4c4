/*
 * Tests the settings screen, which is reached by logging in and choosing Settings from Main's
 * menu. Covered are a password change refused once for a mismatched confirmation and once for a
 * wrong current password before it succeeds, a name change, clearing the cache, and the terms and
 * privacy links. click runs a preference's click listener directly. answer fills the latest
 * alert's fields by position and confirms it, and waitToast waits for a toast with the given
 * string.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WenotePreferenceActivityTest extends AppTest {

	/** Logs in, opens Settings from Main's menu. */
	static WenotePreferenceActivity settings(String email, String password) {
		Main main = MainAccountTest.loggedInMain(email, password);
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Guards that the menu item really opened the preference activity before that intent is
		// used to build it.
		assertEquals(WenotePreferenceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WenotePreferenceActivity.class, intent).setup().get();
	}

	@SuppressWarnings("deprecation")
	static void click(WenotePreferenceActivity activity, String key) {
		Preference p = activity.getPreferenceManager().findPreference(key);
		// Calling the listener directly avoids needing a rendered preference list to click on.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/** Fills the latest alert's text fields in order and presses its positive button. */
	static void answer(String... texts) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Relies on the alert's view being a LinearLayout whose first children are its EditTexts
		// in order. For example, answer("a", "b") fills children 0 and 1 and leaves any later
		// field as it was.
		LinearLayout fields = (LinearLayout) shadowOf(d).getView();
		for (int i = 0; i < texts.length; i++)
			((EditText) fields.getChildAt(i)).setText(texts[i]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work that the positive button queued before the caller
		// checks for a toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitToast(int resId) {
		// The expected text doubles as the wait's label, so a timeout names the message that never
		// came.
		waitFor(Utils.getString(resId), () -> Utils.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Change password (mismatch and wrong current password refused) and change name. */
	@Test
	public void changesPasswordAndName() {
		StubServer.addUser("a9@example.com", "Old Name", "pw9old");
		WenotePreferenceActivity prefs = settings("a9@example.com", "pw9old");
		click(prefs, "changePassword");
		// The fields are current, new and confirmation. Here the new password and its confirmation
		// differ, so the mismatch message is expected. Each later answer fills whichever alert is
		// latest at that moment.
		answer("pw9old", "pw9new", "other");
		waitToast(R.string.alert_new_passwords_does_not_match);
		answer("wrong", "pw9new", "pw9new");
		waitToast(R.string.alert_current_password_does_not_match);
		answer("pw9old", "pw9new", "pw9new");
		waitToast(R.string.alert_password_changed);
		assertEquals("pw9new", Utils.mApps.getPassword());
		// The new password must be stored both in memory and under userpass in the wenote shared
		// preferences.
		assertEquals("pw9new", prefs.getSharedPreferences("wenote", 0).getString("userpass", ""));
		click(prefs, "changeName");
		answer("New Name");
		waitToast(R.string.alert_name_changed);
		assertEquals("New Name", Utils.mApps.getUserName());
	}

	/** Clear cache, terms and privacy pages. */
	@Test
	public void clearsCacheAndOpensTerms() {
		StubServer.addUser("a9i@example.com", "Info", "pw");
		WenotePreferenceActivity prefs = settings("a9i@example.com", "pw");
		click(prefs, "clearCache");
		waitToast(R.string.alert_cache_files_deleted);
		click(prefs, "termsLink");
		// The terms link is opened as an ACTION_VIEW intent, and only the end of its path is
		// checked, so the host the server named does not matter.
		Intent terms = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertTrue(terms.getData().getPath().endsWith("terms/view.do"));
		click(prefs, "privacyLink");
		assertTrue(shadowOf(prefs).getNextStartedActivity().getData().getPath().endsWith("privacy/view.do"));
	}
}
