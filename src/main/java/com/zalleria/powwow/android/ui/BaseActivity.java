package com.zalleria.powwow.android.ui;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's Sherlock activities (Welcome, UploadActivity, DownActivity, FileCopyActivity).
 */
public class BaseActivity extends SherlockFragmentActivity {

	/**
	 * The application object (the GlobalApps flavour), set in onCreate.
	 */
	protected Application mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mApp = getApplication();
		super.onCreate(savedInstanceState);
	}

	public void ShowMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void ShowMessage(int resId) {
		ShowMessage(getString(resId));
	}

	/**
	 * Click handler subclasses override (layouts name it in android:onClick); nothing by default.
	 */
	public void clickBtn(View v) {
	}

	/**
	 * Told when one of the activity's own dialogs closes; subclasses override. Nothing by default.
	 */
	public void CloseDlg(Dialog dialog, int keycode, long rdata1, long rdata2) {
	}
}
