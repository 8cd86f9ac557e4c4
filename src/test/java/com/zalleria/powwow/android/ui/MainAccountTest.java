package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainAccountTest extends AppTest {

	/** Logs in through Welcome and starts the Main it asks for. */
	static Main loggedInMain(String email, String password) {
		Intent intent = WelcomeAccountTest.login(WelcomeAccountTest.welcomeReady(), email, password);
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	/** A7: log out goes to the server and back to Welcome. */
	@Test
	public void logsOut() {
		String no = StubServer.addUser("a7@example.com", "Al", "pw7");
		Main main = loggedInMain("a7@example.com", "pw7");
		shadowOf(main).clickMenuItem(R.id.menu_login);
		Intent[] next = new Intent[1];
		waitFor("Welcome", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(Welcome.class.getName(), next[0].getComponent().getClassName());
		assertTrue(next[0].getBooleanExtra("isLogoutAction", false));
		assertTrue(!Utils.mApps.isLogin);
	}
}
