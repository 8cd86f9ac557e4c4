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
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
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
}
