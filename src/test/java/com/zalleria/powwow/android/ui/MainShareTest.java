/*
 * Registers a fake share target with Robolectric's package manager, logs a stub user in and builds
 * Main's options menu, so the share item's action provider can fill a submenu with targets. The
 * test picks the target by its label, fires it and reads the activities Main's shadow recorded as
 * started. The order matters: the target must exist before the provider prepares its submenu, and
 * the started queue must be emptied of what logging in launched before the target is fired.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.widget.PopupMenu;

import com.zalleria.powwow.android.R;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainShareTest extends StoreAppTest {

	/** Main's share item offers the invitation text; choosing a share target sends it there through Main's listener. */
	@Test
	public void sharesInvitationText() throws Exception {
		ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity");
		IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
		sends.addDataType("text/plain");
		// The label set here is the title the loop below matches on, so the two strings must stay
		// equal.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger).nonLocalizedLabel = "Messenger";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger, sends);
		StubServer.addUser("a12@store.example", "Sharer", "pw");
		Main main = logIn("a12@store.example", "pw");

		// The PopupMenu is never shown; it only supplies a working Menu for Main to fill.
		Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem share = menu.findItem(R.id.menu_item_share);
		assertTrue(share.isVisible());
		ActionProvider provider = share.getActionProvider();
		assertTrue(provider.hasSubMenu());
		// Added only to get a SubMenu for onPrepareSubMenu, which fills it with the targets the
		// package manager reports.
		SubMenu targets = menu.addSubMenu(R.string.label_share);
		provider.onPrepareSubMenu(targets);
		MenuItem target = null;
		// If no title matches, target stays null and the click below throws instead of failing an
		// assertion.
		for (int i = 0; i < targets.size(); i++) {
			if ("Messenger".equals(String.valueOf(targets.getItem(i).getTitle()))) target = targets.getItem(i);
		}
		shadowOf(main).getNextStartedActivity();   // drop what logging in started
		targets.performIdentifierAction(target.getItemId(), 0);

		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(messenger, sent.getComponent());
		// The extra text must equal the invitation string resource exactly.
		assertEquals(main.getString(R.string.social_invite_msg), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(shadowOf(main).getNextStartedActivity());   // Main's listener sent it and the provider took it as handled: sent once
	}
}
