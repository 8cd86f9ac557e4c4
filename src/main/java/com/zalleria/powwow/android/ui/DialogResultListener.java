/*
 * Callback that receives a dialog's request code, result code and argument Bundle.
 */
package com.zalleria.powwow.android.ui;

import android.os.Bundle;

public interface DialogResultListener {

	void onDialogResult(int requestCode, int resultCode, Bundle args);
}
