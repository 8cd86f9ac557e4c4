package com.zalleria.powwow.android.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A local file cache keyed by the file's MD5 hash (lowercase hex, the hash the API server and the
 * converter report), kept in the "filecache" folder beside Utils.mApps.CACHE_PATH. Files put into the
 * cache are copies; a file taken from the cache is copied out.
 */
public class WenoteFileSystem {

	private static File getCacheDir() {
		File dir = new File(new File(Utils.mApps.CACHE_PATH).getParentFile(), "filecache");
		dir.mkdirs();
		return dir;
	}

	private static File getCacheFile(String hash) {
		return new File(getCacheDir(), hash.toLowerCase());
	}

	/**
	 * Size in bytes of the file, or 0 when it does not exist.
	 */
	public static long IsFileExist(File file) {
		if (file != null && file.isFile())
			return file.length();
		return 0;
	}

	/**
	 * Copies the file into the cache under its MD5 hash. False when it could not be read or copied.
	 */
	public static boolean putFile(File file) {
		try {
			String hash = MD5.getHashString(file);
			File cached = getCacheFile(hash);
			if (cached.isFile() && cached.length() == file.length())
				return true;
			return copy(new FileInputStream(file), cached, file.length(), null);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies the cached file with this hash to dst. False when the cache holds no such file or the
	 * copy fails (or is cancelled through the listener, which may be null).
	 */
	public static boolean CopyFileFromCache(String hash, File dst, ProgressListener listener) {
		if (hash == null || hash.length() == 0)
			return false;
		File cached = getCacheFile(hash);
		if (!cached.isFile())
			return false;
		try {
			if (dst.getParentFile() != null)
				dst.getParentFile().mkdirs();
			return copy(new FileInputStream(cached), dst, cached.length(), listener);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Puts the file at url into path. With useCache, a file of the same hash in the cache is copied
	 * instead of downloading, and a downloaded file is put into the cache under hash. The listener
	 * (may be null) hears the percent done and can cancel; a cancelled or failed download returns
	 * false and leaves path as it was (data goes to path + ".part" first).
	 */
	public static boolean downloadFile(String url, String path, String hash, boolean useCache, ProgressListener listener) {
		File dst = new File(path);
		if (useCache && CopyFileFromCache(hash, dst, listener))
			return true;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() / 100 != 2) {
				((HttpURLConnection) conn).disconnect();
				return false;
			}
			if (dst.getParentFile() != null)
				dst.getParentFile().mkdirs();
			if (!copy(conn.getInputStream(), dst, conn.getContentLength(), listener))
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (useCache && hash != null && hash.length() > 0) {
			try {
				copy(new FileInputStream(dst), getCacheFile(hash), dst.length(), null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Empties the cache.
	 */
	public static void clearCache() {
		File[] files = getCacheDir().listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	private static boolean copy(InputStream input, File dst, long total, ProgressListener listener) throws IOException {
		InputStream in = new BufferedInputStream(input);
		File tmp = new File(dst.getAbsolutePath() + ".part");
		OutputStream out = new FileOutputStream(tmp);
		boolean done = false;
		try {
			byte[] buffer = new byte[8192];
			long count = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				if (listener != null && listener.isCancelled())
					return false;
				out.write(buffer, 0, read);
				count += read;
				if (listener != null && total > 0)
					listener.onUpdate(count * 100 / total);
			}
			done = true;
		} finally {
			out.close();
			in.close();
			if (done) {
				dst.delete();
				done = tmp.renameTo(dst);
			}
			if (!done)
				tmp.delete();
		}
		return done;
	}
}
