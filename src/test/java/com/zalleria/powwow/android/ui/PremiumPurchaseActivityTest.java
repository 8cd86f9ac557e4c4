package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.widget.EditText;

import com.android.vending.billing.InAppBillingService;
import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PremiumPurchaseActivityTest extends AppTest {

	static String alert() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	static void waitAlert(PremiumPurchaseActivity buy, String text) {
		waitFor(text, () -> { buy.findViewById(R.id.btnMonthlyFee).performClick(); return text.equals(alert()); });
	}

	/**
	 * A10 in the appliance build (its drawer banner is off, so the screen is started directly): the key comes
	 * from the server, billing is set up, a group id is asked for, and the unpaid billing stand-in offers
	 * nothing to buy, which the screen says.
	 */
	@Test
	public void unpaidBillingSellsNothing() {
		StubServer.addUser("a10@example.com", "Bo", "pw");
		MainAccountTest.loggedInMain("a10@example.com", "pw");
		// as the device binds the app's billing service (the stand-in in its own package)
		shadowOf(Utils.mApps).setComponentNameAndServiceForBindService(
				new ComponentName(Utils.mApps.getPackageName(), InAppBillingService.class.getName()), new InAppBillingService.Answers());
		PremiumPurchaseActivity buy = Robolectric.buildActivity(PremiumPurchaseActivity.class).setup().get();
		waitAlert(buy, "Please enter a group Id");
		((EditText) buy.findViewById(R.id.etGroupID)).setText("newgroup10");
		waitAlert(buy, "Please enter a group name");
		((EditText) buy.findViewById(R.id.etGroupName)).setText("New Group");
		waitAlert(buy, "Please try again later [IAI0002]");
	}
}
