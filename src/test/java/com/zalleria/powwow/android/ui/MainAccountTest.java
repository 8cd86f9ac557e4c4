/*
 * Tests of Main's account features run against StubServer: logging out, switching group, setting
 * and removing the profile picture, the invitations badge and list, and a push invitation. Each
 * test seeds users, groups and rooms in StubServer first, then calls loggedInMain, which logs in
 * through Welcome with WelcomeAccountTest's helpers and builds Main from the intent Welcome
 * starts. The static helpers pdf, clickPopup and takePicture drive popup menus and camera and crop
 * results through Robolectric shadows. Assertions read shared state on Utils.mApps and the static
 * Main.badgeCount.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.GCMIntentService;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class MainAccountTest extends AppTest {

	/** Logs in through Welcome and starts the Main it asks for. */
	static Main loggedInMain(String email, String password) {
		// WelcomeAccountTest.login returns the intent Welcome starts for Main, so the Main built
		// here gets the same extras a real start would carry.
		Intent intent = WelcomeAccountTest.login(WelcomeAccountTest.welcomeReady(), email, password);
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		// idleFor moves Robolectric's looper clock rather than waiting in real time, and a full
		// second leaves a margin over that delay.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the section's tabs come 300 ms later
		return main;
	}

	static File pdf() throws Exception {
		// createTempFile gives each call its own file, so tests that attach files to several rooms
		// never write over one another.
		File doc = File.createTempFile("agenda", ".pdf");
		try (FileOutputStream f = new FileOutputStream(doc)) {
			// Only a header line and an end marker are written, with no pages.
			f.write("%PDF-1.4\n%%EOF\n".getBytes());
		}
		return doc;
	}

	static void clickPopup(int itemId) {
		// This reads the most recently shown popup, so clickPopup must follow the click that
		// opened it. The item is looked up by id and handed straight to the popup's click
		// listener.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	/** Log out goes to the server and back to Welcome. */
	@Test
	public void logsOut() {
		StubServer.addUser("a7@example.com", "Al", "pw7");
		Main main = loggedInMain("a7@example.com", "pw7");
		// The menu_login item acts as log-out for a logged-in user; WelcomeAccountTest.next then
		// returns the next activity Main started.
		shadowOf(main).clickMenuItem(R.id.menu_login);
		Intent next = WelcomeAccountTest.next(main);
		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isLogoutAction", false));
		assertFalse(Utils.mApps.isLogin);
	}

	/** Switch to another group; an expired group is refused and the current one kept. */
	@Test
	public void switchesGroupButRefusesExpired() {
		String no = StubServer.addUser("a6@example.com", "Ida", "pw6");
		// Groups a and b get the same later date string and x an earlier one, and the test expects
		// the app to treat x as expired.
		String a = StubServer.addGroup("grp_a6a", "Alpha", "29991231");
		String b = StubServer.addGroup("grp_a6b", "Beta", "29991231");
		String x = StubServer.addGroup("grp_a6x", "Gone", "20000101");
		for (String g : new String[] { a, b, x })
			StubServer.addMember(g, no, false);
		Main main = loggedInMain("a6@example.com", "pw6");
		// With three memberships, the first group added, a, is the current one after login.
		assertEquals(a, Utils.mApps.getGroupNo());
		shadowOf(main).clickMenuItem(R.id.menu_online);
		AlertDialog d = (AlertDialog) dialog(main, "LoginDialogFragment");
		Spinner groups = (Spinner) d.findViewById(R.id.group);
		// The spinner's adapter is filled asynchronously, so the test polls until all three groups
		// are in it.
		waitFor("groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 3);
		// Position 2 is expected to be the expired group, which the toast naming "Gone" confirms.
		groups.setSelection(2);
		waitFor("expired warning", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Gone"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With the expired group selected, OK leaves the dialog open and the current group
		// unchanged.
		assertTrue(d.isShowing());
		assertEquals(a, Utils.mApps.getGroupNo());
		groups.setSelection(1);
		// The test waits for the selection to register before pressing OK a second time.
		waitFor("selection", () -> groups.getSelectedItemPosition() == 1);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertEquals(b, Utils.mApps.getGroupNo());
		assertFalse(Utils.mApps.isIndividual());
		// myOptions is loaded some time after the switch, so the test waits for it instead of
		// asserting at once.
		waitFor("options of the new group", () -> Utils.mApps.myOptions != null);
	}

	/** A camera picture becomes the profile picture in the drawer header (a file that is no image is refused), then is removed. */
	@Test
	public void setsAndRemovesProfilePicture() throws Exception {
		String no = StubServer.addUser("a8@example.com", "Pat", "pw8");
		Main main = loggedInMain("a8@example.com", "pw8");
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// This view's visibility shows the picture state: GONE while a picture is shown, VISIBLE
		// once the default avatar is back.
		View avatarDefault = drawer.headerView.findViewById(R.id.avatarDefault);
		// The first capture holds plain text, so the app has to refuse it with the
		// unsupported-extension toast before the real picture is tried.
		takePicture(main, drawer, "no image".getBytes());
		waitFor("refusal", () -> Utils.getString(R.string.error_not_supported_file_ext).equals(ShadowToast.getTextOfLatestToast()));
		takePicture(main, drawer, new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0 });
		waitFor("picture shown", () -> avatarDefault.getVisibility() == View.GONE);
		drawer.headerView.performClick();
		// Clicking the header again reopens its popup, and menu_image_del removes the picture.
		clickPopup(R.id.menu_image_del);
		waitFor("default avatar back", () -> avatarDefault.getVisibility() == View.VISIBLE);
	}

	/** Takes a camera picture of these bytes for the profile and crops it, from the drawer header's menu. */
	static void takePicture(Main main, NavigationDrawerFragment drawer, byte[] picture) throws Exception {
		drawer.headerView.performClick();
		clickPopup(R.id.menu_image_capture);
		// The capture item starts a camera intent, and the test acts as the camera by writing the
		// bytes to the EXTRA_OUTPUT path the app chose.
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
			f.write(picture);
		}
		// RESULT_OK arrives with no data, so the app has to read back the file it named. It then
		// starts a crop activity, whose result is faked the same way.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
	}

	/** Badge count, invited list: attend, delete one, select all and delete. */
	@Test
	public void invitationsBadgeListAndDelete() throws Exception {
		String me = StubServer.addUser("a11@example.com", "Ivy", "pw11");
		String host = StubServer.addUser("a11h@example.com", "Hal", "x");
		// The three rooms are made in group "0" and each one gets an invitation from host to me.
		// Only r3 gets a file.
		String r1 = StubServer.addRoom(host, "0", "Room one", "", "0", "");
		String r2 = StubServer.addRoom(host, "0", "Room two", "", "0", "");
		String r3 = StubServer.addRoom(host, "0", "Room three", "", "0", "");
		for (String r : new String[] { r1, r2, r3 })
			StubServer.addInvitation(r, host, me);
		StubServer.addRoomFile(r3, pdf());
		Main main = loggedInMain("a11@example.com", "pw11");
		// Main.badgeCount is static and is updated after login; three invitations give 3.
		waitFor("badge", () -> Main.badgeCount == 3);
		shadowOf(main).clickMenuItem(R.id.menu_invited_list);
		android.app.Dialog d = dialog(main, InvitedListDialogFragment.TAG);
		ListView list = (ListView) d.findViewById(R.id.invitedList);
		waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// performItemClick needs a row view, which the adapter builds for position 0. The click
		// opens the popup that clickPopup then uses.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		clickPopup(R.id.menu_attend);
		assertEquals(DownActivity.class.getName(), WelcomeAccountTest.next(main).getComponent().getClassName());
		// After attend, row 0 is clicked again and deleted, which must leave two rows.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		clickPopup(R.id.menu_delete);
		waitFor("one deleted", () -> list.getAdapter().getCount() == 2);
		// Edit mode, select all and delete ask for a confirmation; txtEmpty becomes visible once
		// no invitation remains.
		d.findViewById(R.id.btnEdit).performClick();
		d.findViewById(R.id.btnSelectAll).performClick();
		d.findViewById(R.id.btnDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("all deleted", () -> d.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE);
		d.findViewById(R.id.btnClose).performClick();
		waitFor("badge cleared", () -> Main.badgeCount == 0);
	}

	/** A push invitation (GCM stand-in) opens InvitedMessages, whose attend enters through Main. */
	@Test
	public void pushInvitationAttends() throws Exception {
		String me = StubServer.addUser("a11p@example.com", "Pia", "pw");
		String host = StubServer.addUser("a11q@example.com", "Hal", "x");
		String room = StubServer.addRoom(host, "0", "Pushed room", "", "0", "");
		StubServer.addRoomFile(room, pdf());
		Main main = loggedInMain("a11p@example.com", "pw");
		// The C2DM receive action plus the extras GCMIntentService reads. The connect code is the
		// first eight characters of the room id, as the other tests use it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("title", "Invitation").putExtra("message", "Join us & talk").putExtra("roomTitle", "Pushed room")
				.putExtra("connectCode", room.substring(0, 8));
		// startCommand runs the service once. InvitedMessages is started from the application
		// context, so the intent is read from Utils.mApps' shadow rather than Main's.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		Intent[] shown = new Intent[1];
		waitFor("InvitedMessages", () -> (shown[0] = shadowOf(Utils.mApps).getNextStartedActivity()) != null);
		assertEquals(InvitedMessages.class.getName(), shown[0].getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<InvitedMessages> shownMsg = Robolectric.buildActivity(InvitedMessages.class, shown[0]).setup();
		InvitedMessages msg = shownMsg.get();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The alert must show the pushed message verbatim, including the ampersand.
		assertEquals("Join us & talk", shadowOf(alert).getMessage().toString());
		// The negative button finishes InvitedMessages; the test later expects Main to start
		// DownActivity for the pushed room.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(msg.isFinishing());
		shownMsg.pause().stop().destroy(); // closed within a second: no wake lock is taken afterwards
		// Two seconds of looper time run any delayed posts. The assertion then accepts no wake
		// lock at all, or one that is no longer held.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock() == null || !org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent[] entered = new Intent[1];
		// Entering goes through Main, so the started activity is read from Main's shadow.
		waitFor("room entered", () -> (entered[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(DownActivity.class.getName(), entered[0].getComponent().getClassName());
	}
}
