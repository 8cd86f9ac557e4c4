/*
 * Shows a sign-up dialog that collects an email, a name, a password and two agreement checkboxes,
 * then hands the values to the hosting activity through SignupListener. The positive button runs
 * validateInput, which requires a server-verified email from Wenote.verifyEmail and then checks
 * name length, password length and both checkboxes. Only when every check passes does onResult
 * call the activity. Because onDismiss re-shows the dialog while signUpRequested is false, a
 * failed check leaves the dialog on screen. Email verification is asynchronous: its callbacks
 * record the last checked address, the verified address and the error message, and can re-run
 * validateInput once the server accepts the address.
 */
package com.zalleria.powwow.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.WenoteCallbacks;
import com.zalleria.powwow.android.util.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The hosting activity must implement SignupListener, because onResult casts it to that type.
 */
public class SignUpDialogFragment extends
        com.zalleria.powwow.android.ui.DialogFragmentHelper implements View.OnClickListener, TextView.OnEditorActionListener {

    public SignUpDialogFragment() {
        Log.d(SignUpDialogFragment.class.toString(), "SignUpDialogFragment()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    /**
     * Looks inside the inflated dialog layout, so it works only after onCreateDialog has run.
     */
    public View findViewById(int id) {
        return dialogView.findViewById(id);
    }

    private EditText emailInput;

    private EditText nameInput;

    private EditText passwordInput;

    private CheckBox privacyCheckBox;

    private CheckBox termsCheckBox;

    private TextView termsTextView;

    private TextView privacyTextView;

    private AlertDialog dialog;

    private View dialogView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private FragmentActivity activity = null;

    public interface SignupListener {
        public void onSignupRequest(String email, String name, String password);
    }

    /**
     * Adds a new fragment only when none with this tag exists, so repeated calls do not stack
     * dialogs. The arguments carry the prefill values that onCreateDialog reads.
     */
    public static void show(String userId, String userName, String passwd, FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragmentHelper dialogFragment = (DialogFragmentHelper) fm.findFragmentByTag("SignUpDialogFragment");

        if (dialogFragment == null) {
            String title = Utils.getString(R.string.signup_dlg_title);
            Bundle args = createArguments(title, null, RequestCodes.SHOW_SIGNUP);

            args.putString("userId", userId);
            args.putString("userName", userName);
            args.putString("passwd", passwd);

            show(activity, new SignUpDialogFragment(), args, "SignUpDialogFragment");
        }
    }

    /**
     * Set to true only by onResult. While it is false, onDismiss re-shows the dialog instead of
     * closing it.
     */
    private boolean signUpRequested = false;

    /**
     * The userId argument must be non-null, because it is compared with equals below.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        String userId = bundle.getString("userId");
        String userName = bundle.getString("userName");
        String passwd = bundle.getString("passwd");

        this.activity = getActivity();
        dialog = createDialog();

        // Back presses and outside touches cannot close the dialog, so only the two buttons end
        // it.
        dialog.setCancelable(false);

        LayoutInflater li = activity.getLayoutInflater();
        dialogView = li.inflate(R.layout.dlg_signup, null);

        // Both buttons report to onClick(DialogInterface, int) on this fragment.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), this);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.signup), this);

        dialog.setView(dialogView);

        emailInput = (EditText) dialogView.findViewById(R.id.inputEmail);
        nameInput = (EditText) dialogView.findViewById(R.id.inputName);

        emailInput.setFilters(new InputFilter[]{emailFilter});
        nameInput.setFilters(new InputFilter[]{nameFilter});
        emailInput.setPrivateImeOptions("defaultInputmode=english;");

        passwordInput = (EditText) dialogView.findViewById(R.id.inputPassword);
        privacyCheckBox = (CheckBox) dialogView.findViewById(R.id.chkPrivacyPolicy);
        termsCheckBox = (CheckBox) dialogView.findViewById(R.id.chkTermsAndConditions);

        emailInput.setOnEditorActionListener(this);
        nameInput.setOnEditorActionListener(this);
        passwordInput.setOnEditorActionListener(this);
        // Starts server verification as soon as the email field loses focus, without running
        // validation afterwards, so the result is often known before the button is pressed.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    verifyEmail(false);
                }
            }
        });

        termsTextView = (TextView) dialogView.findViewById(R.id.txtTermsAndConditions);

        if (termsTextView != null) {
            // The agreement text is built by formatting a placeholder resource with the document's
            // name and rendering it as HTML. Tapping it opens a web view with the device locale
            // appended.
            termsTextView.setText(Html.fromHtml(String.format(Utils.getString(R.string.signup_dlg_agree_holder),
                    Utils.getString(R.string.terms_and_conditions))));

            termsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewDialogFragment.show(activity, "https://www.signup-service.example/api/terms/view.do?locale="
                            + Utils.getLocale(Utils.mApps));
                }
            });
        }

        privacyTextView = (TextView) dialogView.findViewById(R.id.txtPrivacyPolicy);
        if (privacyTextView != null) {
            privacyTextView.setText(Html.fromHtml(String.format(Utils.getString(R.string.signup_dlg_agree_holder),
                    Utils.getString(R.string.privacy_policy))));

            privacyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewDialogFragment.show(activity, "https://www.signup-service.example/api/privacy/view.do?locale="
                            + Utils.getLocale(Utils.mApps));
                }
            });
        }
        // An empty userId is replaced with the first matching device account email, or stays empty
        // if there is none.
        if (userId.equals("")) {
            userId = getDefaultEmail();
        }
        emailInput.setText(userId);
        nameInput.setText(userName);
        passwordInput.setText(passwd);

        Utils.mApps.sendScreenHitForAnalytics("회원가입_SignUpView");

        return dialog;
    }

    /**
     * Underlines the whole given text, from index 0 to its length.
     */
    public void setSpannableString(TextView targetTextView, String spannableText) {
        SpannableString spanString = new SpannableString(spannableText);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        targetTextView.setText(spanString);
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
     * The positive path marks the request and passes the current field values to the activity. The
     * value 0, sent by the negative button, only marks the request so that onDismiss lets the
     * dialog close.
     */
    @Override
    protected void onResult(int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            signUpRequested = true;
            ((SignupListener) activity).onSignupRequest(emailInput.getText().toString(), nameInput.getText().toString(),
                    passwordInput.getText().toString());
        } else if (which == 0) {
            signUpRequested = true;
        }
    }

    /**
     * Set by both verification callbacks.
     */
    boolean emailChecked = false;
    /**
     * The address the server last accepted. The email check passes only when the field equals this
     * value.
     */
    private String verifiedEmail = "";
    /**
     * The server's message from the last rejection, shown again if the same address is submitted.
     */
    private String emailErrorMessage = "";
    /**
     * The address most recently sent for verification, whether it was accepted or rejected.
     */
    private String lastCheckedEmail = "";

    private void validateInput() {

        if (emailInput.getText().length() == 0 || !verifiedEmail.equals(emailInput.getText().toString())) {

                if (lastCheckedEmail.equals(emailInput.getText().toString())) {
                    if (emailErrorMessage.equals("")) {
                        Utils.ShowMessage(R.string.alert_input_valid_email, true);
                    } else {
                        Utils.ShowMessage(emailErrorMessage, true);
                    }
                } else {
                    verifyEmail(true);
                }
                emailInput.requestFocus();

            return;
        }

        // Names of 1 to 19 characters pass; a name of exactly 20 is rejected.
        if (nameInput.getText().length() == 0 || nameInput.getText().length() >= 20) {
            Utils.ShowMessage(R.string.alert_input_name, true);// 이름
            nameInput.requestFocus();
            return;
        }

        // Passwords of 6 to 12 characters inclusive pass. Example: 5 characters fail and 12 pass.
        if (passwordInput.getText().length() < 6 || passwordInput.getText().length() > 12) {
            Utils.ShowMessage(R.string.alert_signup_dlg_password, true); // 패스워드를
            // 6~12
            // 범위내로
            // 입력해
            // 주십시요.
            passwordInput.requestFocus();
            return;
        }

        if (!termsCheckBox.isChecked()) {
            Utils.ShowMessage(R.string.alert_terms_and_conditions_agree, true);
            termsCheckBox.requestFocus();
            return;
        }

        if (!privacyCheckBox.isChecked()) {
            Utils.ShowMessage(R.string.alert_privacy_policy_agree, true);
            privacyCheckBox.requestFocus();
            return;
        }

        // Reached only when every check above has passed.
        onResult(Dialog.BUTTON_POSITIVE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Cleared first so that a failed validation leaves it false, and the automatic
                // dismissal after the button press then re-shows the dialog.
                signUpRequested = false;
                validateInput();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onResult(0);
                Utils.mApps.sendEventHitForAnalytics("SignUpView", "회원가입-닫기 버튼 클릭", "회원 가입을 하지 않고 취소");
                break;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pressing an AlertDialog button dismisses it, so re-showing here keeps the dialog open
        // until onResult sets the flag. When finishing, the keyboard is hidden before the fragment
        // is removed.
        if (signUpRequested == false) {
            this.dialog.show();
        } else {
            if (getActivity() != null) {
                Utils.HideKeyBoard(getActivity());
            }
            super.onDismiss(dialog);
        }
    }

    /**
     * The pattern is tested against the whole inserted chunk, so a paste with any character
     * outside letters, digits, _, +, -, @ and . is dropped entirely by returning an empty string.
     * Returning null keeps the input as typed. A deletion has an empty source, fails the pattern,
     * and is replaced by an empty string, so it still deletes.
     */
    private InputFilter emailFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[_+a-zA-Z0-9-@.]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            } else {
                return null;
            }
        }
    };


    /**
     * Accepts ASCII letters, digits, Hangul jamo and Hangul syllables. The whole chunk is rejected
     * if any character falls outside these.
     */
    private InputFilter nameFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[a-zA-Z0-9ㄱ-ㅣ가-힣]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            } else {
                return null;
            }
        }
    };

    /**
     * Skips the request only when the field is non-empty and already verified, so an empty field
     * is still sent. The callbacks update the shared fields; a rejection shows the server message,
     * and a success re-runs validateInput when validateAfter is true.
     */
    private void verifyEmail(final boolean validateAfter) {
        final String email = emailInput.getText().toString();
        if (emailInput.getText().length() == 0 ||  ( (verifiedEmail.equals(emailInput.getText().toString()) == false))) {
            Wenote.verifyEmail(email, new WenoteCallbacks() {
                @Override
                public void onError(String message) {
                    SignUpDialogFragment.this.emailChecked = true;
                    SignUpDialogFragment.this.emailErrorMessage = message;
                    SignUpDialogFragment.this.lastCheckedEmail = email;
                    Utils.ShowMessage(message, true);
                }

                @Override
                public void onSuccess(String message) {
                    SignUpDialogFragment.this.emailChecked = true;
                    SignUpDialogFragment.this.verifiedEmail = email;
                    SignUpDialogFragment.this.lastCheckedEmail = email;
                    if (validateAfter) {
                        SignUpDialogFragment.this.validateInput();
                    }
                }
            });
        }
    }

    /**
     * Pressing Next in the password field hides the keyboard. Returning false leaves the default
     * handling of the action in place.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_NEXT == actionId) {
            if (v.equals(passwordInput)) {

                Utils.HideKeyBoard(passwordInput);
            }
        }
        return false;
    }

    /**
     * Collects the names of accounts of the given type that match the platform email pattern and
     * returns the first one, or an empty string when none match.
     */
    private String getDefaultEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmails.add(account.name);
            }
        }

        if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
            return possibleEmails.get(0);
        } else
            return "";
    }
}
