/*
 * Shows a full-screen login form for phones that collects an email address and a password and
 * returns them through the fragment arguments. show() stores userId, userName and passwd in the
 * arguments under request code LOGIN. onCreateDialog prefills the fields from them and wires the
 * close, login and find-password buttons. attemptLogin validates the input and calls onResult,
 * which copies the credentials back into the arguments and then dismisses. The confirmed flag
 * decides what onDismiss does: until the close button or onResult sets it, any dismissal reopens
 * the dialog. A separate find-password dialog reopens itself with the last typed address whenever
 * the input is rejected or sending fails.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.WenoteCallbacks;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;

import java.util.regex.Pattern;

public class LoginDialogFragmentPhone extends DialogFragmentHelper
		implements
		View.OnFocusChangeListener, TextView.OnEditorActionListener
{

	private View dialogView;

	private FragmentActivity activity = null;
	private int limitOne = 5;
	private int limitTwo = 5;
	private int limitThree = 5;
	private int limitFour = 5;

	private Dialog dialog;
	/**
	 * Set only by the close button or by onResult with RESULT_OK or RESULT_CANCELED.
	 */
	private boolean confirmed = false;

	private EditText emailText;
	private EditText passwordText;
	
	/**
	 * Tests the whole inserted text against the allowed characters. Typing "a" is kept, while
	 * pasting "a b" is dropped whole because returning "" replaces it with nothing. A deletion
	 * passes an empty source, which fails the pattern, but returning "" still deletes as asked.
	 */
	private InputFilter emailFilter = new InputFilter()
	{
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend)
		{
			String filtered = "";
			String pattern = "^[_+a-zA-Z0-9-@.]+$";
			if (!Pattern.compile(pattern).matcher(source).matches())
			{
				return filtered;
			}
			return null;
		}
	};

	public LoginDialogFragmentPhone()
	{
		Log.d(LoginDialogFragmentPhone.class.toString(),
				"LoginDialogFragmentPhone()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Valid only after onCreateDialog has inflated dialogView.
	 */
	public View findViewById(int id)
	{
		return dialogView.findViewById(id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Nothing is shown if a dialog with this tag already exists. The request code is always LOGIN.
	 * userId must not be null, because onCreateDialog calls equals on it.
	 */
	public static void show(String userId, String userName, String passwd,
			FragmentActivity a)
	{

		DialogFragmentHelper existing = (DialogFragmentHelper) a
				.getSupportFragmentManager().findFragmentByTag(
						LoginDialogFragmentPhone.class.getSimpleName());
		if (existing == null)
		{

			String title = Utils.getString(R.string.signup_dlg_title);

			Bundle args = createArguments(title, null, RequestCodes.LOGIN);
			args.putString("userId", userId);
			args.putString("userName", userName);
			args.putString("passwd", passwd);
			show(a, new LoginDialogFragmentPhone(), args,
					LoginDialogFragmentPhone.class.getSimpleName());

		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		String userId = args.getString("userId");
		String passwd = args.getString("passwd");
		dialog = super.onCreateDialog(savedInstanceState);

		// Must come before setContentView, because a window feature cannot be requested once
		// content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = getActivity();
		dialogView = activity.getLayoutInflater().inflate(
				R.layout.dlg_login_phone, null);
		
		dialog.setContentView(dialogView);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.YELLOW));
		// Called after setContentView so that the window fills the whole screen.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		emailText = (EditText) dialogView.findViewById(R.id.inputEmail);
		emailText.setFilters(new InputFilter[] { emailFilter });
		emailText.setPrivateImeOptions("defaultInputmode=english;");
		emailText.setOnFocusChangeListener(this);
		
		passwordText = (EditText) dialogView.findViewById(R.id.inputPassword);
		emailText.setOnEditorActionListener(this);
		passwordText.setOnEditorActionListener(this);
		passwordText.setOnFocusChangeListener(this);
		
		// userId must be non-null. An empty string falls back to the stored login id.
		if(userId.equals("")) {
			emailText.setText(Utils.mApps.getLoginId());
		} else {
			emailText.setText(userId);
		}
		passwordText.setText(passwd);

		ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without calling onResult, so the arguments keep their original
				// credentials.
				confirmed = true;
                Utils.mApps.sendEventHitForAnalytics("SignInView", "로그인-닫기 버튼 클릭", "로그인을 하지 않고 닫기");
				dismiss();
            }
		});
        
		Button loginButton = (Button) findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});

		Button btnFindPassword = (Button) findViewById(R.id.btnFindPassword);
		btnFindPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFindPasswordDialog(false);
			}
		});

        Utils.mApps.sendScreenHitForAnalytics("로그인_SignInView");
		return dialog;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
	}

	/**
	 * The checks run in order: empty id, invalid email, then empty password. The first failure
	 * shows its message and leaves the dialog open. Only input that passes all three reaches
	 * onResult.
	 */
	private void attemptLogin()
	{

		Utils.HideKeyBoard(emailText);
		if (passwordText != null)
			Utils.HideKeyBoard(passwordText);

		if (emailText.getText().length() == 0)
		{
			Utils.ShowMessage(R.string.alert_input_userid);

		} else if (!Utils.isValidEmail(emailText.getText().toString()))
		{
			Utils.ShowMessage(R.string.alert_input_valid_userid);
		} else if (passwordText != null && passwordText.getText().length() == 0)
		{
			Utils.ShowMessage(R.string.alert_input_password);
		} else
		{

			onResult(Activity.RESULT_OK);
		}

	}

	@Override
	public void onAttach(Activity a)
	{
		super.onAttach(a);
	}

	/**
	 * On RESULT_OK the typed credentials overwrite the argument entries before the superclass sees
	 * the result. Any result code other than OK or CANCELED leaves confirmed false, so the dismiss
	 * below reopens the dialog.
	 */
	@Override
	protected void onResult(int resultCode)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			confirmed = true;
			Bundle args = getArguments();
			ArgUtils.putUserId(args, emailText.getText().toString());
			ArgUtils.putPassword(args, passwordText.getText().toString());

		} else if (resultCode == Activity.RESULT_CANCELED)
		{
			confirmed = true;
		}
		dismiss();
		super.onResult(resultCode);
	}

	/**
	 * Until confirmed is set, every dismissal reopens the dialog. Once it is set, the soft
	 * keyboard is hidden first, but only while the fragment is still attached.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (!confirmed)
		{
			this.dialog.show();
		} else{
			// 소프트 키보드 닫기
			if (getActivity() != null)
				Utils.HideKeyBoard(getActivity());
			super.onDismiss(dialog);
		}

	}


	@Override
    public boolean onEditorAction(TextView source, int actionId, KeyEvent event)
    {
        // Only the password field submits on IME_ACTION_NEXT. Returning false lets the default
        // action run as well.
        if (EditorInfo.IME_ACTION_NEXT == actionId && source.equals(passwordText))
        {
        	Utils.HideKeyBoard(passwordText);
        	attemptLogin();
        }

		return false;
    }
	
	
	/**
	 * Keeps the last typed address so that a retry can show it again.
	 */
	private String findEmail = "";
	private boolean findPasswordAvailable = false;
	/**
	 * Opens when findPasswordAvailable is false or on a retry. With isRetry false the address
	 * comes from the login field, and with isRetry true it comes from findEmail.
	 */
	private void showFindPasswordDialog(boolean isRetry)
	{
		if (!findPasswordAvailable || isRetry)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.find_password);
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText emailInput = new EditText(getActivity());
			emailInput.setHint(R.string.hint_input_email_address);
			emailInput.setSingleLine();
			layout.addView(emailInput);
			// isRetry is true only on a reopen after an error; otherwise the address is taken from
			// the login field.
			if (isRetry)
			{
				emailInput.setText(findEmail);
			} else
			{
				emailInput.setText(emailText.getText());
			}
			alert.setView(layout);
			alert.setPositiveButton(Utils.getString(R.string.send_email), 
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Trimmed before the checks, so an input of only spaces counts as empty and
					// reopens the dialog with a message.
					findEmail = emailInput.getText().toString().trim();
					if (findEmail.length() == 0)
					{
						Utils.ShowMessage(R.string.alert_input_email);
						showFindPasswordDialog(true);
					}
					else if (!Utils.isValidEmail(findEmail))
					{
						Utils.ShowMessage(R.string.error_invalid_email_address);
						showFindPasswordDialog(true);
					} else
					{
						// On failure the dialog reopens with the same address, and the error
						// message is shown after it opens. On success the server's message is
						// shown as it is.
						Wenote.findPassword(findEmail, new WenoteCallbacks(){
							@Override
							public void onError(String message)
							{
								showFindPasswordDialog(true);
								Utils.ShowMessage(Utils.getString(R.string.error_failed_to_send_email));
							}
							
							@Override
							public void onSuccess(String message)
							{
								findPasswordAvailable = false;
								Utils.ShowMessage(message);
							}
						});
					}
				}
			});
			alert.setNegativeButton(R.string.cancel, 
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					findPasswordAvailable = false;
					dialog.cancel();
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Callback contract that passes the entered user id and password.
	 */
	public interface LoginListener
	{
		void onLoginRequest(String userId, String password);
	}
}
