/*
 * Gives the app a per-install identifier: on the first call it writes a random UUID to a file in
 * the app's files directory, then reads that file back and caches the string in a static field.
 * The method is synchronized so concurrent first calls cannot race on creating the file, and any
 * I/O failure is rethrown unchecked.
 */
package com.zalleria.powwow.android;

import android.content.Context;
import android.provider.Settings.Secure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
	private static String installationId = null;

	public synchronized static String id(Context context) {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists())
					writeInstallationId(installation);
				installationId = readInstallationId(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}

	private static String readInstallationId(File installation)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationId(File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	public String androidId() {
		return Secure.ANDROID_ID;
	}
}
