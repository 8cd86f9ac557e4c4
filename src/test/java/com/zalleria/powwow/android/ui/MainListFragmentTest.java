/*
 * Robolectric tests of Main's drawer sections and MainListFragment's task grid, run against
 * StubServer and the local DataManager store. Each test logs in a fresh user through loginToMain,
 * which seeds the user and a group under a nanoTime tag so tests never see each other's data, then
 * starts Main through startMain and keeps its controller in shownMain for later lifecycle steps.
 * open switches the drawer section and tab and returns the current MainListFragment. titles and
 * position read that fragment's adapter, while tap, context and menu drive cells and menus. await
 * wraps AppTest's waitFor and advances the main looper while polling; settle only advances the
 * clock.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.events.RefreshRoomListEvent;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The task grid of Main's drawer sections against the server replacement. */
public class MainListFragmentTest extends AppTest {

	/**
	 * These are set by loginToMain, or directly in the guest test. room, otherUser and reloadAfter
	 * read them, so those helpers only work after one of these has run.
	 */
	String userNo, groupNo, userName;

	// ------------------------------------------------------------------ helpers

	/** Seeds a user in a live group, logs in through Welcome's login dialog and starts the Main it opens. */
	Main loginToMain() {
		return loginToMain(false);
	}

	Main loginToMain(boolean admin) {
		String tag = "r" + System.nanoTime();
		String email = tag + "@rooms.test";
		userName = "User " + tag;
		userNo = StubServer.addUser(email, userName, "pw" + tag);
		groupNo = StubServer.addGroup("g" + tag, "Group " + tag, "29991231");
		// The admin flag goes into the membership; adminDeletesOthersRoom passes true to get
		// delete rights.
		StubServer.addMember(groupNo, userNo, admin);
		Welcome welcome = startAtServer();
		// The login button is pressed only once the splash is hidden.
		await("login splash gone", () -> welcome.findViewById(R.id.login_splash).getVisibility() != View.VISIBLE);
		welcome.findViewById(R.id.btnLogin).performClick();
		Dialog login = dialog(welcome, "LoginDialogFragmentPhone");
		((EditText) login.findViewById(R.id.inputEmail)).setText(email);
		((EditText) login.findViewById(R.id.inputPassword)).setText("pw" + tag);
		login.findViewById(R.id.btnLogin).performClick();
		return startMain(started(welcome, Main.class));
	}

	/** Like waitFor, but also lets the main looper's clock run on, so delayed posts and layout passes happen. */
	static void await(String what, java.util.function.BooleanSupplier condition) {
		waitFor(what, () -> {
			// Because settle runs inside the condition, the looper clock moves 50 ms on every poll
			// until the condition holds or waitFor gives up.
			settle(50);
			return condition.getAsBoolean();
		});
	}

	static void settle(long ms) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/**
	 * The controller is kept so that returnsFromTogetherRoom can walk Main through pause, stop,
	 * restart, start and resume.
	 */
	org.robolectric.android.controller.ActivityController<Main> shownMain;

	Main startMain(Intent intent) {
		shownMain = Robolectric.buildActivity(Main.class, intent).setup();
		Main main = shownMain.get();
		// setup returns before the tab strip has a page, so waiting here means every caller gets a
		// Main whose first tab is already a MainListFragment.
		await("first tab", () -> page(main) != null);
		return main;
	}

	/** Waits for the next activity of that class the given activity starts; returns its intent. */
	static Intent started(Activity from, Class<?> cls) {
		Intent[] found = new Intent[1];
		await(cls.getSimpleName(), () -> {
			Intent i;
			// Intents for other classes are consumed and dropped while searching, so they cannot
			// be found by a later call.
			while ((i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			return false;
		});
		return found[0];
	}

	static PageSlidingTabStripFragment strip(Main main) {
		return (PageSlidingTabStripFragment) main.getSupportFragmentManager().findFragmentByTag(PageSlidingTabStripFragment.TAG);
	}

	static MainListFragment page(Main main) {
		PageSlidingTabStripFragment strip = strip(main);
		// Returns null while the strip is missing or has no view yet, or when its current page is
		// some other kind of fragment.
		return strip == null || strip.getView() == null ? null
				: strip.getCurrentFragment() instanceof MainListFragment ? (MainListFragment) strip.getCurrentFragment() : null;
	}

	/** Taps a drawer section (1 conference, 2 notes, 3 file storage, 4 public notes, 5 together) and a tab of it. */
	static MainListFragment open(Main main, int section, int tab, int subMenu) {
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		ListView list = drawer.mDrawerListView;
		PageSlidingTabStripFragment old = strip(main);
		// The click passes a null view and selects the section by position, with the item id taken
		// from the drawer's adapter.
		list.performItemClick(null, section, list.getItemIdAtPosition(section));
		// Comparing with old makes the test wait for a new strip to replace the previous
		// section's, not just for any strip to exist.
		await("section " + section, () -> strip(main) != old && strip(main) != null && strip(main).getView() != null);
		((ViewPager) strip(main).getView().findViewById(R.id.pager)).setCurrentItem(tab);
		// subMenu is the number the page reports for its tab; for example, section 1, tab 0 gives
		// 301. Waiting on it makes sure the pager has really switched.
		await("tab " + subMenu, () -> page(main) != null && page(main).getSubMenu() == subMenu);
		return page(main);
	}

	static List<String> titles(MainListFragment f) {
		List<String> l = new ArrayList<>();
		// Titles are read in adapter order, so an index here is the grid position that tap and
		// context pass on.
		for (int i = 0; i < f.mTaskAdpt.getCount(); i++) l.add(f.mTaskAdpt.getItem(i).mTitle);
		return l;
	}

	static int position(MainListFragment f, String title) {
		// The index comes from a second read of the titles, taken after the wait succeeds.
		await(title + " listed", () -> titles(f).contains(title));
		return titles(f).indexOf(title);
	}

	/** Taps a grid cell (after the one-second tap guard of TaskManager). */
	static void tap(MainListFragment f, String title) {
		int pos = position(f, title);
		// The guard is passed twice over, first in looper time and then in real time below, so
		// each tap costs more than a second of wall-clock time.
		settle(1100);
		try {
			Thread.sleep(1100);   // TaskManager's tap guard reads the wall clock
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		GridView grid = ((PullToRefreshGridView) f.getView().findViewById(R.id.tasklist)).getRefreshableView();
		// The grid click uses a null view, with the position and item id from the adapter.
		grid.performItemClick(null, pos, f.mTaskAdpt.getItemId(pos));
		settle(50);
	}

	/** Chooses an entry of the cell's context menu. */
	static void context(MainListFragment f, String title, int itemId) {
		int pos = position(f, title);
		// A long press would normally supply this menu info. onContextItemSelected reads the cell
		// from getMenuInfo, so the RoboMenuItem is overridden to return it.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, f.mTaskAdpt.getItemId(pos));
		f.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		settle(50);
	}

	/** Chooses an item of Main's options menu (an ActionBarSherlock menu). */
	static void menu(Main main, int itemId) {
		// Main's handler takes ActionBarSherlock's item type, so the Robolectric item is wrapped
		// first.
		main.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(itemId)));
		settle(50);
	}

	static AlertDialog latestAlert() {
		// Only a showing alert counts. Tests call ShadowAlertDialog.reset before a repeated tap so
		// the earlier dialog is not picked up again.
		await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String room(String owner, String title, String passwd, String type, String category) throws IOException {
		String id = StubServer.addRoom(owner, groupNo, title, passwd, type, category);
		File pdf = File.createTempFile("doc", ".pdf");
		try (FileOutputStream out = new FileOutputStream(pdf)) {
			out.write("%PDF-1.4\n%%EOF\n".getBytes());
		}
		StubServer.addRoomFile(id, pdf);
		// The invitation is added only for live rooms (type "0") owned by someone else.
		if (type.equals("0") && !owner.equals(userNo))
			StubServer.addInvitation(id, owner, userNo);   // live meetings list the caller's own and invited ones
		return id;
	}

	/** Adds a room of mine and reloads the list until it shows, so the list is the server's again. */
	void reloadAfter(MainListFragment f, String marker) throws IOException {
		// The marker is a live room owned by me, so it lands in the live tab. Once it shows, the
		// list has been reloaded from the server, so missing titles mean the server removed them.
		room(userNo, marker, "", "0", "");
		EventBus.getDefault().post(new RefreshRoomListEvent());
		position(f, marker);
	}

	String otherUser() {
		// A new user is added to the current group, which needs groupNo set first.
		String no = StubServer.addUser("o" + System.nanoTime() + "@rooms.test", "Other", "pw");
		StubServer.addMember(groupNo, no, false);
		return no;
	}

	static void insertNote(long idx, String title) {
		// The 101 is the same number the notes tab reports as subMenu, and notes inserted this way
		// are listed there.
		DataManager.insertTask(idx, title, "me", "note.pdf", "2026-01-01 10:00:00", 101, 2, 0, "", false, "0", "0", "");
	}

	// ------------------------------------------------------------------ browse

	/** Each drawer section lists its own kind of task, tab by tab. */
	@Test
	public void browsesSectionsAndTabs() throws IOException {
		Main main = loginToMain();
		insertNote(11, "Local note");
		String other = otherUser();
		room(other, "Live meeting", "", "0", "");
		room(userNo, "My meeting", "", "0", "");
		room(other, "Public general", "", "1", "01");
		room(other, "Together room", "", "2", "");

		// Section 1's three tabs report 301, 302 and 303.
		MainListFragment live = open(main, 1, 0, 301);
		position(live, "Live meeting");
		// This task is written straight to the local store, and tab 302 must list it alone.
		DataManager.insertTask(13, "Entered meeting", "Other", "doc.pdf", "2026-01-01 10:00:00", 1, 1, 1, "room13", false, "0", "0", "");
		MainListFragment entered = open(main, 1, 1, 302);
		position(entered, "Entered meeting");
		assertEquals(List.of("Entered meeting"), titles(entered));
		MainListFragment mine = open(main, 1, 2, 303);
		position(mine, "My meeting");
		// The my-meetings tab must leave out the room another user owns.
		assertFalse(titles(mine).contains("Live meeting"));

		MainListFragment notes = open(main, 2, 0, 101);
		position(notes, "Local note");
		assertEquals(List.of("Local note"), titles(notes));

		MainListFragment publicAll = open(main, 4, 0, 900);
		position(publicAll, "Public general");
		MainListFragment general = open(main, 4, 1, 901);
		position(general, "Public general");
		assertEquals(List.of("Public general"), titles(general));

		MainListFragment together = open(main, 5, 0, 10000);
		position(together, "Together room");
		assertEquals(List.of("Together room"), titles(together));

		open(main, 3, 1, 404);
		// Section 3 is file storage; its strip must hold four tabs, and tab 1 reports 404.
		assertEquals(4, strip(main).mSubMenuAdapter.getCount());
	}

	// ------------------------------------------------------------------ refresh

	/** A room made after the list was loaded shows after the refresh event, and after a pull down on the grid. */
	@Test
	public void refreshShowsNewRooms() throws IOException {
		Main main = loginToMain();
		MainListFragment live = open(main, 1, 0, 301);
		room(userNo, "Second meeting", "", "0", "");
		EventBus.getDefault().post(new RefreshRoomListEvent());
		position(live, "Second meeting");
		room(userNo, "Third meeting", "", "0", "");
		PullToRefreshGridView pull = (PullToRefreshGridView) live.getView().findViewById(R.id.tasklist);
		// The drag goes down at y 0, moves through 20, 60 and 2000, and comes up at 2000, with
		// events 10 ms apart. This long drag must refresh the grid so that the third room shows.
		float[] ys = { 0, 20, 60, 2000, 2000 };
		int[] actions = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE,
				android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			pull.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 10, actions[i], 10, ys[i], 0));
		position(live, "Third meeting");
	}

	// ------------------------------------------------------------------ open

	/** A secret live room asks for its password (a wrong one is refused), then downloads its file. */
	@Test
	public void opensSecretLiveRoomWithPassword() throws IOException {
		Main main = loginToMain();
		// The password is "ABC1" and the test later enters "abc1" successfully, so lower case must
		// be accepted.
		room(otherUser(), "Secret meeting", "ABC1", "0", "");
		MainListFragment live = open(main, 1, 0, 301);
		tap(live, "Secret meeting");
		AlertDialog ask = latestAlert();
		findEdit(ask).setText("wrong");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		// After the refusal, no activity may have been started.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Resetting makes latestAlert wait for the new password dialog instead of the old one.
		ShadowAlertDialog.reset();
		tap(live, "Secret meeting");
		ask = latestAlert();
		findEdit(ask).setText("abc1");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(main, DownActivity.class);
		// After entry, roomFileList must hold one file, which is the room's single PDF.
		assertEquals(1, Utils.mApps.roomFileList.size());
	}

	static EditText findEdit(AlertDialog d) {
		View root = d.getWindow().getDecorView();
		List<View> all = new ArrayList<>();
		all.add(root);
		// A breadth-first walk: the list grows while it is scanned, and the index loop visits each
		// view once. The first EditText found is returned.
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) instanceof android.view.ViewGroup)
				for (int c = 0; c < ((android.view.ViewGroup) all.get(i)).getChildCount(); c++)
					all.add(((android.view.ViewGroup) all.get(i)).getChildAt(c));
		for (View v : all) if (v instanceof EditText) return (EditText) v;
		throw new AssertionError("no input in dialog");
	}

	/** A local note opens in the viewer. */
	@Test
	public void opensNoteInViewer() {
		Main main = loginToMain();
		insertNote(12, "Open note");
		MainListFragment notes = open(main, 2, 0, 101);
		tap(notes, "Open note");
		Intent viewer = started(main, ViewerActivity.class);
		// Opening the note must set selectTaskIdx to its idx and leave isViwerMode false.
		assertEquals(12, Utils.mApps.selectTaskIdx);
		assertFalse(Utils.mApps.isViwerMode);
	}

	// ------------------------------------------------------------------ connect code

	/** Main's connect-code dialog and a wenote:// link enter the room; an empty code is refused. */
	@Test
	public void entersRoomByConnectCode() throws IOException {
		Main main = loginToMain();
		String id = room(otherUser(), "Coded meeting", "", "0", "");
		open(main, 1, 0, 301);
		menu(main, R.id.menu_gotoroom);
		AlertDialog code = (AlertDialog) dialog(main, "DiretConnectRoomDialog");
		// OK with no code gives the toast. The dialog is looked up again before the code is typed.
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals(main.getString(R.string.alert_input_connect_code), ShadowToast.getTextOfLatestToast());
		code = (AlertDialog) dialog(main, "DiretConnectRoomDialog");
		((EditText) code.findViewById(R.id.inputCode)).setText(id.substring(0, 8));
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(main, DownActivity.class);

		// A second Main built from a link with the same eight-character code must also start
		// DownActivity.
		Intent link = new Intent(main, Main.class).setData(Uri.parse("wenote://invite.user.room?connectCode=" + id.substring(0, 8)));
		Main linked = startMain(link);
		started(linked, DownActivity.class);
	}

	/** A guest on Welcome types a connect code and a name and enters the room. */
	@Test
	public void guestEntersRoomByConnectCodeOnWelcome() throws IOException {
		// No one logs in here. groupNo and userNo are set directly so that room and otherUser
		// work, and the room's owner is a new member of that group.
		groupNo = StubServer.addGroup("gw" + System.nanoTime(), "Guest group", "29991231");
		userNo = otherUser();
		String id = room(userNo, "Guest meeting", "", "0", "");
		Welcome welcome = startAtServer();
		await("login splash gone", () -> welcome.findViewById(R.id.login_splash).getVisibility() != View.VISIBLE);
		((EditText) welcome.findViewById(R.id.inputDirectCode)).setText(id.substring(0, 8));
		// btnGo takes the code typed on Welcome and opens the dialog that asks for the guest's
		// name.
		welcome.findViewById(R.id.btnGo).performClick();
		AlertDialog code = (AlertDialog) dialog(welcome, "DiretConnectRoomDialog");
		((EditText) code.findViewById(R.id.inputName)).setText("Guest");
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(welcome, DownActivity.class);
		assertEquals("Guest", Utils.mApps.guestName);
	}

	// ------------------------------------------------------------------ create

	/** A meeting made in ActivityNew goes through UploadActivity to the server and opens the viewer. */
	@Test
	public void createsMeeting() {
		Main main = loginToMain();
		open(main, 1, 2, 303);
		menu(main, R.id.menu_new);
		Intent newIntent = started(main, ActivityNew.class);
		// Robolectric only records started intents, so the test builds ActivityNew itself from the
		// intent Main sent.
		ActivityNew form = Robolectric.buildActivity(ActivityNew.class, newIntent).setup().get();
		((EditText) form.findViewById(R.id.edit_title)).setText("Created meeting");
		form.findViewById(R.id.btnCreate).performClick();
		await("form closed", form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// The form's result goes back to Main with the intent that started it. Main then starts
		// UploadActivity, which in turn starts the viewer.
		shadowOf(main).receiveResult(newIntent, Activity.RESULT_OK, null);
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, started(main, UploadActivity.class)).setup().get();
		started(upload, ViewerActivity.class);
		EventBus.getDefault().post(new RefreshRoomListEvent());
		position(page(main), "Created meeting");
	}

	// ------------------------------------------------------------------ rename and delete

	/** A note is renamed (an empty name is refused), deleted by its context menu, and several in edit mode. */
	@Test
	public void renamesAndDeletesNotes() {
		Main main = loginToMain();
		insertNote(21, "Old name");
		insertNote(22, "Gone one");
		insertNote(23, "Gone two");
		MainListFragment notes = open(main, 2, 0, 101);

		context(notes, "Old name", R.id.menu_rename);
		AlertDialog rename = latestAlert();
		((EditText) rename.findViewById(R.id.input)).setText("   ");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals(main.getString(R.string.alert_input_name_for_rename, main.getString(R.string.note)), ShadowToast.getTextOfLatestToast());
		assertEquals("Old name", DataManager.getTask(21).task_title);

		context(notes, "Old name", R.id.menu_rename);
		rename = latestAlert();
		((EditText) rename.findViewById(R.id.input)).setText("New name");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		position(notes, "New name");
		assertEquals("New name", DataManager.getTask(21).task_title);

		context(notes, "New name", R.id.menu_delete);
		assertFalse(titles(notes).contains("New name"));
		assertNull(DataManager.getTask(21));

		// In edit mode a tap selects a cell instead of opening it, and DeleteSelectTask removes
		// both selected notes. The list is then empty because "New name" was already deleted.
		menu(main, R.id.menu_edit);
		tap(notes, "Gone one");
		tap(notes, "Gone two");
		notes.DeleteSelectTask();
		assertEquals(List.of(), titles(notes));
		assertNull(DataManager.getTask(22));
	}

	/** A room is deleted only by its owner (after a confirmation); another's room is refused. */
	@Test
	public void deletesOnlyOwnRooms() throws IOException {
		Main main = loginToMain();
		room(otherUser(), "Foreign meeting", "", "0", "");
		room(userNo, "Own meeting", "", "0", "");
		MainListFragment live = open(main, 1, 0, 301);

		context(live, "Foreign meeting", R.id.menu_delete);
		// Deleting another user's room must give this toast and keep the room listed.
		assertEquals(main.getString(R.string.alert_can_delete_ownership_data, main.getString(R.string.conference_or_lecture)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(titles(live).contains("Foreign meeting"));

		context(live, "Own meeting", R.id.menu_delete);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("own room gone", () -> !titles(live).contains("Own meeting"));
		// A reload from the server confirms the deletion was made there and not just in the list.
		reloadAfter(live, "Marker meeting");
		assertTrue(titles(live).contains("Foreign meeting"));
		assertFalse(titles(live).contains("Own meeting"));
	}

	/** A group admin (conference_delete permission) deletes another member's room. */
	@Test
	public void adminDeletesOthersRoom() throws IOException {
		Main main = loginToMain(true);
		room(otherUser(), "Member meeting", "", "0", "");
		MainListFragment live = open(main, 1, 0, 301);
		// Before deleting, the test waits until the app's permissions report avConferenceDelete.
		await("permissions", () -> Utils.mApps.permissions != null && Utils.mApps.permissions.avConferenceDelete());
		context(live, "Member meeting", R.id.menu_delete);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("member room gone", () -> !titles(live).contains("Member meeting"));
		reloadAfter(live, "Marker meeting");
		assertFalse(titles(live).contains("Member meeting"));
	}

	// ------------------------------------------------------------------ public note

	/** A public note opens for viewing, for viewing together, and its owner deletes it. */
	@Test
	public void publicNoteViewTogetherAndDelete() throws IOException {
		Main main = loginToMain();
		room(userNo, "My public note", "", "1", "01");
		MainListFragment all = open(main, 4, 0, 900);

		tap(all, "My public note");
		// The public note's dialog items are view (0), view together (1) and delete (2), which
		// asks for a confirmation. The extra's spelling is the one the code reads.
		shadowOf(latestAlert()).clickOnItem(0);
		Intent view = started(main, DownActivity.class);
		assertFalse(view.getBooleanExtra("isCreateViewTogethre", false));

		ShadowAlertDialog.reset();
		tap(all, "My public note");
		shadowOf(latestAlert()).clickOnItem(1);
		Intent together = started(main, DownActivity.class);
		assertTrue(together.getBooleanExtra("isCreateViewTogethre", false));

		ShadowAlertDialog.reset();
		tap(all, "My public note");
		shadowOf(latestAlert()).clickOnItem(2);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("public note gone", () -> !titles(all).contains("My public note"));
	}

	/** A together room opened from Shared note and left: Main reloads the section's tabs as it comes back. */
	@Test
	public void returnsFromTogetherRoom() throws Exception {
		Main main = loginToMain();
		// A together room (type "2") gets both a PDF and a FilesFixture recording as its files.
		String id = StubServer.addRoom(otherUser(), groupNo, "Together room", "", "2", "");
		File dir = java.nio.file.Files.createTempDirectory("together").toFile();
		StubServer.addRoomFile(id, FilesFixture.pdf(dir, "doc.pdf"));
		StubServer.addRoomFile(id, FilesFixture.recording(dir));
		MainListFragment together = open(main, 5, 0, 10000);
		tap(together, "Together room");
		// Every media source reports 60000 ms as its duration, so the player has media info when
		// the viewer loads the recording.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		DownActivity down = Robolectric.buildActivity(DownActivity.class, started(main, DownActivity.class)).setup().get();
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, started(down, ViewerActivity.class)).setup().get();
		await("room joined", () -> inRoom(viewer.mDocManager, userNo));
		// Back asks for a confirmation, and OK leaves the room and finishes the viewer.
		viewer.onBackPressed();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("left", viewer::isFinishing);

		// Main's controller is walked back to the foreground, and the tab must come back showing
		// the room.
		shownMain.pause().stop().restart().start().resume();
		settle(1000);
		await("tab 10000", () -> page(main) != null && page(main).getSubMenu() == 10000);
		position(page(main), "Together room");
	}

	// ------------------------------------------------------------------ publish a recording

	/** A recording is published as a public note under a category (a blank title is refused first). */
	@Test
	public void publishesRecordingAsPublicNote() throws IOException {
		Main main = loginToMain();
		// The folder is named after task idx 41 and receives three small files.
		File dir = new File(Utils.mApps.HOME_PATH + "/41");
		dir.mkdirs();
		for (String name : new String[] { "rec.pdf", "sound.mp4", "packet.dat" })
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				out.write(("%PDF-1.4 " + name).getBytes());
			}
		DataManager.insertTask(41, "My recording", userName, "rec.pdf", "2026-01-01 10:00:00", 404, 5, 2, "", false, "0", "0", "");
		MainListFragment records = open(main, 3, 1, 404);
		tap(records, "My recording");
		// Item 1 opens the publish dialog. A blank title is refused with the alert_input_subject
		// toast.
		shadowOf(latestAlert()).clickOnItem(1);
		AlertDialog publish = (AlertDialog) dialog(main, "UploadRecDialogFragment");
		publish.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals(main.getString(R.string.alert_input_subject), ShadowToast.getTextOfLatestToast());

		ShadowAlertDialog.reset();
		((EditText) publish.findViewById(R.id.edit_title)).setText("Published recording");
		// The category picker is an alert, and its first item is chosen. upc is set once the
		// upload starts, and then tab 901 must list the published recording.
		publish.findViewById(R.id.txt_category).performClick();
		shadowOf(latestAlert()).clickOnItem(0);
		publish.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("upload", () -> records.upc != null);
		MainListFragment general = open(main, 4, 1, 901);
		position(general, "Published recording");
	}

	// ------------------------------------------------------------------ local store

	/** Tasks and contents written to the local store are there again after a restart of Main. */
	@Test
	public void localStoreSurvivesRestart() {
		Main first = loginToMain();
		insertNote(31, "Kept note");
		// A content row is stored for task 31 before the task is renamed.
		DataManager.insertContentDB(31, 7, 1, 1, 2, 3, 4, "note.pdf", 0, false);
		DataManager.updateTaskName(31, "Kept note renamed");
		first.finish();

		// The in-memory task list is cleared, so the new Main can only get its tasks from the
		// store.
		Utils.mApps.tasklist.clear();
		Main again = startMain(new Intent(Utils.mApps, Main.class));
		MainListFragment notes = open(again, 2, 0, 101);
		position(notes, "Kept note renamed");
		// The database file is opened directly, and the content row count for task 31 must be "1".
		com.zalleria.powwow.android.util.DBManager db = new com.zalleria.powwow.android.util.DBManager(Utils.mApps, "datadb.db3");
		assertTrue(db.Query("select count(*) from [tbl_content] where [content_task]=31;"));
		assertEquals("1", db.GetData(0));
		db.close();
	}
}
