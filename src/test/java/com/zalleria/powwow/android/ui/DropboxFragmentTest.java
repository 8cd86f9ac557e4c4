/*
 * Tests the Dropbox tab of the file storage screen through the whole cycle: linking, browsing into
 * a folder, exporting a file into HOME_PATH and unlinking. The tab lists the local folder named by
 * the `dropbox.root` system property, which is set before the app starts. Linking and unlinking go
 * through the same menu item on Main, and the tab's connect panel shows only while it is unlinked.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DropboxFragmentTest extends AppTest {

	/** In the file storage's Dropbox tab, link, open a folder, export a file into the app, unlink. */
	@Test
	public void linkBrowseExportUnlink() throws Exception {
		File dropbox = new File(Utils.mApps.getCacheDir(), "dropbox-export");
		File remote = FilesFixture.pdf(new File(dropbox, "Work"), "report.pdf");
		System.setProperty("dropbox.root", dropbox.getAbsolutePath());
		// The property is set first so the tab reads the prepared folder.
		startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		Main main = FilesFixture.fileStorage();
		// Tab index 2 of Main's file storage is the Dropbox fragment.
		DropboxFragment box = (DropboxFragment) FilesFixture.tab(main, 2);
		View connect = box.getView().findViewById(R.id.layConnect);
		assertEquals(View.VISIBLE, connect.getVisibility());

		// menu_online links here while unlinked; the same id unlinks later in this test.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menu_online, 0, 0, "connect"));
		box.onResume();                                             // back from the sign-in page
		assertTrue(box.isLogin());
		assertEquals(View.GONE, connect.getVisibility());
		ListView rows = ((PullToRefreshListView) box.getView().findViewById(R.id.listFiles)).getRefreshableView();
		waitFor("root", () -> FilesFixture.row(rows, "Work") >= 0);
		shadowOf(rows).performItemClick(FilesFixture.row(rows, "Work"));
		waitFor("Work", () -> FilesFixture.row(rows, "report.pdf") >= 0);
		shadowOf(rows).performItemClick(FilesFixture.row(rows, "report.pdf"));
		// Clicking a file asks for confirmation; the positive button starts the export into
		// HOME_PATH.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File exported = new File(Utils.mApps.HOME_PATH, "report.pdf");
		// The test waits until the exported size matches, then compares every byte.
		waitFor("export", () -> exported.length() == remote.length());
		assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(exported.toPath()));

		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menu_online, 0, 0, "disconnect"));
		assertFalse(box.isLogin());
		assertEquals(View.VISIBLE, connect.getVisibility());
		// Unlinking must also remove the stored ACCESS_KEY from the "prefs" preferences.
		assertNull(Utils.mApps.getSharedPreferences("prefs", 0).getString("ACCESS_KEY", null));
	}
}
