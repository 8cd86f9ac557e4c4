package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.zalleria.powwow.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/** A1/A2: with no saved server, the appliance build starts on the server-address dialog. */
	@Test
	public void startsOnServerAddressDialog() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		ShadowLooper.idleMainLooper();

		DialogFragment dialog = (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("DialogServerSetting");
		assertNotNull(dialog);
		assertTrue(dialog.getDialog().isShowing());
		assertNotNull((EditText) dialog.getDialog().findViewById(R.id.inputServerAddr));
	}
}
