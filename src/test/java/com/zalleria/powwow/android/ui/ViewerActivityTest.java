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

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.zalleria.android.wenote.client.RoomClientAsyncSocketIO;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.powwow.android.models.RoomFileList;
import com.zalleria.powwow.android.pdf.PDFManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewerActivityTest extends AppTest {

	static int seq = 0;

	/** Like waitFor, but the app's delayed tasks come due too (the clock moves 100 ms a round). */
	static void await(String what, java.util.function.BooleanSupplier condition) {
		waitFor(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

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

	/** Takes on this user's identity (what a login reply leaves in the app). */
	static void loginAs(String email, String userNo, String name) {
		Utils.mApps.isGuestLogin = false;
		Utils.mApps.setUserId(email);
		Utils.mApps.loginres.userno = userNo;
		Utils.mApps.loginres.username = name;
	}

	/** Logs in at the server as the app does (auth.json with the saved id and password). */
	static void login(String email) {
		Utils.mApps.isGuestLogin = false;
		Utils.mApps.setUserId(email);
		Utils.mApps.setPassword("pw");
		boolean[] done = new boolean[1];
		com.zalleria.powwow.android.Wenote.auth(result -> done[0] = true);
		waitFor("login", () -> done[0]);
	}

	/**
	 * Enters the room as the app does: RoomManager asks for the room by its connect code and its
	 * files, DownActivity downloads them and starts the viewer.
	 */
	static ViewerActivity enterRoom(Welcome host, String roomId) {
		RoomManager rooms = new RoomManager(host, null, Utils.mApps.tasklist);
		rooms.enterConference(roomId.substring(0, 8));
		Intent[] next = new Intent[1];
		waitFor("download screen", () -> (next[0] = shadowOf(host).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().endsWith("DownActivity"));
		DownActivity down = Robolectric.buildActivity(DownActivity.class, next[0]).setup().get();
		waitFor("viewer start", () -> (next[0] = shadowOf(down).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().endsWith(".ViewerActivity"));
		shown = Robolectric.buildActivity(ViewerActivity.class, next[0]).setup();
		return shown.get();
	}

	/** A room with its owner, a 3-page PDF, and a logged-in participant; returns {roomId, email, userNo}. */
	static String[] room(String who) throws Exception {
		int n = ++seq;
		String email = who + n + "@t.example";
		String userNo = StubServer.addUser(email, who + " " + n, "pw");
		String roomId = StubServer.addRoom(userNo, "0", "Room " + who + n, "", "0", "1");
		StubServer.addRoomFile(roomId, pdf("doc.pdf", 3));
		login(email);
		return new String[] { roomId, email, userNo };
	}

	/** Another participant that speaks the room protocol through the app's own room client. */
	static class Peer extends RoomClientAsyncSocketIO {
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		final String userId, userNo;

		Peer(PDFManager manager, String userId, String userNo) {
			super(manager);
			this.userId = userId;
			this.userNo = userNo;
		}

		@Override
		public void onMessage(String message) {
			got.add(message);
		}

		/** Whether a packet with all these parts has arrived. */
		boolean has(String... parts) {
			synchronized (got) {
				for (String m : got) {
					boolean all = true;
					for (String part : parts)
						all &= m.contains(part);
					if (all)
						return true;
				}
			}
			return false;
		}
	}

	/** Joins a second user to the viewer's room (the user fields are read while it connects). */
	static Peer peer(ViewerActivity viewer, String name) {
		String me = Utils.mApps.getEffectiveUserId(), myNo = Utils.mApps.getUserNo(), myName = Utils.mApps.getUserName();
		String email = name + (++seq) + "@t.example";
		String no = StubServer.addUser(email, name, "pw");
		PDFManager manager = new PDFManager(viewer.mDataTask, false, false, viewer.selectTaskIdx, new RoomFileList(),
				StubServer.HOST, StubServer.ROOM_PORT, viewer.mRoomId, "http");
		Peer peer = new Peer(manager, email, no);
		loginAs(email, no, name);
		peer.connect(new Handler(Looper.getMainLooper()));
		await("peer connects", () -> peer.isConnect());
		await("peer joins", () -> viewer.mDocManager.currentRoomUsers.get(no) != null);
		loginAs(me, myNo, myName);
		return peer;
	}

	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touchAt(view, t, t, action, x, y);
	}

	/** Closes the tool popover that holds this view, once its close button is wired. */
	static void closePopover(ViewerActivity viewer, int part) {
		await("tool options", () -> viewer.findViewById(part) != null);
		View popover = viewer.findViewById(part);
		while (!(popover instanceof com.zalleria.powwow.android.ui.widget.PopoverViewGray))
			popover = (View) popover.getParent();
		View close = popover.findViewById(R.id.btnClose);
		await("close button", () -> shadowOf(close).getOnClickListener() != null);
		close.performClick();
	}

	/** Draws one pen stroke on the shown page. */
	static void stroke(ViewerActivity viewer) {
		viewer.findViewById(R.id.btnPen).performClick();
		closePopover(viewer, R.id.sbThickness);
		await("pen mode", () -> viewer.mDocManager.isDrawingMode(viewer.mDocManager.isOffline()));
		await("page laid out", () -> viewer.mDocView.getDisplayedView() != null && viewer.mDocView.getDisplayedView().getWidth() > 0);
		touch(viewer.mDocView, MotionEvent.ACTION_DOWN, 40, 60);
		try { Thread.sleep(150); } catch (InterruptedException e) { throw new AssertionError(e); }
		touch(viewer.mDocView, MotionEvent.ACTION_MOVE, 80, 90);
		touch(viewer.mDocView, MotionEvent.ACTION_MOVE, 120, 130);
		touch(viewer.mDocView, MotionEvent.ACTION_UP, 120, 130);
	}

	/** The writer's stroke, page change and authority pass reach the other participant. */
	@Test
	public void liveRoomReachesOtherParticipant() throws Exception {
		ViewerActivity viewer = live("writer");
		Peer peer = peer(viewer, "reader");

		// request authority (top bar) and confirm
		viewer.findViewById(R.id.btnReqMaster).performClick();
		android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		await("authority", () -> viewer.mDocManager.isAuthority());
		await("masterchange at peer", () -> peer.has("masterchange", r[1]));

		stroke(viewer);
		await("stroke at peer", () -> peer.has("began") && peer.has("ended"));

		viewer.findViewById(R.id.btnNaviRight).performClick();
		await("page at peer", () -> peer.has("chagecurrentpage", "\"2\""));

		// pass authority from the participants list
		row(viewer, peer.userNo).findViewById(R.id.btnPassAuthority).performClick();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		await("authority passed", () -> !viewer.mDocManager.isAuthority());
		await("pass at peer", () -> peer.has("masterchange", peer.userId));
	}

	static String[] r;
	static Welcome host;
	static org.robolectric.android.controller.ActivityController<ViewerActivity> shown;

	/** Starts at the server, makes a room of this name and enters it as its creator. */
	static ViewerActivity live(String name) throws Exception {
		host = startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		r = room(name);
		ViewerActivity viewer = enterRoom(host, r[0]);
		await("room joined", () -> inRoom(viewer.mDocManager, r[2]));
		return viewer;
	}

	static void ok() {
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void takeAuthority(ViewerActivity viewer) {
		viewer.findViewById(R.id.btnReqMaster).performClick();
		ok();
		await("authority", () -> viewer.mDocManager.isAuthority());
	}

	/** The participants list row of this user, once the list shows it (section rows hold no user). */
	static View row(ViewerActivity viewer, String userNo) {
		UserListFragment list = (UserListFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		View[] row = new View[1];
		await("row of " + userNo, () -> {
			ListAdapter rows = list.userlist.getAdapter(); // attached 1 s after the list loads
			for (int i = 0; rows != null && i < rows.getCount(); i++)
				if (rows.getItem(i) != null && userNo.equals(((com.zalleria.android.wenote.client.model.RoomUser) rows.getItem(i)).userno))
					return (row[0] = rows.getView(i, null, list.userlist)) != null;
			return false;
		});
		return row[0];
	}

	/** Ink is drawn, undone, redone, kept for the reopened room and cleared from the page. */
	@Test
	public void inkUndoRedoReopenAndClear() throws Exception {
		ViewerActivity viewer = live("writer");
		takeAuthority(viewer);
		stroke(viewer);
		com.zalleria.powwow.android.pdf.ContentManager ink = viewer.mDocManager.getContentManager(false);
		await("ink", () -> ink.isUndoAvailable(0, 0));
		viewer.findViewById(R.id.btnUndo).performClick();
		await("undone", () -> !ink.isUndoAvailable(0, 0) && ink.isRedoAvailable(0, 0));
		viewer.findViewById(R.id.btnRedo).performClick();
		await("redone", () -> ink.isUndoAvailable(0, 0));

		viewer.finish();
		shown.pause().stop().destroy();
		ViewerActivity again = enterRoom(host, r[0]);
		com.zalleria.powwow.android.pdf.ContentManager kept = again.mDocManager.getContentManager(false);
		await("ink shown again", () -> kept.isUndoAvailable(0, 0));

		await("room joined", () -> inRoom(again.mDocManager, r[2]));
		takeAuthority(again);
		again.findViewById(R.id.btnEraser).performClick();
		await("eraser options", () -> again.findViewById(R.id.btnClearPage) != null);
		View clear = again.findViewById(R.id.btnClearPage);
		await("clear wired", () -> shadowOf(clear).getOnClickListener() != null);
		clear.performClick();
		ok();
		await("page cleared", () -> !kept.isUndoAvailable(0, 0));
	}

	/** The writer's laser pointer reaches the other participant. */
	@Test
	public void laserPointerReachesPeer() throws Exception {
		ViewerActivity viewer = live("writer");
		Peer peer = peer(viewer, "pointed");
		takeAuthority(viewer);
		viewer.findViewById(R.id.btnPointer).performClick();
		closePopover(viewer, R.id.rgPointerOptions);
		await("laser mode", () -> viewer.mDocManager.isDrawingMode(false));
		await("laser at peer", () -> peer.has("laserpointer"));
		await("page laid out", () -> viewer.mDocView.getDisplayedView() != null && viewer.mDocView.getDisplayedView().getWidth() > 0);
		touch(viewer.mDocView, MotionEvent.ACTION_DOWN, 50, 50);
		Thread.sleep(150); // a stroke starts 100 ms after the touch
		touch(viewer.mDocView, MotionEvent.ACTION_MOVE, 90, 90);
		touch(viewer.mDocView, MotionEvent.ACTION_MOVE, 120, 120);
		touch(viewer.mDocView, MotionEvent.ACTION_UP, 120, 120);
		await("pointer at peer", () -> peer.has("cursor"));
	}

	/** A newcomer's data request is answered with the writer's file and page. */
	@Test
	public void newcomerGetsSnapshot() throws Exception {
		ViewerActivity viewer = live("writer");
		takeAuthority(viewer);
		viewer.findViewById(R.id.btnNaviRight).performClick();
		await("page 2", () -> viewer.mDocView.getDisplayedViewIndex() == 1);
		Peer peer = peer(viewer, "late");
		peer.sendInfoRequest();
		await("snapshot at peer", () -> peer.has("filechange", "doc.pdf") && peer.has("chagecurrentpage", "\"2\""));
	}

	/** Authority passed on, offline (private) mode while another writes, and authority taken back. */
	@Test
	public void authorityPassOfflineAndTakeBack() throws Exception {
		ViewerActivity viewer = live("writer");
		Peer peer = peer(viewer, "holder");
		takeAuthority(viewer);
		row(viewer, peer.userNo).findViewById(R.id.btnPassAuthority).performClick();
		ok();
		await("passed", () -> !viewer.mDocManager.isAuthority() && peer.has("masterchange", peer.userId));

		viewer.toggleOfflineMode(null);
		await("offline", () -> Utils.mApps.isOfflineMode() && peer.has("setmystatus", "\"status\":1"));
		viewer.toggleOfflineMode(null);
		await("online", () -> !Utils.mApps.isOfflineMode());

		await("take-back shown", () -> row(viewer, peer.userNo).findViewById(R.id.btnRetrieveAuthority).getVisibility() == View.VISIBLE);
		row(viewer, peer.userNo).findViewById(R.id.btnRetrieveAuthority).performClick();
		ok();
		await("taken back", () -> viewer.mDocManager.isAuthority() && peer.has("masterwithdraw"));

	}

	/** Waits for the participants list (laid out behind the content) to tell the viewer that it created the room. */
	static void ownRow(ViewerActivity viewer) {
		await("creator known", () -> viewer.isMYCreate);
	}

	/** The creator's edited room title reaches the other participant, and the room server keeps it. */
	@Test
	public void roomInfoEditReachesPeer() throws Throwable {
		ViewerActivity viewer = live("writer");
		Peer peer = peer(viewer, "informed");
		ownRow(viewer);
		viewer.findViewById(R.id.infoButton).performClick();
		android.app.AlertDialog info = (android.app.AlertDialog) dialog(viewer, "RoomInfoDialogFragment");
		((android.widget.EditText) info.findViewById(R.id.edit_title)).setText("Renamed room");
		info.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		await("room info at peer", () -> peer.has("updateroominfo", "Renamed room"));
		assertEquals("Renamed room", new WenoteService().getRoomList().list.get(0).title); // Main's "My meetings"
	}

	/** The creator ends the meeting: the others are told, the room goes and the minutes are mailed. */
	@Test
	public void endMeetingMailsMinutes() throws Exception {
		ViewerActivity viewer = live("writer");
		Peer peer = peer(viewer, "attendee");
		takeAuthority(viewer);
		ownRow(viewer);
		viewer.onBackPressed();
		android.app.AlertDialog leave = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) leave.findViewById(R.id.checkEmail)).setChecked(true);
		shadowOf(leave).clickOnItem(1);
		await("minutes mailed", () -> StubServer.mails().toString().contains("Minutes: Room writer"));
		await("end at peer", () -> peer.has("masterdone"));
	}

	/** The shown file is switched for everyone, and a file another participant added is downloaded. */
	@Test
	public void roomFilesSwitchAndReceive() throws Exception {
		ViewerActivity viewer = live("filer");
		Peer peer = peer(viewer, "sharer");
		takeAuthority(viewer);

		File third = pdf("third.pdf", 2);
		int no = StubServer.addRoomFile(r[0], third);
		String hash = com.zalleria.powwow.android.util.MD5.getHashString(third);
		peer.sendAddFile("http://" + StubServer.HOST + ":" + StubServer.HTTP_PORT + "/v1/file/" + no + "/third.pdf", "third.pdf", "20260101000000", third.length(), hash, no);
		await("file received", () -> viewer.mFileList.size() == 2 && new File(viewer.mFileList.getByIndex(1).absoluteFile).length() == third.length());
		FileInfoN got = viewer.mFileList.getByIndex(1);
		await("hash and time kept", () -> hash.equals(got.fileHash) && "20260101000000".equals(got.getCompactDateTime())
				&& com.zalleria.powwow.android.util.WenoteFileSystem.CopyFileFromCache(hash, new File(third.getPath() + ".cached"), null));

		viewer.findViewById(R.id.fileChangeButton).performClick();
		await("file list", () -> viewer.mFileSelectPresenter.isShown());
		viewer.mFileSelectPresenter.OnDoubleTap(viewer.mFileSelectPresenter.popuplist, null, 1, 1);
		await("file switched", () -> viewer.maxpage == 2 && peer.has("filechange", "third.pdf"));
	}

	/** A room's PDF opens in the viewer with its pages; the navigation buttons page through it. */
	@Test
	public void opensRoomDocumentAndPagesThrough() throws Exception {
		Welcome host = startAtServer();
		await("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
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
		await("page 2", () -> viewer.mDocView.getDisplayedViewIndex() == 1);
	}

	/** One touch event at the given time (a gesture's speed comes from its event times). */
	static void touchAt(View view, long down, long t, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The page slider (with its page thumbnail), a swipe and a double-tap zoom; the zoom reaches the other participant. */
	@Test
	public void sliderSwipeZoomAndThumbnail() throws Exception {
		ViewerActivity viewer = live("writer");
		Peer peer = peer(viewer, "follower");
		takeAuthority(viewer);

		viewer.findViewById(R.id.btnPageSlider).performClick();
		android.widget.SeekBar slider = viewer.mPageSlider;
		await("slider shown", () -> slider.isShown() && slider.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		touchAt(slider, t, t, MotionEvent.ACTION_DOWN, 1, 10);
		touchAt(slider, t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth() - 1, 10);
		assertEquals(View.VISIBLE, viewer.mLayoutPageThumnail.getVisibility());
		assertNotNull(viewer.mImgPageThumbnail.getDrawable());
		assertEquals("3 / 3", viewer.current_page.getText().toString());
		touchAt(slider, t, t + 100, MotionEvent.ACTION_UP, slider.getWidth() - 1, 10);
		await("page 3", () -> viewer.mDocView.getDisplayedViewIndex() == 2 && peer.has("chagecurrentpage", "\"3\""));
		assertEquals(View.GONE, viewer.mLayoutPageThumnail.getVisibility());

		int w = viewer.mDocView.getWidth(), h = viewer.mDocView.getHeight();
		t = SystemClock.uptimeMillis();
		touchAt(viewer.mDocView, t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h / 2);
		touchAt(viewer.mDocView, t, t + 20, MotionEvent.ACTION_MOVE, w * 0.5f, h / 2);
		touchAt(viewer.mDocView, t, t + 40, MotionEvent.ACTION_UP, w * 0.8f, h / 2);
		await("swiped back to page 2", () -> viewer.mDocView.getDisplayedViewIndex() == 1 && peer.has("chagecurrentpage", "\"2\""));

		await("page laid out", () -> viewer.mDocView.getDisplayedView() != null && viewer.mDocView.getDisplayedView().getWidth() > 0);
		t = SystemClock.uptimeMillis();
		touchAt(viewer.mDocView, t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touchAt(viewer.mDocView, t, t + 50, MotionEvent.ACTION_UP, w / 2, h / 2);
		touchAt(viewer.mDocView, t + 150, t + 150, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touchAt(viewer.mDocView, t + 150, t + 200, MotionEvent.ACTION_UP, w / 2, h / 2);
		assertEquals(2.0f, viewer.mDocView.getScale(), 0f);
		await("zoom at peer", () -> peer.has("zoom", "\"2.0\"", "\"settled\":\"1\""));
	}

	/** A group member outside the room is invited from the participants list and finds the invitation in their list. */
	@Test
	public void invitesGroupMember() throws Exception {
		String[] ids = LiveRoomTest.seedRoom("invite", "Ida", "Jon");
		ViewerActivity viewer = LiveRoomTest.enter("ida@invite.example", ids[2]);
		UserListFragment list = (UserListFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		await("Jon listed", () -> list.userlist.getAdapter() != null && viewer.mDocManager.currentRoomUsers.get(ids[1]) != null);
		View invite = row(viewer, ids[1]).findViewById(R.id.inviteButton);
		assertEquals(View.VISIBLE, invite.getVisibility());
		invite.performClick();
		ok();
		await("invitation sent", () -> viewer.getString(R.string.send_complete_msg_invite).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

		boolean[] out = new boolean[1];
		com.zalleria.powwow.android.Wenote.logout(res -> out[0] = true);
		waitFor("Ida logged out", () -> out[0]);
		login("jon@invite.example");
		List<com.zalleria.android.wenote.client.model.InvitedData> got = new ArrayList<>();
		com.zalleria.powwow.android.Wenote.getInvitedList(res -> got.addAll(((com.zalleria.android.wenote.client.WenoteService.InvitedListWrapper) res).list));
		waitFor("Jon's invitations", () -> got.stream().anyMatch(i -> ids[2].equals(i.roomid) && "ida@invite.example".equals(i.fromuserid)));
	}

	/** The creator changes the room's auth type from the participants list, there and back; the other participant learns each change. */
	@Test
	public void authTypeChangeReachesPeer() throws Exception {
		ViewerActivity viewer = live("writer");
		Peer peer = peer(viewer, "typed");
		viewer.findViewById(R.id.rightMenuButton).performClick();
		ownRow(viewer);
		UserListFragment list = (UserListFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		View change = list.getView().findViewById(R.id.btnChangeAuthType);
		assertEquals(View.VISIBLE, change.getVisibility());
		change.performClick();
		ok();
		await("presentation at peer and here", () -> peer.has("authtype", "\"type\":\"0\"") && viewer.mDocManager.isPresentationMode());
		change.performClick();
		ok();
		await("co-work at peer", () -> peer.has("authtype", "\"type\":\"2\""));
	}

	/** In a together room (type 2: a PDF and a recording) the writer's play and pause reach the other participant, and the viewer plays along with another writer. */
	@Test
	public void playTogetherReachesPeer() throws Exception {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		host = startAtServer();
		waitFor("server info", () -> Utils.mApps.mServerInfo.server_room_addr != null);
		r = room("together");
		r[0] = StubServer.addRoom(r[2], "0", "Together " + r[1], "", "2", "1");
		StubServer.addRoomFile(r[0], pdf("doc.pdf", 2));
		StubServer.addRoomFile(r[0], FilesFixture.recording(pdf("doc.pdf", 1).getParentFile()));
		ViewerActivity viewer = enterRoom(host, r[0]);
		await("room joined", () -> inRoom(viewer.mDocManager, r[2]));
		Peer peer = peer(viewer, "follower");
		takeAuthority(viewer);
		viewer.findViewById(R.id.btn_playpause).performClick();
		await("play at peer", () -> viewer.mDocManager.getPlayList().isPlaying() && peer.has("syncplay", "\"state\":1"));
		viewer.findViewById(R.id.btn_playpause).performClick();
		await("pause at peer", () -> peer.has("syncplay", "\"state\":2"));

		// the other writes now: the viewer plays along from where the writer plays
		row(viewer, peer.userNo).findViewById(R.id.btnPassAuthority).performClick();
		ok();
		await("passed", () -> !viewer.mDocManager.isAuthority());
		peer.sendSyncPlay(1, 5000);
		await("plays along", () -> viewer.mDocManager.getPlayList().isPlaying() && viewer.mDocManager.getPlayList().player.getCurrentPosition() >= 5000);
	}

	/** The creator adds a PDF from the room files panel through the picker: the server gets it and the other participant is told. */
	@Test
	public void roomFileAddedReachesServerAndPeer() throws Exception {
		ViewerActivity viewer = live("writer");
		Peer peer = peer(viewer, "told");
		ownRow(viewer);
		File added = FilesFixture.pdf(new File(Utils.getHomePath()), "added" + seq + ".pdf");
		String hash = com.zalleria.powwow.android.util.MD5.getHashString(added);

		shadowOf(viewer).clickMenuItem(R.id.menu_files);
		await("file list", () -> viewer.mFileSelectPresenter.popuplist != null);
		viewer.mFileSelectPresenter.popuplist.getRootView().findViewById(R.id.btnAddFile).performClick();
		Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
		ActivityFileSelect picker = Robolectric.buildActivity(ActivityFileSelect.class, pick).setup().get();
		FilesSelectFragment strip = (FilesSelectFragment) picker.getSupportFragmentManager().findFragmentByTag(FilesSelectFragment.TAG);
		com.zalleria.powwow.android.util.file.FileListFragment mine = (com.zalleria.powwow.android.util.file.FileListFragment)
				FilesFixture.page((android.support.v4.view.ViewPager) picker.findViewById(R.id.pager), strip, 0);
		await("my files", () -> FilesFixture.row(mine.getListView(), added.getName()) >= 0);
		shadowOf(mine.getListView()).performItemClick(FilesFixture.row(mine.getListView(), added.getName()));
		picker.findViewById(R.id.btnSelect).performClick();
		shadowOf(viewer).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		await("file at server", () -> StubServer.roomFiles(r[0]).contains(added.getName() + "\t" + hash));
		await("addfile at peer", () -> peer.has("addfile", added.getName(), "\"hash\":\"" + hash + "\""));
	}
}
