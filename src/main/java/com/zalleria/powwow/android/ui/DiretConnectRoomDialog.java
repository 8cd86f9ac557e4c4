/*
 * Dialog fragment for joining by connect code, with a name field for guest logins. onCreateDialog
 * builds the base alert with code and name inputs; for guests it locks in a passed connect code
 * and prefills the name unless that name is "Guest". onClick checks the trimmed code, and for
 * guests also the trimmed name, and a failed check shows a message while onDismiss re-shows the
 * same dialog. A passing check calls onResult, which writes the entered code into the arguments,
 * so the listener reads it from the Bundle it receives.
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

public class DiretConnectRoomDialog extends DialogFragmentHelper {

	private FragmentActivity activity = null;
	/**
	 * Kept so that onDismiss can reopen this exact dialog after a failed check.
	 */
	private AlertDialog dialog;
	private String connectCode = "";
	private EditText codeInput;
	private EditText nameInput;
	/**
	 * Written by onClick and read by onDismiss.
	 */
	private boolean inputValid = true;
	private View view;
	
	public DiretConnectRoomDialog() {
		Log.d(DiretConnectRoomDialog.class.toString(), "DiretConnectRoomDialog()");
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
	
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
		
		view = activity.getLayoutInflater().inflate(R.layout.dlg_input_directconnect, null);
		
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), this);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), this);
		
		codeInput = (EditText) view.findViewById(R.id.inputCode);
		codeInput.setHint(R.string.hint_input_connect_code);
		codeInput.setSingleLine();
		
		nameInput = (EditText) view.findViewById(R.id.inputName);
		nameInput.setHint(R.string.hint_input_name);
		nameInput.setSingleLine();
		// Only guests get the name field made visible and prefilled; for other users its
		// visibility is left to the layout, and onClick does not check the name.
		if (Utils.mApps.isGuestLogin) {
			
			if (!connectCode.equals("")) {
				codeInput.setText(connectCode);
				codeInput.setEnabled(false);	
			}
			
			nameInput.setVisibility(View.VISIBLE);
			if (!Utils.mApps.getUserName().equals("Guest"))
				nameInput.setText(Utils.mApps.getUserName());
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
	 * Opens the dialog only if no fragment is tagged DiretConnectRoomDialog yet.
	 */
	public static void show(FragmentActivity activity, int requestCode, String connectCode) {
		FragmentManager fm = activity.getSupportFragmentManager();
		DialogFragmentHelper dialog = (DialogFragmentHelper) fm.findFragmentByTag("DiretConnectRoomDialog");
		if (dialog == null) {
			Bundle args = createArguments(Utils.getString(R.string.direct_connect_code), null, requestCode);
			ArgUtils.putConnectCode(args, connectCode);
			show(activity, new DiretConnectRoomDialog(), args, "DiretConnectRoomDialog");
		}
	}
	
	/**
	 * Runs for OK, and through onCancel with result 0 on cancel, so in both cases the arguments
	 * hold the code text as typed, untrimmed.
	 */
	@Override
	protected void onResult(int resultCode) {
		ArgUtils.putConnectCode(getArguments(), codeInput.getText().toString());
		super.onResult(resultCode);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		
		inputValid = true;
		switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				if (codeInput.getText().toString().trim().isEmpty()) {
					inputValid = false;
					Utils.ShowMessage(R.string.alert_input_connect_code);
				} else {
					// The stored guest name is the raw text, while emptiness is judged on the
					// trimmed text; for example, " ab " passes and is saved with its spaces.
					if (Utils.mApps.isGuestLogin) {
						if (nameInput.getText().toString().trim().isEmpty()) {
							inputValid = false;
							Utils.ShowMessage(R.string.alert_input_name);
						} else {
							Utils.mApps.guestName = nameInput.getText().toString();
							onResult(Dialog.BUTTON_POSITIVE);
						}
					} else 
						onResult(Dialog.BUTTON_POSITIVE);
				}
				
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
