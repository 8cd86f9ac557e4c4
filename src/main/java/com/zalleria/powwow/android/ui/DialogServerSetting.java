/*
 * Dialog fragment for entering the server address; show opens at most one under its tag.
 * onCreateDialog builds the base alert, inflates the address field and prefills it from the
 * current main server address, or with a locked connect code for guest logins. On OK, onClick
 * validates the trimmed text. Empty input shows a message and onDismiss re-shows the same dialog,
 * while valid input goes through onResult, which stores the address before the base class notifies
 * the listener.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;

public class DialogServerSetting extends DialogFragmentHelper {

	private FragmentActivity activity = null;
	/**
	 * Kept so that onDismiss can show this same dialog again after invalid input.
	 */
	private AlertDialog dialog;
	private String connectCode = "";
	private EditText addressInput;
	/**
	 * Set by onClick and read by onDismiss to choose between re-showing the dialog and removing
	 * the fragment.
	 */
	private boolean inputValid = true;
	private View view;
	
	public DialogServerSetting() {
		Log.d(DialogServerSetting.class.toString(), "DialogServerSetting()");
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
	
	/**
	 * Usable only after onCreateDialog has inflated view.
	 */
	public View findViewById(int resId) {
		return view.findViewById(resId);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		activity  = getActivity();
		connectCode = ArgUtils.getConnectCode(getArguments());
		dialog  = createDialog();
		dialog.setCanceledOnTouchOutside(false);
		
		view = activity.getLayoutInflater().inflate(R.layout.dlg_server_setting, null);
		
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), this);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), this);
		
		addressInput = (EditText) view.findViewById(R.id.inputServerAddr);
		addressInput.setHint(Utils.getString(R.string.enter_server_ip_or_domain));
		addressInput.setText(Utils.mApps.mServerInfo.server_api_main_addr);
		addressInput.setSingleLine();

		// A guest with a connect code cannot edit the field; an empty code leaves the stored
		// address editable.
		if (Utils.mApps.isGuestLogin && !connectCode.equals("")) {
			addressInput.setText(connectCode);
			addressInput.setEnabled(false);
		}
		
		dialog.setView(view);
		return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Does nothing when a fragment tagged DialogServerSetting already exists, so repeated calls do
	 * not open a second dialog.
	 */
	public static void show(FragmentActivity activity, int requestCode, String connectCode) {
		FragmentManager fm = activity.getSupportFragmentManager();
		DialogFragmentHelper dialog = (DialogFragmentHelper) fm.findFragmentByTag("DialogServerSetting");
		
		if (dialog == null) {
			Bundle args = createArguments(Utils.getString(R.string.configure_server), null, requestCode);
			ArgUtils.putConnectCode(args, connectCode);
			show(activity, new DialogServerSetting(), args, "DialogServerSetting");
		}
	}
	
	@Override
	protected void onResult(int resultCode) {		
		// Both addresses get the same trimmed text, on OK only (cancel reaches here through
		// onCancel with 0).
		if (resultCode == Dialog.BUTTON_POSITIVE) {
			Utils.mApps.mServerInfo.server_api_init_addr = addressInput.getText().toString().trim();
			Utils.mApps.mServerInfo.server_api_main_addr = addressInput.getText().toString().trim(); 
		}
		super.onResult(resultCode);
	}
	
	/**
	 * The base call closes the dialog before validation, and onDismiss then reads the inputValid
	 * set here. The negative button takes the default branch, so it closes the dialog without any
	 * result. For example, "  host  " passes and is stored as "host", while "   " fails and keeps
	 * the dialog open.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		
		inputValid = true;
		switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				if (addressInput.getText().toString().trim().isEmpty()) {
					inputValid = false;
					Utils.ShowMessage(Utils.getString(R.string.input_server_info));
				} else
					onResult(Dialog.BUTTON_POSITIVE);
				
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Invalid input: re-show the same dialog and keep the fragment. The flag is reset so a
		// later back/cancel closes it.
		if (!inputValid) {
			inputValid = true;
			this.dialog.show();

		} else {
			super.onDismiss(dialog);
		}
	}
}
