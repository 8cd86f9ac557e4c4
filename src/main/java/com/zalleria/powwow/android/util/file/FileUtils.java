package com.zalleria.powwow.android.util.file;

import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

/**
 * Filters and ordering for the local file lists (FileLoader).
 */
public class FileUtils {

	/** Browsing: a tap opens the file in the viewer, so only viewable (PDF) files are listed. */
	public static final int FILE_FILTER_TYPE_WENOTE_1 = 1;
	/** Selection: every document type the app can use (others are converted to PDF). */
	public static final int FILE_FILTER_TYPE_WENOTE_2 = 2;
	/** Individual (no group) account: as selection, but only documents it may handle. */
	public static final int FILE_FILTER_TYPE_WENOTE_3 = 3;

	private FileUtils() {
	}

	/**
	 * Directories whose name does not start with '.'.
	 */
	public static FileFilter sDirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory() && !file.getName().startsWith(".");
		}
	};

	/**
	 * By name, ignoring case.
	 */
	public static Comparator<File> sComparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	};

	/**
	 * Visible files of the kind the filter type names.
	 */
	public static FileFilter getFileFilter(final int type) {
		return new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName();
				if (!file.isFile() || name.startsWith(".")) {
					return false;
				}
				switch (type) {
					case FILE_FILTER_TYPE_WENOTE_1:
						return Utils.avView(name);
					case FILE_FILTER_TYPE_WENOTE_3:
						return Utils.getFileType(name) != 0 && Utils.canHandleDoc(name);
					default:
						return Utils.getFileType(name) != 0;
				}
			}
		};
	}
}
