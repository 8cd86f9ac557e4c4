/*
 * Streams the file through an MD5 MessageDigest in 8192-byte reads and returns the 16-byte digest
 * as 32 hex characters.
 */
package com.zalleria.powwow.android.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of files as lowercase hex, the hash the servers key files by.
 */
public class MD5 {

	public static String getHashString(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				md.update(buffer, 0, read);
			return ByteUtils.toHexString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
