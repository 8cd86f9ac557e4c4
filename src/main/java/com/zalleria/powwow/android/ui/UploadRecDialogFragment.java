/*
 * Dialog that asks for a title and a category before an upload and hands the choice back through
 * the DialogFragmentHelper result mechanism. show() creates it with a preset title, category code
 * and local flag; onCreateDialog builds the AlertDialog, fills the fields and builds categoryNames
 * from the application's category list. Save clicks are validated in onClick; a failed check
 * leaves dismissable false so onDismiss reopens the dialog, while a passing check writes the
 * values into the arguments bundle in onResult before the base class delivers the result.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalleria.android.wenote.client.model.Category;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;

public class UploadRecDialogFragment extends DialogFragmentHelper implements View.OnClickListener, TextView.OnEditorActionListener {
	public GlobalApps mApps;

	private Activity activity = null;
	private AlertDialog dialog;
	private View dialogView;
	private EditText titleEdit;
	private TextView categoryText;
	/**
	 * Index into the category list of the chosen category; -1 until a preset code matches or the
	 * user picks one.
	 */
	private int categoryIdx = -1;

	
	private String title = "";
	private String categoryName = "";
	private boolean isLocal = false;
	
	
	Button saveButton = null;
	/**
	 * False while a positive click is being validated; onDismiss reads it to decide whether to
	 * reopen the dialog.
	 */
	private boolean dismissable = true;
	
	public UploadRecDialogFragment()
	{
		
	}
	
	public UploadRecDialogFragment(DialogResultListener listener,String title,String category,boolean isLocal) {
		super(listener);
		this.title = title;
		this.categoryName = category;
		this.isLocal = isLocal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View findViewById(int id) {
		return dialogView.findViewById(id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		mApps= (GlobalApps)getActivity().getApplicationContext();
		dialog = createDialog();
		// Both buttons report to onClick(DialogInterface, int), which does the validation.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), this);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.save), this);
		dialog.setCanceledOnTouchOutside(false);

		dialogView = activity.getLayoutInflater().inflate(R.layout.dlg_upload_rec, null);
		titleEdit = (EditText)findViewById(R.id.edit_title);
		categoryText = (TextView) findViewById(R.id.txt_category);
		categoryText.setOnClickListener(this);
		
		// A preset non-blank title is kept from taking focus by touch, so it stays as given.
		if(title.trim().length() > 0)
		{
			titleEdit.setFocusableInTouchMode(false);
		}
		titleEdit.setOnEditorActionListener(this);
		titleEdit.setText(title);
		categoryText.setText(categoryName);
		titleEdit.requestFocus();
		

		dialog.setView(dialogView);

		// categoryNames follows the list's order, so the picker's position and the matched loop
		// index share one numbering.
		categoryNames = new String[mApps.categoryList.size()];
		int i = 0;
		for (Category category : mApps.categoryList) {
			categoryNames[i] = category.name;
			// Callers re-show the dialog with the category's code.
			if (categoryName != null && categoryName.equals(category.code)) {
				categoryIdx = i;
				categoryText.setText(category.name);
			}
			i++;
		}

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
	
	public static void show(FragmentActivity activity,int request,DialogResultListener listener,String title,String category,boolean isLocal) {
		DialogFragmentHelper priorDialog = (DialogFragmentHelper)
				activity.getSupportFragmentManager().findFragmentByTag("UploadRecDialogFragment");

		 // A new dialog is shown unless one with this tag is already visible.
		 if ((priorDialog == null) || !priorDialog.isVisible())
		 {            
			Bundle args = DialogFragmentHelper.createArguments(Utils.makeUploadPublicNoteMenu(), null, request);
			
			DialogFragmentHelper.show(activity, new UploadRecDialogFragment(listener,title,category,isLocal), args, "UploadRecDialogFragment");
		 }
	}
	
	
	@Override
	protected void onResult(int resultCode)
	{
		if(resultCode == DialogInterface.BUTTON_POSITIVE)
		{
			// Only reached after onClick has checked that categoryIdx is not -1.
			Category category = Utils.mApps.categoryList.get(categoryIdx);
			
			Bundle args =  getArguments();
			
			// Stores the category's code, not its shown name, along with the trimmed title, the
			// index and the local flag.
			ArgUtils.putTitle(args,titleEdit.getText().toString().trim());
			ArgUtils.putCategory(args,category.code);
			ArgUtils.putCategoryIdx(args,categoryIdx);
			ArgUtils.putIsLocal(args,isLocal);
		}
		super.onResult(resultCode);
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Set before validation: AlertDialog buttons close the dialog after this handler returns,
		// so any branch that leaves it false makes onDismiss reopen the dialog.
		dismissable = false;
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (titleEdit.getText().toString().trim().length() == 0) {
				Utils.ShowMessage(this.getActivity(), R.string.alert_input_subject);
			}else if (categoryText.getText().toString().trim().length() == 0) {
				Utils.ShowMessage(this.getActivity(), R.string.alert_select_category);
			}else if (categoryIdx == -1) {
				Utils.ShowMessage(this.getActivity(), R.string.alert_select_category);
			} else {
				onResult(DialogInterface.BUTTON_POSITIVE);
				dismissable = true;
				super.onClick(dialog, which);
			}
			break;
		
		default : 
			dismissable = true;
			super.onClick(dialog, which);
			break;
		}
	}
	
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// On the keyboard's Next action, hides the keyboard and opens the category picker only
		// when no category is shown; returning true consumes the action.
		if (EditorInfo.IME_ACTION_NEXT == actionId)
		{
			Utils.HideKeyBoard(titleEdit);
			if (categoryText.getText().toString().trim().length() == 0) {
				onClick(categoryText);
			}
			return true;	
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		
		if (v == categoryText) {

			InputMethodManager imm = (InputMethodManager) Utils.mApps
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before the picker list opens over it.
			imm.hideSoftInputFromWindow(categoryText.getWindowToken(), 0);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(R.string.category_select);
			builder.setItems(categoryNames,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							categoryText.setText(categoryNames[which]);
							// The picker's position becomes categoryIdx, replacing any preset
							// match.
							categoryIdx = which;
						}
					});
			builder.show();
		}
		if (v == saveButton) {
			if (titleEdit.getText().toString().trim().length() == 0) {
				Utils.ShowMessage(this.getActivity(), R.string.alert_input_subject);
			}else if (categoryIdx < 0) {
				Utils.ShowMessage(this.getActivity(), R.string.alert_select_category);
			} else {
				onResult(DialogInterface.BUTTON_POSITIVE);
			}
		}
	}
	
	
	String[] categoryNames = null;
	 
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Re-show the dialog when the positive button was rejected by validation
		if(!dismissable)
		{
			// Reset so the next dismiss, such as Cancel, closes normally.
			dismissable = true;
			this.dialog.show();
		}
		else
		{
			super.onDismiss(dialog);
		}
		
		Log.d("UploadRedDialog","onDismiss");
	}
}
