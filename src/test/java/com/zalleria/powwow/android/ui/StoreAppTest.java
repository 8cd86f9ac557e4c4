package com.zalleria.powwow.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.StoreApps;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.zalleria.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Base of the store-flavour tests: the app runs as app.StoreApps, whose fixed host names the test
 * JVM maps to this machine (pom.xml argLine: jdk.net.hosts.file, javax.net.ssl.trustStore).
 */
@Config(application = StoreApps.class)
public abstract class StoreAppTest extends AppTest {

	/** Starts Welcome, logs in through its login dialog and returns the Main it opens. */
	protected static Main logIn(String email, String password) {
		return logIn(email, password, new Intent(Intent.ACTION_MAIN));
	}

	/** As logIn, with the intent Welcome is started with (a link carries a room's connect code). */
	protected static Main logIn(String email, String password, Intent start) {
		Welcome welcome = Robolectric.buildActivity(Welcome.class, start).setup().get();
		waitFor("login splash hidden", () -> welcome.findViewById(R.id.login_splash).getVisibility() != View.VISIBLE);
		welcome.findViewById(R.id.btnLogin).performClick();
		Dialog login = dialog(welcome, "LoginDialogFragmentPhone");
		((EditText) login.findViewById(R.id.inputEmail)).setText(email);
		((EditText) login.findViewById(R.id.inputPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return next(welcome, Main.class);
	}

	/** The activity the given one starts next, built and set up. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent[] started = new Intent[1];
		waitFor(type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** A live room of a new user with a one-page PDF; returns {roomId, email, userNo}. */
	protected static String[] room(String email) throws Exception {
		String userNo = StubServer.addUser(email, "Host " + email, "pw");
		String roomId = StubServer.addRoom(userNo, "0", "Room of " + email, "", "0", "");
		File pdf = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + "/doc.pdf");
		pdf.getParentFile().mkdirs();
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(pdf));
		doc.open();
		doc.add(new Paragraph("agenda"));
		doc.close();
		StubServer.addRoomFile(roomId, pdf);
		return new String[] { roomId, email, userNo };
	}

	/** Logs in through a link to the room, as its owner: Main enters it, DownActivity fetches its file, the viewer opens it. */
	protected static ViewerActivity enterRoom(String[] room) {
		Main main = logIn(room[1], "pw", new Intent(Intent.ACTION_VIEW, Uri.parse("wenote://connect?connectCode=" + room[0].substring(0, 8))));
		DownActivity down = next(main, DownActivity.class);
		ViewerActivity viewer = next(down, ViewerActivity.class);
		waitFor("room joined", () -> inRoom(viewer.mDocManager, room[2]));
		return viewer;
	}
}
