/*
 * Shows the room's members in a sticky-header list split into a participating (online) section and
 * a not-participating section. It also lets the user invite absent members, pass or retrieve
 * master authority, refresh the list and send a KakaoLink invite. onAttach takes the host Activity
 * as Callbacks and its PDFManager, and onViewCreated starts loadUserList. That load may merge
 * group members into pdfManager.currentRoomUsers, then loadRoomUsers merges the fetched room users
 * into the same map, and LoadUsersTask builds or refreshes RoomUserListAdapter over that shared
 * map. The adapter maps each list position through a sorted key list that is rebuilt on every
 * notifyDataSetChanged, and selection lives in each RoomUser's selected flag.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask.Callback;
import com.zalleria.android.wenote.client.WenoteService.BasicResultWrapper;
import com.zalleria.android.wenote.client.WenoteService.RoomUserListWrapper;
import com.zalleria.android.wenote.client.WenoteService.UserListWrapper;
import com.zalleria.android.wenote.client.model.GroupUser;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.models.RoomUserList;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.Utils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The host Activity must implement Callbacks, and onAttach throws otherwise. Before attach and
 * after detach, callbacks points at noopCallbacks.
 */
public class UserListFragment extends BaseFragment implements OnClickListener, OnItemClickListener {
	protected View menuFrame = null;
	public StickyListHeadersListView userlist;
	public TextView TopTab = null;
	public Button ricon1 = null;
	public Button ricon3 = null;
	public Button licon1 = null;
	public Button licon2 = null;
	private View popupMenu = null;
	private PDFManager pdfManager;
	/**
	 * Every host interaction goes through this field, so responses arriving after onDetach reach
	 * methods that do nothing instead of a dead Activity.
	 */
	private Callbacks callbacks = noopCallbacks;

	/**
	 * Contract with the host Activity: room and group identity, the shared PDFManager, authority
	 * state and the actions that send master changes or switch authority tools.
	 */
	public interface Callbacks {
		void onUserInvitationComplete();

		void onAuthorityToolOnoff(boolean isOn);

		void inviteSingleUser();

		boolean isAuthority();

		void sendMasterChange(String userId);

		void sendMasterWithDraw(boolean isWithDraw);

		boolean isMYCreate();

		void setIsMYCreate(boolean isMYCreate);

		String getRoomId();

		String getGroupNo();

		PDFManager getPDFManager();

		void changeAuthType();
	}

	/**
	 * Each method does nothing, and each query returns false or null, so isAuthority and
	 * isMYCreate read as false while detached.
	 */
	private static Callbacks noopCallbacks = new Callbacks() {
		public void onUserInvitationComplete() {
		}

		public void onAuthorityToolOnoff(boolean isOn) {
		}

		public void inviteSingleUser() {
		}

		public boolean isAuthority() {
			return false;
		}

		public void sendMasterChange(String userId) {
		}

		public void sendMasterWithDraw(boolean isWithDraw) {
		}

		public boolean isMYCreate() {
			return false;
		}

		public void setIsMYCreate(boolean isMYCreate) {
		}

		public String getRoomId() {
			return null;
		}

		public String getGroupNo() {
			return null;
		}

		public PDFManager getPDFManager() {
			return null;
		}

		public void changeAuthType() {
		}
	};

	public UserListFragment() {
		Log.d("UserListFragment", "onConferenceListListener1 : " + this);
	}

	/**
	 * sendKakaoInvite reads the room title from this task; the no-argument constructor leaves
	 * dataTask null.
	 */
	public UserListFragment(DataTask dataTask) {
		Log.d("UserListFragment", "onConferenceListListener2 : " + this);
		this.dataTask = dataTask;
	}

	/**
	 * The last fetched group and room lists; refresh clears both before reloading.
	 */
	List<GroupUser> groupUsers = null;
	List<RoomUser> roomUsers = null;

	Button cancelButton = null;
	Button selectAllButton = null;
	Button inviteButton = null;
	ImageButton kakaoInviteButton = null;
	ImageButton inviteSingleButton = null;
	ImageButton refreshButton = null;
	ImageButton changeAuthTypeButton = null;

	/**
	 * Stays null until LoadUsersTask runs, and refresh nulls it so the next load builds a new
	 * adapter over the current map.
	 */
	private RoomUserListAdapter roomUserListAdapter = null;
	/**
	 * Set true by loadRoomUsers when a master is online. Together with isShowStartMessage, it
	 * limits the master-away message to one display.
	 */
	public boolean isMasterOnline = false;
	public boolean isShowStartMessage = false;

	/**
	 * Set by loadUserList and cleared only in loadRoomUsers's response, so overlapping requests
	 * collapse into the one already running.
	 */
	private boolean isLoading = false;

	/**
	 * Re-sorts and redraws the list; before the first adapter exists it does nothing.
	 */
	public void onUpdateUserList() {
		if (roomUserListAdapter != null)
			roomUserListAdapter.notifyDataSetChanged();
	}

	private void onInviteSent() {
		ShowMessage(R.string.send_complete_msg_invite);
		roomUserListAdapter.notifyDataSetChanged();
		hidePopupMenu();
	}

	/**
	 * Walks every adapter position and splits checked users in two. Those with no userno are
	 * invited one at a time by userid, and those responses are ignored. Users with a userno are
	 * joined into one batch request, e.g. usernos "12" and "34" give "12|34", and are deselected
	 * as they are added. Only a non-null response to the batch runs onInviteSent.
	 */
	private void inviteSelectedUsers() {
		String users = "";

		// currentRoomUsers and the adapter both come from loading, so an invite tapped before the
		// first load finishes is dropped.
		if (pdfManager.currentRoomUsers == null || roomUserListAdapter == null)
			return;

		for (int i = 0; i < roomUserListAdapter.getCount(); i++) {
			if (roomUserListAdapter.isChecked(i)) {

				RoomUser roomuser = (RoomUser) roomUserListAdapter.getItem(i);
				if (roomuser == null)
					continue;

				// A null or empty userno means only the userid identifies this user, so it goes in
				// the second argument slot with an empty user string.
				if (roomuser.userno == null || roomuser.userno.equals("")) {

					Wenote.inviteUserToRoom(callbacks.getRoomId(), "", roomuser.userid, new Callback() {
						@Override
						public void onResponse(BasicResultWrapper r) {

						}
					});

				} else {

					if (users.equals(""))
						users = roomUserListAdapter.getUserNo(i);
					else
						users += "|" + roomUserListAdapter.getUserNo(i);
					roomUserListAdapter.setSelect(i, false);
				}
			}
		}

		// An empty string here means no checked user had a userno, so no batch request is sent.
		if (!users.equals("")) {

			Wenote.inviteUserToRoom(callbacks.getRoomId(), users, "", new Callback() {
				@Override
				public void onResponse(BasicResultWrapper r) {
					if (r != null) {
						onInviteSent();

					}
				}
			});

		}
	}

	/**
	 * OK invites whatever is currently selected, not only the row that opened the dialog. The
	 * cancel button and back-dismiss both clear every selection, so a declined invite leaves no
	 * rows checked.
	 */
	public void confirmInviteUser(String msg, int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(msg).setCancelable(true).setTitle(R.string.ok).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				inviteSelectedUsers();


			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (roomUserListAdapter != null)
					roomUserListAdapter.unSelectAll();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (roomUserListAdapter != null)
					roomUserListAdapter.unSelectAll();
			}
		});

		builder.show();

	}

	/**
	 * passAuthority reads the target from the adapter's pendingMasterUserId, which the pass button
	 * stores before opening this dialog.
	 */
	public void confirmPassAuthority(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(msg).setCancelable(true).setTitle(R.string.ok).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				passAuthority();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();

			}
		});

		builder.show();

	}

	/**
	 * OK runs retrieveAuthority; cancel and back leave the room's authority state untouched.
	 */
	public void confirmRetrieveAuthority(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(msg).setCancelable(true).setTitle(R.string.ok).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				retrieveAuthority();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();

			}
		});

		builder.show();

	}

	/**
	 * Requires a pending target from the pass button. It clears the master flag on this user's own
	 * entry in currentRoomUsers, looked up by own userno, before asking the host to send the
	 * change and switch the authority tools off.
	 */
	public void passAuthority() {
		if (roomUserListAdapter != null && roomUserListAdapter.pendingMasterUserId != null) {
			RoomUser roomuser = pdfManager.currentRoomUsers.get(Utils.mApps.getUserNo());
			roomuser.master = 0;
			callbacks.sendMasterChange(roomUserListAdapter.pendingMasterUserId);
			callbacks.onAuthorityToolOnoff(false);
		}
	}

	/**
	 * Used only as the data URI of the probe intent in isAvailableIntent.
	 */
	private static String kakaoLinkUrl = "kakaolink://sendurl";

	// Checks whether any installed app can handle KakaoLink sends.
	public static boolean isAvailableIntent(Context context) {

		Uri uri = Uri.parse(kakaoLinkUrl);

		Intent i = new Intent(Intent.ACTION_SEND, uri);

		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category. A null or
		// empty result returns false, and callers then hide the KakaoLink buttons.
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

		return list != null && list.size() > 0;

	}

	/**
	 * Mirrors passAuthority: it marks this user's own entry as master, tells the host to send the
	 * withdraw with false, and switches the tools on. It does not read pendingMasterUserId.
	 */
	public void retrieveAuthority() {
		RoomUser roomuser = pdfManager.currentRoomUsers.get(Utils.mApps.getUserNo());
		roomuser.master = 1;
		callbacks.sendMasterWithDraw(false);
		callbacks.onAuthorityToolOnoff(true);
	}

	/**
	 * Inflates the panel without a parent and wires the toolbar buttons. It depends on pdfManager,
	 * which onAttach has already set, for the change-auth visibility check.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("UserListFragment", "onCreateView");

		menuFrame = inflater.inflate(R.layout.menu_frame_userlist, null);

		userlist = (StickyListHeadersListView) menuFrame.findViewById(R.id.userlist);

		popupMenu = menuFrame.findViewById(R.id.popupMenu);

		inviteButton = (Button) menuFrame.findViewById(R.id.btnInvite);
		inviteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// -1 marks an invite from the toolbar rather than from a row.
				confirmInviteUser(Utils.getString(R.string.confirm_invite_user), -1);
			}

		});

		cancelButton = (Button) menuFrame.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing first means a later invite sends nothing left over from the closed
				// menu.
				roomUserListAdapter.unSelectAll();
				hidePopupMenu();
			}
		});

		selectAllButton = (Button) menuFrame.findViewById(R.id.btnSelectAll);
		selectAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				roomUserListAdapter.selectAll();
			}
		});

		inviteSingleButton = (ImageButton) menuFrame.findViewById(R.id.btnInviteSingle);
		inviteSingleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.mApps.isGuestLogin) {
					ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
				} else {
					callbacks.inviteSingleUser();
				}

			}
		});

		kakaoInviteButton = (ImageButton) menuFrame.findViewById(R.id.btnInviteBykakao);
		kakaoInviteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					if (Utils.mApps.isGuestLogin) {
						ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
						return;
					}
					sendKakaoInvite();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// With no app able to handle the probe intent, the KakaoLink button is removed from the
		// layout.
		if (!isAvailableIntent(Utils.mApps)) {
			kakaoInviteButton.setVisibility(View.GONE);
		}

		refreshButton = (ImageButton) menuFrame.findViewById(R.id.btnRefresh);
		refreshButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		changeAuthTypeButton = (ImageButton) menuFrame.findViewById(R.id.btnChangeAuthType);
		changeAuthTypeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callbacks.changeAuthType();
			}
		});

		// The change-auth button shows only when this user created the room and the task reports
		// conferring now.
		if (!Utils.mApps.isMYCreate || !(pdfManager.mDataTask.isTypeConferNow())) {
			changeAuthTypeButton.setVisibility(View.GONE);
		}

		return menuFrame;
	}

	/**
	 * Dropping the adapter makes ensureAdapter build a new one over the current map. If a load is
	 * already running, loadUserList returns at once and that load's LoadUsersTask builds the new
	 * adapter.
	 */
	public void refresh() {
		roomUserListAdapter = null;
		roomUsers = null;
		groupUsers = null;
		loadUserList();
	}

	/**
	 * The first load starts here because loadUserList and loadRoomUsers look up the list inside
	 * menuFrame.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("UserListFragment", "onViewCreated");
		userlist.setOnItemClickListener(this);

		loadUserList();
	}

	private View findMenuView(int viewId) {
		return menuFrame.findViewById(viewId);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		Log.d("UserListFragment", "onInflate");
		super.onInflate(activity, attrs, savedInstanceState);
	}

	/**
	 * pdfManager is captured here, so the null check in loadUserList skips any load requested
	 * before attach.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("UserListFragment", "onAttach");
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException("Activity must implement fragment's callbacks.");
		}
		callbacks = (Callbacks) activity;
		pdfManager = callbacks.getPDFManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("UserListFragment", "onCreate : " + this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("UserListFragment", "onSaveInstanceState : " + this);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("UserListFragment", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		Log.d("UserListFragment", "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.d("UserListFragment", "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d("UserListFragment", "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d("UserListFragment", "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.d("UserListFragment", "onDestroyView");
		super.onDestroyView();
	}

	/**
	 * Releases drawables held by the view tree before the fragment goes away.
	 */
	@Override
	public void onDestroy() {
		Log.d("UserListFragment", "onDestroy : " + this);
		Utils.unbindDrawables(menuFrame);
		System.gc();
		super.onDestroy();

	}

	/**
	 * Resetting callbacks means late network callbacks or taps reach only no-op methods.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("UserListFragment", "onDetach");
		callbacks = noopCallbacks;
	}


	private DataTask dataTask = null;

	/**
	 * When the app's group number is "0", only room users are fetched. Otherwise the group members
	 * are fetched first, and each one missing from currentRoomUsers is added as an offline,
	 * non-master RoomUser keeping its ord. That way absent members appear in the not-participating
	 * section. loadRoomUsers runs next in both cases, even when the group response is null.
	 */
	private void loadUserList() {
		if (pdfManager == null) {
			return;
		}

		if (isLoading) {
			return;
		}
		isLoading = true;
		// Re-read from menuFrame so the field refers to the list inside the current view.
		userlist = (StickyListHeadersListView) findMenuView(R.id.userlist);

		if (Utils.mApps.getGroupNo().equals("0")) {
			loadRoomUsers();
		} else {
			Wenote.getUserList(Utils.mApps.getGroupNo(), new Callback() {
				@Override
				public void onResponse(BasicResultWrapper r) {
					if (r != null) {
						groupUsers = ((UserListWrapper) r).list;
						for (int i = 0; groupUsers.size() > i; i++) {
							GroupUser groupuser = groupUsers.get(i);
							// Entries already in the map are left alone, so flags they carry are
							// not reset to zero.
							if (pdfManager.currentRoomUsers.get(groupuser.userno) == null)
								pdfManager.currentRoomUsers.put(groupuser.userno, new RoomUser(groupuser.userno, groupuser.userid, groupuser.usernm, 0, 0, 0, groupuser.ord, 0));
						}

					}
					loadRoomUsers();
				}
			});
		}
	}

	/**
	 * ensureAdapter runs on the main thread once the task finishes and returns false when it had to
	 * create the adapter, true when one already existed. onLoaded runs on the main thread.
	 */
	private class LoadUsersTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Returns true without doing any work; what matters is onPostExecute, which AsyncTask runs
		 * on the main thread.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A detached fragment has no Activity for the inflater, so nothing is built.
			if (getActivity() == null)
				return;
			onLoaded(ensureAdapter(null));
		}

		protected Boolean ensureAdapter(String[] params) {
			Boolean isLoaded = true;

			if (roomUserListAdapter == null) {
				isLoaded = false;
				roomUserListAdapter = new RoomUserListAdapter(getActivity().getLayoutInflater(), pdfManager.currentRoomUsers);
			}

			return isLoaded;
		}

		/**
		 * An existing adapter is re-sorted and redrawn at once. A new one goes to
		 * updateListDelayed with false, so it is attached to the list one second later.
		 */
		protected void onLoaded(Boolean isLoaded) {
			if (isLoaded == true) {
				roomUserListAdapter.notifyDataSetChanged();
				onUpdateUserList();
			} else {

				updateListDelayed(isLoaded);
			}
		}

	}

	/**
	 * Posts to menuFrame with a 1000 ms delay and does nothing if the view was never created. With
	 * false, the adapter and its item listener are attached to the list, unless a refresh dropped the
	 * adapter meanwhile: that refresh's own load attaches the next one.
	 */
	private void updateListDelayed(final boolean isLoaded) {
		if (menuFrame != null) {
			menuFrame.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isLoaded == true) {
						onUpdateUserList();
					} else if (roomUserListAdapter != null) {
						// This replaces the fragment's own item listener from onViewCreated with
						// the adapter's.
						userlist.setAdapter(roomUserListAdapter);
						userlist.setOnItemClickListener(roomUserListAdapter);
					}

				}
			}, 1000);
		}
	}

	/**
	 * For each fetched user that already has a map entry, ord and guest are copied from the entry.
	 * online and master are copied only when the entry holds 1, so a local 1 overrides a fetched
	 * 0, while a local 0 never clears a fetched 1. The fetched object then replaces the map entry.
	 * isMasterOnline becomes true when the local entry or the merged user is an online master, and
	 * isMasterMY when the merged master is this user.
	 */
	private void loadRoomUsers() {
		userlist = (StickyListHeadersListView) findMenuView(R.id.userlist);

		Wenote.getRoomUserList(callbacks.getRoomId(), callbacks.getGroupNo(), new Callback() {
			@Override
			public void onResponse(BasicResultWrapper r) {
				if (r != null) {
					roomUsers = ((RoomUserListWrapper) r).list;
					// isLoading is still cleared so a reattached fragment can load again.
					if (getActivity() == null) {
						isLoading = false;
						return;
					}
					boolean isMasterMY = false;
					for (int i = 0; roomUsers.size() > i; i++) {
						Log.d("Wenote.getUserList", roomUsers.get(i).userid);
						RoomUser roomuser = roomUsers.get(i);
						RoomUser currentRoomUser = pdfManager.currentRoomUsers.get(roomuser.userno);

						if (currentRoomUser != null) {
							roomuser.ord = currentRoomUser.ord;
							roomuser.guest = currentRoomUser.guest;
						}

						if (currentRoomUser != null) {
							if (currentRoomUser.online == 1) {
								roomuser.online = currentRoomUser.online;
							}
						}

						if (currentRoomUser != null) {
							if (currentRoomUser.master == 1) {
								roomuser.master = currentRoomUser.master;
							}
						}

						if (currentRoomUser != null) {
							if (currentRoomUser.master == 1 && currentRoomUser.online == 1) {
								isMasterOnline = true;
							}
						}

						if (roomuser != null) {
							if (roomuser.master == 1) {
								if (Utils.mApps.getUserNo().equals(roomuser.userno)) {
									isMasterMY = true;
								}
							}
						}

						if (roomuser != null) {
							if (roomuser.master == 1) {

								if (roomuser.online == 1) {
									isMasterOnline = true;
								}
							}
						}

						pdfManager.currentRoomUsers.put(roomuser.userno, roomuser);
					}

					// Runs after the map is fully merged, so the adapter sorts the final state.
					new LoadUsersTask().execute("");
					// The away message shows once: only when no online master was seen and this
					// user is not the master.
					if (!isMasterOnline && !isShowStartMessage && !isMasterMY) {
						ShowMessage(R.string.master_away_status);
						isShowStartMessage = true;
					}

				}
				// Cleared even on a null response, so refresh can retry after a failed request.
				isLoading = false;
			}
		});
	}

	/**
	 * Positions map through sortedUserIds into the shared RoomUserList; getHeaderId uses section 0
	 * for online users and 1 for the rest.
	 */
	public class RoomUserListAdapter extends BaseAdapter implements OnClickListener, OnItemClickListener, StickyListHeadersAdapter {
		/**
		 * Adjusted by setSelect from the flag's value after each write.
		 */
		private int selectedCount = 0;
		/**
		 * Userid stored by the pass or retrieve button before its confirm dialog; passAuthority
		 * reads it.
		 */
		private String pendingMasterUserId = null;
		private RoomUserList roomUsers;
		private List<String> sortedUserIds;
		private final LayoutInflater inflater;

		public RoomUserListAdapter(LayoutInflater inflater, RoomUserList roomUsers) {
			this.roomUsers = roomUsers;
			// Sorted once here and again on every notifyDataSetChanged, so row order follows the
			// latest online and master flags.
			this.sortedUserIds = UserListUtils.sortByValueMasterAndOnline(roomUsers);
			this.inflater = inflater;

		}

		/**
		 * Listeners are rebound on every call because convertView is reused across headers. The
		 * title is chosen by comparing position with getOnlineUserCount, which relies on the sort
		 * putting online users first. With 5 users and 2 online, positions 0 to 1 get the "2
		 * participants" title and positions 2 to 4 get "3 not participating". The header menu
		 * shows only in the second section.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderHolder holder;
			if (convertView == null) {
				holder = new HeaderHolder();
				convertView = inflater.inflate(R.layout.cell_groupusers_header, parent, false);
				holder.titleText = (TextView) convertView.findViewById(R.id.txtSectionTitle);
				holder.menuHeader = convertView.findViewById(R.id.menuHeader);
				holder.inviteAllButton = (ImageButton) convertView.findViewById(R.id.btnInviteAll);
				holder.headerInviteSingleButton = (ImageButton) convertView.findViewById(R.id.btnInviteSingle);
				holder.headerInviteKakaoButton = (ImageButton) convertView.findViewById(R.id.btnInviteBykakao);
				holder.headerRefreshButton = (ImageButton) convertView.findViewById(R.id.btnRefresh);
				holder.headerChangeAuthButton = (ImageButton) convertView.findViewById(R.id.btnChangeAuthType);

				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}

			if (position < roomUsers.getOnlineUserCount()) {
				holder.titleText.setText(String.format(Utils.getString(R.string.something_participants), roomUsers.getOnlineUserCount()));
				holder.menuHeader.setVisibility(View.GONE);
			} else {
				holder.titleText.setText(String.format(Utils.getString(R.string.something_do_not_participate), roomUsers.size() - roomUsers.getOnlineUserCount()));
				holder.menuHeader.setVisibility(View.VISIBLE);
			}

			holder.inviteAllButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.mApps.isGuestLogin) {
						ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
					} else {
						roomUserListAdapter.selectAll();
						confirmInviteUser(Utils.getString(R.string.confirm_invite_all_user), 0);
					}

				}
			});

			holder.headerInviteSingleButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Utils.mApps.isGuestLogin) {
						ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
					} else {
						callbacks.inviteSingleUser();
					}

				}
			});

			holder.headerInviteKakaoButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						if (Utils.mApps.isGuestLogin) {
							ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
							return;
						}
						sendKakaoInvite();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			if (!isAvailableIntent(Utils.mApps)) {
				holder.headerInviteKakaoButton.setVisibility(View.GONE);
			}

			// Any one of the three checks above hides its button: no handler for KakaoLink, email
			// invites off, or KakaoTalk invites off.
			if (!Utils.mApps.useInviteByEmail()) {
				holder.headerInviteSingleButton.setVisibility(View.GONE);
			}

			if (!Utils.mApps.useInviteByKakaoTalk()) {
				holder.headerInviteKakaoButton.setVisibility(View.GONE);
			}

			holder.headerRefreshButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					refresh();
				}
			});

			holder.headerChangeAuthButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					callbacks.changeAuthType();
				}
			});

			if (!Utils.mApps.isMYCreate || !(pdfManager.mDataTask.isTypeConferNow())) {
				holder.headerChangeAuthButton.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * A null item, such as a position past the end, falls into section 1 with the
		 * not-participating users.
		 */
		@Override
		public long getHeaderId(int position) {
			RoomUser roomuser = (RoomUser) getItem(position);
			if (roomuser != null && roomuser.isOnline()) {
				return 0;
			} else {
				return 1;
			}
		}

		/**
		 * Re-sorting before the base call means the ListView re-queries positions against the new
		 * order.
		 */
		@Override
		public void notifyDataSetChanged() {
			sortedUserIds = null;
			sortedUserIds = UserListUtils.sortByValueMasterAndOnline(roomUsers);
			super.notifyDataSetChanged();
		}

		class HeaderHolder {
			TextView titleText;
			View menuHeader;
			ImageButton inviteAllButton;
			ImageButton headerInviteSingleButton;
			ImageButton headerInviteKakaoButton;
			ImageButton headerRefreshButton;
			ImageButton headerChangeAuthButton;
		}

		@Override
		public int getCount() {
			return sortedUserIds.size();
		}

		@Override
		public Object getItem(int i) {
			// A position past the end returns null rather than throwing, and getView then binds
			// nothing into the row.
			return (i < sortedUserIds.size()) ? roomUsers.get(sortedUserIds.get(i)) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Offline users (online 0) get enabled text, the master icon ahead of the creator icon,
		 * and no status. Online users get disabled text, a forced deselect, the creator icon ahead
		 * of the master icon, and a status line. The master's status reads "processing". Others
		 * map status 0 to 3, and any other value falls back to "participating".
		 */
		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			RoomUser roomUser = null;
			if (sortedUserIds != null && position < sortedUserIds.size()) {
				roomUser = (RoomUser) getItem(position);
			}

			if (row == null) {
				row = inflater.inflate(R.layout.cell_groupusers2, null);
				row.setTag(new AQuery(row));
			}

			AQuery aq = ((AQuery) row.getTag());

			if (roomUser != null) {
				TextView userIdView = (TextView) row.findViewById(R.id.txt_userid);
				TextView userNmView = (TextView) row.findViewById(R.id.txt_usernm);
				CheckBox selectedView = (CheckBox) row.findViewById(R.id.chk_selected);
				TextView usernoView = (TextView) row.findViewById(R.id.txt_userno);
				ImageButton subMenuButton = (ImageButton) row.findViewById(R.id.subMenuButton);
				ImageView imgUserTypeView = (ImageView) row.findViewById(R.id.imgUserType);
				ImageButton inviteButton = (ImageButton) row.findViewById(R.id.inviteButton);
				ImageButton btnPassAuthority = (ImageButton) row.findViewById(R.id.btnPassAuthority);
				ImageButton btnRetrieveAuthority = (ImageButton) row.findViewById(R.id.btnRetrieveAuthority);
				TextView statusView = (TextView) row.findViewById(R.id.txtStatus);

				imgUserTypeView.setVisibility(View.GONE);

				if (roomUser.online == 0) {
					userNmView.setEnabled(true);
					selectedView.setEnabled(true);
					userIdView.setEnabled(true);
					usernoView.setEnabled(true);

					if (roomUser.master == 1) {
						imgUserTypeView.setVisibility(View.VISIBLE);
						imgUserTypeView.setImageResource(R.drawable.ico_master);
					} else if (roomUser.creator == 1) {
						imgUserTypeView.setVisibility(View.VISIBLE);
						imgUserTypeView.setImageResource(R.drawable.ico_creater);
					}

					statusView.setVisibility(View.GONE);

				} else {
					userNmView.setEnabled(false);
					selectedView.setEnabled(false);
					userIdView.setEnabled(false);
					usernoView.setEnabled(false);

					if (roomUser.selected) {
						// Online users are already in the room, so a selection left over from when
						// they were offline is cleared here.
						setSelect(position, false);
					}

					if (roomUser.creator == 1) {
						imgUserTypeView.setVisibility(View.VISIBLE);
						imgUserTypeView.setImageResource(R.drawable.ico_creater);
					} else if (roomUser.master == 1) {
						imgUserTypeView.setVisibility(View.VISIBLE);
						if (roomUser.isGuest()) {
							imgUserTypeView.setImageResource(R.drawable.ico_master);
						} else {
							imgUserTypeView.setImageResource(R.drawable.ico_master);
						}

					} else {
						roomUser.isGuest();
					}

					if (roomUser.isMasetr()) {
						statusView.setText(Utils.getString(R.string.processing));
					} else {
						switch (roomUser.status) {
						case 0:
							statusView.setText(Utils.getString(R.string.participating));
							break;
						case 1:
							statusView.setText(Utils.getString(R.string.document_viewing));
							break;
						case 2:
							statusView.setText(Utils.getString(R.string.working_on_another_process));
							break;
						case 3:
							statusView.setText(Utils.getString(R.string.commenting));
							break;
						default:
							statusView.setText(Utils.getString(R.string.participating));
						}
					}

					statusView.setVisibility(View.VISIBLE);
				}

				inviteButton.setVisibility(View.GONE);
				btnPassAuthority.setVisibility(View.GONE);
				btnRetrieveAuthority.setVisibility(View.GONE);
				subMenuButton.setVisibility(View.GONE);
				if (!Utils.mApps.getEffectiveUserId().equals(roomUser.userid)) {
					if (callbacks.isMYCreate() && !callbacks.isAuthority() && roomUser.master == 1) {
						btnRetrieveAuthority.setVisibility(View.VISIBLE);
					} else if (roomUser.online == 0) {
						inviteButton.setVisibility(View.VISIBLE);
					} else if (callbacks.isAuthority() && roomUser.master == 0) {
						btnPassAuthority.setVisibility(View.VISIBLE);
					}
					userNmView.setTextColor(getResources().getColor(R.color.text_for_white));
				}
				else {
					if (!callbacks.isMYCreate() && roomUser.creator == 1) {

						changeAuthTypeButton.setVisibility(View.VISIBLE);
						callbacks.setIsMYCreate(true);
					} else if (roomUser.creator == 1) {
						changeAuthTypeButton.setVisibility(View.VISIBLE);
					} else {
						changeAuthTypeButton.setVisibility(View.GONE);
					}
					if (!callbacks.isAuthority() && roomUser.master == 1)
					{
						callbacks.onAuthorityToolOnoff(true);
					}
					userNmView.setTextColor(Color.parseColor("#00b446"));
				}

				userNmView.setText(roomUser.usernm);
				userIdView.setText((roomUser.userid));
				usernoView.setText(roomUser.userno);
				selectedView.setOnClickListener(this);
				// Positions are stored as tags so the per-row listeners read the position bound at
				// draw time.
				selectedView.setTag(position);
				inviteButton.setTag(position);

				inviteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.mApps.isGuestLogin) {
							ShowMessage(R.string.alert_after_logging_in_you_can_use_conf_ing);
						} else {
							// Toggles this row and re-sorts. The confirm dialog that follows
							// invites every selected user, and cancelling it clears all
							// selections.
							int position = (Integer) v.getTag();
							setSelect(position, !getSelected(position));
							notifyDataSetChanged();
							confirmInviteUser(Utils.getString(R.string.confirm_invite_user), position);
						}

					}
				});

				btnPassAuthority.setTag(position);
				btnPassAuthority.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						// The pass target is resolved by position before notifyDataSetChanged
						// re-sorts the list.
						pendingMasterUserId = getUserId(position);
						notifyDataSetChanged();
						confirmPassAuthority(Utils.getString(R.string.confirm_pass_authority));

					}
				});

				btnRetrieveAuthority.setTag(position);
				btnRetrieveAuthority.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						// Here the re-sort happens first, so getUserId reads the tagged position
						// against the new order.
						notifyDataSetChanged();
						pendingMasterUserId = getUserId(position);
						confirmRetrieveAuthority(Utils.getString(R.string.confirm_retrieve_authority));

					}
				});

				// Guests get a fixed icon. Other avatars are fetched through AQuery with file and
				// memory caching and an expiry of 15 * 60 * 1000 = 900000 ms.
				if (roomUser.isGuest()) {
					aq.id(R.id.imgOnline).image(R.drawable.ico_guest);
				} else {
					BitmapAjaxCallback cb = new BitmapAjaxCallback();
					cb.expire(15 * 60 * 1000);
					cb.fileCache(true).memCache(true).animation(AQuery.FADE_IN_NETWORK).url(Utils.getAvataUrl(Utils.mApps.getApiServer(), roomUser.userno));
					aq.id(R.id.imgOnline).progress(R.id.progress).image(cb);
				}
			}
			return row;
		}

		@Override
		public void onClick(View v) {
		}

		/**
		 * These accessors index by sorted position, so a position is only meaningful against the
		 * order at the last notifyDataSetChanged.
		 */
		public String getUserId(int position) {
			return roomUsers.get(sortedUserIds.get(position)).userid;
		}

		public String getUserNo(int position) {
			return roomUsers.get(sortedUserIds.get(position)).userno;
		}

		public boolean getSelected(int position) {
			return roomUsers.get(sortedUserIds.get(position)).selected;
		}

		public void setSelected(int position, boolean selected) {
			roomUsers.get(sortedUserIds.get(position)).selected = selected;
		}


		/**
		 * The counter moves by the flag read back after writing, so a false write decrements even
		 * on a row that was already unselected.
		 */
		public void setSelect(int position, boolean select) {
			setSelected(position, select);
			if (getSelected(position)) {
				selectedCount++;
			} else {
				selectedCount--;
			}

		}


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d("alkjdflkajsdlfjaskdjfalksdjf", "lkajsdlfjasldkjfaklsdjfakjsdf");

		}

		/**
		 * Selects each unselected row whose userid is not in pdfManager.InRoomUser, then re-sorts
		 * and redraws the list.
		 */
		public void selectAll() {

			for (int i = 0; i < getCount(); i++) {
				if (pdfManager.InRoomUser.get(getUserId(i)) == null && !getSelected(i)) {
					setSelect(i, true);
				}
			}

			notifyDataSetChanged();

		}

		/**
		 * Only selected rows are touched, so each clear decrements the counter once per cleared
		 * row.
		 */
		public void unSelectAll() {
			for (int i = 0; i < getCount(); i++) {
				if (getSelected(i)) {
					setSelect(i, false);
				}
			}

			notifyDataSetChanged();
		}

		public boolean isChecked(int position) {
			return getSelected(position);
		}

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Slides the menu up by its own height over 200 ms; visibility is set to GONE when the
	 * animation starts.
	 */
	private void hidePopupMenu() {
		Animation slideUp = new TranslateAnimation(0, 0, 0, -popupMenu.getHeight());
		slideUp.setDuration(200);
		slideUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				popupMenu.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		popupMenu.startAnimation(slideUp);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Displays the failure message raised by KakaoLink in sendKakaoInvite with a single OK button.
	 */
	private void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.app_name);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	/**
	 * The connect code is the first 8 characters of the room id, and substring throws if the id is
	 * shorter. Title, message and room title are URL-encoded into the execute parameters, the
	 * connect code is not, and "to=" stays empty. The same parameters go into Android and iOS
	 * phone action info, and the Android info also adds a market referrer. A
	 * KakaoParameterException inside the try becomes an alert. Failures from getKakaoLink or the
	 * builder factory propagate to the click handlers, which catch and print them.
	 */
	private void sendKakaoInvite() throws KakaoParameterException {

		KakaoLink kakaoLink = KakaoLink.getKakaoLink(getActivity());
		KakaoTalkLinkMessageBuilder kakaoTalkMsg = kakaoLink.createKakaoTalkLinkMessageBuilder();

		try {
			String title = Utils.getString(R.string.notification_title);

			String roomTitle = dataTask.task_title;
			String message = String.format(Utils.getString(R.string.invite_message_room), roomTitle, Utils.mApps.getUserName(), roomTitle);
			String connectCode = callbacks.getRoomId().substring(0, 8);
			String parameters = String.format("title=%s&msg=%s&connectCode=%s&roomTitle=%s&to=", Uri.encode(title), Uri.encode(message), connectCode, Uri.encode(roomTitle));
			String thumbnailUrl = String.format("https://api.app-backend.example/v1/thumbnail.json?connectCode=%s&type=KakaoLink", connectCode);
			kakaoTalkMsg.addText(message);
			// The image is sent at a fixed size of 320 by 220.
			kakaoTalkMsg.addImage(thumbnailUrl, 320, 220);
			kakaoTalkMsg.addAppButton("\ucc38\uc5ec\ud558\uae30",
					new AppActionBuilder()
							.addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder().setExecuteParam(parameters)
									.setMarketParam("referrer=kakaotalklink").build())
							.addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder(AppActionBuilder.DEVICE_TYPE.PHONE).setExecuteParam(parameters).build())
							.build());

			kakaoLink.sendMessage(kakaoTalkMsg.build(), getActivity());
		} catch (KakaoParameterException e) {
			showAlert(e.getMessage());
		}
	}

}
