package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WelcomeAccountTest extends AppTest {

	/** Welcome at the server replacement, past server info and device registration, login offered. */
	static Welcome welcomeReady() {
		Welcome welcome = startAtServer();
		waitFor("login offered", () -> welcome.findViewById(R.id.login_splash).getVisibility() != View.VISIBLE);
		return welcome;
	}

	/** Fills and sends the e-mail login dialog; returns the next started activity (Main), or null. */
	static Intent login(Welcome welcome, String email, String password) {
		welcome.findViewById(R.id.btnLogin).performClick();
		Dialog d = dialog(welcome, "LoginDialogFragmentPhone");
		((EditText) d.findViewById(R.id.inputEmail)).setText(email);
		((EditText) d.findViewById(R.id.inputPassword)).setText(password);
		d.findViewById(R.id.btnLogin).performClick();
		Intent[] next = new Intent[1];
		waitFor("Main", () -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A1/A3: a member logs in with e-mail and password and lands in Main with a group. */
	@Test
	public void logsInToMain() {
		String no = StubServer.addUser("a3@example.com", "Ann", "pw3");
		String g = StubServer.addGroup("grp_a3", "Group A3", "29991231");
		StubServer.addMember(g, no, false);
		Welcome welcome = welcomeReady();
		Intent main = login(welcome, "a3@example.com", "pw3");
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertTrue(Utils.mApps.isLogin);
		assertEquals(g, Utils.mApps.getGroupNo());
	}
}
