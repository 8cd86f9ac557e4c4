/*
 * Opens the premium purchase screen from Main's drawer banner, with billing bound to
 * InAppBillingService.Answers, and follows the screen through what it logs under one tag. Each
 * test calls openFromBanner first: it adds the user, registers the billing binding, logs in,
 * clicks the banner, waits until the inventory query is logged and fills in the group fields. A
 * test then clicks a fee button and waits either for log text or for a new alert dialog.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.zalleria.powwow.android.R;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PremiumPurchaseActivityTest extends StoreAppTest {

	/** What the purchase screen logged so far. */
	private static String said() {
		StringBuilder all = new StringBuilder();
		// Reads the whole log for the tag on every call, so each contains check sees all lines
		// logged since the test began.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PremiumPurchaseFragment"))
			all.append(item.msg).append('\n');
		return all.toString();
	}

	/** A user without a group logs in, opens the purchase from the drawer banner and fills in a group. */
	private static PremiumPurchaseActivity openFromBanner(String email, String groupId) {
		StubServer.addUser(email, "Buyer", "pw");
		// Registered before logging in, so a bindService call for this component from any screen
		// opened later gets the Answers object.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), InAppBillingService.class), new InAppBillingService.Answers());
		Main main = logIn(email, "pw");
		View banner = main.findViewById(R.id.ad_banner);
		// Fails at once if the new user does not get the banner, before any click.
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		PremiumPurchaseActivity purchase = next(main, PremiumPurchaseActivity.class);
		// Filling the fields and clicking only after the inventory query has finished keeps the
		// fee buttons from running before billing is set up.
		waitFor("inventory", () -> said().contains("Initial inventory query finished"));
		((EditText) purchase.findViewById(R.id.etGroupID)).setText(groupId);
		((EditText) purchase.findViewById(R.id.etGroupName)).setText("Buyers");
		return purchase;
	}

	/** Key from the server, billing set up, group checked, pre-pay token issued; the store answers unpaid. */
	@Test
	public void purchaseFromBannerIsUnpaid() {
		PremiumPurchaseActivity purchase = openFromBanner("buyer1@store.example", "buyers1");
		purchase.findViewById(R.id.btnMonthlyFee).performClick();
		waitFor("purchase answer", () -> said().contains("Error purchasing"));
		// Passing the log as the message shows every logged line when the check fails.
		assertTrue(said(), said().contains("User Canceled"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog is allowed; only a shown dialog carrying the completed-purchase text fails the
		// test.
		if (alert != null)
			assertNotEquals(purchase.getString(R.string.completed_premium_purchase), shadowOf(alert).getMessage().toString());
	}

	/** A group id against the server's policy is refused and the app says why; nothing is bought. */
	@Test
	public void refusedGroupIdIsSaid() {
		PremiumPurchaseActivity purchase = openFromBanner("buyer2@store.example", "b!");
		// The wait below compares by reference, so keeping the dialog from before the click means
		// only a new dialog ends it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		purchase.findViewById(R.id.btnAnnualFee).performClick();
		waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals(purchase.getString(R.string.alert_write_group_id_by_policy),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
		// No purchase error was logged, so the store was never asked for the purchase.
		assertTrue(!said().contains("Error purchasing"));
	}
}
