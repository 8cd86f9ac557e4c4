/*
 * Builds the login dialog that also picks the group the user works in, and stores that choice in
 * shared app state. onCreateDialog inflates the form, fills in the saved credentials when
 * auto-login is on, and starts an asynchronous group-list request whose callback fills the spinner
 * and preselects an entry. onItemSelected turns a spinner position into selectedGroup, which is
 * null for the trailing personal entry. The positive button saves that group to app state and
 * preferences, reports RESULT_OK, then fetches the group's options and posts RefreshRoomListEvent
 * once they arrive. The dismissable flag links onClick to onDismiss, so a refused OK reopens the
 * dialog instead of closing it.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalleria.android.common.Preference;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.MyGroup;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.events.RefreshRoomListEvent;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LoginDialogFragment extends DialogFragmentHelper implements DialogInterface.OnClickListener,
		View.OnClickListener, AdapterView.OnItemSelectedListener
{
	
	private TextView userIdText;
	private EditText passwordText;
	private CheckBox autoLoginCheck;
	private AlertDialog dialog;
    public GlobalApps mApps;

	private SherlockFragmentActivity activity = null;
	Activity attachedActivity = null;

	View dialogView;
	View companyLayout;
	Spinner groupSpinner;

	/**
	 * Stays null until the group-list response arrives.
	 */
	List<MyGroup> groups = null;
	/**
	 * Null means either the personal entry is chosen or nothing has been selected yet.
	 */
	MyGroup selectedGroup = null;
	/**
	 * Index i holds the display name of groups.get(i); when personal use is allowed, one extra
	 * entry sits at index groups.size().
	 */
	ArrayList<String> groupNames;

	private boolean dismissable = true;
	
	public LoginDialogFragment()
	{
		Log.d(LoginDialogFragment.class.toString(), "DDDDD");
	}

	public LoginDialogFragment(DialogResultListener listener)
	{
		super(listener);
	}
	
	/**
	 * Valid only after onCreateDialog has inflated dialogView; an earlier call throws
	 * NullPointerException.
	 */
	public View findViewById(int id)
	{
		return dialogView.findViewById(id);
	}
	
	/**
	 * Does nothing if a fragment with this tag is already attached. The activity must implement
	 * DialogResultListener, or the cast throws ClassCastException.
	 */
	public static void show(SherlockFragmentActivity a, int requestCode)
	{
		DialogFragmentHelper existing = (DialogFragmentHelper)a.getSupportFragmentManager()
				.findFragmentByTag(LoginDialogFragment.class.getSimpleName());
		if (existing == null) {
			String title = Utils.getString(R.string.group_selector_title);
			Bundle args = createArguments(title, null, requestCode);
			show(a, new LoginDialogFragment((DialogResultListener)a), args, LoginDialogFragment.class.getSimpleName());
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		
        activity = (SherlockFragmentActivity)getActivity();
		mApps = (GlobalApps) getActivity().getApplicationContext();
		dialog = createDialog();

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				activity.getString(R.string.cancel), this);

		// With no login yet the positive button reads as login; otherwise it reads as change.
		if(mApps.isLogin == false)
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					activity.getString(R.string.login), this);
		else
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					activity.getString(R.string.change), this);

		dialogView = activity.getLayoutInflater().inflate(R.layout.dlg_login, null);
	
		companyLayout = findViewById(R.id.layout_company);
		companyLayout.setVisibility(View.VISIBLE);
		
		userIdText = (TextView) findViewById(R.id.id);
		passwordText = (EditText) findViewById(R.id.password);
		autoLoginCheck = (CheckBox) findViewById(R.id.autoLogin);
		
		if(mApps.isAutoLogin)
		{
			userIdText.setText(mApps.getEffectiveUserId());
			passwordText.setText(mApps.getPassword());
			autoLoginCheck.setChecked(true);
		}
		
		groupSpinner = (Spinner) findViewById(R.id.group);
		
		// The callback runs after this method has returned the dialog, so the spinner fills in
		// while the dialog is already visible.
		Wenote.getMyGroupList(new WenoteApiAsyncTask.Callback() {
			
			@Override
			public void onResponse(WenoteService.BasicResultWrapper response) {
				
				if (response != null)
				{
					groupNames = new ArrayList<String>();
					WenoteService.MyGroupListWrapper wrapper = (WenoteService.MyGroupListWrapper)response;
					groups = wrapper.list;
					
					Utils.mApps.myGroupCount = groups.size();
					
					// Default selection: index 0 normally, or the personal entry when allowed.
					// With 3 groups that is index 3, the one added after the loop. A group whose
					// groupno matches the saved myGroup overrides either default with its own
					// index.
					int pos = 0;
					
					// preselect the personal entry when it is available
					if (Utils.mApps.avPersonal()) {
						pos = groups.size();
					}

					for (int i = 0; i < groups.size(); i++)
					{
						groupNames.add(groups.get(i).displaynm);

						if (Utils.mApps.myGroup != null) {
							if(Utils.mApps.myGroup.groupno.equals(groups.get(i).groupno)){
								if (Utils.mApps.avPersonal())
									pos = i ;
								else
									pos= i ;
							}
						}
					}

					if (Utils.mApps.avPersonal()) {
						groupNames.add(Utils.getString(R.string.individual));
					}

					// The response can arrive after the fragment has been detached; in that case
					// the adapter is not built.
					if (getActivity() != null)
					{
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								getActivity(),
								android.R.layout.simple_spinner_dropdown_item,
								groupNames);
						groupSpinner.setPrompt(Utils
								.getString(R.string.company_or_group));
						groupSpinner.setAdapter(adapter);
						
						// The listener is attached only after the selection is set. selectedGroup
						// stays null until the spinner reports a selection to onItemSelected.
						groupSpinner.setSelection(pos);
						groupSpinner
								.setOnItemSelectedListener(LoginDialogFragment.this);
					}
				}
			}
		});
	
		dialog.setView(dialogView);
		Utils.mApps.sendScreenHitForAnalytics("로그인_SignInView");

		return dialog;
	}
	
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResult(int resultCode) {

		super.onResult(resultCode);
		
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		attachedActivity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Reset on every click. It is cleared only when the group check fails, so onDismiss
		// re-shows the dialog instead of closing it.
		dismissable = true;
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			// No group (personal use) only when personal use is allowed; until the list arrives
			// nothing is selected, so OK is refused then too.
			if ((selectedGroup != null || Utils.mApps.avPersonal()) && Wenote.checkEndDate(selectedGroup))

			{

				// May store null, which is how personal use is saved; the group is kept as JSON
				// under the "MyGroup" key.
				Utils.mApps.myGroup = selectedGroup;
				Preference pref = new Preference(Utils.mApps, "MyGroup", 0);
				pref.putPrefrenceData("MyGroup", Utils.toJson(Utils.mApps.myGroup));

				// The result is reported before the options arrive, so listeners see RESULT_OK
				// first; the room list refreshes only later, and only on a non-null response.
				onResult(Activity.RESULT_OK);
				// getGroupNo is read after myGroup was just replaced, so the options fetched
				// belong to the newly chosen group.
				Wenote.getMyOptions(Utils.mApps.getGroupNo(), true, new WenoteApiAsyncTask.Callback() {
					@Override
					public void onResponse(WenoteService.BasicResultWrapper response) {
						if (response != null)
						{
							Utils.mApps.myOptions = ((WenoteService.MyOptionsWrapper)response).map;
							EventBus.getDefault().post(new RefreshRoomListEvent());
						}
					}
				});
			} else {
				dismissable = false;
			}

			break;
			case AlertDialog.BUTTON_NEGATIVE:
				Utils.mApps.sendEventHitForAnalytics("SignInView", "로그인-닫기 버튼 클릭", "로그인을 하지 않고 닫기");
				break;
		}
	}


	@Override
	public void onClick(View view)
	{
	}
	
	/**
	 * Position groups.size() is the personal entry only when personal use is allowed; every other
	 * position indexes groups directly. An expired group stays selected after the notice, and OK
	 * will then be refused by checkEndDate.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
		if (Utils.mApps.avPersonal() && arg2 == groups.size()) {
			selectedGroup = null;
		} else {
			if (Utils.mApps.avPersonal()) {

				selectedGroup = groups.get(arg2);
			} else {
				selectedGroup = groups.get(arg2);
			}

			if (!Wenote.checkEndDate(selectedGroup)) {
				showExpiredDialog();
			}
		}
	}
	/**
	 * Needs a non-null selectedGroup, which onItemSelected guarantees. Admins get a different
	 * message. The negative button opens a service web page through an ACTION_VIEW intent.
	 */
	private void showExpiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String msg = Utils.getString(R.string.group_expired_msg);
		if (selectedGroup.isAdmin()) {
			msg = Utils
					.getString(R.string.group_expired_msg_admin);
		}

		builder.setMessage(msg)
				.setCancelable(true)
				.setTitle(R.string.confirm_title)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						R.string.group_expired_button_show_service,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								String url = "https://www.service.example/main.do";
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
								dialog.dismiss();
							}
						});
		builder.show();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	
	/**
	 * Reopens the same dialog and resets the flag, so the next dismissal closes normally unless OK
	 * is refused again. The log line runs on both paths.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!dismissable) {
			dismissable = true;
			this.dialog.show();
		} else{
			super.onDismiss(dialog);
		}
		Log.d("LoginDialogFragment", "onDismiss");
	}

}
