package com.zalleria.powwow.android.ui;

/**
 * Implemented by the screen hosting the premium purchase UI.
 */
public interface PremiumPurchaseCallback {
	/**
	 * called to close the premium purchase screen
	 */
	public void onClose();
}
