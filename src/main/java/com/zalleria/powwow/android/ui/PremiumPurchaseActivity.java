/*
 * Hosts the premium purchase pane in an activity. When the theme's isFloatingWindow attribute is
 * set, the activity is sized as a dimmed floating window. onCreate prepares the window before
 * handing off to the base class, and onCreatePane creates the PremiumPurchaseFragment and keeps it
 * so activity results can be forwarded to it. Both the home item and onClose finish the activity.
 */
package com.zalleria.powwow.android.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.WindowManager;

import com.actionbarsherlock.view.MenuItem;
import com.zalleria.powwow.android.R;

public class PremiumPurchaseActivity extends ActivityDialog implements PremiumPurchaseCallback {
	private final boolean floating = true;
	private PremiumPurchaseFragment fragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The window feature and attributes are set before the base onCreate, because Android
		// requires window features to be requested before any content is added.
		requestWindowFeature(8L);
		if (isFloatingTheme()) {
			setupFloatingWindow();
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment onCreatePane() {
		fragment = PremiumPurchaseFragment.newInstance();
		return fragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sizes the window from the floating-dialog dimensions, keeps it fully opaque and sets the dim
	 * amount behind it to 0.7.
	 */
	private void setupFloatingWindow() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		
		params.width = this.getResources().getDimensionPixelSize(R.dimen.dialog_floating_width);
		params.height = this.getResources().getDimensionPixelSize(R.dimen.dialog_floating_height);
		params.alpha = 1.0f;
		params.dimAmount = 0.7f;
		params.flags = 2;
		getWindow().setAttributes(params);
	}

	private boolean isBackBlocked() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// isBackBlocked always returns false, so back presses always reach the default handling.
		if (isBackBlocked() == false) {
			// Back only closes this screen; the process-kill of the app's exit (Main, Welcome) is not for here.
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onClose() {
		finish();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Results go to the base class first, then to the pane fragment if onCreatePane has
		// created it.
		super.onActivityResult(requestCode, resultCode, data);
        if (this.fragment != null) {
			this.fragment.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	/**
	 * Returns false when there is no theme or the attribute does not resolve; otherwise it returns
	 * true for any non-zero value. The initial true is always overwritten.
	 */
	private boolean isFloatingTheme() {
		boolean isFloating = true;
		Resources.Theme theme = getTheme();
		TypedValue isFloatingThemeAttr = new TypedValue();
		
		if (theme == null || theme.resolveAttribute(R.attr.isFloatingWindow, isFloatingThemeAttr, true) == false)
			return false;
		
		isFloating = isFloatingThemeAttr.data != 0;
		return isFloating;
	}

}
