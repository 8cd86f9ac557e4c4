package com.zalleria.powwow.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.Welcome;
import com.zalleria.stubserver.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: the server replacement from stubs/ runs on 127.0.0.1 for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	/** The controller Robolectric built the activity with, to take it through its lifecycle. */
	protected static org.robolectric.android.controller.ActivityController<?> controller(android.app.Activity activity) {
		return org.robolectric.util.ReflectionHelpers.getField(shadowOf(activity), "controller");
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The user is in the manager's room: the room announced it (the participants list holds the
	 * group's members before that, offline).
	 */
	protected static boolean inRoom(PDFManager manager, String userNo) {
		RoomUser user = manager == null ? null : manager.currentRoomUsers.get(userNo);
		return user != null && user.isOnline();
	}

	/** The dialog fragment shown under this tag, once it is showing. */
	protected static Dialog dialog(FragmentActivity activity, String tag) {
		waitFor(tag, () -> {
			DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
		});
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Starts the launcher activity and answers its server dialog with this machine's address. */
	protected static Welcome startAtServer() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		AlertDialog setting = (AlertDialog) dialog(welcome, "DialogServerSetting");
		((EditText) setting.findViewById(R.id.inputServerAddr)).setText(StubServer.HOST);
		setting.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return welcome;
	}
}
