/*
 * Serializable pair of a category code and name; the constructor takes code before name.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class Category implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;

	public String name;
	public String code;

	public Category(String code, String name) {
		this.name = name;
		this.code = code;
	}
}
