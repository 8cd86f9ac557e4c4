/*
 * Drives the note-creation upload path from start to finish. A local text file goes through the
 * shared picked-items singleton into the app's file list. UploadActivity is then started with the
 * note type, and the test waits until it hands off to the viewer. Last, it checks the converted
 * PDF in the selected task's data folder.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UploadActivityTest extends AppTest {

	/** A picked text document is converted to PDF by the converter before the new note opens. */
	@Test
	public void noteConvertsTextDocumentToPdf() throws Exception {
		startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		File txt = FilesFixture.text(new File(Utils.mApps.getCacheDir(), "convert"), "agenda.txt", "1. files\n2. rooms");
		SelectedItemsManager picked = SelectedItemsManager.getInstance();
		// Emptying the shared selection first means only the file picked below goes into the list
		// that makeFileList builds.
		picked.setSelectedItems(new HashMap<Integer, HashMap<String, SelectedItem>>());
		picked.select(0, SelectedItemsManager.Type.LOCAl_FILE, txt.getAbsolutePath(), true);
		Utils.mApps.fileList = new ArrayList<FileInfoN>();
		picked.makeFileList(Utils.mApps.fileList);
		Utils.mApps.conferenceName = "Converted note";

		Intent intent = new Intent();
		UploadActivity.setType(intent, UploadActivity.TYPE_NOTE);
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();

		waitFor("viewer", () -> DownActivityTest.peek(upload, ViewerActivity.class) != null);
		File pdf = new File(Utils.getDataPath(Utils.mApps.selectTaskIdx), "agenda.pdf");
		// ISO-8859-1 maps each byte to one char, so the binary PDF body cannot disturb the check
		// on its "%PDF-" header.
		assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF-"));
		assertTrue(Utils.mApps.getTask(Utils.mApps.selectTaskIdx) != null);
	}
}
