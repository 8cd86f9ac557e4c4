/*
 * Shows the user's conference invitations in a title-less dialog, reloading them from the server
 * on each resume and letting the user attend or delete one entry through a per-row popup menu, or
 * switch to an edit mode to select many and delete them together. The inner adapter holds the rows
 * as an array and reads the edit-mode and select-all flags, which are static and so shared by
 * every instance and the adapter. Deletes go through the Wenote client and, once the server
 * answers, trigger another load so the list and empty view stay current. Dismissing the dialog
 * asks the main screen to refresh its invitation count.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.InvitedData;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.events.EnterConferenceEvent;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class InvitedListDialogFragment extends DialogFragmentHelper implements
		android.view.View.OnClickListener {
	public static final String TAG = "InvitedListDialogFragment";

	public static final String ARG_SELECTED = "selected";

	private View rootView;

	private ListView listView;
	private InvitedAdapter adapter;
	private Button closeButton, editButton;
	private Button selectAllButton;
	private Button deleteButton;

	private TextView emptyView;
	/**
	 * Reset to false in onCreateView, so each newly built view starts outside edit mode whatever
	 * an earlier instance left.
	 */
	private static boolean editMode = false;
	/**
	 * Tracks what the next Select All press does: false means it will select every row, true means
	 * it will clear them.
	 */
	private static boolean allSelected = false;

	private PopupWindow popupWindow;
	private View popupView;

	private List<InvitedData> invitedList = null;

	public View findViewById(int id) {
		return rootView.findViewById(id);
	}

	public InvitedListDialogFragment() {
	}

	public InvitedListDialogFragment(DialogResultListener resultListener) {
		super(resultListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
	public static ArrayList<FileInfoN> getSelected(Bundle bundle) {
		return (ArrayList<FileInfoN>) bundle.getSerializable(ARG_SELECTED);
	}

	/**
	 * A new fragment is shown only when none with TAG is already attached, so repeated calls never
	 * stack two copies of the dialog.
	 */
	public static void show(SherlockFragmentActivity activity, int requestCode,
			DialogResultListener resultListener) {
		DialogFragmentHelper fragment = (DialogFragmentHelper) activity
				.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment == null) {
			Bundle args = createArguments(
					activity.getString(R.string.invited_list), null,
					requestCode);

			show(activity, new InvitedListDialogFragment(resultListener), args, TAG);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_invited_list, null);
		rootView = view;
		listView = (ListView) findViewById(R.id.invitedList);

		editButton = (Button) view.findViewById(R.id.btnEdit);
		closeButton = (Button) view.findViewById(R.id.btnClose);
		editMode = false;
		allSelected = false;

		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter exists only after the first successful load, so edit mode cannot be
				// toggled on an empty dialog; notifyDataSetChanged redraws rows so getView swaps
				// icons and checkboxes.
				if (adapter != null) {
					editMode = !editMode;
					if (editMode) {
						selectAllButton.setVisibility(View.VISIBLE);
						deleteButton.setVisibility(View.VISIBLE);
					} else {
						selectAllButton.setVisibility(View.INVISIBLE);
						deleteButton.setVisibility(View.INVISIBLE);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});
		selectAllButton = (Button) view.findViewById(R.id.btnSelectAll);
		deleteButton = (Button) view.findViewById(R.id.btnDelete);
		// Example: allSelected is false, so the first press selects every row and sets it to true;
		// the next press clears them all.
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (allSelected) {
					adapter.SelectAndUnSelectAll(false);
				} else {
					adapter.SelectAndUnSelectAll(true);
				}
				allSelected = !allSelected;
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		// Inflated once here and reused as the content of each window built by showPopup.
		popupView = inflater.inflate(R.layout.menu_layout, null, false);

		emptyView = (TextView) view.findViewById(R.id.txtEmpty);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Only the positive button reports a result; every other button is ignored here.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			onResult(DialogInterface.BUTTON_POSITIVE);
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the list is refetched each time the dialog comes back to the
		// front.
		loadInvitedList();
	}

	private void loadInvitedList() {
		Wenote.getInvitedList(new WenoteApiAsyncTask.Callback() {

			@Override
			public void onResponse(WenoteService.BasicResultWrapper data) {
				if (data != null) {
					// Stored before the activity check, so the field holds the latest list even if
					// the fragment has already been detached.
					invitedList = ((WenoteService.InvitedListWrapper) data).list;
					if (getActivity() == null) {
						return;
					}

					for (int i = 0; i < invitedList.size(); i++) {
						Log.d("Wenote.getUserList", invitedList.get(i).inviteno);
					}
					// The first load builds the adapter and wires it as the click listener; later
					// loads only swap its array, so row click handling keeps working.
					if (adapter == null) {
						adapter = new InvitedAdapter(getActivity()
								.getLayoutInflater(), invitedList);

						listView.setAdapter(adapter); // set adapter
						listView.setOnItemClickListener(adapter);
					} else {
						adapter.resetData(invitedList);
						adapter.notifyDataSetChanged();
					}
				}
				// When the response is null this check falls back to whatever list an earlier load
				// stored, or shows the empty view if none ever arrived.
				if (invitedList == null || invitedList.size() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
			}
		});
	}

	public void showPopup(View anchorView) {

		// Built fresh on each call around the shared popupView, sized to wrap its content and
		// anchored below anchorView.
		popupWindow = new PopupWindow(Utils.mApps);

		// set popup window on click
		popupWindow.setTouchable(true);

		// enable so the window can get input focus
		popupWindow.setFocusable(true);

		// enable so the touch events can be detected and dismissed
		popupWindow.setOutsideTouchable(true);

		//
		// closeable when get touch event
		//
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean intercept = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					// Hide popup when touched outside of it
					popupWindow.dismiss();
					intercept = true;
				}
				return intercept;
			}
		});

		// set popup window width & height
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setOutsideTouchable(false);
		// set the menu layout as popup content
		popupWindow.setContentView(popupView);
		popupWindow.showAsDropDown(anchorView, 0, 0);
	}

	public interface Callbacks {

		public void enterConference(String connectCode);
	}

	/**
	 * Posts to the default EventBus; whichever subscriber handles EnterConferenceEvent does the
	 * actual joining.
	 */
	public void enterConference(String connectCode) {
		EventBus.getDefault().post(new EnterConferenceEvent(connectCode));
	}

	/**
	 * Needs both a loaded adapter and Utils.mApps; otherwise the tap does nothing.
	 */
	public void attend(int position) {
		if (adapter != null && Utils.mApps != null) {
			InvitedData data = (InvitedData) adapter.getItem(position);
			enterConference(data.connectcode);
		}
	}

	public void delete(int position) {
		if (adapter != null) {
			InvitedData data = (InvitedData) adapter.getItem(position);
			Wenote.deleteInvitedMessage(data.inviteno, new WenoteApiAsyncTask.Callback() {

				@Override
				public void onResponse(WenoteService.BasicResultWrapper data) {
					// The list is reloaded only when the response's result is the string "0"; any
					// other answer leaves the rows unchanged.
					if (data != null && data.result.equals("0")) {
						loadInvitedList();
					}

				}
			});
		}
	}

	public void showPopupMenu(View v, final int position) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		// inflating menu from xml resource
		popupMenu.getMenuInflater().inflate(R.menu.popup_cell_invited_list,
				popupMenu.getMenu());
		// adding click listener
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_delete:
							// Both actions use the position captured when the menu opened, which
							// indexes the adapter's current array.
							delete(position);
							break;
						case R.id.menu_attend:
							attend(position);
							break;
						}
						// Returning false reports the menu item click as not consumed.
						return false;
					}
				});
		popupMenu.show();
	}

	class ViewHolder {
		public LinearLayout rootView;
		public TextView txtRoomTitle;
		public TextView textFrom;
		public TextView textDate;
		public ImageView imageView;
		public CheckBox chkBox;
	}

	/**
	 * Sends one request for every selected row by joining their invite numbers with "|", e.g.
	 * selected rows "a" and "b" give "a|b".
	 */
	public void deleteInivte() {
		// selected invite numbers joined with "|"
		String inviteno = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			InvitedData data = (InvitedData) adapter.getItem(i);
			if (!data.isSelected()) {
				continue;
			}
			if (inviteno.equals("")) {
				inviteno = data.inviteno;
			} else {
				inviteno = inviteno + "|" + data.inviteno;
			}
		}
		// With nothing selected the string stays empty and no request is sent; otherwise any
		// non-null response reloads the list.
		if (!inviteno.equals("")) {
			Wenote.deleteInvitedMessage(inviteno, new WenoteApiAsyncTask.Callback() {

				@Override
				public void onResponse(WenoteService.BasicResultWrapper data) {
					if (data != null) {
						loadInvitedList();
					}

				}
			});
		}
	}

	public void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The positive button runs the batch delete; the negative button and a cancel both just
		// close the dialog without deleting.
		builder.setMessage(R.string.confirm_delete)
				.setCancelable(true)
				.setTitle(R.string.ok)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									final int id) {
								deleteInivte();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									final int id) {
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private class InvitedAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private final LayoutInflater inflater;
		/**
		 * A copy of the list taken by toArray; resetData replaces it whole, so getCount and
		 * getItem always see one consistent array.
		 */
		private InvitedData[] items;
		private int selectedPosition = -1;

		public void resetData(List<InvitedData> list) {
			items = list.toArray(new InvitedData[list.size()]);
		}

		public InvitedAdapter(LayoutInflater inflater, List<InvitedData> list) {
			this.inflater = inflater;
			items = list.toArray(new InvitedData[list.size()]);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			// Ids come from each item's hashCode rather than its position.
			return items[position].hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InvitedData item = (InvitedData) getItem(position);
			ViewHolder holder;
			// Row views are recycled: the holder is built once per inflated row and kept in its
			// tag, so later calls skip the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.cell_invited_list, null);
				holder.rootView = (LinearLayout) convertView.findViewById(R.id.root);
				holder.txtRoomTitle = (TextView) convertView
						.findViewById(R.id.txt_filename);
				holder.textFrom = (TextView) convertView
						.findViewById(R.id.txt_from);
				holder.textDate = (TextView) convertView
						.findViewById(R.id.txt_date);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.chkBox = (CheckBox) convertView
						.findViewById(R.id.chk_selected);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// In edit mode the icon gives way to a checkbox, and both the checkbox and the
			// background follow the item's selected flag; outside edit mode the icon shows only
			// for invitations not yet attended.
			if (editMode) {
				holder.imageView.setVisibility(View.GONE);
				holder.chkBox.setVisibility(View.VISIBLE);
				holder.chkBox.setChecked(item.isSelected());
				holder.rootView.setSelected(item.isSelected());
				if (item.isSelected()) {
					holder.rootView
							.setBackgroundResource(R.color.background_selected);
				} else {
					holder.rootView
							.setBackgroundResource(R.drawable.list_item_background);
				}
			} else {
				if (item.isAttended()) {
					holder.imageView.setVisibility(View.INVISIBLE);
				} else {
					holder.imageView.setVisibility(View.VISIBLE);
				}

				holder.chkBox.setVisibility(View.GONE);
				holder.rootView
						.setBackgroundResource(R.drawable.list_item_background);
			}

			holder.textFrom.setText(item.fromusernm);
			holder.txtRoomTitle.setText(item.roomtitle);
			holder.textDate.setText(item.cdatetime);
			// Titles of attended invitations are drawn black and unattended ones in the accent
			// color, in both modes.
			if (item.isAttended()) {
				holder.txtRoomTitle.setTextColor(Color.parseColor("#000000"));
			} else {
				holder.txtRoomTitle.setTextColor(Color.parseColor("#32b9e6"));
			}

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_folder, null);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			InvitedData item = (InvitedData) getItem(position);
			// Outside edit mode a tap opens the attend/delete menu for that row; inside it, the
			// tap toggles the item's selected flag instead.
			listView.setItemChecked(position, true);
			if (selectedPosition == position) {
				selectedPosition = -1;
			} else {
				selectedPosition = position;
			}
			if (editMode) {
				item.setSelected(!item.isSelected());
				if (!item.isSelected()) {
					// Deselecting any row clears allSelected, so the next Select All press selects
					// every row again rather than clearing them.
					allSelected = false;
				}
			}
			if (!editMode) {
				showPopupMenu(view, position);
			}

		}
		
		/**
		 * Sets the same flag on every item and then redraws, so checkboxes and backgrounds match
		 * at once.
		 */
		public void SelectAndUnSelectAll(boolean selected) {
			for (int i = 0; i < getCount(); i++) {
				InvitedData data = (InvitedData) getItem(i);
				data.setSelected(selected);
			}
			
			notifyDataSetChanged();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Only runs when a list was loaded and the main screen exists, so the invitation count it
		// shows reflects any deletes made here.
		if (adapter != null && Utils.mApps != null && Utils.mApps.main != null) {
			Utils.mApps.main.updateInvitedCount();
		}
	}

}
