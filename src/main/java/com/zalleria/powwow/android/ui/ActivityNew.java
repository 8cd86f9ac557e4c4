package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts FragmentNew for a new meeting or note. Main starts it for result (1 meeting, 2 note) and
 * goes on to UploadActivity when it returns RESULT_OK.
 */
public class ActivityNew extends SherlockFragmentActivity implements FragmentNew.Callbacks {

	/** Same values as UploadActivity.TYPE_MEETING / TYPE_NOTE. */
	public static final int TYPE_MEETING = 0;
	public static final int TYPE_NOTE = 1;

	private static final String EXTRA_TYPE = "com.zalleria.powwow.android.extra.NEW_TYPE";

	public static void setType(Intent target, int type) {
		target.putExtra(EXTRA_TYPE, type);
	}

	public static int getType(Intent target) {
		return target.getIntExtra(EXTRA_TYPE, TYPE_MEETING);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, FragmentNew.newInstance(getType(getIntent())), "FragmentNew")
					.commit();
		}
	}

	@Override
	public void onCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCreate() {
		setResult(Activity.RESULT_OK);
		finish();
	}
}
