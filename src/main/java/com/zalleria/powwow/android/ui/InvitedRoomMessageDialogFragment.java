/*
 * Shows an alert dialog with Cancel and Invite buttons that lists the current group's users with
 * checkboxes so some of them can be picked. onCreateDialog inflates the layout and asks
 * Wenote.getUserList for the group's users. When the asynchronous callback gets a non-null result,
 * it builds userItems with a row labelled by the select_all string at index 0, followed by the
 * fetched users, and gives them to a CheckableUserAdapter. That adapter both draws the rows and
 * flips a row's checked flag when it is tapped. A press on the positive button goes through
 * onClick to onResult, which reads the adapter's flags against userItems by the same index.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.GroupUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.util.SingleTypeAdapter;
import com.zalleria.powwow.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class InvitedRoomMessageDialogFragment extends DialogFragmentHelper
		implements View.OnClickListener {

	/**
	 * TAG is also the fragment-manager tag that show uses to find a dialog that is already open.
	 */
	public static final String TAG = "InviteRoomDialogFragment";
	public GlobalApps mApps;

	public InvitedRoomMessageDialogFragment() {
		super();
	}

	public InvitedRoomMessageDialogFragment(DialogResultListener listener) {
		super(listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View findViewById(int resId) {
		return rootView.findViewById(resId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		// The cast expects the application object to be a GlobalApps.
		mApps = (GlobalApps) getActivity().getApplicationContext();
		AlertDialog dialog = createDialog();

		// Both buttons report to onClick(DialogInterface, int), which calls the helper's handler
		// before acting on the positive button.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				activity.getString(R.string.cancel), this);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				activity.getString(R.string.invite), this);

		inflater = activity.getLayoutInflater();

		rootView = inflater.inflate(R.layout.dlg_invite_user_to_room, null);

		popuplist = (ListView) findViewById(android.R.id.list);
		popuplist.setOnItemClickListener(adapter);

		// The list arrives asynchronously, so the dialog is returned and shown before it has rows;
		// userItems and adapter stay null until this callback runs with a non-null result.
		Wenote.getUserList(Utils.mApps.getGroupNo(), new WenoteApiAsyncTask.Callback() {

			@Override
			public void onResponse(WenoteService.BasicResultWrapper resultBody) {
				if (resultBody != null) {
					userItems = new ArrayList<GroupUser>();
					// The cast expects a user-list request to answer with a UserListWrapper.
					fetchedUsers = ((WenoteService.UserListWrapper) resultBody).list;
					// first row toggles every user
					userItems.add(new GroupUser("0", "", Utils
							.getString(R.string.select_all), -999));
					for (int i = 0; i < fetchedUsers.size(); i++) {
						userItems.add(fetchedUsers.get(i));
						Log.d("Wenote.getUserList", fetchedUsers.get(i).userid);
					}

					// checkedStates is sized from this array, so adapter positions and userItems
					// indices match one to one, which onResult relies on.
					adapter = new CheckableUserAdapter(inflater,
							userItems.toArray(new GroupUser[userItems.size()]));
					popuplist.setAdapter(adapter);
					popuplist.setOnItemClickListener(adapter);
				}
			}
		});

		dialog.setView(rootView);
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

	View rootView;
	public final int LoadingUser = 100;

	public static final String ARG_SELECTED = "selected";
	String selectedUserNos = "";

	LayoutInflater inflater = null;
	ArrayList<GroupUser> userItems = null;
	List<GroupUser> fetchedUsers = null;
	private CheckableUserAdapter adapter = null;
	public ListView popuplist;

	/**
	 * Reads the serializable list stored under ARG_SELECTED with an unchecked cast;
	 * Bundle.getSerializable returns null when the key is absent.
	 */
	public static ArrayList<FileInfoN> getSelected(Bundle arguments) {
		return (ArrayList<FileInfoN>) arguments.getSerializable(ARG_SELECTED);
	}

	/**
	 * The tag lookup keeps repeated calls from stacking a second dialog; the title is the invite
	 * string and the message argument is null.
	 */
	public static void show(SherlockFragmentActivity activity, int requestCode) {
		DialogFragmentHelper fragment = (DialogFragmentHelper) activity
				.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment == null)
			show(activity, new InvitedRoomMessageDialogFragment(),
					createArguments(Utils.getString(R.string.invite), null,
							requestCode), TAG);
	}

	@Override
	protected void onResult(int which) {
		// A button press before the user list arrives, or after a null response, finds these
		// fields null, so nothing is collected.
		if (userItems == null || adapter == null)
			return;

		// index 0 is the "select all" row, so start from 1
		String users = "";
		// Example: if rows 2 and 4 are checked with usernos "7" and "12", the first match assigns
		// "7" without a separator and the second appends it, giving "7|12".
		for (int i = 1; i < userItems.size(); i++) {
			if (adapter.isChecked(i)) {
				if (users.equals("")) {
					users = userItems.get(i).userno;
				} else {
					users += ("|" + userItems.get(i).userno);
				}
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);

		// Only the positive button is handled here; the negative one is left to the helper's
		// handler.
		switch (which) {
		case Dialog.BUTTON_POSITIVE: {
			onResult(Dialog.BUTTON_POSITIVE);
			break;
		}
		}
	}

	private static class CheckableUserAdapter extends SingleTypeAdapter
			implements AdapterView.OnItemClickListener {
		/**
		 * One flag per list position, all false at first; the array has a fixed size because the
		 * items are set once, in the constructor.
		 */
		private final boolean[] checkedStates;

		public CheckableUserAdapter(LayoutInflater inflater, GroupUser[] items) {
			super(inflater, R.layout.cell_groupusers);
			this.checkedStates = new boolean[items.length];
			setItems(items);
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// A tap flips only the tapped row's flag, and notifyDataSetChanged redraws the list so
			// fillCell shows the new state.
			checkedStates[position] = !checkedStates[position];
			notifyDataSetChanged();
		}

		@Override
		protected void update(int position, Object item) {
			fillCell(position, (GroupUser) item);
		}

		public boolean isChecked(int position) {
			return checkedStates[position];
		}

		@Override
		protected int[] getChildViewIds() {
			// The order of these ids sets the indexes that fillCell uses: 0 name, 1 checkbox, 2
			// userid, 3 userno; index 4 is not filled in fillCell.
			return new int[] { R.id.txt_usernm, R.id.chk_selected,
					R.id.txt_userid, R.id.txt_userno, R.id.img_filetype };
		}

		protected void fillCell(int position, GroupUser item) {
			textView(0).setText(item.usernm);
			setChecked(1, checkedStates[position]);
			textView(2).setText(item.userid);
			textView(3).setText(item.userno);
		}
	}

	@Override
	public void onClick(View v) {
	}
}
