/*
 * Settings screen built on the unified preference library, reading and writing the private
 * "wenote" shared preferences. onCreate picks the header set by app type and writes the version
 * and group name into those preferences before the base class builds the screens. Listeners for
 * cache clearing, info links and account actions are bound in onPostCreate when there is a single
 * pane, or by each nested fragment's onCreate otherwise. The account actions open password and
 * name dialogs that call the server and reopen themselves whenever input or the server reply is
 * rejected.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.WenoteFileSystem;

import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;
import net.saik0.android.unifiedpreference.UnifiedSherlockPreferenceActivity;

public class WenotePreferenceActivity extends UnifiedSherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,Preference.OnPreferenceClickListener {
	
	/**
	 * Parses server replies; the date pattern applies to any date fields in the parsed types.
	 */
	public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Utils.mApps.getAppType().equals("android.appliance"))
		{
			setHeaderRes(R.xml.pref_headers_ap);
		}else
		{
			setHeaderRes(R.xml.pref_headers);	
		}
		
		setSharedPreferencesName("wenote");
        setSharedPreferencesMode(MODE_PRIVATE);
        
        SharedPreferences pref = getSharedPreferences("wenote", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Refreshed on each open: the version, and usercompany set to the group name or, with no
        // group, the individual label.
        editor.putString("version", Utils.getAppVersion());
        if(Utils.mApps.myGroup == null)
        {
        	editor.putString("usercompany", Utils.getString(R.string.individual));
        }else
        {
        	editor.putString("usercompany", Utils.mApps.myGroup.groupnm);
        }
        editor.commit();
        
        // The action bar, when present, gets a resized home icon and an up arrow handled in
        // onOptionsItemSelected.
        ActionBar ab = getSupportActionBar();
		if (ab!=null){
			ab.setIcon(Utils.resizeHomeIcon());
			ab.setDisplayHomeAsUpEnabled(true); 
		}

		// Called after the header resource and preference file are set, so the base class sees
		// them.
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Builds the password dialog afresh on each call; the three arguments prefill the fields, so a
	 * retry keeps what the user typed.
	 */
	private void showChangePasswordDialog(final String currentPassword, final String newPassword, final String confirmPassword){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_password);
        final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText currentPasswordEdit = new EditText(this);

		currentPasswordEdit.setHint(R.string.current_password);
		currentPasswordEdit.setSingleLine();
		currentPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(currentPasswordEdit);
		
		final EditText newPasswordEdit = new EditText(this);
		newPasswordEdit.setHint(R.string.new_password);
		newPasswordEdit.setSingleLine();
		newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(newPasswordEdit);
		
		final EditText confirmPasswordEdit = new EditText(this);
		confirmPasswordEdit.setHint(R.string.new_password_confirm);
		confirmPasswordEdit.setSingleLine();
		confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(confirmPasswordEdit);
        builder.setView(layout);

        currentPasswordEdit.setText(currentPassword);
        newPasswordEdit.setText(newPassword);
        confirmPasswordEdit.setText(confirmPassword);
        
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String currentPassword = currentPasswordEdit.getText().toString();
				final String newPassword = newPasswordEdit.getText().toString();
				final String confirmPassword = confirmPasswordEdit.getText().toString();
				
				// Checks run in order: current password present, both new fields present, then
				// both new fields equal; the first failure shows its message and reopens the
				// dialog.
				if("".equals(currentPassword)){
					Utils.ShowMessage(R.string.alert_enter_current_password_correctly);
					showChangePasswordDialog(currentPassword, newPassword ,confirmPassword );
				}else if("".equals(newPassword) || "".equals(confirmPassword)){
					Utils.ShowMessage(R.string.alert_enter_new_password_correctly);
					showChangePasswordDialog(currentPassword, newPassword, confirmPassword);
				}else if(!newPassword.equals(confirmPassword)){
					Utils.ShowMessage(R.string.alert_new_passwords_does_not_match);
					showChangePasswordDialog(currentPassword, newPassword, confirmPassword);
				}else{
					// confirmPassword is sent as the new password; it equals newPassword once the
					// checks above have passed.
					Wenote.changePassword(Utils.mApps.loginres.userno, currentPassword, confirmPassword, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							Wenote.BasicResult result = GSON.fromJson(response, Wenote.BasicResult.class );
							 // Result 0 stores the new password both in the app object and under
							 // userpass in the preferences.
							 if(result.result == 0){
								 Utils.mApps.setPassword(confirmPassword);
								 getSharedPreferences("wenote", MODE_PRIVATE).edit().putString("userpass", confirmPassword).commit();
								 Utils.ShowMessage(R.string.alert_password_changed);
							 }else{
								 // Codes -101 and -106 get their own messages; any other code
								 // shows the server's msg text, and every non-zero result reopens
								 // the dialog.
								 if(result.result == -101){
									 Utils.ShowMessage(R.string.alert_enter_current_password_and_new_password);
								 }else if(result.result == -106){
									 Utils.ShowMessage(R.string.alert_current_password_does_not_match);
								 }else{
									 Utils.ShowMessage(result.msg);
								 }
								 showChangePasswordDialog(currentPassword, newPassword, confirmPassword);
							 }
						}
						@Override
						public void onFailure(Throwable error) {
							// Network failures reopen the dialog with the same values and show no
							// message.
							showChangePasswordDialog(currentPassword, newPassword, confirmPassword);								
						}
						@Override
						public void onFailure(Throwable e, String content) {
							showChangePasswordDialog(currentPassword, newPassword, confirmPassword);								
						}
						
					});

				}
			}
		});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel discards the entries; the next open from the preference starts with empty
				// fields.
				dialog.cancel();
			}
		});
        builder.show();
	}
	
	/**
	 * Prefilled with the current user name; an empty entry shows a message and reopens the dialog
	 * with the field reset to that name.
	 */
	private void showChangeNameDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_name);

        final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		final EditText nameEdit = new EditText(this);
		nameEdit.setSingleLine();
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		layout.addView(nameEdit);
		
        builder.setView(layout);

        nameEdit.setText(Utils.mApps.getUserName());
        builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String name = nameEdit.getText().toString();
				if("".equals(name)){
					Utils.ShowMessage(R.string.alert_change_name_stored_server_empty);
					showChangeNameDialog();
				}else{
					Wenote.updateUserName(name, new WenoteApiAsyncTask.Callback() {
						@Override
						public void onResponse(WenoteService.BasicResultWrapper wrapper) {
							// The wrapper's result is a string here, so success is the text "0"; a
							// null wrapper or any other result reopens the dialog without a
							// message.
							if(wrapper != null && wrapper.result.equals("0")){
								Utils.mApps.setUserName(name);
								Utils.ShowMessage(R.string.alert_name_changed);
							}else{
								showChangeNameDialog();
							}
						}
					});
				}
			}
		});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
        builder.show();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false leaves the click to default handling.
		return false;
	}

	private void bindAccountPreferences(PreferenceManager preferenceManager)
	{
		// Each listener returns false, so the preference's default click handling still runs after
		// the dialog opens.
		preferenceManager
				.findPreference("changePassword")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showChangePasswordDialog("","","");
						return false;
					}
				});
		preferenceManager
				.findPreference("changeName")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showChangeNameDialog();
						return false;
					}
				});
	}

	private void bindInfoPreferences(PreferenceManager preferenceManager)
	{
		// Terms and privacy links are optional: a listener is attached only when the screen holds
		// that key.
		Preference termsLink = preferenceManager.findPreference("termsLink");
		if (termsLink != null) {
			termsLink
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Utils.showTerms(WenotePreferenceActivity.this);
							return false;
						}
					});
		}

		Preference privacyLink = preferenceManager.findPreference("privacyLink");

		if (privacyLink != null) {
			privacyLink
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Utils.showPrivacy(WenotePreferenceActivity.this);
							return false;
						}
					});
		}
	}

	private void bindGeneralPreferences(PreferenceManager preferenceManager)
	{
		preferenceManager.findPreference("clearCache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears the cache directory on disk, then WenoteFileSystem's cache, then the
				// image loader's bitmap cache and, in the background, AQuery's file cache; the
				// confirmation is shown before the last two calls run.
				Utils.deleteDir(Utils.getCachePath());

				WenoteFileSystem.clearCache();
				Utils.ShowMessage(R.string.alert_cache_files_deleted);
		        BitmapAjaxCallback.clearCache();
		        AQUtility.cleanCacheAsync(Utils.mApps, 0, 0);
				return false;
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if(isSinglePane()) // Single pane: bind the preference listeners here
		{
			// In single-pane mode the preferences live in the activity's own manager, so all three
			// groups are bound here; in multi-pane mode each nested fragment binds its own group
			// instead.
			bindGeneralPreferences(getPreferenceManager());
			bindInfoPreferences(getPreferenceManager());
			bindAccountPreferences(getPreferenceManager());
		}
	}

	@Override
	public void onBackPressed() {
		// Back always finishes the activity, and the home button routes here too.
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 boolean consume = false;
         switch (item.getItemId()) {
         // The action bar's home arrow, enabled in onCreate, acts as back.
         case android.R.id.home:
        	 onBackPressed();
        	 consume = true;
        	 break;
		 }
         if(!consume){
        	 consume = super.onOptionsItemSelected(item);
         }
         return consume;
	}

	/**
	 * This method stops fragment injection in malicious applications.
	 * Make sure to deny any unknown fragments here.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Accepts only the nested fragment classes listed, or whatever the base class accepts.
		return AccountPreferenceFragment.class.getName().equals(fragmentName) ||
				AccountPreferenceFragment.class.getName().equals(fragmentName) ||
				  GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
				NotificationPreferenceFragment.class.getName().equals(fragmentName) ||
				DataSyncPreferenceFragment.class.getName().equals(fragmentName) ||
				InfoPreferenceFragment.class.getName().equals(fragmentName)
				|| super.isValidFragment(fragmentName);
	}

	/**
	 * Adds nothing to UnifiedPreferenceFragment; its class name is among those isValidFragment
	 * accepts.
	 */
	public static class NotificationPreferenceFragment extends UnifiedPreferenceFragment {
	}

	public static class DataSyncPreferenceFragment extends UnifiedPreferenceFragment {
	}

	public static class GeneralPreferenceFragment extends UnifiedPreferenceFragment {
		/**
		 * Binds the cache action against this fragment's preference manager; the cast requires the
		 * fragment to be hosted by WenotePreferenceActivity.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			((WenotePreferenceActivity)getActivity()).bindGeneralPreferences(getPreferenceManager());
		}
	}

	public static class InfoPreferenceFragment extends UnifiedPreferenceFragment {
		/**
		 * Same pattern for the terms and privacy links.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			((WenotePreferenceActivity)getActivity()).bindInfoPreferences(getPreferenceManager());
		}
	}

	public static class AccountPreferenceFragment extends UnifiedPreferenceFragment {
		/**
		 * Same pattern for the password and name actions.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			((WenotePreferenceActivity)getActivity()).bindAccountPreferences(getPreferenceManager());
		}
	}
}
