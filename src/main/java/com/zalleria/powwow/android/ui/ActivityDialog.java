package com.zalleria.powwow.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * An activity showing the single fragment onCreatePane() makes, filling its content.
 */
public abstract class ActivityDialog extends SherlockFragmentActivity {

	protected abstract Fragment onCreatePane();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, onCreatePane(), "single_pane").commit();
	}
}
