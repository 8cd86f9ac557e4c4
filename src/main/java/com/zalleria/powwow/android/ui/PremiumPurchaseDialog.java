/*
 * Builds a premium purchase alert dialog from the dlg_premium_purchase layout, with a positive
 * Close button and two fee buttons. Each time the dialog is created it records an analytics screen
 * hit. The static show method skips adding a new instance when a fragment with the dialog's tag
 * already exists.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;

public class PremiumPurchaseDialog extends DialogFragmentHelper {
	private AlertDialog alertDialog;
	private FragmentActivity activity = null;
	private View contentView;

	public PremiumPurchaseDialog() {
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();

		alertDialog = createDialog();

		View contentView = activity.getLayoutInflater().inflate(R.layout.dlg_premium_purchase, null);
		this.contentView = contentView;
		// The fragment itself is passed as the click listener for the positive Close button.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getString(R.string.close), this);

		Button monthlyBtn = (Button)contentView.findViewById(R.id.btnMonthlyFee);
		monthlyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		Button annualBtn = (Button)contentView.findViewById(R.id.btnAnnualFee);
		annualBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});


		// Sent from onCreateDialog, so a hit is recorded each time the dialog is built.
		Utils.mApps.sendScreenHitForAnalytics("프리미엄팝_PremiumPopup");
		alertDialog.setView(contentView);
		return alertDialog;
	}

	/**
	 * The tag lookup makes repeated calls add nothing while the dialog is attached. The title and
	 * the remaining arguments are packed by createArguments.
	 */
	public static void show(FragmentActivity activity) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		Fragment fragment = fragmentManager.findFragmentByTag("PremiumPurchaseDialog");
		if (fragment == null) {
			Bundle arguments = createArguments("위노트 프리미엄", null, -1);
			show(activity, new PremiumPurchaseDialog(), arguments, "PremiumPurchaseDialog");
		}
	}


}
