package com.zalleria.powwow.android.ui;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * An activity that shows DialogFragmentHelper dialogs (FileSelectDialogFragment,
 * ImageSelectDialogFragment) and receives their results.
 */
public abstract class DialogFragmentActivity extends SherlockFragmentActivity implements DialogResultListener {
}
