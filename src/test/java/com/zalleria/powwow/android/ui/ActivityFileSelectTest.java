/*
 * Tests the file picker ActivityFileSelect: picking from home files and a Dropbox folder, stepping
 * back out of folders, and refusing a file over the size limit. FilesFixture creates the files and
 * finds pager pages and list rows, where a row index below zero means not yet listed. The Dropbox
 * page reads the folder named by the `dropbox.root` system property, so that property is set
 * before each picker is built. Selections are held in the SelectedItemsManager singleton and come
 * back through the result intent.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.file.FileListFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ActivityFileSelectTest extends AppTest {

	/** A file from my files and one from a Dropbox folder come back as the picker's result. */
	@Test
	public void picksFromMyFilesAndDropbox() throws Exception {
		// Placed in the home path so it shows up on the first page, the list of my files.
		FilesFixture.text(new File(Utils.getHomePath()), "pick-notes.txt", "hello");
		File dropbox = new File(Utils.mApps.getCacheDir(), "dropbox-pick");
		FilesFixture.pdf(new File(dropbox, "Docs"), "slides.pdf");
		// Set before building the activity so the Dropbox page lists this local folder.
		System.setProperty("dropbox.root", dropbox.getAbsolutePath());

		Intent intent = new Intent();
		// With Dropbox enabled, page 3 of the pager is read as a DropboxFragment below.
		ActivityFileSelect.putUseDropbox(intent, true);
		ActivityController<ActivityFileSelect> controller = Robolectric.buildActivity(ActivityFileSelect.class, intent).setup();
		ActivityFileSelect picker = controller.get();
		FilesSelectFragment strip = (FilesSelectFragment) picker.getSupportFragmentManager().findFragmentByTag(FilesSelectFragment.TAG);
		ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);

		FileListFragment mine = (FileListFragment) FilesFixture.page(pager, strip, 0);
		// Rows load asynchronously, so the test waits until the file is listed before clicking it.
		waitFor("my files", () -> FilesFixture.row(mine.getListView(), "pick-notes.txt") >= 0);
		shadowOf(mine.getListView()).performItemClick(FilesFixture.row(mine.getListView(), "pick-notes.txt"));

		DropboxFragment box = (DropboxFragment) FilesFixture.page(pager, strip, 3);
		assertFalse(box.isLogin());
		picker.findViewById(R.id.layConnect).performClick();          // link: the sign-in stand-in answers at once
		// A pause and resume drive onResume, where the fragment picks up that it is linked.
		controller.pause().resume();
		assertTrue(box.isLogin());
		ListView rows = ((PullToRefreshListView) box.getView().findViewById(R.id.listFiles)).getRefreshableView();
		waitFor("dropbox root", () -> FilesFixture.row(rows, "Docs") >= 0);
		shadowOf(rows).performItemClick(FilesFixture.row(rows, "Docs"));
		waitFor("Docs folder", () -> FilesFixture.row(rows, "slides.pdf") >= 0);
		shadowOf(rows).performItemClick(FilesFixture.row(rows, "slides.pdf"));

		picker.findViewById(R.id.btnSelect).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Set<String> picked = new HashSet<String>();
		// Selections are grouped by page; the union of their keys mixes Dropbox paths relative to
		// its root, such as `/Docs/slides.pdf`, with absolute local paths.
		for (HashMap<String, SelectedItem> page : ActivityFileSelect.getSelectedFiles(shadowOf(picker).getResultIntent()).values())
			picked.addAll(page.keySet());
		assertEquals(2, picked.size());
		assertTrue(picked.contains("/Docs/slides.pdf"));
		assertTrue(picked.contains(new File(Utils.getHomePath(), "pick-notes.txt").getAbsolutePath()));
	}

	/** Back first climbs out of a Dropbox folder; at the top it cancels and the caller's selection stays as it was. */
	@Test
	public void backClimbsDropboxThenCancelsKeepingSelection() throws Exception {
		Utils.makeHomePath();                                      // as the app's start does
		File dropbox = new File(Utils.mApps.getCacheDir(), "dropbox-back");
		FilesFixture.pdf(new File(dropbox, "Inner"), "deep.pdf");
		System.setProperty("dropbox.root", dropbox.getAbsolutePath());
		// The manager starts from an empty map and gets one earlier pick, so the count is 1 before
		// the picker opens.
		HashMap<Integer, HashMap<String, SelectedItem>> before = new HashMap<Integer, HashMap<String, SelectedItem>>();
		SelectedItemsManager.getInstance().setSelectedItems(before);
		SelectedItemsManager.getInstance().select(0, SelectedItemsManager.Type.LOCAl_FILE, "/kept/earlier.pdf", true);
		Intent intent = new Intent();
		ActivityFileSelect.putUseDropbox(intent, true);
		// Hands the caller's current selection to the picker through the intent.
		ActivityFileSelect.setSelectedFiles(intent, SelectedItemsManager.getInstance().getSelectedItems());
		ActivityController<ActivityFileSelect> controller = Robolectric.buildActivity(ActivityFileSelect.class, intent).setup();
		ActivityFileSelect picker = controller.get();
		FilesSelectFragment strip = (FilesSelectFragment) picker.getSupportFragmentManager().findFragmentByTag(FilesSelectFragment.TAG);
		DropboxFragment box = (DropboxFragment) FilesFixture.page((ViewPager) picker.findViewById(R.id.pager), strip, 3);
		// Links only when the fragment is not already linked.
		if (!box.isLogin()) {
			picker.findViewById(R.id.layConnect).performClick();
			controller.pause().resume();
		}
		ListView rows = ((PullToRefreshListView) box.getView().findViewById(R.id.listFiles)).getRefreshableView();
		waitFor("root", () -> FilesFixture.row(rows, "Inner") >= 0);
		shadowOf(rows).performItemClick(FilesFixture.row(rows, "Inner"));
		waitFor("Inner", () -> FilesFixture.row(rows, "deep.pdf") >= 0);
		shadowOf(rows).performItemClick(FilesFixture.row(rows, "deep.pdf"));
		// The count is 2: the earlier local pick plus deep.pdf.
		assertEquals(2, SelectedItemsManager.getInstance().getCount());

		// The first back only climbs from Inner to the root and leaves the picker open.
		picker.onBackPressed();
		waitFor("back at root", () -> FilesFixture.row(rows, "Inner") >= 0);
		assertFalse(picker.isFinishing());
		// At the root, back finishes the picker with RESULT_CANCELED, deep.pdf is dropped and the
		// earlier pick remains, so the count is 1.
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertEquals(1, SelectedItemsManager.getInstance().getCount());
		assertTrue(SelectedItemsManager.getInstance().isSelected(0, SelectedItemsManager.Type.LOCAl_FILE, "/kept/earlier.pdf"));
	}

	/** A document over the size limit is refused with a message and stays unpicked. */
	@Test
	public void refusesFileOverSizeLimit() throws Exception {
		File big = new File(Utils.getHomePath(), "too-big.txt");
		big.getParentFile().mkdirs();
		// setLength makes the file one byte over the limit without the test writing any content.
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(Utils.mApps.getMaxRoomFileSizeOthers() + 1L); }
		// A plain intent carries no Dropbox option; only page 0 is used.
		ActivityFileSelect picker = Robolectric.buildActivity(ActivityFileSelect.class, new Intent()).setup().get();
		FilesSelectFragment strip = (FilesSelectFragment) picker.getSupportFragmentManager().findFragmentByTag(FilesSelectFragment.TAG);
		FileListFragment mine = (FileListFragment) FilesFixture.page((ViewPager) picker.findViewById(R.id.pager), strip, 0);
		waitFor("my files", () -> FilesFixture.row(mine.getListView(), "too-big.txt") >= 0);
		shadowOf(mine.getListView()).performItemClick(FilesFixture.row(mine.getListView(), "too-big.txt"));
		// Any nonempty toast counts as the refusal message.
		assertTrue(ShadowToast.getTextOfLatestToast().toString().length() > 0);
		assertEquals(0, SelectedItemsManager.getInstance().getCount());
	}
}
