/*
 * Tests DownActivity, which RoomManager.enterConference starts from Welcome to fetch a room's
 * files before the viewer opens. Each test seeds StubServer with a user, group and room plus its
 * files. Because Robolectric does not start the next activity itself, the test builds DownActivity
 * from the intent Welcome started. In the first test powwow.pow is an 8-byte little-endian header
 * of two int lengths followed by both parts. For example, "ink-packets" and "sound-bytes" are 11
 * bytes each, making 8+11+11 = 30 bytes, and the split parts must land in packet.dat and
 * sound.mp4.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownActivityTest extends AppTest {

	/** Entering a recorded room downloads its files, splits powwow.pow, then opens the viewer. */
	@Test
	public void entersRoomDownloadsAndSplitsRecording() throws Exception {
		Welcome welcome = startAtServer();
		// Rooms are entered only after the server info carries a room address.
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		String owner = StubServer.addUser("down-owner@example.com", "Owner", "pw");
		String group = StubServer.addGroup("down-group", "Down", "20991231");
		String room = StubServer.addRoom(owner, group, "Recorded lesson", "", "1", "01");
		File src = new File(Utils.mApps.getCacheDir(), "down-src");
		StubServer.addRoomFile(room, FilesFixture.pdf(src, "lesson.pdf"));
		byte[] packets = "ink-packets".getBytes("UTF-8"), sound = "sound-bytes".getBytes("UTF-8");
		File pow = new File(src, "powwow.pow");
		try (FileOutputStream out = new FileOutputStream(pow)) {
			out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(packets.length).putInt(sound.length).array());
			out.write(packets);
			out.write(sound);
		}
		StubServer.addRoomFile(room, pow);

		// Enters with the first eight characters of the id returned by addRoom.
		new RoomManager(welcome, null, new ConcurrentHashMap<Long, com.zalleria.powwow.android.models.DataTask>()).enterConference(room.substring(0, 8));
		waitFor("DownActivity", () -> peek(welcome, DownActivity.class) != null);
		DownActivity down = Robolectric.buildActivity(DownActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		waitFor("viewer", () -> peek(down, ViewerActivity.class) != null);

		// Downloads land in a folder under HOME_PATH named after selectTaskIdx.
		File dir = new File(Utils.mApps.HOME_PATH, String.valueOf(Utils.mApps.selectTaskIdx));
		assertEquals(new File(src, "lesson.pdf").length(), new File(dir, "lesson.pdf").length());
		assertArrayEquals(packets, Files.readAllBytes(new File(dir, "packet.dat").toPath()));
		assertArrayEquals(sound, Files.readAllBytes(new File(dir, "sound.mp4").toPath()));
		// Only one entry is listed even though two files were added, so powwow.pow is not among
		// them.
		assertEquals(1, Utils.mApps.fileList.size());
	}

	/** A room with no PDF among its files is not opened: DownActivity ends at once and downloads nothing. */
	@Test
	public void roomWithoutPdfIsNotOpened() throws Exception {
		Welcome welcome = startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		String owner = StubServer.addUser("down-nopdf@example.com", "Owner", "pw");
		String room = StubServer.addRoom(owner, StubServer.addGroup("down-nopdf", "NoPdf", "20991231"), "Text only", "", "1", "01");
		StubServer.addRoomFile(room, FilesFixture.text(new File(Utils.mApps.getCacheDir(), "down-nopdf"), "notes.txt", "plain"));
		new RoomManager(welcome, null, new ConcurrentHashMap<Long, com.zalleria.powwow.android.models.DataTask>()).enterConference(room.substring(0, 8));
		waitFor("DownActivity", () -> peek(welcome, DownActivity.class) != null);
		DownActivity down = Robolectric.buildActivity(DownActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		// isFinishing is already true right after setup, before any download could start.
		assertTrue(down.isFinishing());
		assertFalse(new File(Utils.mApps.HOME_PATH + "/" + Utils.mApps.selectTaskIdx, "notes.txt").exists());
	}

	/**
	 * Uses peek rather than get, so the intent stays queued for the getNextStartedActivity call
	 * that follows.
	 */
	static Intent peek(android.app.Activity from, Class<?> to) {
		Intent i = shadowOf(from).peekNextStartedActivity();
		return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(to.getName()) ? i : null;
	}
}
