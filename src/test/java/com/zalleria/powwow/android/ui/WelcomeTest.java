package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeTest extends AppTest {

	/** With no saved server, the appliance build starts on the server-address dialog. */
	@Test
	public void startsOnServerAddressDialog() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Dialog setting = dialog(welcome, "DialogServerSetting");
		assertNotNull((EditText) setting.findViewById(R.id.inputServerAddr));
	}

	/** The typed address is asked for its server info, which then names every server. */
	@Test
	public void serverAddressLeadsToServerInfo() {
		Welcome welcome = startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		assertEquals(StubServer.HOST, Utils.mApps.mServerInfo.server_room_addr);
		assertTrue(Utils.mApps.getApiServer().startsWith("http://" + StubServer.HOST));
	}

	/** A blank address is refused: the dialog stays. */
	@Test
	public void blankServerAddressIsRefused() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		AlertDialog setting = (AlertDialog) dialog(welcome, "DialogServerSetting");
		((EditText) setting.findViewById(R.id.inputServerAddr)).setText("  ");
		setting.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog(welcome, "DialogServerSetting").isShowing());
	}
}
