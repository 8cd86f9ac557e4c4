/*
 * Shows a full-screen sign-up dialog that collects an email, a name, a password and two agreement
 * checkboxes, and hands the values to the host activity through SignupListener once every check
 * passes. The email is checked remotely through Wenote.verifyEmail, either when the field loses
 * focus or when sign-up is pressed. The result is cached in verifiedEmail, lastCheckedEmail and
 * emailError, so validateSignUp can decide without asking again. validateSignUp and verifyEmail
 * can call each other: an unverified email starts a check whose success reruns validation. The
 * dismissing flag gates onDismiss, which reopens the dialog unless a close or an accepted result
 * has set the flag first.
 */
package com.zalleria.powwow.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.WenoteCallbacks;
import com.zalleria.powwow.android.util.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-up Layout
 */
public class SignUpDialogFragmentPhone extends DialogFragmentHelper implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Must be implemented by the host activity, because onResult casts the activity to this type
     * when sign-up is accepted.
     */
    public interface SignupListener {
        void onSignupRequest(String userId, String userName, String password);
    }

    /**
     * Kept so onDismiss can show the same dialog again when a dismissal was not requested by this
     * class.
     */
    private Dialog dialog;

    private FragmentActivity activity = null;
    private View rootView;

    private EditText emailInput, nameInput, passwordInput;
    private CheckBox termsCheckBox, privacyCheckBox;
    private TextView termsLink, privacyLink;

    /**
     * Set to true right before a dismissal that should really close the dialog; while it is false,
     * onDismiss reshows the dialog.
     */
    private boolean dismissing = false;

    boolean emailChecked = false;
    /**
     * Email that last passed the remote check; validateSignUp accepts the field only when its text
     * equals this value.
     */
    private String verifiedEmail = "";
    /**
     * Message from the last failed remote check, or empty if none has failed; it is shown again
     * when the same address is submitted unchanged.
     */
    private String emailError = "";
    /**
     * Address last sent for checking, whatever the outcome; validateSignUp compares against it to
     * avoid resending an unchanged address.
     */
    private String lastCheckedEmail = "";

    private InputFilter emailFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Rejects a whole inserted chunk rather than single characters: returning an empty
            // string drops the insertion and returning null keeps it. The pattern is matched
            // against the full source, so typing "a@b" passes, while pasting "a b" is dropped
            // entirely because of the space.
            Pattern mPattern = Pattern.compile("^[_+a-zA-Z0-9-@.]+$");
            Matcher matcher = mPattern.matcher(source);
            if (!matcher.matches()) {
                return "";
            }
            return null;
        }
    };

    private InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Follows the same all-or-nothing rule as the email filter, allowing ASCII letters,
            // digits and the Unicode Hangul compatibility jamo and Hangul syllable ranges; a chunk
            // containing a space or punctuation is dropped whole.
            Pattern mPattern = Pattern.compile("^[a-zA-Z0-9\u3131-\u3163\uac00-\ud7a3]+$");
            Matcher matcher = mPattern.matcher(source);
            if (!matcher.matches()) {
                return "";
            }
            return null;
        }
    };

    public SignUpDialogFragmentPhone() {
        Log.d(SignUpDialogFragmentPhone.class.toString(), "SignUpDialogFragment()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up views in the inflated dialog layout, so it only works after onCreateDialog has set
     * rootView.
     */
    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static void show(String userId, String userName, String passwd, FragmentActivity activity) {
        // Opens the dialog only if no fragment tagged SignUpDialogFragment is already present, so
        // repeated calls do not stack dialogs; the given values travel in the arguments bundle and
        // prefill the fields in onCreateDialog.
        DialogFragmentHelper existDlg = (DialogFragmentHelper) activity.getSupportFragmentManager().findFragmentByTag("SignUpDialogFragment");
        if (existDlg == null) {
            Bundle sArgs = createArguments(Utils.getString(R.string.signup_dlg_title), null, RequestCodes.SHOW_SIGNUP);
            sArgs.putString("userId", userId);
            sArgs.putString("userName", userName);
            sArgs.putString("passwd", passwd);
            show(activity, new SignUpDialogFragmentPhone(), sArgs, "SignUpDialogFragment");
        }
    }

    /**
     * Builds a cancelable dialog with the title and message from the helper's arguments, and
     * registers this fragment as the cancel listener.
     */
    @Override
    public AlertDialog createDialog() {
        AlertDialog dialog = LightAlertDialog.create(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        CharSequence title = getTitle();
        dialog.setTitle(title);
        CharSequence message = getMessage();
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the prefill values stored by show; an empty userId is replaced below by an account
        // email.
        Bundle sArgs = getArguments();

        String userId = sArgs.getString("userId");
        String userName = sArgs.getString("userName");
        String passwd = sArgs.getString("passwd");

        // Builds the base dialog first, then swaps in the custom layout and stretches the window
        // to fill the screen.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        activity = getActivity();
        rootView = activity.getLayoutInflater().inflate(R.layout.dlg_signup_phone, null);

        dialog.setContentView(rootView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFF00));
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        emailInput = (EditText) rootView.findViewById(R.id.inputEmail);
        nameInput = (EditText) rootView.findViewById(R.id.inputName);
        emailInput.setFilters(new InputFilter[] { emailFilter });
        nameInput.setFilters(new InputFilter[] { nameFilter });
        emailInput.setPrivateImeOptions("defaultInputmode=english;");
        passwordInput = (EditText) rootView.findViewById(R.id.inputPassword);
        privacyCheckBox = (CheckBox) rootView.findViewById(R.id.chkPrivacyPolicy);
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.chkTermsAndConditions);

        emailInput.setOnEditorActionListener(this);
        nameInput.setOnEditorActionListener(this);
        passwordInput.setOnEditorActionListener(this);

        // Leaving the email field starts a remote check without validating the form, so a bad
        // address is reported early.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    verifyEmail(false);
                }
            }
        });

        termsLink = (TextView) rootView.findViewById(R.id.txtTermsAndConditions);
        termsLink.setLinksClickable(true);
        if (termsLink != null) {
            // The agreement text is formatted from a resource holder with the document name and
            // parsed as HTML; tapping it opens the document for the current locale in a web view
            // dialog.
            termsLink.setText(Html.fromHtml(String.format(
                    Utils.getString(R.string.signup_dlg_agree_holder),
                    Utils.getString(R.string.terms_and_conditions))));
            termsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewDialogFragment.show(
                            activity,
                            "https://www.app-service.example/api/terms/view.do?locale="
                                    + Utils.getLocale(Utils.mApps));
                }
            });
        }

        privacyLink = (TextView) rootView.findViewById(R.id.txtPrivacyPolicy);
        privacyLink.setLinksClickable(true);
        if (privacyLink != null) {
            privacyLink
                    .setText(Html.fromHtml(String.format(
                            Utils.getString(R.string.signup_dlg_agree_holder),
                            Utils.getString(R.string.privacy_policy))));
            privacyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewDialogFragment.show(
                            activity,
                            "https://www.app-service.example/api/privacy/view.do?locale="
                                    + Utils.getLocale(Utils.mApps));
                }
            });
        }

        // Falls back to the first Google account address on the device when no user id was passed;
        // findAccountEmail returns an empty string if no account matches.
        String email = userId;
        if (email.equals(""))
            email = findAccountEmail();

        emailInput.setText(email);
        nameInput.setText(userName);
        passwordInput.setText(passwd);

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the dismissal as intended, so onDismiss lets it through instead of
                // reshowing the dialog.
                dismissing = true;
                dismiss();
            }
        });

        Button signUpButton = (Button) findViewById(R.id.btnSignUp);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the full validation chain, which ends in onResult with the positive button
                // only when every check passes.
                validateSignUp();
            }
        });

        Utils.mApps.sendScreenHitForAnalytics("\ud68c\uc6d0\uac00\uc785_SignUpView");
        return dialog;
    }

    /**
     * Replaces a URL span with a ClickableSpan over the same range and with the same flags; the
     * new span's onClick is empty, so tapping the text no longer opens the URL.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses the HTML and converts each of its URL spans through makeLinkClickable before setting
     * the text.
     */
    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
    }

    public void setSpannableString(TextView tv, String link) {
        SpannableString sstr = new SpannableString(link);

        // Underlines the whole text, from index 0 to its length.
        sstr.setSpan(new UnderlineSpan(), 0, sstr.length(), 0);
        tv.setText(sstr);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected void onResult(int which) {
        // A positive result marks the dismissal as intended and passes the current email, name and
        // password to the host; result 0, sent for the negative button, only marks it. Any other
        // value leaves dismissing unchanged, so if it is false the dismiss below is undone by
        // onDismiss reshowing the dialog.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            dismissing = true;
            ((SignupListener) activity).onSignupRequest(emailInput.getText().toString(), nameInput.getText().toString(), passwordInput.getText().toString());
        } else if (which == 0) {
            dismissing = true;
        }
        this.dismiss();
    }

    private void validateSignUp() {

        // Checks run in order and stop at the first failure, which shows a message and moves
        // focus. The email passes only if it equals verifiedEmail. If the same text was already
        // checked, the stored error is shown, or a generic message when none was stored. An empty
        // field that was never checked reaches this case, because lastCheckedEmail starts empty.
        // Otherwise a check is started that reruns this method on success.
        if (emailInput.getText().length() == 0 || !verifiedEmail.equals(emailInput.getText().toString())) {
            if (lastCheckedEmail.equals(emailInput.getText().toString())) {
                if (emailError.equals("")) {
                    Utils.ShowMessage(R.string.alert_input_valid_email, true);
                } else {
                    Utils.ShowMessage(emailError, true);
                }
            } else {
                verifyEmail(true);
            }
            emailInput.requestFocus();
        } else if (nameInput.getText().length() == 0 || nameInput.getText().length() >= 20) {
            Utils.ShowMessage(R.string.alert_input_name, true);
            nameInput.requestFocus();
        } else if (passwordInput.getText().length() < 6 || passwordInput.getText().length() > 12) {
            Utils.ShowMessage(R.string.alert_signup_dlg_password, true);
            passwordInput.requestFocus();
        } else if (!termsCheckBox.isChecked()) {
            Utils.ShowMessage(R.string.alert_terms_and_conditions_agree, true);
            termsCheckBox.requestFocus();
        } else if (!privacyCheckBox.isChecked()) {
            Utils.ShowMessage(R.string.alert_privacy_policy_agree, true);
            privacyCheckBox.requestFocus();
        } else {
            onResult(AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                // Clears the flag so the dialog stays open unless validation reaches onResult.
                dismissing = false;
                validateSignUp();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                // Result 0 sets dismissing so the dialog really closes, then the cancel is logged
                // as an analytics event.
                onResult(0);
                Utils.mApps.sendEventHitForAnalytics("SignUpView",
                        "\ud68c\uc6d0\uac00\uc785-\ub2eb\uae30 \ubc84\ud2bc \ud074\ub9ad",
                        "\ud68c\uc6d0 \uac00\uc785\uc744 \ud558\uc9c0 \uc54a\uace0 \ucde8\uc18c");
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dismissal made while dismissing is false reopens the saved dialog; an intended one
        // hides the keyboard and lets the base class finish.
        if (!dismissing) {
            this.dialog.show();
        } else {
            if (getActivity() != null)
                Utils.HideKeyBoard(getActivity());
            super.onDismiss(dialog);
        }
    }

    private void verifyEmail(final boolean validate) {
        // Skips the request only when the field is non-empty and already equals verifiedEmail. The
        // text is captured in a final local, so the callbacks record the address that was actually
        // checked even if the field changes in the meantime.
        if (emailInput.getText().length() == 0 || !verifiedEmail.equals(emailInput.getText().toString())) {
            final String email = emailInput.getText().toString();

            Wenote.verifyEmail(email, new WenoteCallbacks() {

                @Override
                public void onError(String errorString) {
                    // A failure records the message and the address for validateSignUp to reuse,
                    // then shows the message.
                    emailChecked = true;
                    emailError = errorString;
                    lastCheckedEmail = email;
                    Utils.ShowMessage(errorString, true);
                }

                @Override
                public void onSuccess(String result) {
                    // Success records the address as verified; when called from validateSignUp,
                    // validation reruns and now passes the email step if the field is unchanged.
                    emailChecked = true;
                    verifiedEmail = email;
                    lastCheckedEmail = email;
                    if (validate)
                        validateSignUp();
                }
            });
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Hides the keyboard when the password field sends the next action; both branches return
        // false, which leaves the default editor-action handling in place.
        if (EditorInfo.IME_ACTION_NEXT == actionId && v.equals(passwordInput)) {
            Utils.HideKeyBoard(passwordInput);
            return false;
        }
        return false;
    }

    /**
     * Collects the names of accounts of type com.google that match the platform email pattern, and
     * returns the first one or an empty string when none match.
     */
    private String findAccountEmail() {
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
        }
        return "";
    }
}
