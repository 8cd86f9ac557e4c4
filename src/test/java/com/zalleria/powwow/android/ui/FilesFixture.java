package com.zalleria.powwow.android.ui;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Small files the files tests make for themselves, and a way to the pages of a tab strip. */
public final class FilesFixture {
	private FilesFixture() {}

	static File text(File dir, String name, String body) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (OutputStream out = new FileOutputStream(f)) { out.write(body.getBytes("UTF-8")); }
		return f;
	}

	/** A copy of the app's own small PDF. */
	public static File pdf(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (InputStream in = Utils.mApps.getResources().openRawResource(R.raw.wenote_conference_horizontal);
				OutputStream out = new FileOutputStream(f)) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		}
		return f;
	}

	/** A recording's powwow.pow with no packets, then a 4-byte sound. */
	static File recording(File dir) throws Exception {
		File f = new File(dir, "powwow.pow");
		java.nio.file.Files.write(f.toPath(), new byte[] { 0, 0, 0, 0, 4, 0, 0, 0, 1, 2, 3, 4 });
		return f;
	}

	static File png(File dir, String name, int color) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(f)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		return f;
	}

	/** The page fragment at position of the pager under root, made current first. */
	static Fragment page(ViewPager pager, FilesSelectFragment strip, int position) {
		pager.setCurrentItem(position);
		return strip.getCurrentFragment();
	}

	/** Row of the list whose label (FileItem / FileInfoN name) is name, or -1. */
	public static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			String n = o instanceof com.zalleria.powwow.android.util.file.FileItem ? ((com.zalleria.powwow.android.util.file.FileItem) o).getName()
					: o instanceof FileInfoN ? ((FileInfoN) o).getName() : null;
			if (name.equals(n)) return i;
		}
		return -1;
	}

	/** Main (after the server address is set) showing the file-storage section: tabs 401, 404, 403, 405. */
	public static Main fileStorage() {
		Main main = org.robolectric.Robolectric.buildActivity(Main.class).setup().get();
		main.onNavigationDrawerItemSelected(3);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // @UiThread(delay=300)
		return main;
	}

	public static Fragment tab(Main main, int position) {
		PageSlidingTabStripFragment strip = (PageSlidingTabStripFragment) main.getSupportFragmentManager().findFragmentByTag(PageSlidingTabStripFragment.TAG);
		((ViewPager) strip.getView().findViewById(R.id.pager)).setCurrentItem(position);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		return strip.getCurrentFragment();
	}
}
