package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalleria.powwow.android.util.file.FileItem;
import com.zalleria.powwow.android.util.file.FileListFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * File picker (request 11): hosts FilesSelectFragment with the file-storage pages (top menu 2).
 * The caller's selection comes in through setSelectedFiles; the pages edit it through
 * SelectedItemsManager, and select returns it as the result under the same key.
 */
public class ActivityFileSelect extends SherlockFragmentActivity implements FilesSelectFragment.Callbacks,
		FileListFragment.Callbacks, DropboxFragment.Callbacks {

	private static final String EXTRA_USE_DROPBOX = "com.zalleria.powwow.android.extra.USE_DROPBOX";
	private static final String EXTRA_SELECTED_FILES = "com.zalleria.powwow.android.extra.SELECTED_FILES";

	private FilesSelectFragment filesSelectFragment;

	public static void putUseDropbox(Intent target, boolean useDropbox) {
		target.putExtra(EXTRA_USE_DROPBOX, useDropbox);
	}

	public static void setSelectedFiles(Intent target, HashMap<Integer, HashMap<String, SelectedItem>> selectedFiles) {
		target.putExtra(EXTRA_SELECTED_FILES, selectedFiles);
	}

	@SuppressWarnings("unchecked")
	public static HashMap<Integer, HashMap<String, SelectedItem>> getSelectedFiles(Intent target) {
		HashMap<Integer, HashMap<String, SelectedItem>> selectedFiles = null;
		if (target != null) {
			selectedFiles = (HashMap<Integer, HashMap<String, SelectedItem>>) target.getSerializableExtra(EXTRA_SELECTED_FILES);
		}
		if (selectedFiles == null) {
			selectedFiles = new HashMap<Integer, HashMap<String, SelectedItem>>();
		}
		return selectedFiles;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// The picker edits its own copy, so cancel leaves the caller's selection as it was.
			HashMap<Integer, HashMap<String, SelectedItem>> selectedFiles = new HashMap<Integer, HashMap<String, SelectedItem>>();
			for (Map.Entry<Integer, HashMap<String, SelectedItem>> entry : getSelectedFiles(getIntent()).entrySet()) {
				selectedFiles.put(entry.getKey(), new HashMap<String, SelectedItem>(entry.getValue()));
			}
			SelectedItemsManager.getInstance().setSelectedItems(selectedFiles);

			filesSelectFragment = FilesSelectFragment.newInstance(0, TopMenu.FILE_STORATE, getIntent().getBooleanExtra(EXTRA_USE_DROPBOX, false));
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, filesSelectFragment, FilesSelectFragment.TAG)
					.commit();
		} else {
			filesSelectFragment = (FilesSelectFragment) getSupportFragmentManager().findFragmentByTag(FilesSelectFragment.TAG);
		}
	}

	@Override
	public void onCancel() {
		// The manager goes back to the selection the caller passed in.
		SelectedItemsManager.getInstance().setSelectedItems(getSelectedFiles(getIntent()));
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onSelect() {
		Intent data = new Intent();
		setSelectedFiles(data, SelectedItemsManager.getInstance().getSelectedItems());
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onFileSelected(FileItem file) {
		// In the picker a tap only toggles the file's selection, which the list page has done.
	}

	@Override
	public void onShowHideMenu() {
	}

	@Override
	public void onBackPressed() {
		// Back first goes up a folder in the Dropbox or file page; only at its top does it cancel.
		Fragment page = (filesSelectFragment != null) ? filesSelectFragment.getCurrentFragment() : null;
		if (page instanceof DropboxFragment && ((DropboxFragment) page).onBackPressed()) {
			return;
		}
		if (page instanceof FileListFragment && ((FileListFragment) page).onBackPressed()) {
			return;
		}
		onCancel();
	}
}
