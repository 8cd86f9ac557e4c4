/*
 * Exercises FileListFragment in Main's file storage screen. Tab 0, my files, lists PDFs created in
 * the home path: tapping one starts FileViewerActivity and records the file in
 * Utils.mApps.selectedFile, and the context menu's delete removes both the file and its row. Tab
 * 3, device storage, is walked up through ".." rows to the top and into tmp, and Back is checked
 * at each level. A PDF encrypted with OpenPDF shows that the viewer asks for the password before
 * it shows pages. Each test first waits for server info and only then creates files or opens
 * screens.
 */
package com.zalleria.powwow.android.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.ui.FileViewerActivity;
import com.zalleria.powwow.android.ui.FilesFixture;
import com.zalleria.powwow.android.ui.Main;
import com.zalleria.powwow.android.util.Utils;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileListFragmentTest extends AppTest {

	/** My files lists the documents at home; a tap opens one in the viewer, the context menu deletes one. */
	@Test
	public void opensAndDeletesMyFiles() throws Exception {
		startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		File home = new File(Utils.getHomePath());
		File keep = FilesFixture.pdf(home, "browse-keep.pdf"), drop = FilesFixture.pdf(home, "browse-drop.pdf");
		Main main = FilesFixture.fileStorage();
		FileListFragment mine = (FileListFragment) FilesFixture.tab(main, 0);
		ListView list = mine.getListView();
		// FilesFixture.row gives a name's position in the list, and -1 once the name is gone, as
		// the delete check shows. Both rows must be listed before any tap.
		waitFor("my files", () -> FilesFixture.row(list, "browse-drop.pdf") >= 0 && FilesFixture.row(list, "browse-keep.pdf") >= 0);

		shadowOf(list).performItemClick(FilesFixture.row(list, "browse-keep.pdf"));
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// Opening a file records its absolute path in shared state as well as starting the viewer.
		assertEquals(keep.getAbsolutePath(), Utils.mApps.selectedFile);

		// The row is fixed before the menu item is built, because the anonymous class can capture
		// only a final value.
		final int at = FilesFixture.row(list, "browse-drop.pdf");
		// The menu item is subclassed so that getMenuInfo reports the row's view, with both its
		// position and its id set to the row index. onContextItemSelected returns true when it
		// handles delete.
		assertTrue(mine.onContextItemSelected(new RoboMenuItem(R.id.menu_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(at), at, at);
			}
		}));
		assertFalse(drop.exists());
		assertEquals(-1, FilesFixture.row(list, "browse-drop.pdf"));
	}

	/** Device storage goes up to the root and into a folder there; Back comes up again, then leaves the list. */
	@Test
	public void deviceStorageBackStopsAtTheRoot() throws Exception {
		startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		FileListFragment device = (FileListFragment) FilesFixture.tab(FilesFixture.fileStorage(), 3);
		ListView list = device.getListView();
		waitFor("device storage", () -> FilesFixture.row(list, "..") >= 0);
		// The loop climbs while a ".." row exists. After each tap it waits until the first item is
		// a different object from the ".." entry it tapped, which shows that the listing was
		// refilled. It stops at the top level, where no ".." row is listed.
		while (FilesFixture.row(list, "..") >= 0) {
			Object up = list.getItemAtPosition(FilesFixture.row(list, ".."));
			shadowOf(list).performItemClick(FilesFixture.row(list, ".."));
			waitFor("one level up", () -> list.getCount() > 0 && list.getItemAtPosition(0) != up);
		}
		// From the top level the test enters tmp, so there is exactly one level to come back up.
		shadowOf(list).performItemClick(FilesFixture.row(list, "tmp"));
		// The first Back goes up from tmp and reports the press as handled. At the top level Back
		// returns false, and it keeps returning false when pressed again.
		assertTrue(device.onBackPressed());
		assertFalse(device.onBackPressed());
		assertFalse(device.onBackPressed());
	}

	/** A password-protected document from my files asks for its password, then shows its pages. */
	@Test
	public void opensPasswordProtectedFile() throws Exception {
		startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		PdfReader plain = new PdfReader(FilesFixture.pdf(new File(Utils.getHomePath()), "plain.pdf").getPath());
		// The page count is read from the plain copy, so the viewer's "1 / n" label can be
		// compared with it.
		int pages = plain.getNumberOfPages();
		PdfStamper locked = new PdfStamper(plain, new FileOutputStream(new File(Utils.getHomePath(), "locked.pdf")));
		// "secret" is the user password that opens the file and "owner" is the owner password;
		// printing is allowed and standard 128-bit encryption is used.
		locked.setEncryption("secret".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
		// The locked file is complete only after close, so it must happen before the list is
		// loaded.
		locked.close();
		Main main = FilesFixture.fileStorage();
		ListView list = ((FileListFragment) FilesFixture.tab(main, 0)).getListView();
		waitFor("my files", () -> FilesFixture.row(list, "locked.pdf") >= 0);
		shadowOf(list).performItemClick(FilesFixture.row(list, "locked.pdf"));
		FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The password prompt is recognised as the latest alert whose whole view is a single
		// EditText.
		waitFor("password asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("secret");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With pages equal to 3, for example, the label must read "1 / 3", which shows that the
		// file was decrypted and its first page opened.
		waitFor("pages shown", () -> ("1 / " + pages).equals(((TextView) viewer.findViewById(R.id.current_page)).getText().toString()));
	}
}
