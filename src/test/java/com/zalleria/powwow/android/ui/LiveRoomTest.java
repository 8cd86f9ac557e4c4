package com.zalleria.powwow.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.zalleria.android.wenote.client.RoomClientAsyncSocketIO;
import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.RoomFileList;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;

/** Base of the live-room tests: a seeded room, the app's viewer in it, and other participants. */
public abstract class LiveRoomTest extends AppTest {

	private static final List<Peer> peers = new CopyOnWriteArrayList<>();

	/** The other participants leave the room after each test. */
	@After
	public void leaveRoom() {
		for (Peer p : peers)
			p.client.disConnect(false);
		peers.clear();
	}

	/** Seeds a group with these users (e-mail "name@tag.example", password "pw") and a chat room of the first; returns userNos, then the room id. */
	protected static String[] seedRoom(String tag, String... names) throws Exception {
		String[] ids = new String[names.length + 1];
		String group = StubServer.addGroup(tag, tag, "20991231");
		for (int i = 0; i < names.length; i++) {
			ids[i] = StubServer.addUser(names[i].toLowerCase() + "@" + tag + ".example", names[i], "pw");
			StubServer.addMember(group, ids[i], false);
		}
		ids[names.length] = StubServer.addRoom(ids[0], group, tag + " room", "", "0", "");
		StubServer.setRoomChat(ids[names.length], true);
		File pdf = new File(System.getProperty("java.io.tmpdir"), tag + ".pdf");
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(pdf));
		d.open();
		d.add(new Paragraph(tag));
		d.close();
		StubServer.addRoomFile(ids[names.length], pdf);
		return ids;
	}

	protected String[] ids;
	protected ViewerActivity anna;
	protected Peer ben, cleo;

	/** Anna's room (seeded under tag) with Ben and Cleo in it, all three listed in Anna's viewer. */
	protected void annaBenAndCleo(String tag) throws Exception {
		ids = seedRoom(tag, "Anna", "Ben", "Cleo");
		anna = enter("anna@" + tag + ".example", ids[3]);
		ben = new Peer(ids[1], "Ben", "ben@" + tag + ".example", ids[3]);
		cleo = new Peer(ids[2], "Cleo", "cleo@" + tag + ".example", ids[3]);
		waitFor("Ben and Cleo listed", () -> anna.getPDFManager().currentRoomUsers.getOnlineUserCount() == 3);
	}

	/** Logs in on Welcome, enters the room by its connect code (RoomManager) and opens the viewer DownActivity starts. */
	protected static ViewerActivity enter(String email, String roomId) {
		Welcome welcome = startAtServer();
		waitFor("login button", () -> welcome.findViewById(R.id.login_splash).getVisibility() != View.VISIBLE);
		welcome.findViewById(R.id.btnLogin).performClick();
		Dialog login = dialog(welcome, "LoginDialogFragmentPhone");
		((EditText) login.findViewById(R.id.inputEmail)).setText(email);
		((EditText) login.findViewById(R.id.inputPassword)).setText("pw");
		login.findViewById(R.id.btnLogin).performClick();
		started(Main.class);
		new RoomManager(welcome, null, Utils.mApps.tasklist).enterConference(roomId.substring(0, 8));
		Robolectric.buildActivity(DownActivity.class, started(DownActivity.class)).setup();
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, started(ViewerActivity.class)).setup().get();
		waitFor("room joined", () -> inRoom(viewer.getPDFManager(), Utils.mApps.getUserNo()));
		return viewer;
	}

	/** The next started activity of this class (others started before it are passed over). */
	protected static Intent started(Class<?> cls) {
		Intent[] found = new Intent[1];
		waitFor(cls.getSimpleName(), () -> {
			Intent i;
			while ((i = shadowOf(Utils.mApps).getNextStartedActivity()) != null)
				if (i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			return false;
		});
		return found[0];
	}

	/** Waits without running the main looper (the app's own work waits meanwhile). */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Another participant, speaking through the app's own room client as another user (the
	 * client takes its user from the app, so that user is put in place while it acts). It keeps
	 * every packet the room sends it.
	 */
	protected static class Peer {
		public final String userNo, email, name;
		public final List<JSONObject> heard = new CopyOnWriteArrayList<>();
		public final RoomClientAsyncSocketIO client;
		private final PDFManager manager;

		public Peer(String userNo, String name, String email, String roomId) {
			this.userNo = userNo;
			this.name = name;
			this.email = email;
			manager = new PDFManager(null, false, false, 0, new RoomFileList(), StubServer.HOST, StubServer.ROOM_PORT, roomId, "http");
			client = new RoomClientAsyncSocketIO(manager) {
				@Override
				public void onMessage(String message) {
					try {
						heard.add(new JSONObject(message));
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			};
			as(() -> {
				client.connect(null);
				await(name + " in the room", () -> manager.currentRoomUsers.getByUserNo(userNo) != null);
			});
			peers.add(this);
		}

		/** Runs r with the app's user set to this participant. */
		public void as(Runnable r) {
			String no = Utils.mApps.loginres.userno, nm = Utils.mApps.loginres.username, id = Utils.mApps.getLoginId();
			Utils.mApps.loginres.userno = userNo;
			Utils.mApps.loginres.username = name;
			Utils.mApps.setUserId(email);
			try {
				r.run();
			} finally {
				Utils.mApps.loginres.userno = no;
				Utils.mApps.loginres.username = nm;
				Utils.mApps.setUserId(id);
			}
		}

		/** The packets heard with this cmd and text field. */
		public boolean heard(String cmd, String key, String value) {
			for (JSONObject j : heard)
				if (cmd.equals(j.optString("cmd")) && value.equals(j.optString(key)))
					return true;
			return false;
		}
	}
}
