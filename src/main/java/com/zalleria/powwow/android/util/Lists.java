/*
 * Static factory for an empty ArrayList whose element type the compiler infers.
 */
package com.zalleria.powwow.android.util;

import java.util.ArrayList;

/**
 * Collection helpers.
 */
public class Lists {

	private Lists() {
	}

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
}
