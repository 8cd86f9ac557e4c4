/*
 * Serializable record of one file's name, size, hash, download URL and number.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class FileInfo implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;
	
	public String filename;
	public int filesize;
	public String filehash;
	public String dnloadurl;
	public int fileno;
}
