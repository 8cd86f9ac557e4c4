package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewerActivityTest extends AppTest {

	static int seq = 0;

	/** A PDF of n pages in the test's temp folder. */
	static File pdf(String name, int pages) throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + "-" + name);
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(file));
		doc.open();
		for (int i = 0; i < pages; i++) {
			if (i > 0)
				doc.newPage();
			doc.add(new Paragraph("page " + (i + 1)));
		}
		doc.close();
		File named = new File(file.getParentFile(), System.nanoTime() + "/" + name);
		named.getParentFile().mkdirs();
		file.renameTo(named);
		return named;
	}

	/** Logs in as this user the way a login reply does. */
	static void loginAs(String email, String userNo, String name) {
		Utils.mApps.isGuestLogin = false;
		Utils.mApps.setUserId(email);
		Utils.mApps.loginres.userno = userNo;
		Utils.mApps.loginres.username = name;
	}

	/**
	 * Enters the room as the app does: RoomManager asks for the room by its connect code and its
	 * files, DownActivity downloads them and starts the viewer.
	 */
	static ViewerActivity enterRoom(Welcome host, String roomId) {
		RoomManager rooms = new RoomManager(host, null, new ConcurrentHashMap<Long, DataTask>());
		rooms.enterConference(roomId.substring(0, 8));
		Intent[] next = new Intent[1];
		waitFor("download screen", () -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
		DownActivity down = Robolectric.buildActivity(DownActivity.class, next[0]).setup().get();
		waitFor("viewer start", () -> (next[0] = shadowOf(down).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(ViewerActivity.class, next[0]).setup().get();
	}

	/** C1: a room's PDF opens in the viewer with its pages; the navigation buttons page through it. */
	@Test
	public void opensRoomDocumentAndPagesThrough() throws Exception {
		Welcome host = startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		int n = ++seq;
		String email = "viewer" + n + "@t.example";
		String userNo = StubServer.addUser(email, "Viewer " + n, "pw");
		String roomId = StubServer.addRoom(userNo, "0", "Room " + n, "", "0", "1");
		StubServer.addRoomFile(roomId, pdf("doc.pdf", 3));
		loginAs(email, userNo, "Viewer " + n);

		ViewerActivity viewer = enterRoom(host, roomId);
		assertEquals(3, viewer.maxpage);
		assertEquals(0, viewer.mDocView.getDisplayedViewIndex());
		viewer.findViewById(R.id.btnNaviRight).performClick();
		waitFor("page 2", () -> viewer.mDocView.getDisplayedViewIndex() == 1);
	}
}
