/*
 * Runs the app's main screen. A navigation drawer picks a section, which puts a
 * PageSlidingTabStripFragment into R.id.content, and that strip's current page then decides the
 * action bar menu, the edit action mode, back handling and how a conference is entered. Startup
 * either runs LoadingTask to initialize the shared state in Utils.mApps or goes straight on.
 * Request codes from the intent or from reqAction start note or conference creation, and their OK
 * results open UploadActivity. Much of the logic reads and writes global flags in Utils.mApps, and
 * the activity registers itself there and on the EventBus in onCreate and undoes both in
 * onDestroy. Between onStart and onStop it loads options and permissions, which may be retried
 * through retryHandler.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalleria.android.common.AspectBackgroundAnnotation;
import com.zalleria.android.common.UiThread;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.WenoteService.BasicResultWrapper;
import com.zalleria.android.wenote.client.WenoteService.InvitedCountWrapper;
import com.zalleria.android.wenote.client.WenoteService.MyOptionsWrapper;
import com.zalleria.android.wenote.client.WenoteService.PermissionsWrapper;
import com.zalleria.android.wenote.client.WenoteService.UsersWrapper;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.app.GlobalApp;
import com.zalleria.powwow.android.events.EnterConferenceEvent;
import com.zalleria.powwow.android.events.RefreshRoomListEvent;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.file.FileItem;
import com.zalleria.powwow.android.util.file.FileListFragment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class Main extends DialogFragmentActivityEx implements
		FragmentManager.OnBackStackChangedListener,
		ShareActionProvider.OnShareTargetSelectedListener, DropboxFragment.Callbacks, LocalFileFragment.Callbacks,
		MainListFragment.Callbacks, NavigationDrawerFragment.NavigationDrawerCallbacks,
		RoomManager.RoomManagerCallbacks, FileListFragment.Callbacks {
	
	/**
	 * Static join point for replaceFragment, built once by the static initializer and passed to
	 * Factory.makeJP on every call.
	 */
	private static JoinPoint.StaticPart replaceFragmentStaticPart;
	/**
	 * UiThread annotation of replaceFragment, found by reflection on the first call and reused
	 * after that.
	 */
	private static Annotation replaceFragmentAnnotation;

	/**
	 * Connect code read from the launching intent's URI in onCreate. onStart uses it once and
	 * resets it to null so a later start does not enter the room again.
	 */
	private String connectCode = null;
	/**
	 * Request stored by reqAction and handled in onPostResume. Any value not above zero means
	 * nothing is pending.
	 */
	private int requestCode = -1;
	private NavigationDrawerFragment navigationDrawerFragment;
	/**
	 * Tab strip currently shown in R.id.content, set in performReplaceFragment. While it is null,
	 * getCurrentFragment returns null and getCurrentSubMenu returns 0.
	 */
	PageSlidingTabStripFragment tabStripFragment;
	/**
	 * TopMenu section of the shown tab strip, set by selectNavigationItem. It is separate from
	 * currentSection, which onSectionAttached sets.
	 */
	int sectionType;
	MainListFragment mainListFragment;
	private CharSequence title;
	private ActionMode editActionMode;
	private ShareActionProvider shareActionProvider;
	/**
	 * Section last reported through onSectionAttached. The menu_new item branches on this field,
	 * not on sectionType.
	 */
	int currentSection = 0;
	private DrawerLayout drawerLayout;
	/**
	 * Enters rooms from links and from pages that are not a MainListFragment. It is built during
	 * field initialization, so it receives the activity before onCreate runs.
	 */
	RoomManager roomManager = new RoomManager(this, this, Utils.mApps.tasklist);
	/**
	 * Invited-list badge number. It is static, so it outlives a recreated activity, and
	 * onCreateOptionsMenu reads it on every menu rebuild.
	 */
	static int badgeCount = 0;
	private RelativeLayout bottomMenuRoot;
	private LinearLayout bottomMenuBar;
	/**
	 * Posts both retry runnables on the thread that created the activity.
	 */
	private final Handler retryHandler = new Handler();
	/**
	 * True only between onStart and onStop. Scheduling checks it, so no retry is queued while the
	 * activity is stopped.
	 */
	private boolean retriesActive = false;
	/**
	 * Kept as a field so removeCallbacks can cancel exactly the instance that was posted.
	 */
	private final Runnable myOptionsRetry = new Runnable() {
		@Override
		public void run() {
			loadMyOptions();
		}
	};
	private final Runnable permissionsRetry = new Runnable() {
		@Override
		public void run() {
			loadPermissions();
		}
	};

	static {
		initStaticParts();
	}

	// Join point metadata for the UiThread aspect around replaceFragment.
	private static void initStaticParts() {
		// Describes replaceFragment(int, Fragment, String) as a method-execution join point with
		// its parameter names and void return.
		Factory factory = new Factory("Main.java", Main.class);
		replaceFragmentStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "replaceFragment", "com.zalleria.powwow.android.ui.Main",
						"int:android.support.v4.app.Fragment:java.lang.String", "id:fragment:tag", "", "void"), 604);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anew_activity_main);
		// Publishes this activity as the shared instance. onDestroy sets it back to null.
		Utils.mApps.main = this;
		// The activity title serves as the action bar title until onSectionAttached picks a
		// section title.
		title = getTitle();
		
		navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);	    
	    
		// Shows the mobile-network notice at most once per app state, because confirmMobileNetwork
		// sets finsishNoti after showing it.
		if (Utils.onlyAvailableMobileNetwork(this)
				&& Utils.mApps.finsishNoti == false)
			confirmMobileNetwork();

		// If the app is already started, loading is skipped. Otherwise LoadingTask initializes in
		// the background and calls onAppLoaded from onPostExecute.
		if (Utils.mApps.isStarted) {
			onAppLoaded();
		} else {
			new LoadingTask().execute();
		}

		// The data is cleared after reading so the same intent does not yield the connect code a
		// second time.
		if (getIntent().getData() != null) {
			Uri uri = getIntent().getData();
			connectCode = uri.getQueryParameter("connectCode");
			getIntent().setData(null);
		}
		
		// Restores edit mode when the global flag says a task list was being edited: any old
		// action mode is finished, a new one is started and the selection is cleared.
		if (Utils.mApps.isEditTaskList) {
			if (editActionMode != null) {
		        editActionMode.finish();
		        editActionMode = null;
		    }
			editActionMode = this.startActionMode(new ActionModeCallback());			
			clearTaskSelection(false);			
		}

		// The extra is absent by default, which gives -1, so nothing runs.
		int reqCode = getRequestCode(getIntent());
		if (reqCode > 0) {
			if (RequestCodes.NOTE_NEW == reqCode) {
				startNoteCreation();
			}
			if (RequestCodes.CONFERENCE_NEW == reqCode) {
				// Conference creation is posted through a Handler with a 1 ms delay, so it starts
				// after onCreate returns. Note creation starts at once.
				showConferenceDelayed(1);
			}
		}
		
		bottomMenuRoot = (RelativeLayout) findViewById(R.id.rootBottomMenubar);
		bottomMenuBar = (LinearLayout) findViewById(R.id.bottomMenuBar);
		// The bottom menu bar is shown only for guest logins and hidden for everyone else.
		if (true == Utils.mApps.isGuestLogin)	{
			bottomMenuBar.setVisibility(View.VISIBLE);
			bottomMenuRoot.setVisibility(View.VISIBLE);
		} else {
			bottomMenuRoot.setVisibility(View.GONE);
			bottomMenuBar.setVisibility(View.GONE);
		}
		// Registration enables the onEventMainThread handlers. It must be balanced by the
		// unregister in onDestroy.
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Only stores the code. The action runs in the next onPostResume, once the activity is
	 * resumed.
	 */
	public void reqAction(int reqCode)	{
		requestCode = reqCode;
	}
	
	@Override
	protected void onPostResume() {
		Log.d("MainActivity", "onPostResume");
		super.onPostResume();
		// A positive code starts the matching creation once. Resetting to -1 stops the next resume
		// from repeating it.
		if (requestCode > 0) {
			if (RequestCodes.NOTE_NEW == requestCode) {	
				startNoteCreation();
			}
			if (RequestCodes.CONFERENCE_NEW == requestCode) {
				startConferenceCreation();
			}
			requestCode = -1;
		}
	}
	
	/**
	 * Posts to a Handler on the current thread's looper and starts conference creation after
	 * delayMills milliseconds.
	 */
	private void showConferenceDelayed(int delayMills) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startConferenceCreation();
			}
		}, delayMills);
	}

	/**
	 * Writes the "RequestCode" extra that getRequestCode reads back in onCreate.
	 */
	public static void setRequestCode(Intent intent, int code) {
		intent.putExtra("RequestCode", code);
	}
	
	private int getRequestCode(Intent intent) {
		return intent.getIntExtra("RequestCode", -1);
	}

	/**
	 * Shows the notice only while finsishNoti is false and sets the flag right after showing it.
	 * The OK button only dismisses the dialog.
	 */
	public void confirmMobileNetwork() {
		if (Utils.mApps.finsishNoti == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alert_msg_3g_network).setCancelable(true)
					.setTitle(R.string.info)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.show();
			Utils.mApps.finsishNoti = true;
		}
	}

	/**
	 * Records the section both here and globally, then maps it to a title. A number that matches
	 * no case keeps the previous title but is still recorded.
	 */
	public void onSectionAttached(int number) {
		currentSection = number;
		Utils.mApps.selectTopMenu = number;
		switch (number) {
		case TopMenu.NOTE:
			title = getString(R.string.note);
			break;
		case TopMenu.CONFERENCE_LECTURE:
			title = getString(R.string.conference_or_lecture);
			break;
		case TopMenu.FILE_STORATE:
			title = getString(R.string.file_storage);
			break;
		case TopMenu.PUBLIC_NOTE:
			title = getString(R.string.public_note);
			break;
		case TopMenu.PUBLIC_NOTE_TOGETHER:
			title = getString(R.string.public_notes_together);
			break;
		}
	}

	/**
	 * Called from onCreateOptionsMenu only when the drawer is open or no drawer fragment exists.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(title);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	/**
	 * Returns the current tab's sub menu id, or 0 when there is no tab strip or no menu info.
	 * Callers compare the result with fixed ids.
	 */
	private int getCurrentSubMenu() {
		int subMenuIndex = 0;
		if (tabStripFragment != null) {
			IMenuInfo menuInfo = tabStripFragment.getCurrentMenuInfo();
			if (menuInfo != null) {
				subMenuIndex = menuInfo.getSubMenu();
			}
		}
		return subMenuIndex;
	}
	
	/**
	 * Returns the current page only when it is a DropboxFragment, and null otherwise or when no
	 * tab strip exists.
	 */
	private DropboxFragment getDropboxFragment() {
		DropboxFragment fragment = null;
		if (tabStripFragment != null) {
			Fragment currentFragment = getCurrentFragment();
			if (currentFragment != null && currentFragment instanceof DropboxFragment) {
				if (tabStripFragment != null) {
					fragment = (DropboxFragment) tabStripFragment.getCurrentFragment();
				}
			}
		}
		return fragment;
	}
	
	/**
	 * Returns the current page only when it is a FileListFragment, and null otherwise.
	 */
	private FileListFragment getFileListFragment() {
		FileListFragment fragment = null;
		if (tabStripFragment != null) {
			Fragment currentFragment = tabStripFragment.getCurrentFragment();
			if (currentFragment != null && currentFragment instanceof FileListFragment) {
				if (tabStripFragment != null) {
					fragment = (FileListFragment) tabStripFragment.getCurrentFragment();
				}
			}
		}
		return fragment;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			getSupportMenuInflater().inflate(R.menu.main, menu);
			MenuItem login = menu.findItem(R.id.menu_login);
			MenuItem online = menu.findItem(R.id.menu_online);
			MenuItem add = menu.findItem(R.id.menu_new);
			MenuItem edit = menu.findItem(R.id.menu_edit);
			MenuItem conference = menu.findItem(R.id.menu_gotoroom);
			MenuItem settings = menu.findItem(R.id.menu_settings);
			
			MenuItem invitedList = menu.findItem(R.id.menu_invited_list);
			// Replaces the invited-list item with a badge layout. Tapping its image opens the
			// invited list through onShowInvitedList.
			invitedList.setActionView(R.layout.badge_update_count);
			RelativeLayout layout = (RelativeLayout) invitedList.getActionView();
			ImageView subMenu = (ImageView) layout.findViewById(R.id.subMenuButton);			
			subMenu.setOnClickListener(new View.OnClickListener() {            
	            @Override
	            public void onClick(View v) {
	                onShowInvitedList(v);
	            }
	        });
			TextView tv =(TextView) layout.findViewById(R.id.actionbar_notifcation_textview);			
			// The count is hidden when it is zero or negative.
			if(badgeCount>0)	{
				tv.setText(String.valueOf(badgeCount)); 
				tv.setVisibility(View.VISIBLE);
			} else	{
				tv.setText(String.valueOf(badgeCount));
				tv.setVisibility(View.GONE);
			}
			// Edit starts out visible and is hidden again below for public sections, conference
			// sub menu 301 and file storage sub menus 401, 403 and 405. Add is forced visible only
			// for conference and note.
			edit.setVisible(true);
			if (sectionType == TopMenu.CONFERENCE_LECTURE || sectionType == TopMenu.NOTE) {
				conference.setVisible(true);
				add.setVisible(true);
			} else {
				conference.setVisible(false);
			}

			// Guests lose the online, settings and invited-list items.
			if (Utils.mApps.isGuestLogin) {
				online.setVisible(false);
				settings.setVisible(false);
				invitedList.setVisible(false);
			} else {
				// The login item toggles between logout and login. Group number "0" picks the
				// person icon, any other number picks the group icon.
				if (Utils.mApps.isLogin) {
					login.setTitle(R.string.logout);
					if (Utils.mApps.getGroupNo().equals("0")) {
						online.setIcon(R.drawable.ic_action_person_group_select);
					} else {
						online.setIcon(R.drawable.ic_action_group_select);
					}
					online.setTitle(Utils.mApps.getGroupName());
				} else {
					login.setTitle(R.string.login);
					if (Utils.mApps.getGroupNo().equals("0")) {
						online.setIcon(R.drawable.ic_action_person_group_select);
					} else {
						online.setIcon(R.drawable.ic_action_group_select);
					}
					online.setTitle(R.string.login);
				}
			}
			if (sectionType == TopMenu.PUBLIC_NOTE || sectionType == TopMenu.PUBLIC_NOTE_TOGETHER) {
				edit.setVisible(false);
			}

			if (sectionType == TopMenu.CONFERENCE_LECTURE && getCurrentSubMenu() == 301) {
				edit.setVisible(false);
			}

			// In file storage, sub menu 403 turns the online item into a connect/disconnect toggle
			// that reflects the login state of the current Dropbox page.
			if (sectionType == TopMenu.FILE_STORATE) {
				int subMenuIndex = getCurrentSubMenu();
				if (subMenuIndex == 403) {
					edit.setVisible(false);
					DropboxFragment dropboxFragment = getDropboxFragment();
					if (dropboxFragment != null && dropboxFragment.isLogin()) {
						online.setIcon(R.drawable.ic_menu_dropbox_on);
						online.setTitle(R.string.disconnect);
					} else {
						online.setIcon(R.drawable.ic_menu_dropbox_off);
						online.setTitle(R.string.connect);
					}
				}
				if (subMenuIndex == 401 || subMenuIndex == 405) {
					edit.setVisible(false);
				}
			}

			//공유메뉴 설정
			MenuItem shareItem = menu.findItem(R.id.menu_item_share);
			// The share item stays visible only when useInviteByKakaoTalk is true. Its provider
			// then gets this activity as listener and the invite intent from createShareIntent.
			if (Utils.mApps.useInviteByKakaoTalk())	{				
				shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();				
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				if (shareActionProvider != null) {				 
				    //클릭했을때..
					shareActionProvider.setShareHistoryFileName(null);
					shareActionProvider.setOnShareTargetSelectedListener(Main.this);
					updateShareIntent(createShareIntent());
				}				
			}
			else	{
				shareItem.setVisible(false);
			}
			
			// While the drawer is closed this returns true early, so restoreActionBar and the
			// superclass menu creation run only when the drawer is open or no drawer fragment
			// exists.
			if ((navigationDrawerFragment != null) &&
				(!navigationDrawerFragment.isDrawerOpen())) {
		            return true;
		    }
			restoreActionBar();
			return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds a plain-text ACTION_SEND intent that carries the localized invite message.
	 */
	private Intent createShareIntent() {
		String inviteText = Utils.getString(R.string.social_invite_msg);
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, inviteText);
        return sharingIntent;		
	}
	
	 // Call to update the share intent
    private void updateShareIntent(Intent intent) {
        if (shareActionProvider != null) {
        	shareActionProvider.setShareIntent(intent);
        }
    }
    
	private void startNewActivity(int type, int reqCode) {
		// Copies the default files first when the horizontal conference PDF is missing under
		// HOME_PATH. It then opens ActivityNew for a result, and onActivityResult handles reqCode.
		File file = new File(Utils.mApps.HOME_PATH + "/" + "wenote_conference_horizontal.pdf");
		if (!file.exists())
			Utils.CopyDefaultFile();
		Intent intent = new Intent(Utils.mApps, ActivityNew.class);
		ActivityNew.setType(intent, type);
		startActivityForResult(intent, reqCode);
	}
 
	private void startConferenceCreation() {
		// Conference creation needs a logged-in user. Otherwise an alert explains that login is
		// required.
		if (Utils.mApps.isLogin) {
			startNewActivity(ActivityNew.TYPE_MEETING, RequestCodes.CONFERENCE_NEW);
		} else {
			Utils.showAlert(R.string.alert_after_logging_in_you_can_use_conf, this);
		}
	}

	private void startNoteCreation() {
		// Note creation needs a logged-in user. Otherwise the matching alert is shown.
		if (Utils.mApps.isLogin) {
			startNewActivity(ActivityNew.TYPE_NOTE, RequestCodes.NOTE_NEW);
		} else {
			Utils.showAlert(R.string.alert_after_logging_in_you_can_use_note, this);
		}
	}
	
	public void onShowInvitedList(View v)	{
		InvitedListDialogFragment.show(this, RequestCodes.SHOW_INVITED_LIST, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		int itemId = item.getItemId(); // ids are not compile-time constants (aapt --non-constant-id)
		if (itemId == R.id.menu_settings) {
			Intent intent = new Intent(this, WenotePreferenceActivity.class);
			startActivity(intent);
		} else if (itemId == R.id.menu_login) {
			// For a logged-in user or a guest this logs out. Otherwise it opens the login dialog.
			if (Utils.mApps.isLogin || Utils.mApps.isGuestLogin) {
				logout();
			} else {
				LoginDialogFragment.show(this, RequestCodes.LOGIN);
			}
		} else if (itemId == R.id.menu_online) {
			// On file storage sub menu 403 the online item connects or disconnects the Dropbox
			// page. Everywhere else both branches open the login dialog.
			if (sectionType == TopMenu.FILE_STORATE && getCurrentSubMenu() == 403) {
				DropboxFragment dropboxFragment = getDropboxFragment();
				if (dropboxFragment != null) {
					if (dropboxFragment.isLogin()) {
						dropboxFragment.logOut();
					} else {
						dropboxFragment.startAuthentication();
					}
				}
			} else {
				if (!Utils.mApps.isLogin) {
					LoginDialogFragment.show(this, RequestCodes.LOGIN);
				} else {
					LoginDialogFragment.show(this, RequestCodes.LOGIN);
				}
			}
		} else if (itemId == R.id.menu_new) {
			// Branches on currentSection, which onSectionAttached sets.
			if (currentSection == TopMenu.CONFERENCE_LECTURE) {
				startConferenceCreation();
			} else if (currentSection == TopMenu.NOTE) {
				startNoteCreation();
			} else {
				if (Utils.mApps.selectTopMenu == TopMenu.FILE_STORATE) {
				}
			}
		} else if (itemId == R.id.menu_gotoroom) {
			ShowConnectCodeInputDlg();
		} else if (itemId == R.id.menu_edit) {
			// Editing starts only when canEditTaskList allows it. Any running action mode is
			// replaced, and the method returns before super is called.
			if (canEditTaskList()) {
				if (editActionMode != null) {
			        editActionMode.finish();
			        editActionMode = null;
			    }
				editActionMode = this.startActionMode(new ActionModeCallback());
				Utils.mApps.isEditTaskList = true;
				clearTaskSelection(false);				
			}
			return result;
		} else if (itemId == R.id.menu_invited_list) {
			onShowInvitedList(null);
		} else if (itemId == android.R.id.home) {
			// The home button toggles the left drawer.
			if (drawerLayout.isDrawerOpen(Gravity.LEFT))	{
				closeDrawer();
			} else	{
				openDrawer();
			}			
		}
		// Every branch except edit ends here and returns the superclass result.
		result = super.onOptionsItemSelected(item);
		return result;
	}
	
	/* 접속코드입력 */
	public void ShowConnectCodeInputDlg() {
		// The result is handled in `onDialogResult`, which reads the connect code from the
		// result bundle.
		DiretConnectRoomDialog.show(this, RequestCodes.DIRECT_CONNECT_ROOM, "");
	}

	/**
	 * A guest is sent to Welcome at once. A user first logs out of the current Dropbox page if it
	 * is logged in, and Welcome opens only when the server logout callback fires, whatever result
	 * it carries.
	 */
	public void logout() {
		if (Utils.mApps.isGuestLogin) {
			invalidateOptionsMenu();
			openWelcome(true);
		} else {
			DropboxFragment dropboxFragment = getDropboxFragment();
			if (dropboxFragment != null && dropboxFragment.isLogin()) {
				dropboxFragment.logOut();
			}
			Wenote.logout(new WenoteApiAsyncTask.Callback() {
				@Override
				public void onResponse(BasicResultWrapper result) {
					invalidateOptionsMenu();
					openWelcome(true);
				}
			});
		}
	}
	
	/**
	 * Finishes this activity after starting Welcome. The extra tells Welcome whether a logout
	 * caused the switch.
	 */
	private void openWelcome(boolean isLogoutAction) {
		Intent intent = new Intent(getApplicationContext(),	Welcome.class);
		intent.putExtra("isLogoutAction", isLogoutAction);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Guests skip the request. A null result leaves the badge unchanged, and any other result is
	 * read as InvitedCountWrapper.
	 */
	public void updateInvitedCount()	{
		if ( true == Utils.mApps.isGuestLogin) return;
		Wenote.getInvitedCount(new WenoteApiAsyncTask.Callback() {
			 @Override
			    public void onResponse(BasicResultWrapper result) {
				 if (result != null) {
					 updateBadgeCount(((InvitedCountWrapper )result).map.getBadgeCount());
				 }				
			}
		});
	}
	
	@Override
	protected void onResume() {
		Log.d("MainActivity", "onResume");
		super.onResume();
		
		//초대함(content)카운트 업데이트
		updateInvitedCount();
	}
	
	/**
	 * invalidateOptionsMenu rebuilds the menu, so onCreateOptionsMenu shows the new badge count.
	 */
	private void updateBadgeCount(int count) {
		badgeCount = count;
		invalidateOptionsMenu();
	}
	
	@Override
	public void onRefresh() {
		invalidateOptionsMenu();
	}

	@Override
	public void onShowHideMenu() {
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// Hands the replacement to the UiThread aspect, which runs performReplaceFragment on the UI thread.
	@UiThread(delay=300)
	private void replaceFragment(int containerViewId, Fragment fragment, String tag) {	
		// Builds the join point with the boxed arguments and packs the same values plus the join
		// point into the closure state, in the order Main$AjcClosure1 unpacks them.
		try {
			JoinPoint joinPoint = Factory.makeJP(replaceFragmentStaticPart, this, this,
					new Object[] { Conversions.intObject(containerViewId), fragment, tag });
			AspectBackgroundAnnotation aspect = AspectBackgroundAnnotation.aspectOf();
			Object[] state = { this, Conversions.intObject(containerViewId), fragment, tag, joinPoint };
			ProceedingJoinPoint proceedingJoinPoint = new Main$AjcClosure1(state).linkClosureAndJoinPoint(69648);
			Annotation annotation = replaceFragmentAnnotation;
			// The annotation is looked up by reflection only on the first call and cached after
			// that.
			if (annotation == null) {
				annotation = Main.class.getDeclaredMethod("replaceFragment", int.class, Fragment.class, String.class)
						.getAnnotation(UiThread.class);
				replaceFragmentAnnotation = annotation;
			}
			// The aspect decides when to proceed and receives the annotation so it can read the
			// delay given on this method.
			aspect.proceedInUiThread(proceedingJoinPoint, (UiThread) annotation);
		} catch (Throwable thrown) {
			// Any Throwable, checked or not, passes through rethrow without being wrapped.
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Runs when the closure proceeds. The fragment must be a PageSlidingTabStripFragment or the
	 * cast throws, and tabStripFragment is set before the transaction is committed.
	 */
	static final void performReplaceFragment(Main main, int containerViewId, Fragment fragment, String tag,
			JoinPoint joinPoint) {
		main.prepareFragmentReplace();

		main.tabStripFragment = (PageSlidingTabStripFragment)fragment;
		main.getSupportFragmentManager().beginTransaction().replace(containerViewId, fragment, tag).commit();
	}
	
	private void prepareFragmentReplace() {
	}

	/**
	 * Positions map as follows: 1 to conference, 2 to note, 3 to file storage, 4 to public note
	 * (which also sends an analytics hit) and 5 to public note together. Any other position keeps
	 * CONFERENCE_LECTURE with MODE_NONE.
	 */
	private void selectNavigationItem(int position) {
		sectionType = TopMenu.CONFERENCE_LECTURE;
		int mode = MainListFragment.MODE_NONE;
		
		//Side Menu Close
		if (drawerLayout != null && navigationDrawerFragment != null)
			drawerLayout.closeDrawer(Gravity.LEFT);
		
		switch (position) {
		case 1:
			mode = MainListFragment.MODE_NONE;
			sectionType = TopMenu.CONFERENCE_LECTURE;
			break;
		case 2:
			mode = MainListFragment.MODE_NONE;
			sectionType = TopMenu.NOTE;
			break;
		case 3:
			mode = MainListFragment.MODE_NONE;
			sectionType = TopMenu.FILE_STORATE;
			break;
		case 4:
			mode = MainListFragment.MODE_ROOM;
			sectionType = TopMenu.PUBLIC_NOTE;
			Utils.mApps.sendEventHitForAnalytics("Left Side Menu View", "공개노트 (OpenNote) 클릭", "공개노트 방");
			break;
		case 5:
			mode = MainListFragment.MODE_CAST;
			sectionType = TopMenu.PUBLIC_NOTE_TOGETHER;
			break;
		}
		
		replaceFragment(R.id.content, PageSlidingTabStripFragment.newInstance(mode, sectionType), PageSlidingTabStripFragment.TAG);
	}

	/**
	 * Starts a server login through LoginNow.
	 */
	private void startLogin() {
			LoginNow();
	}
	
	@Override
	public void onDialogResult(int requestCode, int resultCode, Bundle bundle) {
		// Rotation is turned back on for every dialog result before it is handled.
		DialogFragmentHelper.enableRotation(this);
		
		// Any non-OK result from the login dialog shows it again.
		if (requestCode == RequestCodes.LOGIN && resultCode != Activity.RESULT_OK)
			LoginDialogFragment.show(this, RequestCodes.LOGIN);
		
		// For example, DIRECT_CONNECT_ROOM with OK reads the connect code from the bundle and
		// passes it to enterConference. LOGIN with OK calls LoginNow if no login is recorded yet,
		// then refreshes the menu.
		if (resultCode == Activity.RESULT_OK) {
			Intent intentUpload;
			intentUpload = new Intent(this, UploadActivity.class);
			switch (requestCode) {
			case RequestCodes.LOGIN:
				if (!Utils.mApps.isLogin)
					startLogin();
				onRefresh();
				break;
			case RequestCodes.CONFERENCE_NEW:
				UploadActivity.setType(intentUpload, UploadActivity.TYPE_MEETING);
				UploadActivity.setSelectTopMenu(intentUpload, TopMenu.CONFERENCE_LECTURE);
				startActivity(intentUpload);
				break;
			case RequestCodes.NOTE_NEW:
				UploadActivity.setType(intentUpload, UploadActivity.TYPE_NOTE);
				UploadActivity.setSelectTopMenu(intentUpload, TopMenu.NOTE);
				startActivity(intentUpload);
				break;
			case RequestCodes.DIRECT_CONNECT_ROOM:
				String connectCode = ArgUtils.getConnectCode(bundle);						
				enterConference(connectCode);
				break;
			}			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from either creation request opens UploadActivity with the matching type
        // and top menu, as the dialog branches in onDialogResult do.
        if (RequestCodes.CONFERENCE_NEW == requestCode && Activity.RESULT_OK == resultCode) {	
			Intent intent = new Intent(this, UploadActivity.class);
			UploadActivity.setType(intent, UploadActivity.TYPE_MEETING);
			UploadActivity.setSelectTopMenu(intent, TopMenu.CONFERENCE_LECTURE);
			startActivity(intent);
		}

		if (RequestCodes.NOTE_NEW == requestCode && Activity.RESULT_OK == resultCode) {
			Intent intent = new Intent(this, UploadActivity.class);
			UploadActivity.setType(intent, UploadActivity.TYPE_NOTE);
			UploadActivity.setSelectTopMenu(intent, TopMenu.NOTE);
			startActivity(intent);
		}
	}
	
	@Override
	public void onBackPressed() {
		// When neither a page nor the guest path handles back, the app asks GlobalApp to kill the
		// process and then runs the default back behaviour.
		if (!handleBackPressed()) {
			GlobalApp app = (GlobalApp)getApplicationContext();
			app.requestKillProcess(this);
			super.onBackPressed();
		}
	}
	
	public boolean enterConference(String connectCode) {
		boolean result = false;
		// A `MainListFragment` page enters through its list; any other page (file storage tabs)
		// through `roomManager`, as a link does. Returns false only when there is no current page.
		Fragment current = getCurrentFragment();
		if (current instanceof MainListFragment) {
			// Keeps the list fragment that the entry went through.
			mainListFragment = (MainListFragment) current;
			mainListFragment.enterConference(connectCode);
			result = true;
		} else if (current != null) {
			roomManager.enterConference(connectCode);
			result = true;
		}
		return result;
	}
	
	private void loadMyOptions() {
		Wenote.getMyOptions(Utils.mApps.getGroupNo(), new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(BasicResultWrapper result) {
				// On a null result it retries every 10 s, but only while `canEditTaskList` holds
				// and the activity is started.
				// The chain stops on the first success.
				if (result != null) {
					Utils.mApps.myOptions = ((MyOptionsWrapper)result).map;
				} else {
					if (canEditTaskList()) {
						scheduleMyOptionsRetry();
					}
				}
			}
		});
	}
	
	/**
	 * Removes any pending retry before posting, so at most one retry of this kind is queued.
	 * Nothing is posted while retriesActive is false.
	 */
	private void scheduleMyOptionsRetry() {
		retryHandler.removeCallbacks(myOptionsRetry);
		if (retriesActive) {
			retryHandler.postDelayed(myOptionsRetry, 10000);
		}
	}

	/**
	 * Returns true except on conference sub menu 301, on file storage sub menus 401 or 403, and in
	 * the public note section. For example, FILE_STORATE with sub menu 405 passes the first test,
	 * is neither 403 nor 401, and returns true.
	 */
	private boolean canEditTaskList() {
		boolean allows = false;
		if (sectionType != TopMenu.CONFERENCE_LECTURE || getCurrentSubMenu() != 301) {
			if (sectionType == TopMenu.FILE_STORATE) {
				if (getCurrentSubMenu() != 403 && getCurrentSubMenu() != 401)
					allows = true;
			} else if (sectionType != TopMenu.PUBLIC_NOTE) {
				allows = true;
			}
		}
		return allows;
	}

	/**
	 * Raw AsyncTask that initializes shared state and loads data off the UI thread, then hands
	 * over to onLoadFinished.
	 */
	private class LoadingTask extends AsyncTask {
	    @Override
	    protected Integer doInBackground(Object... strings) {
	    	Log.d("MainActivity", "LoadingTask");
	    	Utils.mApps.init();
	    	Utils.mApps.loadData();
	    	
	    	WenoteService svc = new WenoteService();
	    	// Every Throwable from the category request is swallowed, which leaves categoryList as
	    	// it was. The task returns 0 either way.
	    	try {
				Utils.mApps.categoryList = svc.getCategoryList();
			} catch (UnknownHostException e) {
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
			} catch (Throwable e) {
			}
			
			return 0;
	    }
	    @Override
	    protected void onPostExecute(Object result) {
	    	// Runs on the UI thread after doInBackground and unboxes the result as Integer.
	    	onLoadFinished((Integer)result);
	    }
	    
	    protected void onLoadFinished(Integer result) {
	    	onAppLoaded();
	    	navigationDrawerFragment.closeDrawer();
	    	// With auto login on and no login yet, a server login starts.
	    	if (Utils.mApps.isAutoLogin) {
	    		if (!Utils.mApps.isLogin)
	    			startLogin();
	    	}
	    }
	}
	
	private void scheduleRefreshPermissions() {
		// Cancels any pending permissions retry before posting, so at most one is queued and none
		// is queued once stopped.
		retryHandler.removeCallbacks(permissionsRetry);
		if (retriesActive) {
			retryHandler.postDelayed(permissionsRetry, 10000);
		}
	}
	
	private void loadPermissions() {
		Wenote.getPermissions(new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(BasicResultWrapper result) {
				// A non-null result is stored as the permissions map. A null result schedules a
				// retry only while canEditTaskList holds.
				if (result != null) {
					Utils.mApps.permissions = ((PermissionsWrapper)result).map;
				} else {
					if (canEditTaskList()) {
						scheduleRefreshPermissions();
					}
				}
			}
		});
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		Log.d("MainActivity", "onStart");
		
		// The field is cleared before entering so a later onStart does not enter again.
		if (connectCode != null) {
			String code = connectCode;
			connectCode = null;
			enterConferenceFromLink(code);
		}
		
		// Consumes the refresh flag. It refreshes the menu and posts RefreshRoomListEvent, which
		// onEventMainThread here also receives.
		if (true == Utils.mApps.isRequreRefresh) {
			onRefresh();
			Utils.mApps.isRequreRefresh = false;
			EventBus.getDefault().post(new RefreshRoomListEvent());
		}
		
		// Must be set before the loads start so that failing callbacks can schedule retries.
		retriesActive = true;
		loadMyOptions();
		loadPermissions();
    }
	
	@Override
	protected void onStop() {
		// Turns off scheduling and cancels both pending retries, so none runs while the activity
		// is stopped.
		retriesActive = false;
		retryHandler.removeCallbacks(myOptionsRetry);
		retryHandler.removeCallbacks(permissionsRetry);
		super.onStop();
	}
	
	private void enterConferenceFromLink(String code) {
		roomManager.enterConference(code);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Swaps the section fragment, then rebuilds the menu for the new section.
		selectNavigationItem(position);
		invalidateOptionsMenu();
	}

	@Override
	public void onBackStackChanged() {
	}

	@Override
	public void initTaskList() {
	}
	
	@Override
	public void onFileSelected(FileItem item)	{
		// Sets viewer mode and the selected path globally, then passes the current task index and
		// file list to FileViewerActivity.
		Utils.mApps.isViwerMode = true;
		Utils.mApps.selectedFile = item.getAbsolutePath();
		Intent intent = new Intent(this, FileViewerActivity.class);
		FileViewerActivity.setArguments(intent, Utils.mApps.selectTaskIdx, Utils.mApps.isViwerMode, Utils.mApps.fileList);
		startActivity(intent);
	}
	
    private void startSignUp() {
		// Opens Welcome with the signup extra and finishes this activity.
		Intent intent = new Intent(getApplicationContext(),	Welcome.class);		
		intent.putExtra("isSignupAction", true);
		startActivity(intent);
		finish();
	}
    
    public void onClickSignUp(View v)	{
    	startSignUp();
    }
    
	@Override
	public void ShowLocalFileList() {
	}
	
	private boolean handleBackPressed() {
		boolean result = false;
		
		// The current Dropbox page gets the first chance, then the file list page, then guests are
		// sent to Welcome. A logged-in user whose page does not consume back gets false.
		DropboxFragment dropboxFragment = getDropboxFragment();		
		if (dropboxFragment != null && dropboxFragment.onBackPressed()) {
			result = true;
		} else {
			FileListFragment fileListFragment = getFileListFragment();
			if (fileListFragment != null && fileListFragment.onBackPressed()) {
				result = true;
			} else {
				if (true == Utils.mApps.isGuestLogin) {
					openWelcome(false);
					result = true;
				}
			}
		}
		
		return result;
	}

	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSupportMenuInflater().inflate(R.menu.action_mode_edit_task, menu);
			MenuItem download = menu.findItem(R.id.menu_download);
			// Download appears only in file storage on sub menu 403.
			if (Utils.mApps.selectTopMenu == TopMenu.FILE_STORATE && getCurrentSubMenu() == 403) {
				download.setVisible(true);
			}
			return true;
		}
 
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that nothing in the menu was updated.
			return false;
		}
 
		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
		    // Delete and rename act on the current page's selection. The click is reported as
		    // handled for any item.
		    if (item.getItemId() == R.id.menu_delete) {
		        	deleteSelectedTasks();
		    } else if (item.getItemId() == R.id.menu_rename) {
	        		renameSelectedTask();
		    }
			return true;
		}
 
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the action mode clears the global edit flag and the selection.
			Utils.mApps.isEditTaskList = false;
			clearTaskSelection(true);
		}
	}
	
 	private void deleteSelectedTasks() {
 		Fragment fragment = getCurrentFragment();
 		if (fragment != null) {
			if (fragment instanceof MainListFragment) {
				((MainListFragment)fragment).DeleteSelectTask();
			} else if (fragment instanceof DropboxFragment) {
			} else if (fragment instanceof LocalFileFragment) {
				((LocalFileFragment)fragment).DeleteSelectTask();
			}
 		}
    }
 	
 	private void renameSelectedTask() {
 		Fragment fragment = getCurrentFragment();
 		if (fragment != null) {
			if (fragment instanceof MainListFragment) {
				((MainListFragment) fragment).ChangeTaskName();
			} else if (fragment instanceof DropboxFragment) {
			} else if (fragment instanceof LocalFileFragment) {
				((LocalFileFragment) fragment).ChangeTaskName();
			}
 		}
    }
 	
 	private void clearTaskSelection(boolean refreshActionBar) {
 		Fragment fragment = getCurrentFragment();
 		if (fragment != null) {
			// A MainListFragment has its selection cleared and is redrawn. A LocalFileFragment is
			// only redrawn.
			if (fragment instanceof MainListFragment)	{
				MainListFragment mainList = (MainListFragment) fragment;
				mainList.mTaskAdpt.unSelectAll();
				mainList.mTaskAdpt.notifyDataSetChanged();
			} else if (fragment instanceof DropboxFragment) {
			} else if (fragment instanceof LocalFileFragment)	{
				LocalFileFragment localfile = (LocalFileFragment)fragment;
				localfile.mTaskAdpt.notifyDataSetChanged();
			}
 		}
 	}
 	
	@Override
    public void onDestroy() {
		Log.e("MainActivity", "onDestroy =============================");
        super.onDestroy();
    	// Unregisters from the EventBus, hides the wait indicator and drops the shared activity
    	// reference that onCreate set.
    	EventBus.getDefault().unregister(this);
    	Utils.HideWait();    	
        Utils.mApps.main = null;
	}

	@Override
	public void onResponseRoomInfo() {
	}
	
	@Override
	public void onResponseRoomInfoByConnectCode() {
	}
	
	/**
	 * EventBus delivers this on the main thread and routes the code through enterConference.
	 */
	public void onEventMainThread(EnterConferenceEvent event) {
		enterConference(event.connectCode);
    }
	 
    public void onEventMainThread(RefreshRoomListEvent event) {
        // Runs only once a tab strip with a sub menu adapter exists. It reloads the folder list
        // and refreshes the tabs.
        if (tabStripFragment != null && tabStripFragment.mSubMenuAdapter != null) {
			tabStripFragment.initFolderlist(true);
			tabStripFragment.mTabs.notifyDataSetChanged();
    	}
    }

    private Fragment getCurrentFragment() {
    	// Null until a section has been chosen.
    	Fragment result = null;
    	if (tabStripFragment != null) {
    		result = tabStripFragment.getCurrentFragment();
    	}
    	return result;
    }

	private void onAppLoaded() {
	}
	
	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		startActivity(intent);
		return true;
	}
	
	public void openDrawer()	{
		// For guests, the bottom menu is hidden while the drawer is open, and onDrawerClosed shows
		// it again.
		if (true == Utils.mApps.isGuestLogin)	
			bottomMenuRoot.setVisibility(View.GONE);
		drawerLayout.openDrawer(Gravity.LEFT);
	}
	
	public void closeDrawer()	{
		drawerLayout.closeDrawer(Gravity.LEFT);		
	}

	@Override
	public void onDrawerClosed() {
		if (true == Utils.mApps.isGuestLogin)	
			bottomMenuRoot.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDrawerOpened() {
		if (true == Utils.mApps.isGuestLogin)	
			bottomMenuRoot.setVisibility(View.GONE);

	}

	public void LoginNow()	{				
		Wenote.login(new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(BasicResultWrapper result) {
					// A non-null result is stored as the login result and the menu is refreshed. A
					// null result is ignored.
					if (result != null) {
						Utils.mApps.setLoginResult(((UsersWrapper)result).map);
						onRefresh();
					}
			}
		});
	}

	/**
	 * Unchecked cast of the Throwable to T. At the call site T is inferred as RuntimeException, so
	 * checked exceptions escape without being declared, and the return type lets callers write
	 * throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
