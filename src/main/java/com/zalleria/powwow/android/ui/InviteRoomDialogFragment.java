/*
 * Dialog for inviting people to the room in Utils.mApps.roomid. Its Invite (neutral) button
 * validates the typed email address and sends it through Wenote.inviteUserToRoom, while Cancel
 * gets only the base class handling. onCreateDialog inflates the layout, hides the user list and
 * wires the email field, and onClick routes button presses. onResult, reached from the positive
 * button, sends the user numbers of the checked rows in users, joined with "|", and returns early
 * when users or userListAdapter is null.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

public class InviteRoomDialogFragment extends DialogFragmentHelper implements View.OnClickListener, TextView.OnEditorActionListener {
	public static final String TAG = "InviteRoomDialogFragment";
	
	public static final String ARG_SELECTED = "selected";
	/**
	 * Set from the application context in onCreateDialog.
	 */
	public GlobalApps mApps;
	public ListView popuplist;
	private GroupUserAdapter userListAdapter = null;

	public InviteRoomDialogFragment() {
	}
	
	public InviteRoomDialogFragment(DialogResultListener listener) {
		super(listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	View dialogView;
	EditText emailField;

	public View findViewById(int id) {
		return dialogView.findViewById(id);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final Activity activity = getActivity();

    	mApps =  (GlobalApps)getActivity().getApplicationContext();
    	
		AlertDialog dialog = createDialog();
		// Every button is routed to this fragment's onClick(DialogInterface, int).
		dialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), this);
        
		inflater = activity.getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dlg_invite_user_to_room, null);

        popuplist = (ListView) findViewById(android.R.id.list);
		dialog.setButton(Dialog.BUTTON_NEUTRAL, Utils.getString(R.string.invite), this);
		// Only the email entry is visible; the user list starts hidden.
		popuplist.setVisibility(View.GONE);

        emailField = (EditText) findViewById(R.id.email);
        emailField.setOnEditorActionListener(this);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
			}
		});
        
		dialog.setView(dialogView);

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

	@SuppressWarnings("unchecked")
	public static ArrayList<FileInfoN> getSelected(Bundle args) {
		return (ArrayList<FileInfoN>) args.getSerializable(ARG_SELECTED);	
	}
	
	/**
	 * Builds a new dialog only when no fragment with TAG is already in the manager, so repeated
	 * calls do not stack dialogs.
	 */
	public static void show(FragmentActivity activity, int requestCode) {
		DialogFragmentHelper fragNow = (DialogFragmentHelper) activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragNow == null) {
			String title = Utils.getString(R.string.invite);
			String message = null;

			Bundle args = createArguments(title, message, requestCode);			
			InviteRoomDialogFragment frag = new InviteRoomDialogFragment();
			show(activity, frag, args, TAG);
		}
	}

	/**
	 * Row 0 is skipped because it is the toggle-all row; e.g. with rows 1 and 3 checked, it sends
	 * their user numbers as "u1|u3". When nothing is checked, no request is made.
	 */
	@Override 
	protected void onResult(int which)
	{
        if (users == null) {
        	return;
        }
              
        if (userListAdapter == null) {
        	return;
        }

        String userNos = "";
        
		for (int i = 1; i < users.size(); i++) {
			if (!userListAdapter.isChecked(i)) {
				continue;
			}
			
			if (userNos.equals("")) {
				userNos = users.get(i).userno;
			} else {
				userNos += "|" + users.get(i).userno;
			}
		}
		
		if (!userNos.equals("")) {
			Wenote.inviteUserToRoom(Utils.mApps.roomid, userNos, "", new WenoteApiAsyncTask.Callback() {
				@Override
				public void onResponse(WenoteService.BasicResultWrapper resp) {
					
					// Confirmation is shown only for a non-null response; a null response shows
					// nothing.
					if (resp != null) {
						Utils.ShowMessage(R.string.send_complete_msg_invite);
						return;
					}
				}
			});
		} else {
			return;
		}        
	}
	
	/**
	 * Checks the email format first, then compares the exact text to the user's own id, and only
	 * then sends it with an empty user-number list.
	 */
	protected void invte() {
		final String email = emailField.getText().toString();
		if (!Utils.isValidEmail(emailField.getText())) {
			Utils.ShowMessage(R.string.alert_input_valid_email);
		} else if(Utils.mApps.getEffectiveUserId().equals(email)) {
			Utils.ShowMessage(R.string.alert_can_not_invite_self);
		} else {
			Wenote.inviteUserToRoom(Utils.mApps.roomid, "", email, new WenoteApiAsyncTask.Callback() {
				@Override
				public void onResponse(WenoteService.BasicResultWrapper resp) {
					if (resp != null) {
						Utils.ShowMessage(R.string.send_complete_msg_invite);
						return;
					}
				}
			});
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// The base handling runs before the button dispatch.
		super.onClick(dialog, whichButton);
		switch (whichButton) {
		case Dialog.BUTTON_NEUTRAL:
			invte();
			break;
		case Dialog.BUTTON_POSITIVE:
			onResult(whichButton);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hides the keyboard before the dialog is torn down.
		Utils.HideKeyBoard(getActivity());
		super.onDismiss(dialog);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_NEXT == actionId && v.equals(emailField)) {
				Utils.HideKeyBoard(emailField);
		}
		return true;
	}

	public final int LoadingUser = 100;
	String searchText = "";
	LayoutInflater inflater = null;
	ArrayList<GroupUser> users = null;
	List<GroupUser> selectedUsers = null;

	/**
	 * checkedStates runs parallel to the items and is sized once at construction, so it does not
	 * grow with them.
	 */
	private static class GroupUserAdapter extends SingleTypeAdapter implements
			AdapterView.OnItemClickListener {
		private final boolean[] checkedStates;

		@Override
		protected void update(int position, Object item) {
			renderUser(position, (GroupUser) item);
		}
		
		public GroupUserAdapter(LayoutInflater inflater, GroupUser[] items) {
			super(inflater, R.layout.cell_groupusers);
			checkedStates = new boolean[items.length];
			setItems(items);
		}

        protected void renderUser(final int position, final GroupUser user) {
        }

		// The first row toggles every entry; other rows toggle only themselves
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Row 0 flips every entry rather than setting them all, itself included; e.g. if only
			// row 2 was checked, afterwards every row except row 2 is checked.
			if (position == 0) {
				for (int i = 0; i < getCount(); i++) {
					checkedStates[i] = !checkedStates[i];
				}
			} else {
				checkedStates[position] = !checkedStates[position];
			}
			notifyDataSetChanged();
		}

		public boolean isChecked(int position) {
			return checkedStates[position];
		}

		@Override
		protected int[] getChildViewIds() {
            return new int[]{R.id.txt_usernm, R.id.chk_selected, R.id.txt_userid, R.id.txt_userno, R.id.img_filetype};
		}
	}
}
