/*
 * Launches the Welcome activity once against a started StubServer and records what the screen
 * shows. It runs the main looper so that work posted during startup, such as a dialog, has taken
 * place. It then takes the activity's decor view and, if the latest dialog is showing, that
 * dialog's decor view too. Every visible text from both is printed, and both views are drawn
 * centred onto one bitmap that is saved as a PNG. The finally block stops the server even when
 * drawing or writing fails.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalleria.stubserver.StubServer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the server replacement from stubs/, lets Robolectric launch the
 * launcher activity (Welcome) as the host runs it, prints the texts on the screen and writes
 * target/welcome.png. Not a test: surefire runs it only when named (-Dtest=WelcomeLauncher).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeLauncher {

	@Test
	public void launch() throws Exception {
		StubServer server = StubServer.start();
		try {
			Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
			// Without idling, dialogs posted during setup would not be shown yet and would be
			// missing from the capture.
			ShadowLooper.idleMainLooper();
			List<View> roots = new ArrayList<>();
			roots.add(welcome.getWindow().getDecorView());
			// Only the most recent dialog is captured, and only while it is showing.
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
				roots.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			// The canvas is as large as the largest root in each direction, so every root fits on
			// it.
			int width = 0, height = 0;
			for (View root : roots) {
				width = Math.max(width, root.getWidth());
				height = Math.max(height, root.getHeight());
			}
			// Math.max guards against a zero size, since createBitmap rejects a width or height of
			// 0.
			Bitmap screen = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			for (View root : roots) {
				printTexts(root);
				// save and restore keep each root's translation from adding to the next one's.
				canvas.save();
				// Centring, worked: with a 1080x1920 window and a 900x600 dialog, the dialog is
				// moved by (90, 660), and the window by (0, 0).
				canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
				root.draw(canvas);
				canvas.restore();
			}
			// The relative path is resolved against the working directory, so the target folder
			// must already exist there.
			try (FileOutputStream out = new FileOutputStream("target/welcome.png")) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen of " + welcome.getClass().getSimpleName() + " written to target/welcome.png");
		} finally {
			server.stop();
		}
	}

	/**
	 * Prints the tree depth-first in child order. Returning at a view that is not VISIBLE skips
	 * its whole subtree. A TextView prints its text, or its hint in brackets when the text is
	 * empty, and prints nothing when both are empty; EditText counts as a TextView here.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : (text.getHint() != null ? "[" + text.getHint() + "]" : "");
			if (!shown.isEmpty())
				System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
