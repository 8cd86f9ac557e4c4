/*
 * Serializable pair of a file number and its download URL.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class FileNo implements Serializable {
	private static final long serialVersionUID = 5598831824424700211L;

	public int fileno;
	public String dnloadurl;
}
