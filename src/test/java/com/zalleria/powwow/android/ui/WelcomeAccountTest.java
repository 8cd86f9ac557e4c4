/*
 * Drives the Welcome activity through its account flows against StubServer: e-mail login, a
 * refused password, automatic login on the next start, the password recovery mail, entering as a
 * guest, and signing up from the guest's Main. welcomeReady gets the screen to the point where
 * login is offered, sendLogin fills and submits the login dialog, and next reads the activity that
 * was started from the shadow. Users and groups are registered in StubServer before each login.
 * Results are checked in the shared Utils.mApps state and in the started intents.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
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

public class WelcomeAccountTest extends AppTest {

	/** Welcome at the server replacement, past server info and device registration, login offered. */
	static Welcome welcomeReady() {
		Welcome welcome = startAtServer();
		// Login counts as offered once the login_splash view is no longer VISIBLE, whether it is
		// gone or invisible.
		waitFor("login offered", () -> welcome.findViewById(R.id.login_splash).getVisibility() != View.VISIBLE);
		return welcome;
	}

	static Intent next(android.app.Activity from) {
		// A one-element array lets the lambda both store the intent and test it, since a lambda
		// cannot assign a local variable.
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off Robolectric's queue, so a second call
		// returns the intent started after this one, or null if there is none.
		waitFor("next activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Fills and sends the e-mail login dialog. */
	static Dialog sendLogin(Welcome welcome, String email, String password) {
		welcome.findViewById(R.id.btnLogin).performClick();
		// The login form is a dialog fragment, found by its tag, so its fields are looked up
		// through the Dialog and not through the activity.
		Dialog d = dialog(welcome, "LoginDialogFragmentPhone");
		((EditText) d.findViewById(R.id.inputEmail)).setText(email);
		((EditText) d.findViewById(R.id.inputPassword)).setText(password);
		// This btnLogin belongs to the dialog's view tree, not to the Welcome button clicked
		// above.
		d.findViewById(R.id.btnLogin).performClick();
		return d;
	}

	/** Logs in and returns the intent for Main. */
	static Intent login(Welcome welcome, String email, String password) {
		sendLogin(welcome, email, password);
		return next(welcome);
	}

	/** A member logs in with e-mail and password and lands in Main with a group. */
	@Test
	public void logsInToMain() {
		// addUser returns the user's number, which addMember needs to put the user into the group.
		String no = StubServer.addUser("a3@example.com", "Ann", "pw3");
		// The third argument matters for group expiry: nextStartLogsInAutomatically pairs 20000101
		// with an expired group, so 29991231 keeps this group current.
		String g = StubServer.addGroup("grp_a3", "Group A3", "29991231");
		StubServer.addMember(g, no, false);
		Intent main = login(welcomeReady(), "a3@example.com", "pw3");
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertTrue(Utils.mApps.isLogin);
		assertEquals(g, Utils.mApps.getGroupNo());
	}

	/** A wrong password is refused with the server's message and the login dialog comes back. */
	@Test
	public void wrongPasswordIsRefused() {
		StubServer.addUser("a3w@example.com", "Ann", "right");
		Welcome welcome = welcomeReady();
		sendLogin(welcome, "a3w@example.com", "wrong");
		// The refusal is only visible as a toast whose text equals the error_code_102 string.
		waitFor("refusal", () -> Utils.getString(R.string.error_code_102).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog(welcome, "LoginDialogFragmentPhone").isShowing());
		assertFalse(Utils.mApps.isLogin);
		// A refused login starts no activity, so the queue of started intents stays empty.
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	/** The next start logs in again by itself (saved server, cookie login) and skips an expired group. */
	@Test
	public void nextStartLogsInAutomatically() {
		String no = StubServer.addUser("a1@example.com", "Abe", "pw1");
		String old = StubServer.addGroup("grp_a1old", "Old", "20000101");
		String g = StubServer.addGroup("grp_a1", "Group A1", "29991231");
		StubServer.addMember(old, no, false);
		StubServer.addMember(g, no, false);
		login(welcomeReady(), "a1@example.com", "pw1");
		// Clearing only the in-memory fields leaves whatever login saved to storage, which is what
		// the next Welcome must log in with.
		Utils.mApps.isLogin = false;   // as after a restart: only what was saved remains
		Utils.mApps.myGroup = null;
		// This Welcome is built without an intent, as at a normal launch.
		Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
		assertEquals(Main.class.getName(), next(again).getComponent().getClassName());
		assertTrue(Utils.mApps.isLogin);
		assertEquals(g, Utils.mApps.getGroupNo());
		// The login dialog is never created when the automatic login succeeds.
		assertNull(again.getSupportFragmentManager().findFragmentByTag("LoginDialogFragmentPhone"));
	}

	/** Forgot password sends the recovery e-mail to a member. */
	@Test
	public void forgotPasswordSendsMail() {
		StubServer.addUser("a3f@example.com", "Fay", "old");
		Welcome welcome = welcomeReady();
		welcome.findViewById(R.id.btnLogin).performClick();
		Dialog d = dialog(welcome, "LoginDialogFragmentPhone");
		((EditText) d.findViewById(R.id.inputEmail)).setText("a3f@example.com");
		d.findViewById(R.id.btnFindPassword).performClick();
		// Pressing the find-password button opens a confirmation alert, which is the latest dialog
		// at this point.
		AlertDialog find = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		find.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("mail", () -> Utils.getString(R.string.sent_pw_recovery_email).equals(ShadowToast.getTextOfLatestToast()));
		// StubServer records each mail as the recipient, then a tab, then the rest of the mail, so
		// the prefix match checks both the address and the start of the text.
		assertTrue(StubServer.mails().stream().anyMatch(m -> m.startsWith("a3f@example.com\tPassword")));
	}

	/** Continue as guest (the appliance build hides the button; its own listener is used). */
	@Test
	public void continuesAsGuest() {
		Welcome welcome = welcomeReady();
		// performClick runs the listener even when the button is hidden.
		welcome.findViewById(R.id.btnSigninAsGuest).performClick();
		Intent intent = next(welcome);
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertTrue(Utils.mApps.isGuestLogin);
		// Building Main from the guest's own intent shows that the bottom bar, which holds the
		// sign-up action, is visible to a guest.
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottomMenuBar).getVisibility());
	}

	/** From the guest's sign-up bar: e-mail check, terms page, sign-up, then logged in. */
	@Test
	public void signsUpFromGuestMain() {
		Welcome welcome = welcomeReady();
		welcome.findViewById(R.id.btnSigninAsGuest).performClick();
		Main main = Robolectric.buildActivity(Main.class, next(welcome)).setup().get();
		// onClickSignUp is called directly, with the bar as its view.
		main.onClickSignUp(main.findViewById(R.id.bottomMenuBar));
		Intent toWelcome = next(main);
		// The isSignupAction extra is what makes the new Welcome open the sign-up dialog and not
		// the login screen.
		assertTrue(toWelcome.getBooleanExtra("isSignupAction", false));
		Welcome signup = Robolectric.buildActivity(Welcome.class, toWelcome).setup().get();
		Dialog d = dialog(signup, "SignUpDialogFragment");
		EditText email = (EditText) d.findViewById(R.id.inputEmail);
		((EditText) d.findViewById(R.id.inputName)).setText("Sue");
		((EditText) d.findViewById(R.id.inputPassword)).setText("secret1");
		// Both boxes are ticked before either sign-up attempt.
		d.findViewById(R.id.chkTermsAndConditions).performClick();
		d.findViewById(R.id.chkPrivacyPolicy).performClick();
		// Tapping the terms text opens a WebViewDialogFragment, which is then looked up by its
		// tag.
		d.findViewById(R.id.txtTermsAndConditions).performClick();
		dialog(signup, "WebViewDialogFragment");
		email.setText("taken@example.com");
		// The address is registered only now, so the first sign-up meets an address that is
		// already in use.
		StubServer.addUser("taken@example.com", "T", "x");
		d.findViewById(R.id.btnSignUp).performClick();
		waitFor("in use", () -> Utils.getString(R.string.alert_email_already_in_use).equals(ShadowToast.getTextOfLatestToast()));
		email.setText("a4@example.com");
		// The same dialog is still open after the refusal, so sign-up is retried with a free
		// address.
		d.findViewById(R.id.btnSignUp).performClick();
		assertEquals(Main.class.getName(), next(signup).getComponent().getClassName());
		assertTrue(Utils.mApps.isLogin);
		// Signing up ends guest mode, so isGuestLogin is false once isLogin is true.
		assertFalse(Utils.mApps.isGuestLogin);
		assertEquals("Sue", Utils.mApps.getUserName());
	}
}
