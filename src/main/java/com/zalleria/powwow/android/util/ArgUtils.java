/*
 * Typed put/get helpers for an Android Bundle, so every screen that passes arguments uses the same
 * key strings. Each value has a put and a get method built on one shared key constant. Strings,
 * ints, booleans and a boolean array use Bundle's typed methods. Lists of FileInfoN are stored as
 * Serializable and cast back on read. A missing key yields Bundle's defaults: false, 0 or null.
 * Every method calls into args, so a null Bundle throws NullPointerException.
 */
package com.zalleria.powwow.android.util;

import android.os.Bundle;

import com.zalleria.powwow.android.ui.FileInfoN;

import java.util.ArrayList;

public class ArgUtils {

	/**
	 * Writer and reader of each value use the same constant, so changing a key string here changes
	 * both sides together.
	 */
	private static final String ARG_TITLE = "title";
	private static final String ARG_USERID = "userid";
	private static final String ARG_PASSWORD = "password";
	private static final String ARG_CONNECTCODE = "connectCode";
	private static final String ARG_IS_SELECTION_MODE = "isSelectionMode";
	private static final String ARG_IS_LOCAL = "isLocal";
	private static final String ARG_CATEGORY = "category";
	private static final String ARG_CATEGORY_IDX = "categoryIndex";
	private static final String ARG_SELECTED_FILES = "selectedFiles";
	private static final String ARG_SELECTED_FILE_NO = "selectedFileNo";
	private static final String ARG_FILES = "files";
	private static final String ARG_CONFERENCE_NAME = "conferenceName";
	private static final String ARG_CONFERENCE_PASS = "conferencePass";
	private static final String ARG_SELECTED_CHOICES = "selectedChoices";
	/**
	 * These two keys are separate from ARG_FILES, so the same Bundle can carry a file list and an
	 * exists-file list at once.
	 */
	private static final String ARG_EXISTS_FILE_COUNT = "exists_file_count";
	private static final String ARG_EXISTS_FILES = "exists_files";

	public static void putIsSelectionMode(final Bundle args,
			final boolean isSelectionMode) {
		args.putBoolean(ARG_IS_SELECTION_MODE, isSelectionMode);
	}

	/**
	 * Returns false when the key was never put, so an unset flag reads as not in selection mode.
	 */
	public static boolean getIsSelectionMode(final Bundle args) {
		return args.getBoolean(ARG_IS_SELECTION_MODE);
	}

	/**
	 * Returns null when no user id was put.
	 */
	public static String getUserId(final Bundle args) {
		return args.getString(ARG_USERID);
	}

	public static void putUserId(final Bundle args, final String userId) {
		args.putString(ARG_USERID, userId);
	}

	public static String getPassword(final Bundle args) {
		return args.getString(ARG_PASSWORD);
	}

	public static void putPassword(final Bundle args, final String password) {
		args.putString(ARG_PASSWORD, password);
	}

	public static String getConnectCode(final Bundle args) {
		return args.getString(ARG_CONNECTCODE);
	}

	public static void putConnectCode(final Bundle args, final String connectCode) {
		args.putString(ARG_CONNECTCODE, connectCode);
	}

	public static void putIsLocal(final Bundle args, final boolean isLocal) {
		args.putBoolean(ARG_IS_LOCAL, isLocal);
	}

	public static boolean getIsLocal(final Bundle args) {
		return args.getBoolean(ARG_IS_LOCAL);
	}

	public static void putCategory(final Bundle args, final String category) {
		args.putString(ARG_CATEGORY, category);
	}

	public static String getCategory(final Bundle args) {
		return args.getString(ARG_CATEGORY);
	}

	public static void putCategoryIdx(final Bundle args, final int categoryIdx) {
		args.putInt(ARG_CATEGORY_IDX, categoryIdx);
	}

	/**
	 * Returns 0 when absent, which cannot be told apart from a stored index of 0.
	 */
	public static int getCategoryIdx(final Bundle args) {
		return args.getInt(ARG_CATEGORY_IDX);
	}

	public static void putTitle(final Bundle args, final String title) {
		args.putString(ARG_TITLE, title);
	}

	public static String getTitle(final Bundle args) {
		return args.getString(ARG_TITLE);
	}

	/**
	 * Stored with putSerializable, so the FileInfoN elements must also be serializable whenever
	 * the Bundle is written to a Parcel.
	 */
	public static void putSelectedFiles(final Bundle args, ArrayList<FileInfoN> selectedFiles) {
		args.putSerializable(ARG_SELECTED_FILES, selectedFiles);
	}

	public static void putSelectedFileNo(final Bundle args, int selectedFileNo) {
		args.putInt(ARG_SELECTED_FILE_NO, selectedFileNo);
	}

	/**
	 * Returns 0 when absent, the same as a stored file number 0.
	 */
	public static int getSelectedFileNo(final Bundle args) {
		return args.getInt(ARG_SELECTED_FILE_NO);
	}

	/**
	 * Unchecked cast; returns null when absent and throws ClassCastException if some other
	 * Serializable was put under this key.
	 */
	public static ArrayList<FileInfoN> getSelectedFiles(final Bundle args) {
		return (ArrayList<FileInfoN>) args.getSerializable(ARG_SELECTED_FILES);
	}

	public static void putFiles(final Bundle args, ArrayList<FileInfoN> files) {
		args.putSerializable(ARG_FILES, files);
	}

	public static ArrayList<FileInfoN> getFiles(final Bundle args) {

		return (ArrayList<FileInfoN>) args.getSerializable(ARG_FILES);
	}

	public static void putConferenceName(final Bundle args, String conferenceName) {
		args.putString(ARG_CONFERENCE_NAME, conferenceName);
	}

	public static String getConferenceName(final Bundle args) {
		return args.getString(ARG_CONFERENCE_NAME);
	}

	public static void putConferencePass(final Bundle args, String conferencePass) {
		args.putString(ARG_CONFERENCE_PASS, conferencePass);
	}

	public static String getConferencePass(final Bundle args) {
		return args.getString(ARG_CONFERENCE_PASS);
	}

	/**
	 * Returns null when absent, unlike the boolean getters, which fall back to false.
	 */
	public static boolean[] getSelectedChoices(final Bundle args) {
		return args.getBooleanArray(ARG_SELECTED_CHOICES);
	}
	
	public static void putSelectedChoices(final Bundle args, boolean[] selectedChoices) {
		args.putBooleanArray(ARG_SELECTED_CHOICES, selectedChoices);
	}

	/**
	 * Kept under its own key; nothing here ties this count to the size of the list from
	 * getExistsFiles.
	 */
	public static void putExistsFileCount(final Bundle args, int existsFileCount) {
		args.putInt(ARG_EXISTS_FILE_COUNT, existsFileCount);
	}

	public static int getExistsFileCount(final Bundle args) {
		return args.getInt(ARG_EXISTS_FILE_COUNT);
	}

	public static void putExistsFiles(final Bundle args,final ArrayList<FileInfoN> existsFiles) {
		args.putSerializable(ARG_EXISTS_FILES, existsFiles);	
	}

	/**
	 * Same cast and null rules as getSelectedFiles.
	 */
	public static ArrayList<FileInfoN> getExistsFiles(final Bundle args) {
		return (ArrayList<FileInfoN>) args.getSerializable(ARG_EXISTS_FILES);		
	}
}
