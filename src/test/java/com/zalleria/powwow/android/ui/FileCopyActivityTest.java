/*
 * Tests FileCopyActivity, which takes files sent by other apps through VIEW or SEND_MULTIPLE
 * intents and offers a chooser dialog. Item 0 of the chooser views the file and item 2 makes a
 * note. Viewing copies the file into HOME_PATH, records it as selectedFile and starts
 * FileViewerActivity, while an unsupported kind yields a toast and no copy. Several images are
 * merged into one PDF that goes to Welcome through selectedFiles.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FileCopyActivityTest extends AppTest {

	/** A PDF another app asks to VIEW is copied home and, on "view", opened in the viewer. */
	@Test
	public void viewsDocumentFromAnotherApp() throws Exception {
		File doc = FilesFixture.pdf(new File(Utils.mApps.getCacheDir(), "other-app"), "shared-view.pdf");
		// A different file of the same name already sits in HOME_PATH, so the copy must replace
		// it.
		FilesFixture.text(new File(Utils.mApps.HOME_PATH), "shared-view.pdf", "an older file of that name");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc));
		FileCopyActivity copy = Robolectric.buildActivity(FileCopyActivity.class, view).setup().get();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(0);                                    // view the file
		Intent next = shadowOf(copy).getNextStartedActivity();
		assertEquals(FileViewerActivity.class.getName(), next.getComponent().getClassName());
		File home = new File(Utils.mApps.HOME_PATH, "shared-view.pdf");
		// Matching lengths show that the older text file was overwritten.
		assertTrue(home.length() == doc.length());
		assertEquals(home.getAbsolutePath(), Utils.mApps.selectedFile);
	}

	/** A kind of document this build cannot use (HWP) is refused with a message and opens nothing. */
	@Test
	public void refusesUnsupportedFile() throws Exception {
		File hwp = FilesFixture.text(new File(Utils.mApps.getCacheDir(), "other-app"), "form.hwp", "HWP Document File");
		FileCopyActivity copy = Robolectric.buildActivity(FileCopyActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(hwp))).setup().get();
		// Choosing to view the HWP file ends in a toast, with nothing started and nothing copied.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Utils.getString(R.string.error_not_supported_file), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(copy).getNextStartedActivity());
		assertFalse(new File(Utils.mApps.HOME_PATH, "form.hwp").exists());
	}

	/** Several shared images become one PDF, handed to a new note. */
	@Test
	public void sharedImagesBecomeOnePdfForANote() throws Exception {
		File dir = new File(Utils.mApps.getCacheDir(), "gallery");
		ArrayList<Parcelable> images = new ArrayList<Parcelable>();
		// The two images differ only in their fill colour and become the two pages checked below.
		images.add(Uri.fromFile(FilesFixture.png(dir, "a.png", 0xffff0000)));
		images.add(Uri.fromFile(FilesFixture.png(dir, "b.png", 0xff0000ff)));
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
		FileCopyActivity copy = Robolectric.buildActivity(FileCopyActivity.class, send).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);  // make a note
		Intent next = shadowOf(copy).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		// Welcome is expected to receive RequestCode 2.
		assertEquals(2, next.getIntExtra("RequestCode", 0));
		assertEquals(1, Utils.mApps.selectedFiles.size());
		File pdf = new File(Utils.mApps.selectedFiles.get(0));
		assertTrue(pdf.getName().endsWith(".pdf") && pdf.length() > 0);
		// The merged PDF has one page per shared image, 2 in all.
		assertEquals(2, new com.lowagie.text.pdf.PdfReader(pdf.getAbsolutePath()).getNumberOfPages());
	}
}
