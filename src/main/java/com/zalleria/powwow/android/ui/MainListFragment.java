/*
 * A grid of tasks (rooms, notes and local files) that the user can open, rename and delete. Tasks
 * live in the TaskManager's concurrent map, keyed by a long id. initTaskList filters and sorts
 * that map into the adapter. Reloads go through a(), which hands reloadTasks to the UiThread
 * aspect. reloadTasks either reads local tasks from DataManager or fetches a room list from the
 * server. The server rooms are merged into the map by addRoomTasks, or by addRoomTasksAndEnter
 * when joining by connect code. Much shared selection state, most of all
 * Utils.mApps.selectTaskIdx, must be set before the dialog and viewer helpers that read it are
 * called.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalleria.android.common.AspectBackgroundAnnotation;
import com.zalleria.android.common.UiThread;
import com.zalleria.android.wenote.client.WenoteApiAsyncTask;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.android.wenote.client.model.RoomInfo;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.UploadCategory;
import com.zalleria.powwow.android.ValueComparator;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.adapters.ItemTaskListAdapter;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.events.RefreshRoomListEvent;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.models.ItemTask;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class MainListFragment extends ProgressFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, DialogResultListener,
		OnConferenceListListener {
	/**
	 * The host activity must implement this interface; onAttach rejects any other activity with a
	 * ClassCastException.
	 */
	public interface Callbacks {
		public void onRefresh();
		
		public void onShowHideMenu();
	}

	// static join point of the woven call to a()
	private static JoinPoint.StaticPart reloadJoinPoint;
	/**
	 * Cached once by the first call to a() through reflection, so later reloads skip the
	 * getDeclaredMethod lookup.
	 */
	private static Annotation uiThreadAnnotation;

	static {
		// Runs when the class is first loaded, so reloadJoinPoint is set before any instance can
		// call a().
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("MainListFragment.java", MainListFragment.class);
		reloadJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "a", "com.zalleria.powwow.android.ui.MainListFragment", "", "", "", "void"),
				278);
	}

	/**
	 * Mode values sent with the room-list request; reloadTasks picks MODE_ROOM or MODE_CAST from
	 * the sub menu, and DownLoadRoomList() sends MODE_NONE.
	 */
	static int MODE_NONE = 0;
	static int MODE_ROOM = 1;
	static int MODE_CAST = 2;

	@Override
	public int getTopMenu() {
		return topMenu;
	}

	@Override
	public int getSubMenu() {
		return subMenu;
	}

	private int listPosition = -1;

	private View contentView = null;

	private FragmentActivity activity = null;

	private PullToRefreshGridView taskGrid;

	/**
	 * Shared empty implementation used before onAttach and after onDetach. Late network callbacks
	 * that call callbacks.onRefresh then do nothing instead of reaching a detached activity.
	 */
	private static Callbacks NO_OP_CALLBACKS = new Callbacks() {
		public void onRefresh() {
		}
		
		public void onShowHideMenu() {
		}
	};

	private Callbacks callbacks = NO_OP_CALLBACKS;
	
	private int position;

	/**
	 * Set after the first onActivityCreated. If the view is created again for the same instance,
	 * the initial a() reload is skipped and the existing map is reused.
	 */
	boolean initialized = false;

	boolean showHideVisible = false;
	private ImageButton showHideButton;
	
	/**
	 * Guard shared by both item dialogs so that repeated taps open at most one; each dialog's
	 * dismiss listener clears it.
	 */
	boolean dialogShowing = false;

	/**
	 * Server rooms waiting to be merged. Both merge methods remove matched entries from this list
	 * and clear it when done.
	 */
	public List<RoomInfo> resultRoomList = null;
	boolean roomMatched = false;

	/**
	 * Created in onCreate, so any member that reaches taskManager before onCreate would fail with
	 * a NullPointerException.
	 */
	TaskManager taskManager;

	private String categoryCode;

	int topMenu = TopMenu.CONFERENCE_LECTURE;
	int subMenu = 302;

	/**
	 * Set from the "task_type" argument in onCreate and not read elsewhere in this class.
	 */
	int taskType = MODE_NONE;

	public ItemTaskListAdapter mTaskAdpt;

	public MainListFragment() {
		Log.d("MainListFragment", "ConfListFragment()");
		mTaskAdpt = new ItemTaskListAdapter(Utils.mApps);
	}

	public MainListFragment(int aPos) { // argument constructor
		Log.d("MainListFragment", "Con(pos) : " + aPos);
		listPosition = aPos;
		mTaskAdpt = new ItemTaskListAdapter(Utils.mApps);
	}
	
	/**
	 * The only path that fills the arguments Bundle, and onCreate reads that Bundle without a null
	 * check. Fragments made by the bare constructors therefore fail in onCreate unless arguments
	 * are set some other way.
	 */
	public static MainListFragment newInstance(int position, int itemid, int tasktype, int topmenu, String categoryCode) {
		MainListFragment f = new MainListFragment(position);

		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putInt("itemid", itemid);
		args.putInt("task_type", tasktype);
		args.putInt("top_menu", topmenu);
		args.putString("category_code", categoryCode);
		f.setArguments(args);

		return f;
	}

	private View findView(int id) {
		return (contentView != null) ? contentView.findViewById(id) : null;
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
		Log.d("MainListFragment", "onInflate");
		super.onInflate(activity, attrs, savedInstanceState);
	}

	/**
	 * The Android lifecycle calls onAttach before onCreate, so activity and callbacks are ready
	 * when onCreate builds the TaskManager with this activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.d("MainListFragment", "onAttach");
		super.onAttach(activity);

		boolean login;
		if (Utils.mApps.isAutoLogin) {
			login = Utils.mApps.isLogin;
		}

		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException(
					"Activity must implement fragment's callbacks.");
		}
		
		this.activity = (FragmentActivity) activity;
		callbacks = (Callbacks) this.activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("MainListFragment", "onCreate : " + position);

		super.onCreate(savedInstanceState);

		// The keys here must match those written by newInstance. A missing int key reads as 0,
		// which sends reloadTasks to its default branch.
		Bundle args = getArguments();
		
		position = args.getInt("position");
		subMenu = args.getInt("itemid");
		taskType = args.getInt("task_type");
		topMenu = args.getInt("top_menu");
		categoryCode = args.getString("category_code");
		
		taskManager = new TaskManager(activity, subMenu);
		
		// Registers for onEventMainThread; it is paired with unregister in onDestroy.
		EventBus.getDefault().register(this);
		
		// Sends an analytics hit for the chosen side-menu entry. Codes with no case send nothing.
		switch (subMenu) {
		case 100:
		case 101:
			Utils.mApps.sendEventHitForAnalytics("Left Side Menu View","노트(Local Note) 클릭","노트");
			break;
		case 301:
			Utils.mApps.sendEventHitForAnalytics("Left Side Menu View","진행중인 회의(Meeting Now) 클릭","진행중인 방");
			break;
		case 302:
			Utils.mApps.sendEventHitForAnalytics("Left Side Menu View","완료된 회의(Meeting Completed) 클릭","완료된 방");
			break;
		case 303:
			Utils.mApps.sendEventHitForAnalytics("Left Side Menu View","내가 개설한 회의(Meeting My) 클릭","내가 개설한 방");
			break;
		case 10000:
			Utils.mApps.sendEventHitForAnalytics("Left Side Menu View","공개노트 함께보기(Cast) 클릭","공개노트 함께보기 방");
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The layout must be set before getContentView and every findView call below, because
		// findView returns null while contentView is null.
		setContentView(R.layout.anew_fragment_conference_list);

		setContentShown(true);
		contentView = getContentView();

		// When logged out, tasks with no file are dropped, and tasks that still have a file and a
		// comment become type 1 before the list is shown.
		if (!Utils.mApps.isLogin) restoreTaskList();

		taskGrid = (PullToRefreshGridView) findView(R.id.tasklist);
		// A pull gesture reloads through a(); onRefreshComplete is called right after a() returns
		// to end the pull indicator.
		taskGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				a();
				
				taskGrid.onRefreshComplete();
			}
		});
		// Registers the inner GridView rather than the pull wrapper, because onItemClick and the
		// context menu callbacks compare against getRefreshableView.
		registerForContextMenu(taskGrid.getRefreshableView());
		
		if (!initialized) {
			a();
		}

		initialized = true;

		Log.d("MainListFragment", "onActivityCreated");
		taskGrid.setAdapter(mTaskAdpt);		
		taskGrid.setOnItemClickListener(this);
		
		// Visibility follows showHideVisible, which showShowHideButton may have set before the
		// view existed.
		showHideButton = (ImageButton)findView(R.id.btnShowHide);
		showHideButton.setImageResource(R.anim.menu_left_slide);
		if(showHideVisible) {
			showHideButton.setVisibility(View.VISIBLE);
		} else {
			showHideButton.setVisibility(View.GONE);
		}
		
		showHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callbacks.onShowHideMenu();
			}
		});

		// The cast needs R.anim.menu_left_slide to be an animation-list resource; any other
		// drawable type throws ClassCastException here.
		AnimationDrawable slideAnimation = (AnimationDrawable) showHideButton.getDrawable();
		slideAnimation.start();
	}
	
	// reloads the task list; the UiThread aspect runs reloadTasks on the UI thread
	@UiThread(delay = 1)
	private void a() {
		try {
			// Builds a join point with this fragment as both the executing object and the target.
			// It is placed in the closure state with the fragment at index 0 and the join point at
			// index 1, the order MainListFragment$AjcClosure1.run reads.
			JoinPoint joinPoint = Factory.makeJP(reloadJoinPoint, this, this);
			AspectBackgroundAnnotation aspect = AspectBackgroundAnnotation.aspectOf();
			Object[] closureState = {this, joinPoint};
			ProceedingJoinPoint proceedingJoinPoint = new MainListFragment$AjcClosure1(closureState)
					.linkClosureAndJoinPoint(69648);
			// The cache is a plain static field, so two threads may each do the reflection lookup
			// once. Both store the same annotation.
			Annotation uiThread = uiThreadAnnotation;
			if (uiThread == null) {
				uiThread = MainListFragment.class.getDeclaredMethod("a").getAnnotation(UiThread.class);
				uiThreadAnnotation = uiThread;
			}
			// The delay value on the annotation travels to the aspect along with the closure;
			// reloadTasks runs only when the aspect proceeds the join point.
			aspect.proceedInUiThread(proceedingJoinPoint, (UiThread) uiThread);
		} catch (Throwable thrown) {
			// Anything thrown, checked or not, is rethrown unchanged. The throw keyword only
			// satisfies the compiler, since sneakyThrow never returns.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Chooses the reload path from subMenu. The local codes (100, 101, 302, 401, 404) clear the
	 * map, reload it from DataManager for the current top menu and redraw at once. Every other
	 * code starts an asynchronous room-list download, and the list is redrawn in its callback.
	 * invalidateOptionsMenu runs in both cases, so for downloads it runs before the data arrives.
	 */
	static final void reloadTasks(MainListFragment fragment, JoinPoint joinPoint) {
		switch (fragment.subMenu) {
		case 100:
		case 101:
		case 302:
		case 401:
		case 404:
			fragment.clearTasks();
			DataManager.loadTaskList(fragment.topMenu, fragment.getTaskMap());
			fragment.initTaskList();
			break;
		case 300:
			fragment.reloadDownTask();
			break;
		case 301:
		case 303:
			fragment.reloadDownTask();
			break;
		// 900 asks for rooms with an empty category. 10000 uses cast mode. Any unlisted code, such
		// as a category item, sends the categoryCode from the arguments in room mode.
		case 900:
			fragment.reloadDownTask("", MODE_ROOM);
			break;
		case 10000:
			fragment.reloadDownTask("", MODE_CAST);
			break;
		default:
			fragment.reloadDownTask(fragment.categoryCode, MODE_ROOM);
			break;
		}
		fragment.invalidateOptionsMenu();
	}

	/**
	 * Can be called before the view exists. The flag is stored and applied in onActivityCreated,
	 * and the button is updated at once only when it already exists.
	 */
	public void showShowHideButton(boolean visible) {
		showHideVisible = visible;
		if(showHideButton != null) {
			if (showHideVisible) {
				showHideButton.setVisibility(View.VISIBLE);
			} else {
				showHideButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStart() {
		Log.d("MainListFragment", "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.d("MainListFragment", "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d("MainListFragment", "onPause");

		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d("MainListFragment", "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.d("MainListFragment", "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d("MainListFragment", "onDestroy");

		// Uses contentView, which is still set at this point because onDestroyView does not clear
		// it.
		Utils.unbindDrawables(findView(R.id.tasklist));

		System.gc();

		super.onDestroy();
		
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDetach() {
		Log.d("MainListFragment", "onDetach");

		super.onDetach();
		
		// Dropping the activity reference means any later code that uses activity, such as the
		// dialogs, needs the fragment to be attached again.
		callbacks = NO_OP_CALLBACKS;
		activity = null;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Log.d("MainListFragment", "onSaveInstanceState");
		bundle.putInt("mPos", listPosition);
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Rename is hidden for a missing task and for room, public-note and public-note-together types
	 * (0, 4 and 10); every other type can be renamed.
	 */
	private boolean canRename(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		DataTask data = getTask(info.id);
		if (data != null) {
			if (data.task_type == 4)
				return false;
			else if (data.task_type == 0)
				return false;
			else if (data.task_type == 10)
				return false;
			else
				return true;
		} else
			return false;
	}

	/**
	 * Mirrors deleteTask. Folders up to 4 hold rooms, which only their owner or a user with the
	 * delete permission may remove. In file storage, only types 9 and 5 may be deleted. Folders
	 * above 4 allow only type 2. For example, type 3 in folder 5 returns false, and type 3 in
	 * folder 2 outside file storage returns true.
	 */
	private boolean canDelete(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		DataTask data = getTask(info.id);

		if (data == null) {
			return false;
		} else {
			if (data.task_folder <= 4) {
				if (data.task_type == 4 || data.task_type == 10
						|| data.task_type == 0) { // room
					// Ownership is judged by comparing the task's task_name with the logged-in
					// user name; permissions may be null, and that counts as no permission.
					if (!data.task_name.equals(Utils.mApps.getUserName())) { // not owned by me
						if (Utils.mApps.permissions != null && Utils.mApps.permissions.avConferenceDelete())
							return true;
						return false;
					} else {
						return true;
					}
				} else {
					if (topMenu == TopMenu.FILE_STORATE) {
						if (data.task_type == 9 || data.task_type == 5) {
							return true;
						}
						return false;
					} else
						return true;
				}

			} else {
				if (data.task_type == 2) return true;
				else return false;
			}
		}
	}

	/**
	 * An id of 0 means nothing is selected, so the viewer is opened only for a non-zero id.
	 */
	private void openTask(long id) {
		Utils.mApps.selectTaskIdx = id;
		if (Utils.mApps.selectTaskIdx != 0) {
			Utils.mApps.initVal(false);
			GoPDFViewer();
		}
	}

	public void Login() {
		Wenote.login(new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper response) {
				// A null response means the login failed and leaves the screen unchanged.
				// Otherwise the response must be a UsersWrapper or the cast throws.
				if (response != null) {
					WenoteService.UsersWrapper userWrapper = (WenoteService.UsersWrapper) response;
					Utils.mApps.setLoginResult(userWrapper.map);
					callbacks.onRefresh();
					invalidateOptionsMenu();
				}
			}
		});
	}

	private void showPublicNoteDialog() { // public
		// Item positions 0 to 3 match the order of the items array, and each tap dismisses the
		// list dialog, which clears dialogShowing through the dismiss listener.
		if (!dialogShowing) {
			dialogShowing = true;
			final CharSequence[] items = {
					Utils.getString(R.string.view_public_note),
					Utils.getString(R.string.public_notes_together),
					Utils.getString(R.string.delete),
					Utils.getString(R.string.cancel) };

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(Utils.getString(R.string.public_note));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0)
						GoPDFViewer();

					if (item == 1) {
						taskManager.GoPDFViewer(true);
					}

					if (item == 2) {
						deleteTask(Utils.mApps.selectTaskIdx);
					}

					if (item == 3) {
						dialog.cancel();
					}
				}
			});
			AlertDialog dlgView = builder.create();
			dlgView.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialogShowing = false;
				}
			});
			dlgView.show();
		}
	}

	private void showRecordedFileDialog() {
		if (!dialogShowing) {
			dialogShowing = true;
			final CharSequence[] items = {
					Utils.getString(R.string.view_recorded_file),
					Utils.makeUploadPublicNoteMenu(),
					Utils.getString(R.string.delete),
					Utils.getString(R.string.cancel) };

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(Utils.getString(R.string.recorded_file));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						GoPDFViewer();
					}

					if (item == 1) {
						// Upload fields start empty; the result is handled in onDialogResult.
						uploadTitle = "";
						uploadCategory = "";
						// The upload dialog reports back through onDialogResult with
						// RequestCodes.UPLOAD_REC, where the actual upload starts.
						UploadRecDialogFragment.show(activity, RequestCodes.UPLOAD_REC,
								MainListFragment.this, uploadTitle, uploadCategory, false);
					}

					if (item == 2) {
						deleteTask(Utils.mApps.selectTaskIdx);
					}

					if (item == 3) {
						dialog.cancel();
					}
				}
			});
			AlertDialog dlgView = builder.create();
			dlgView.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialogShowing = false;
				}
			});
			dlgView.show();
		}
	}

	private void refreshFileInfo() {
		taskManager.getFileInfo(false);
	}

	public void GoPDFViewer() {
		taskManager.GoPDFViewer(false);
	}

	/**
	 * Hides the wait indicator first. 500 merges the room list into the grid, 600 merges it and
	 * selects a room to enter, and any other code only hides the wait.
	 */
	public void handleMessage(int msg) {
		HideWait();

		switch (msg) {
		case 500:
			addRoomTasks();
			break;
		case 600:
			addRoomTasksAndEnter();
			break;
		}
	}
	
	/**
	 * Maps server room type strings to local task types: "0" to 0, "1" to 4, "2" to 10, and
	 * anything else to -1, which matches no task. A null type throws NullPointerException.
	 */
	private int toTaskType(String type) {
		if (type.equals("0")) return 0;
		else if(type.equals("1")) return 4;
		else if(type.equals("2")) return 10;
		return -1;
	}
	
	/**
	 * First drops from resultRoomList every room already present in the map. A room is present
	 * when its local type and roomid match a task's type and task_comment, and each task drops at
	 * most one room. The rooms left over are then added as new tasks, and the grid is redrawn.
	 */
	private void addRoomTasks() {
		taskManager.taskListLoopAct(new GlobalApps.TaskListLoopCallback() {
			public boolean act(DataTask data) {
				if (resultRoomList != null && data.task_comment.length() != 0) {
					for(int i = 0; i < resultRoomList.size(); i++) {
						RoomInfo r = resultRoomList.get(i);
						if (data.task_type == toTaskType(r.type) && data.task_comment.equals(r.roomid)) {
							resultRoomList.remove(i);
							break;
						}
					}
				}
				return false;
			}
		});
		
		// Keys for new rooms count up from the current time so they do not clash with earlier
		// keys. With id 5000 and three rooms, the keys are 5000, 5001 and 5002.
		long id = System.currentTimeMillis(); // local conf start from milisec
												// value
		if (resultRoomList != null) {
			for (int i = 0; i < resultRoomList.size(); i++) {
				long taskId = id + i;
				RoomInfo r = resultRoomList.get(i);
				// cdatetime must hold at least 14 digits in yyyyMMddHHmmss order, or substring
				// throws StringIndexOutOfBoundsException. The pieces are rejoined as "yyyy-MM-dd
				// HH:mm:ss".
				String y = r.cdatetime.substring(0, 4);
				String m = r.cdatetime.substring(4, 6);
				String d = r.cdatetime.substring(6, 8);
				String hh = r.cdatetime.substring(8, 10);
				String mm = r.cdatetime.substring(10, 12);
				String ss = r.cdatetime.substring(12, 14);
				String cdatetime = y + "-" + m + "-" + d + " " + hh + ":" + mm
						+ ":" + ss;
				DataTask data = new DataTask(taskId, r.title, r.usernm, toTaskType(r.type),
						"", cdatetime, 1, r.roomid, r.svrip, r.portno,
						r.thumbnail, r.chatopt, r.dcodeopt, r.userno,
						r.picture, r.groupno);
				// A room that needs a password is marked with task_secret 1, and a room with a
				// secure file with task_secure 1; both flags otherwise keep the DataTask default.
				if (r.isPasswdReq()) data.task_secret = 1;
				if (r.isSecretFile()) data.task_secure = 1;
				putTask(taskId, data);
			}
		}
		// Clearing the list means a second call without a new response adds nothing more.
		if (resultRoomList != null) resultRoomList.clear();
		initTaskList();
	}

	/**
	 * Used by enterConference. If a returned room already matches a local task, that task is
	 * selected, its groupno is updated and the server info comes from that room. Otherwise every
	 * returned room is added, and the task created last is selected. In both cases refreshFileInfo
	 * then fetches the file info for the selected task.
	 */
	private void addRoomTasksAndEnter() {
		if (resultRoomList == null) return;
		roomMatched = false;
		
		taskManager.taskListLoopAct(new GlobalApps.TaskListLoopCallback() {
			@Override
			public boolean act(DataTask data) {
				if (data.task_comment.length() > 0) {
					for (int i = 0; i < resultRoomList.size(); i++) {
						RoomInfo r = resultRoomList.get(i);
						if (data.task_type == toTaskType(r.type) && data.task_comment.equals(r.roomid)) {
							Utils.mApps.selectTaskIdx = data.task_idx;
							Utils.mApps.setRoomServerInfo(r.svrip, r.portno, r.protocol);
							data.groupno = r.groupno;
							resultRoomList.remove(i);
							roomMatched = true;
							break;
						}
					}
				}
				// Once one room has matched, roomMatched stays true, so this call and every later
				// call report true.
				if(roomMatched) return true;
				else return false;
			}
		});
		
		if(!roomMatched) {
			long taskId = 0;
			long id = System.currentTimeMillis(); // local conf start from milisec
													// value
			for (int i = 0; i < resultRoomList.size(); i++) {
				taskId = id + i;
				RoomInfo r = resultRoomList.get(i);
				String y = r.cdatetime.substring(0, 4);
				String m = r.cdatetime.substring(4, 6);
				String d = r.cdatetime.substring(6, 8);
				String hh = r.cdatetime.substring(8, 10);
				String mm = r.cdatetime.substring(10, 12);
				String ss = r.cdatetime.substring(12, 14);
				String cdatetime = y + "-" + m + "-" + d + " " + hh + ":" + mm
						+ ":" + ss;
				DataTask data = new DataTask(taskId, r.title, r.usernm, toTaskType(r.type),
						"", cdatetime, 1, r.roomid, r.svrip, r.portno,
						r.thumbnail, r.chatopt, r.dcodeopt, r.userno,
						r.picture, r.groupno);
				if (r.isPasswdReq()) data.task_secret = 1;
				if (r.isSecretFile()) data.task_secure = 1;
				putTask(taskId, data);
				// Server info is set for each added room, so with several rooms the last one's
				// address and port are what stay in effect.
				Utils.mApps.setRoomServerInfo(r.svrip, r.portno, r.protocol);
			}
			// If the response list was empty, taskId stays 0, which leaves no task selected.
			Utils.mApps.selectTaskIdx = taskId;
		}
		
		resultRoomList.clear();
		refreshFileInfo();
	}

	public void removeTasks(Vector<Long> removeList) {
		for (int i = 0; i < removeList.size(); i++) {
			taskManager.removeTask(removeList.get(i));
		}
	}
	
	/**
	 * Keeps only tasks that have a file. A kept task with a non-empty comment becomes type 1.
	 * getTask must return a task for each key, or data.task_file throws.
	 */
	private void removeTasksWithoutFile() {
		Vector<Long> removeList = new Vector<Long> ();
		
		// Keys are collected first and removed from this tab's map after the loop.
		for (long key: taskManager.tasklist.keySet()) {
			DataTask data = getTask(key);
			if (data.task_file.length() == 0 ) {
				removeList.add(key);
			} else if (data.task_comment.length() > 0) {
				data.task_type = 1;
			}
		}
		removeTasks(removeList);
	}

	private void clearTasks() {
		taskManager.clearTask();
	}
	
	public DataTask getTask(long idx) {
		return taskManager.getTask(idx);
	}
	
	public DataTask putTask(long idx, DataTask task) {
		return taskManager.putTask(idx, task);
	}

	/**
	 * An empty map is left alone, so the removal loop runs only when tasks exist.
	 */
	public void restoreTaskList() {
		if (getTaskSize() > 0) {
			removeTasksWithoutFile();
		}
	}
	
	public int getTaskSize() {
		return taskManager.tasklist.size();
	}

	@Override
	public void reloadDownTask() {
		DownLoadRoomList();
	}
	
	@Override
	public void reloadDownTask(String category_code, int mode) {
		DownLoadRoomList(category_code, mode);
	}

	@Override
	public void DownLoadRoomList() {
		DownLoadRoomList(null, MODE_NONE);
	}

	/**
	 * Returns the live map, not a copy, so DataManager.loadTaskList fills the same map that
	 * initTaskList reads.
	 */
	private ConcurrentHashMap<Long, DataTask> getTaskMap() {
		return taskManager.tasklist;
	}

	@Override
	public void DownLoadRoomList(String categorycode, int mode) {
		// The content is hidden while the request runs and shown again in the callback whether or
		// not the response is null.
		setContentShown(false);

		Wenote.getRoomList(categorycode, mode , new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper response) {
				Utils.HideWait();
				// If the view is gone by the time the response arrives, the result is dropped, so
				// no views of a destroyed fragment are touched.
				if (getView() != null) {
					setContentShown(true);
					if (response != null) {
						// The map is rebuilt from scratch: cleared, trimmed (a no-op on the empty
						// map), refilled with local tasks except in file storage, and then merged
						// with the server rooms.
						clearTasks();
						removeTasksWithoutFile();
						if (topMenu != TopMenu.FILE_STORATE) {
							DataManager.loadTaskList(topMenu, getTaskMap());
						}
						resultRoomList = ((WenoteService.RoomListWrapper) response).list;
						addRoomTasks();
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the adapter from the map. Keys are ordered by ValueComparator (mode 0) for all
	 * menus except public notes, which use ascending keys. A task is hidden when it does not match
	 * the current menu filter, and notifyDataSetChanged runs once at the end.
	 */
	@Override
	public void initTaskList() { // Display files on Task List
		mTaskAdpt.clear();

		Iterator<Long> iter;
		if (topMenu != TopMenu.PUBLIC_NOTE) {
			ValueComparator comparator = new ValueComparator(taskManager.tasklist, 0);
	        Map<Long, DataTask> sorted_tasklist = new TreeMap<Long, DataTask>(comparator);
	        sorted_tasklist.putAll(taskManager.tasklist);
	        iter = sorted_tasklist.keySet().iterator();
		} else {
			// public notes are sorted by key
	        List<Long> keys = new ArrayList<Long>(taskManager.tasklist.keySet());
	        Collections.sort(keys);
			iter = keys.iterator();
		}

		while (iter.hasNext()) {
			long key = iter.next();
			DataTask data = taskManager.getTask(key);

			boolean unselectItem = false;

			// File storage with sub menu 404 shows only type 5. Other menus whose sub menu is not
			// a multiple of 100 filter by code: 301 shows type 0, 302 shows type 1, 303 shows the
			// user's own tasks or those in folder 303, and codes above 303 show their own folder.
			// For example, 300 % 100 is 0, so sub menu 300 shows everything.
			if (topMenu == TopMenu.FILE_STORATE) {
				if (subMenu == 404) {
					if (data.task_type != 5) {
						unselectItem = true;
					}
				}
			} else if (subMenu % 100 > 0 && topMenu != TopMenu.PUBLIC_NOTE) {
				if (subMenu == 301) {
					if (data.task_type != 0)
						unselectItem = true;
				} else if (subMenu == 302) {
					if (data.task_type != 1)
						unselectItem = true;
				} else if (subMenu == 303) {
					if (data.task_folder != subMenu
							&& !Utils.mApps.loginres.username
									.equals(data.task_name))
						unselectItem = true;
				} else {
					if (subMenu > 303 && data.task_folder != subMenu)
						unselectItem = true;
				}
			} else if (topMenu == TopMenu.PUBLIC_NOTE) {
				// Reduces to showing only type 4 tasks; the bracketed part can be true only when
				// the first test already is.
				if (data.task_type != 4 || (data.task_folder != subMenu && data.task_type != 4))
					unselectItem = true;
			} else if (topMenu == TopMenu.PUBLIC_NOTE_TOGETHER) {
				// Reduces to showing only type 10 tasks in folder 1.
				if (data.task_type != 10 || (data.task_folder != 1 || (data.task_folder != 1 && data.task_type != 10)))
					unselectItem = true;
			}

			if (!unselectItem) {
				ItemTask item = new ItemTask();
				item.insertData(data.task_idx, data.task_type, data.task_title,
						data.task_name, data.task_date, data.task_comment,
						data.thumbnail, data.task_secret, data.userNo,
						data.picture);

				mTaskAdpt.addItem(item);
			}
		}

		mTaskAdpt.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Global viewer flags and the selected file are set before the intent is built, and
	 * ViewerActivity receives the currently selected task index.
	 */
	public void viewPdf(String file) { // selected file
		Utils.mApps.isViwerMode = true;
		Utils.mApps.selectedFile = file;

		Intent intent = new Intent(getActivity(), ViewerActivity.class);
		ViewerActivity.setArguments(intent, Utils.mApps.selectTaskIdx, Utils.mApps.isViwerMode,
				Utils.mApps.fileList);
		startActivity(intent);
	}

	public void deleteFile(long task_idx) {
		DataTask task = getTask(task_idx);
		Utils.deleteFile(task.task_file);
	}

	/**
	 * In file storage with selectFolderState 0, only the task's own file is deleted. Otherwise the
	 * whole HOME_PATH/task_idx directory is deleted. The database row and the map entry are
	 * removed in both cases, but the grid is not redrawn here.
	 */
	public void deleteOneTask(long task_idx) {
		if (topMenu == TopMenu.FILE_STORATE && Utils.mApps.selectFolderState == 0) {
			deleteFile(task_idx);
		} else {
			Utils.deleteDir(Utils.mApps.HOME_PATH + "/" + task_idx);
		}
		DataManager.deleteTask(task_idx);
		taskManager.removeTask(task_idx);
	}
	
	private void deleteRoomTask(final long task_idx, final DataTask task) {
		Wenote.deleteRoom(task.getRoomId(), new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper response) {
				// Runs for any response, null included, so the local copy is removed even when the
				// server call fails.
				deleteOneTask(task_idx);
				initTaskList();
			}
		});
	}

	private void showDeleteConfirm(String msg, final long task_idx, final DataTask task) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg)
				.setCancelable(true)
				.setTitle(R.string.delete)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteRoomTask(task_idx, task);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Room types (0, 4, 10) in folders up to 4 need the owner or the delete permission and go
	 * through a confirmation that also deletes on the server. Other types delete locally at once,
	 * except non-9/5 types in file storage. Folders above 4 delete only type 2 and do nothing for
	 * other types. A missing task does nothing.
	 */
	public void deleteTask(long task_idx) {
		DataTask task = getTask(task_idx);
		if (task != null) {
			if (task.task_folder <= 4) {
				if (task.task_type == 4 || task.task_type == 10
						|| task.task_type == 0) { // room
					if (task.task_name.equals(Utils.mApps.getUserName())
							|| (Utils.mApps.permissions != null && Utils.mApps.permissions.avConferenceDelete())) {
						showDeleteConfirm(getFormattedString(R.string.confirm_delete_task), task_idx, task);
					} else {
						ShowMessage(getFormattedString(R.string.alert_can_delete_ownership_data));
					}
				} else {

					if (topMenu == TopMenu.FILE_STORATE && task.task_type != 9
							&& task.task_type != 5) {
						ShowMessage(getFormattedString(R.string.alert_can_delete_local_data));
					} else {
						deleteOneTask(task_idx);
						initTaskList();
					}
				}

			} else { // delete folder'File
				if (task.task_type == 2) {
					deleteOneTask(task_idx);
					initTaskList();
				}
			}
		}
	}

	/**
	 * Deletes every checked item in one pass, but if any checked item is a room type, or below
	 * type 9 under public notes, nothing is deleted and a message is shown instead. The checked
	 * ids are collected in the shared delete_task_list, which is cleared first.
	 */
	public void DeleteSelectTask() {
		Utils.mApps.delete_task_list.clear();
		boolean isLocal = false;
		int cnt = 0;

		for (int i = 0; i < mTaskAdpt.getCount(); i++) {
			if (mTaskAdpt.isChecked(i)) {
				cnt++;
				Utils.mApps.delete_task_list.add(mTaskAdpt
						.getItemId(i));

				if (mTaskAdpt.getItem(i).mType == 4
						|| mTaskAdpt.getItem(i).mType == 0
						|| mTaskAdpt.getItem(i).mType == 10) {
					isLocal = true;
				}

				if (topMenu == TopMenu.PUBLIC_NOTE
						&& mTaskAdpt.getItem(i).mType < 9)
					isLocal = true;
			}
		}

		if (cnt == 0) {
			ShowMessage(getFormattedString(R.string.alert_select_item_for_delete));
		} else {
			if (isLocal == false) {
				for (int i = 0; i < Utils.mApps.delete_task_list
						.size(); i++) {
					deleteOneTask(Utils.mApps.delete_task_list.get(i));
				}
				initTaskList();
			} else {
				ShowMessage(getFormattedString(R.string.alert_can_delete_local_data));
			}
		}
	}
	
	/**
	 * Resource strings are used as format patterns with one argument, the label for the current
	 * top menu. File storage always passes an empty label, and a top menu with no case also leaves
	 * it empty.
	 */
	private String getFormattedString(int resourceId) {
		String message = Utils.getString(resourceId);
		String label = "";
		if (topMenu == TopMenu.FILE_STORATE) {
			message = String.format(message, label);
		} else {
			if(topMenu == TopMenu.CONFERENCE_LECTURE) {
				label = Utils.getString(R.string.conference_or_lecture);
			} else if(topMenu == TopMenu.PUBLIC_NOTE) {
				label = Utils.getString(R.string.public_note);
			} else if(topMenu == TopMenu.NOTE) {
				label = Utils.getString(R.string.note);
			} else if(topMenu == TopMenu.PUBLIC_NOTE_TOGETHER) {
				label = Utils.getString(R.string.public_notes_together);
			}
			message = String.format(message, label);
		}
		return message;
	}

	/**
	 * Rename needs exactly one checked item. With several, the loop keeps the last one's idx and
	 * title, but the count sends the user to the select-one message. Room types 0, 4 and 10 cannot
	 * be renamed.
	 */
	public void ChangeTaskName() {
		int cnt = 0;
		long idx = 0;
		String title = "";

		for (int i = 0; i < mTaskAdpt.getCount(); i++) {
			if (mTaskAdpt.isChecked(i)) {
				cnt++;
				idx = mTaskAdpt.getItem(i).mIdx;
				title = mTaskAdpt.getItem(i).mTitle;
			}
		}

		if (cnt == 0) {
			ShowMessage(getFormattedString(R.string.alert_select_item_for_rename));
		} else if (cnt == 1) {
			DataTask task = getTask(idx);
			if (task.task_type == 4 || task.task_type == 0
					|| task.task_type == 10) {
				ShowMessage(getFormattedString(R.string.alert_can_not_change_item));
			} else {
				Utils.mApps.selectTaskIdx = (idx);
				ShowNameChangeInputDlg(title);
			}
		} else {
			ShowMessage(R.string.alert_select_one_for_rename);
		}
	}

	public void ShowNameChangeInputDlg(String title) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		View addView = activity.getLayoutInflater().inflate(
				R.layout.dlg_input, null);
		final EditText input = (EditText) addView.findViewById(R.id.input);
		
		input.setText(title);

		alert.setTitle(getFormattedString(R.string.dlg_title_rename));
		input.setHint(getFormattedString(R.string.hint_input_name_for_rename));
		alert.setView(addView);
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// The name is trimmed, so input made only of spaces counts as empty. The
						// database is updated first, then the in-memory task under selectTaskIdx,
						// so the redraw shows the new title.
						String name = input.getText().toString().trim();
						if (name.length() == 0) {
							ShowMessage(
									getFormattedString(R.string.alert_input_name_for_rename));
						} else {
							DataManager.updateTaskName(
									Utils.mApps.selectTaskIdx, name);
							taskManager.tasklist.get(
									Utils.mApps.selectTaskIdx).task_title = name;
							initTaskList();
						}
					} // end of onClick
				});
		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}
	
	/**
	 * Hold the last upload inputs so the dialog can reopen with them after an upload error or a
	 * non-OK result.
	 */
	private String uploadTitle = "";
	private String uploadCategory = "";
	private boolean uploadIsLocal = false;
	public UploadCategory upc = null;

	public void onUploadAction() {

	}
	
	public void DiaslREsult() {
	}

	/**
	 * Scans the home directory off the UI thread and puts file tasks straight into the concurrent
	 * task map. The grid is redrawn in onPostExecute on the UI thread.
	 */
	private class LocalFileLoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Seeded with the current time in onPreExecute and raised by one for each addFile call.
		 * For example, starting at 7000, the first loose file gets key 7000 and the next 7001.
		 */
		private long nextFileKey = 0;

		protected Boolean doInBackground(Void... args) {
			addLocalFile();
			return true;
		}

		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			Utils.ShowWait(activity, R.string.now_loading);
			nextFileKey = System.currentTimeMillis();
		}

		protected void showResult(Boolean result) {
			initTaskList();
			Utils.HideWait();
		}

		/**
		 * Loose files become type 9 tasks under fresh keys. Each subdirectory is treated as a task
		 * directory.
		 */
		public void addLocalFile() {
			// read the file list
			File homepath = new File(Utils.getHomePath());

			File[] files = homepath.listFiles();
			for (File f : files) {
				if (!f.isDirectory()) {
					addFile(f, nextFileKey, "", 9);
				} else {
					addTaskFile(f);
				}
			}
		}

		public void addTaskFile(File f) {
			File[] taskFiles = f.listFiles();
			
			try {
				// dir name is a task_idx
				long task_idx = Long.parseLong(f.getName());
				// Only directories whose task exists in DataManager are listed. Files inside them
				// are keyed by the task's own index and take the task's type, with the task title
				// as a name prefix.
				DataTask task = DataManager.getTask(task_idx);

				if (task != null) {
					for (File taskFile : taskFiles) {
						if (!taskFile.isDirectory()) {
							addFile(taskFile, task_idx, task.task_title, task.task_type);
						}
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		public void addFile(File file, long idx, String parent, int type) {
			Date lastModDate = new Date(file.lastModified());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String fileSize = Utils.humanReadableByteCount(file.length(), true);

			String fname = file.getName();
			// A non-empty parent is joined with an underscore. A file "b.pdf" in a task titled
			// "Notes" becomes "Notes_b.pdf".
			if(!"".equals(parent)) fname = parent + "_" + file.getName();

			// Files whose type index is 0 are skipped, but the key counter still advances below.
			if(Utils.getFileTypeIdx(fname) != 0) {
				taskManager.tasklist.put(idx,
						new DataTask(idx, fname,
								fileSize, type,
								file.getAbsolutePath(), sdf.format(lastModDate),
								6, "", "", 0, "", "0", "0", "0"));
			}
			
			nextFileKey++;
		}
	}

	@Override
	public void ShowLocalFileList() {
		new LocalFileLoadTask().execute();
	}

	/**
	 * Only UPLOAD_REC with RESULT_OK starts an upload. Any other result code for that request
	 * reopens the upload dialog with the saved title, category and local flag.
	 */
	@Override
	public void onDialogResult(int requstCode, int resultCode, Bundle bundle) {
		// A canceled dialog does nothing.
		if (resultCode == Activity.RESULT_CANCELED)
			return;

		if (RequestCodes.UPLOAD_REC == requstCode) {
			if (resultCode == Activity.RESULT_OK) {

				String savePath = Utils.mApps.HOME_PATH + "/"
						+ Utils.mApps.selectTaskIdx + "/";
				DataTask task = getTask(Utils.mApps.selectTaskIdx);
				// The task's sound files are combined and its file closed before the file list is
				// built, so the upload picks up the finished files.
				taskManager.combineSoundFiles(task);
				ActionRecorder.EnCloseFile(Utils.mApps.selectTaskIdx);
				uploadTitle = ArgUtils.getTitle(bundle);
				uploadCategory = ArgUtils.getCategory(bundle);
				uploadIsLocal = ArgUtils.getIsLocal(bundle);

				Utils.ShowWait(activity, R.string.now_uploading);

				Utils.mApps.filelist_in.clear();

				// task_file holds names separated by "|". For "a.mp3|b.pdf" two entries are queued
				// under savePath, followed by powwow.pow.
				StringTokenizer st = new StringTokenizer(task.task_file, "|");

				LinkedHashMap<Long, File> fileList = new LinkedHashMap<Long, File>();

				while (st.hasMoreTokens()) {
					String fileName = st.nextToken();
					FileInfoN fInfo = new FileInfoN(2,
							fileName, "", "", savePath + fileName);
					Utils.mApps.filelist_in.add(fInfo);
				}

				for (Long key : fileList.keySet()) {
					File f = fileList.get(key.longValue());
					FileInfoN fInfo = new FileInfoN(2,
							f.getName(), "", "", f.getAbsolutePath());
					Utils.mApps.filelist_in.add(fInfo);
				}

				FileInfoN fInfo = new FileInfoN(2,
						"powwow.pow", "", "", savePath
								+ "/powwow.pow");
				Utils.mApps.filelist_in.add(fInfo);
				// The upload reads the shared filelist_in filled above. On error the upload dialog
				// is shown again, and its result comes back to this method.
				upc = new UploadCategory(uploadTitle, uploadCategory,
						new UploadCategory.OnResultListener() {
							public void onComplete(boolean result) {
								Utils.HideWait();
							}

							public void onError(String message) {
								Utils.HideWait();
								// Error Dialog and check onDialogResult
								UploadRecDialogFragment.show(activity, RequestCodes.UPLOAD_REC,
										MainListFragment.this, uploadTitle,
										uploadCategory, uploadIsLocal);
							}
						});

				upc.upload();

			} else {
				// Popup for Edit Title

				UploadRecDialogFragment.show(activity, RequestCodes.UPLOAD_REC, this,
						uploadTitle, uploadCategory, uploadIsLocal);

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View item, int pos, long id) {
		// Only clicks from this fragment's inner grid are handled. In edit mode a click toggles
		// the item's check box instead of opening the item.
		if(listView == taskGrid.getRefreshableView()) {
			Utils.mApps.selectTaskIdx = mTaskAdpt.getSelectTaskIdx(pos);
	
			if (Utils.mApps.selectTaskIdx != 0) {
				if (Utils.mApps.isEditTaskList == false) {
					Utils.mApps.initVal(false);
	
					// In file storage, only sub menu 404 reacts to a tap; other sub menus do
					// nothing.
					if (topMenu == TopMenu.FILE_STORATE) {
						if (subMenu == 404) // Record Menu
							showRecordedFileDialog();
					} else if (topMenu == TopMenu.PUBLIC_NOTE) { // Public Menu
						showPublicNoteDialog();
					} else {
						GoPDFViewer();
					}
				} else {
					mTaskAdpt.toggleChecked(pos);
					mTaskAdpt.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * In file storage and public notes, a long press shows the same item dialog as a tap and adds
	 * no menu items. Other menus inflate the context menu and hide rename or delete according to
	 * canRename and canDelete.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Utils.mApps.selectTaskIdx = info.id;
		if (Utils.mApps.selectTaskIdx != 0) {
			if (Utils.mApps.isEditTaskList == false) {
				Utils.mApps.initVal(false);

				if (topMenu == TopMenu.FILE_STORATE) {
					if (subMenu == 404) // Record Menu
						showRecordedFileDialog();
				} else if (topMenu == TopMenu.PUBLIC_NOTE) { // Public Menu
					showPublicNoteDialog();
				} else {
					super.onCreateContextMenu(menu, v, menuInfo);
					MenuInflater mi = getActivity().getMenuInflater();

					mi.inflate(R.menu.context_task_gridview, menu);

					MenuItem renMi = menu.findItem(R.id.menu_rename);
					MenuItem delMi = menu.findItem(R.id.menu_delete);
					if (!canRename(renMi))
						renMi.setVisible(false);
					if (!canDelete(delMi))
						delMi.setVisible(false);

				}
			} else {
				mTaskAdpt.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item callbacks reach every fragment, so a fragment that is not visible returns
		// false and lets the event go on.
		if (getUserVisibleHint() == false) {
			return false;
		}
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.menu_rename:
			DataTask data = getTask(info.id);
			// Only types 4 and 0 are blocked here; type 10 reaches the rename dialog, though
			// canRename hides this item for that type.
			if (data.task_type == 4) { // public
				ShowMessage(Utils.getString(R.string.alert_can_not_change_public_note));
			} else if (data.task_type == 0) {
				ShowMessage(Utils.getString(R.string.alert_can_not_change_conference));
			} else {
				Utils.mApps.selectTaskIdx = (info.id); // Idx;
				ShowNameChangeInputDlg(data.task_title);
			}
			return true;
		case R.id.menu_delete:
			deleteTask(info.id);
			return true;
		case R.id.menu_open:
			openTask(info.id);
			return true;
		case R.id.menu_calcel:
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Looks up rooms by connect code. On a non-null response it merges them with
	 * addRoomTasksAndEnter, which selects the matching or newly added task.
	 */
	public void enterConference(String connectCode) {
		Utils.ShowWait(getActivity(), R.string.getting_room_info);
		Wenote.getRoomInfoByConnectCode(connectCode, new WenoteApiAsyncTask.Callback() {
			@Override
			public void onResponse(WenoteService.BasicResultWrapper response) {
				Utils.HideWait();
				if (response != null) {
					resultRoomList = ((WenoteService.RoomListWrapper) response).list;
					addRoomTasksAndEnter();
				}
			}
		});
	}
	
	/**
	 * EventBus calls this method on the main thread because of its name; each RefreshRoomListEvent
	 * triggers a full reload through a().
	 */
	public void onEventMainThread(RefreshRoomListEvent event) {
		a();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown as is without
		// a throws clause. The RuntimeException return type only lets callers write throw
		// sneakyThrow(x).
		throw (T) thrown;
	}
}
