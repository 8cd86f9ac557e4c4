/*
 * Constant keys for Intent extras; each key is the package prefix plus "extra." and a name, so the
 * keys stay distinct from other apps' keys.
 */
package com.zalleria.powwow.android.app;

public class Intents {
	/* Intent Prefix */
	final public static String INTENT_PREFIX = "com.zalleria.powwow.android.";

	/* Intent Extra Prefix */
	final public static String INTENT_EXTRA_PREFIX = INTENT_PREFIX + "extra.";

	/* Intent Extra */
	final public static String EXTRA_SELECTED_FILES = INTENT_EXTRA_PREFIX + "SELECTED_FILE";
	
	/**
	 * Evaluates to "com.zalleria.powwow.android.extra.USER".
	 */
	final public static String EXTRA_USER = INTENT_EXTRA_PREFIX + "USER";
	final public static String EXTRA_USERS = INTENT_EXTRA_PREFIX + "USERS";
	
	final public static String EXTRA_POSITION = INTENT_EXTRA_PREFIX + "POSITION";
	final public static String EXTRA_PATH = INTENT_EXTRA_PREFIX + "PATH";
}
