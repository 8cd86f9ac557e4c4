/*
 * Lists the regular files in the app's home directory in a pull-to-refresh grid, and lets the user
 * open, rename or delete entries. FileScanTask fills taskMap on a worker thread. When the scan
 * finishes, initTaskList filters and sorts the map into mTaskAdpt on the UI thread, so the map is
 * a ConcurrentHashMap. Rename and delete actions change DataManager, the disk and taskMap, then
 * rebuild the grid. Opening an entry runs SnapshotCheckTask before FileViewerActivity starts. The
 * host activity must implement Callbacks: onAttach enforces it, and onDetach swaps in no-op
 * callbacks.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.ValueComparator;
import com.zalleria.powwow.android.adapters.ItemTaskListAdapter;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.models.ItemTask;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileFragment extends ProgressFragment 
					implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	static int TOP_MENU_NOTE = 0;
	static int TOP_MENU_CONFERENCE = 1;
	static int TOP_MENU_FILE = 2;
	
	private PullToRefreshGridView taskGrid;
	private ImageButton showHideButton;
	private int position = -1;  
	private View contentView = null;
	private FragmentActivity activity = null;
	private FileScanTask localFileTask = null;
	/**
	 * Default only; onCreate overwrites it with the "top_menu" argument.
	 */
	private int topMenu = TOP_MENU_CONFERENCE;
	/**
	 * Default only; onCreate overwrites it with the "itemid" argument. In initTaskList, 302 keeps
	 * only entries whose task_type is 1.
	 */
	private int subMenu = 302;
	/**
	 * Keyed by task index. Context-menu row ids and Utils.mApps.selectTaskIdx are looked up here
	 * directly.
	 */
	private ConcurrentHashMap<Long, DataTask> taskMap = new ConcurrentHashMap<Long, DataTask>();
	/**
	 * Holds EMPTY_CALLBACKS before onAttach and after onDetach, so calls such as
	 * callbacks.onRefresh() do nothing instead of dereferencing null.
	 */
	private Callbacks callbacks = EMPTY_CALLBACKS;
	/**
	 * Remembered so that a showShowHideButton call made before the view exists still takes effect
	 * when onActivityCreated creates the button.
	 */
	boolean showHideShown = false;
	
    public ItemTaskListAdapter mTaskAdpt;

	/**
	 * position stays -1 here; only the int constructor sets it.
	 */
	public LocalFileFragment() {
		Log.d("LocalFileFragment", "LocalFileFragment()");
        mTaskAdpt = new ItemTaskListAdapter(Utils.mApps);
	}
	
	public LocalFileFragment(int mPos) {
		Log.d("LocalFileFragment","Con(pos) : " + mPos);
		this.position = mPos;
        mTaskAdpt = new ItemTaskListAdapter(Utils.mApps);
	}
    
    /**
     * onCreate reads "itemid" and "top_menu" back into subMenu and topMenu, so a fragment used
     * this way needs these arguments set.
     */
    public static LocalFileFragment newInstance(int pos, int subMenu, int type, int topMenu) {
    	LocalFileFragment f = new LocalFileFragment(pos);

        Bundle bundle = new Bundle();
        bundle.putInt("position", pos);
        bundle.putInt("itemid", subMenu);
        bundle.putInt("task_type", type);
        bundle.putInt("top_menu", topMenu);
        f.setArguments(bundle);

        return f;
    }
       
    /**
     * contentView is set in onActivityCreated, so calling this earlier throws a
     * NullPointerException.
     */
    private View getViewById(int id) {
    	return contentView.findViewById(id);
    }

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		Log.d("LocalFileFragment", "onInflate");
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d("LocalFileFragment", "onAttach");
		super.onAttach(activity);
		// The auto-login check runs before the Callbacks check, so it happens even for a host that
		// is then rejected.
		if(Utils.mApps.isAutoLogin && !Utils.mApps.isLogin) Login();
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException("Activity must implement fragment's callbacks.");
		}
		this.activity = (FragmentActivity) activity;
		callbacks = (Callbacks) activity;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("LocalFileFragment", "onCreate");
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null; a fragment built with a constructor and no setArguments
		// fails here.
		subMenu = this.getArguments().getInt("itemid");
		topMenu = this.getArguments().getInt("top_menu");
	}
	
	/**
	 * The flag is stored even when the button does not exist yet; the button's visibility is
	 * updated only if it does.
	 */
	public void showShowHideButton(boolean showHide) {
		showHideShown = showHide;
		if(showHideButton==null) return;
		if(showHideShown) {
			showHideButton.setVisibility(View.VISIBLE);
		} else {
			showHideButton.setVisibility(View.GONE);			
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("LocalFileFragment", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		setContentView(R.layout.anew_fragment_conference_list);		
		setContentShown(true);
		// Must come after setContentView, since getViewById searches this view.
		contentView = this.getContentView();
		if(!Utils.mApps.isLogin) removeInvalidTasks();
		taskGrid = (PullToRefreshGridView) getViewById(R.id.tasklist);
		// onRefreshComplete runs right after refreshList starts the scan, so the pull indicator
		// closes while FileScanTask is still loading.
		taskGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				refreshList();
				taskGrid.onRefreshComplete();
			}
		});
		// Registered on the inner GridView, so context menu infos are AdapterContextMenuInfo,
		// which canRename, canDelete and onContextItemSelected cast to.
		this.registerForContextMenu(taskGrid.getRefreshableView());
		// Starts the asynchronous scan. The adapter attached below is filled only when the scan's
		// finishLoading calls initTaskList.
		ShowLocalFileList();
		
		taskGrid = (PullToRefreshGridView) getViewById(R.id.tasklist);
		taskGrid.setAdapter(mTaskAdpt);
		taskGrid.setOnItemClickListener(this);
		
		showHideButton = (ImageButton)getViewById(R.id.btnShowHide) ;
		showHideButton.setImageResource(R.anim.menu_left_slide);
		if(showHideShown) {
			showHideButton.setVisibility(View.VISIBLE);
		} else {
			showHideButton.setVisibility(View.GONE);			
		}
		showHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.onShowHideMenu();
			}
		});
		
		showHideButton = (ImageButton)getViewById(R.id.btnShowHide) ;
		showHideButton.setImageResource(R.anim.menu_left_slide);
		// R.anim.menu_left_slide must be an animation-list drawable, otherwise this cast throws a
		// ClassCastException.
		AnimationDrawable frameAnimation = (AnimationDrawable) showHideButton.getDrawable();
		frameAnimation.start();		
	}

	/**
	 * Notifies the host first, then clears taskMap and rescans.
	 */
	private void refreshList() {
		callbacks.onRefresh();
		ShowLocalFileList();
	}

	@Override
    public void onStart() {
		Log.d("LocalFileFragment", "onStart");
        super.onStart();
    }
	
	@Override
	public void onResume() {
		Log.d("LocalFileFragment", "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d("LocalFileFragment", "onPause");
		super.onPause();
	}

	@Override
    public void onStop() {
		Log.d("LocalFileFragment", "onStop");
        super.onStop();
    }
	
	@Override
	public void onDestroyView() {		
		Log.d("LocalFileFragment", "onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		Log.d("LocalFileFragment", "onDestroy");
		Utils.unbindDrawables(getViewById(R.id.tasklist));
		System.gc();
		// cancel(true) makes AsyncTask skip onPostExecute, so a scan cut off here never calls
		// initTaskList.
		if(localFileTask != null) localFileTask.cancel(true);
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		Log.d("LocalFileFragment", "onDetach");
		super.onDetach();
		callbacks = EMPTY_CALLBACKS;
		// SnapshotCheckTask tests this null to avoid starting an activity after detach.
		activity = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("LocalFileFragment", "onSaveInstanceState");
		outState.putInt("mPos", position);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Drops entries whose task_file is empty, and sets task_type to 1 for the remaining entries
     * that have a comment. Keys to drop are gathered first and removed in a second pass. task_file
     * and task_comment must be non-null.
     */
    private void removeInvalidTasks() {
    	if(taskMap.size()>0) {
			Vector<Long> invalids = new Vector<Long>();
    		Set<Long> keySet = taskMap.keySet();
			for (long key : keySet) {
				DataTask di = taskMap.get(key);
				if (di.task_file.length() == 0) {
					invalids.add(key);
				} else {
					if(di.task_comment.length() > 0) di.task_type = 1;
				}
			}
			for (int i = 0 ; i < invalids.size() ; i++) {
				taskMap.remove(invalids.get(i));
			}
    	}    	
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.context_task_gridview, menu);
		MenuItem renameMenu =  menu.findItem(R.id.menu_rename);
		MenuItem deleteMenu =  menu.findItem(R.id.menu_delete);
		if(canRename(renameMenu)==false) renameMenu.setVisible(false);
		if(canDelete(deleteMenu)==false) deleteMenu.setVisible(false);
	}
	/**
	 * A missing entry, and types 4 and 0, can never be renamed.
	 */
	private boolean canRename(MenuItem item) {
	    // The adapter row id serves directly as the taskMap key.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		DataTask di = taskMap.get(info.id);
		if(di == null) return false;
		if(di.task_type == 4) return false;
		if(di.task_type == 0) return false;		
		return true;
	}
	/**
	 * Entries with task_folder above 4 can always be deleted. Entries of type 4 or 0 can be
	 * deleted only by the user whose name matches task_name, or with conference-delete permission.
	 * Under the file-storage menu, only types 9 and 5 pass. For example, a type 4 entry whose
	 * task_name equals the logged-in user name is deletable.
	 */
	private boolean canDelete(MenuItem item) {
	    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		DataTask di = taskMap.get(info.id);
		if(di == null) return false;
		if(di.task_folder > 4) {
			if(di.task_type == 2) return true;
			return true;
		} else {
			if(di.task_type == 4 || di.task_type == 0) {
				// local data may be deleted by its owner or with delete permission
				return di.task_name.equals(Utils.mApps.getUserName())
						|| (Utils.mApps.permissions != null && Utils.mApps.permissions.avConferenceDelete());
			}
			if(Utils.mApps.selectTopMenu == TopMenu.FILE_STORATE && di.task_type != 9 && di.task_type != 5 ) return false;
		}
		return true;
	}

	/**
	 * An index of 0 means no selection and opens nothing.
	 */
	public void openTask(long idx) {
		Utils.mApps.selectTaskIdx = idx;
		if(Utils.mApps.selectTaskIdx != 0) {
			Utils.mApps.initVal(false);
    		GoPDFViewer();
    	}
	}

	/**
	 * Fills the string resource's format slot with a label for the current top menu; any other
	 * menu gives an empty label.
	 */
	private String formatMenuString(int id) {
		String menuStr = Utils.getString(id);
		String fileStr = "";
		if(Utils.mApps.selectTopMenu == TopMenu.FILE_STORATE) {
			fileStr = Utils.getString(R.string.file);
		} else if(Utils.mApps.selectTopMenu == TopMenu.CONFERENCE_LECTURE) {
			fileStr = Utils.getString(R.string.conference_or_lecture);
		} else if(Utils.mApps.selectTopMenu == TopMenu.PUBLIC_NOTE) {
			fileStr = Utils.getString(R.string.public_note);
		} else if(Utils.mApps.selectTopMenu == TopMenu.NOTE) {
			fileStr = Utils.getString(R.string.note);
		}
		return String.format(menuStr, fileStr);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item callbacks reach every fragment, so a fragment the user cannot see declines
		// and lets the visible one handle the item.
		if(getUserVisibleHint()==false) return false;
	    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();        
    	switch(item.getItemId())
    	{
    	    case R.id.menu_open:
    	    	openTask(info.id);
    	        return true;

    	    case R.id.menu_rename:
    	    	DataTask di = taskMap.get(info.id);
    	    	// Types 4 and 0 only get a message here; the rename dialog is not opened for them.
    	    	if(di.task_type == 4 || di.task_type == 0) {
    	    		ShowMessage(
    	    				formatMenuString(R.string.alert_can_change_local_data));								
    	    	} else {
	    	    	// Stored so the rename dialog's OK handler knows which entry to update.
	    	    	Utils.mApps.selectTaskIdx = info.id;
	    	    	ShowNameChangeInputDlg(di.task_title);
    	    	}
    	        return true;

    	    case R.id.menu_delete:
    	    	deleteTask(info.id);
   	            return true;
    	    // The cancel item is consumed with no action.
    	    case R.id.menu_calcel:
   	            return true;
    	}
        return super.onContextItemSelected(item);
	}

	public void Login() { }

	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Ignores clicks coming from any adapter view other than this grid.
		if(parent != taskGrid.getRefreshableView()) return;
		// The adapter maps the grid position to a task index; 0 means no task at that position.
		Utils.mApps.selectTaskIdx = mTaskAdpt.getSelectTaskIdx(position);
		if(Utils.mApps.selectTaskIdx == 0) return;
		// Outside edit mode a click opens the entry; in edit mode it toggles the row's checkbox.
		if(Utils.mApps.isEditTaskList == false) {
			Utils.mApps.initVal(false);
	    	// Under the file-storage menu with folder state 1, the viewer is not opened.
	    	if(Utils.mApps.selectTopMenu == TopMenu.FILE_STORATE && Utils.mApps.selectFolderState ==1) return;
    		GoPDFViewer();
   		} else {
			mTaskAdpt.toggleChecked(position);
			mTaskAdpt.notifyDataSetChanged();
    	}
    }

	public void GoPDFViewer() {
		DataTask di = taskMap.get(Utils.mApps.selectTaskIdx);
		if(di==null) return;
		// Exposes the current map globally, so the viewer sees the same entries.
		Utils.mApps.tasklist = taskMap;
		
		int iType = di.task_type;		
		// Only entries whose type is neither 0 nor 4 start the snapshot check.
		if(iType == 0) {
			int secret = di.task_secret;
            
		} else if(iType != 4) {
			new SnapshotCheckTask().execute(di);
		}
	}
    
    /**
     * Rebuilds the adapter from taskMap in the order given by ValueComparator. Filtering applies
     * only outside the file-storage menu and when subMenu % 100 is nonzero. For example, subMenu
     * 300 gives 300 % 100 = 0, so every entry is kept.
     */
    public void initTaskList() {    	
		mTaskAdpt.clear();
		
		ValueComparator bvc = new ValueComparator(taskMap,0);
		TreeMap<Long, DataTask> sorted_map = new TreeMap<Long, DataTask>(bvc);
		sorted_map.putAll(taskMap);
		for (long key : sorted_map.keySet()) {
			DataTask di = taskMap.get(key);
			if(topMenu != TopMenu.FILE_STORATE) {
				// 301 keeps type 0 and 302 keeps type 1. 303 keeps entries in folder 303 or owned
				// by the logged-in user, which needs loginres to be non-null. Values above 303
				// keep only that folder. For example, with subMenu 302 a type 9 entry is skipped.
				if(subMenu%100 > 0 && topMenu != TopMenu.PUBLIC_NOTE) {
					if(		(subMenu==301 && di.task_type!=0) 
							|| (subMenu==302 && di.task_type!=1)
							|| (subMenu==303 
									&& di.task_folder != subMenu
									&& Utils.mApps.loginres.username.equals(di.task_name)==false)
							|| (subMenu>303 && di.task_folder != subMenu)
							) 
						continue;
				} else if(subMenu%100 > 0 && topMenu == TopMenu.PUBLIC_NOTE && di.task_folder != subMenu 
						&& di.task_type != 4) {
					continue;
				}
			}
			
	    	ItemTask item = new ItemTask();
	    	item.insertData(
	    			di.task_idx, 
	    			di.task_type, 
	    			di.task_title, 
					di.task_name, 
	    			di.task_date,
	    			di.task_comment, 
	    			"",
	    			di.task_secret);
	    	mTaskAdpt.addItem(item);
		}
		mTaskAdpt.notifyDataSetChanged();
    }

	@Override
	public void onClick(View view) {
	}

	/**
	 * Deletes the single file at the entry's stored path; the entry must still be in taskMap.
	 */
	public void deleteFile(long taskId) {
		DataTask di = taskMap.get(taskId);
		Utils.deleteFile(di.task_file);
	}
	
	public DataTask removeTask(long taskId) {
		return taskMap.remove(taskId);
	}
	
	/**
	 * The path is chosen while the entry is still in taskMap, so the disk delete must come before
	 * removeTask. In the file-storage menu with folder state 0, only the file itself is removed.
	 * Otherwise the directory HOME_PATH/taskId is removed.
	 */
	public void deleteOneTask(long taskId) {
		
		if(topMenu == TopMenu.FILE_STORATE && Utils.mApps.selectFolderState==0) {
			deleteFile(taskId);
		} else {
			String paths = Utils.mApps.HOME_PATH+"/"+taskId;
			Utils.deleteDir(paths);
		}
		DataManager.deleteTask(taskId);
		
		removeTask(taskId);
	}

	/**
	 * Types 4 and 0, and types below 9 under the file-storage menu, are refused with a message.
	 * Anything else is deleted and the grid is rebuilt.
	 */
	public void deleteTask(long selectTaskIdx) {
		DataTask di = taskMap.get(selectTaskIdx);
		if(di.task_type == 4 || di.task_type == 0) {
    		ShowMessage(
    				formatMenuString(R.string.alert_can_delete_local_data));								
    	} else if(Utils.mApps.selectTopMenu == TopMenu.FILE_STORATE && di.task_type < 9) {
    		ShowMessage(
    				formatMenuString(R.string.alert_can_delete_local_data));
	    } else {
			deleteOneTask(selectTaskIdx);
	    	initTaskList();
	    }
	}
    
	/**
	 * The checked ids are collected into the shared Utils.mApps.delete_task_list. One protected
	 * item cancels the whole batch: with three rows checked and one of type 4, nothing is deleted.
	 * The refusal message appears only under the public-note menu.
	 */
	public void DeleteSelectTask() {
		Utils.mApps.delete_task_list.clear();
		int hasProtectedItem = 0, checkedCount = 0;
		for(int i = 0 ;  i < mTaskAdpt.getCount(); i++) {
			if(mTaskAdpt.isChecked(i)) {
				checkedCount++;
				Utils.mApps.delete_task_list.add(mTaskAdpt.getItemId(i));
				if(mTaskAdpt.getItem(i).mType == 4 || mTaskAdpt.getItem(i).mType==0) hasProtectedItem=1;
				if(Utils.mApps.selectTopMenu == TopMenu.PUBLIC_NOTE && mTaskAdpt.getItem(i).mType<9) hasProtectedItem=1;
			}
		}
		if (checkedCount == 0){
			ShowMessage(
					formatMenuString(R.string.alert_select_item_for_delete));
		} else if(hasProtectedItem == 1) {
			if(Utils.mApps.selectTopMenu == TopMenu.PUBLIC_NOTE) {
				ShowMessage(
						formatMenuString(R.string.alert_can_delete_local_data));
			}			
		} else {
			for (int i=0;i< Utils.mApps.delete_task_list.size();i++) {
				deleteOneTask(Utils.mApps.delete_task_list.get(i)); 
			}
			initTaskList();
		}
	}

	/**
	 * Counts the checked rows and keeps the index and title of the last one. Exactly one checked
	 * row is needed to open the rename dialog.
	 */
	public void ChangeTaskName() {
		int cnt = 0;
		long idx = 0;
		String name = "";
		for(int i = 0 ;  i < mTaskAdpt.getCount(); i++) {
			if(mTaskAdpt.isChecked(i)) {
				cnt++;
				idx = mTaskAdpt.getItem(i).mIdx;
				name = mTaskAdpt.getItem(i).mTitle;
			}
		}
		if (cnt == 0){
			ShowMessage(
					formatMenuString(R.string.alert_select_item_for_rename));
			return;
		}
		if(cnt==1) { 
			DataTask di = taskMap.get(idx);
			if(di.task_type == 4 || di.task_type == 0) {
	    		ShowMessage(
	    				formatMenuString(R.string.alert_can_change_local_data));								
	    	} else {				
				Utils.mApps.selectTaskIdx = idx;
				ShowNameChangeInputDlg(name);  //Dlg表示
			}
		} else {
			ShowMessage(
					R.string.alert_select_one_for_rename);
			return;
		}
	}

    public void ShowNameChangeInputDlg(String taskname) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setText(taskname);
        alert.setTitle(formatMenuString(R.string.dlg_title_rename));
        input.setHint(formatMenuString(R.string.alert_input_name_for_rename));
        input.setSingleLine();
        alert.setView(input);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
           		// The name is trimmed, so an all-space entry counts as empty and only shows the
           		// message.
           		String value = input.getText().toString().trim( );
           		if (value.length() == 0){
           			ShowMessage(
               				formatMenuString(R.string.alert_input_name_for_rename));
                } else {
                	// The database is updated first, then the in-memory title, then the grid is
                	// rebuilt so the new title appears.
                	DataManager.updateTaskName(Utils.mApps.selectTaskIdx, value);
                	DataTask di = taskMap.get(Utils.mApps.selectTaskIdx);
                	di.task_title = value;
                	initTaskList();
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
   }
    
	public void ShowLocalFileList() {
		Log.d("LocalFileFragment", "ShowLocalFileList");
		// The old scan is cancelled before the map is cleared. It checks isCancelled between files
		// and stops adding.
		if(localFileTask != null) localFileTask.cancel(true);
		taskMap.clear();
		localFileTask = new FileScanTask();
		localFileTask.execute();
	}
    
	/**
	 * Shared no-op host used while no activity is attached.
	 */
	private static Callbacks EMPTY_CALLBACKS = new Callbacks() {
		@Override
		public void initTaskList() { }
		
		@Override
		public void ShowLocalFileList() { }

		@Override
		public void onRefresh() { }
		
		@Override
		public void onShowHideMenu() { }
	};
	/**
	 * Contract the host activity must implement; onAttach rejects hosts without it.
	 */
	public interface Callbacks {
		public void ShowLocalFileList();
		public void initTaskList();
		public void onRefresh();
		public void onShowHideMenu();
	}
	
	/**
	 * Keys start at the current time in milliseconds and go up by one for every file looked at,
	 * stored or not. For example, a start of 1000 with three files gives keys 1000, 1001 and 1002.
	 */
	private class FileScanTask extends AsyncTask<Void, Void, Boolean> {
		private long nextFileKey = 0;
		
		@Override
		protected void onPreExecute() {
			// Shows the progress state until finishLoading.
			setContentShown(false);
			nextFileKey = System.currentTimeMillis();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			addLocalFile();
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			finishLoading(result);
		}
		
		protected void finishLoading(Boolean result) {
			// Returns early once the fragment's view is gone, so no views are touched after
			// destruction.
			if (getView() == null) {
				return;
			}
			setContentShown(true);
			// A cancelled scan leaves the grid as it is.
			if(isCancelled() == false) initTaskList();
			localFileTask = null;
		}
		
		public void addLocalFile() {
			File home = new File(Utils.getHomePath());
			// Utils.getHomePath() must name an existing directory, because listFiles() returns
			// null otherwise.
			for (File item : home.listFiles()) {
				if(isCancelled()) break;
				if (!item.isDirectory()) {
					// Only plain files are added, with type 9 and no comment; subdirectories are
					// skipped.
					addFile(item, nextFileKey, "", 9);
				}
			}
		}

		public void addFile(File item, long key, String comment, int ftype) {
			Date lastModDate = new Date(item.lastModified());
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String length = Utils.humanReadableByteCount(item.length(), true);
			String filename = item.getName();
			if(comment != "") filename = comment+"_"+item.getName();
			// Only files whose Utils.getFileTypeIdx result is 12 become entries.
			if(Utils.getFileTypeIdx(filename) == 12) {
				taskMap.put(key, new DataTask(
						key,
						filename,
						length,
						ftype,
						item.getAbsolutePath(),
						curFormater.format(lastModDate),
						6L,
						"",
						"",
						0,
						"",
						"0",
						"0",
						"0"));
			}        
			// Advances even for files that were not stored, so keys stay unique within one scan.
			nextFileKey++;
		}    	
	}
	
	/**
	 * Checks for HOME_PATH/<task_idx>/snap.bg off the UI thread, recording its orientation in
	 * Utils.mApps.isImageLand.
	 */
	private class SnapshotCheckTask extends AsyncTask<DataTask, Boolean, Boolean> {
		DataTask task = null;
		@Override
		protected void onPreExecute() {
			Utils.ShowWait(getActivity(), R.string.now_loading);
		}

		@Override
		protected Boolean doInBackground(DataTask... dl) {
			task = dl[0];
			File snapFile = new File(Utils.mApps.HOME_PATH+"/"+task.task_idx+"/snap.bg");
			// The result is true whenever the file exists, even if decoding returns null.
			if(snapFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(snapFile.getAbsolutePath());
				if (bitmap != null) {
					// For example, a 1280×720 snapshot gives true.
					Utils.mApps.isImageLand =  bitmap.getWidth() > bitmap.getHeight();
					// Only the dimensions are needed, so the bitmap's memory is freed right away.
					bitmap.recycle();
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean rt) {
			// The wait dialog is hidden before any early return, so it never stays on screen.
			Utils.HideWait();
			if (getView() == null) {
				return;
			}
			if(activity == null) {
				ShowMessage(R.string.alert_wait_and_retry);
				return;
			}
			// Under the file-storage menu, the entry's file path is set as selectedFile and
			// FileViewerActivity starts. Other menus only show the missing-data message.
			if(topMenu == TopMenu.FILE_STORATE) {
				Utils.mApps.isViwerMode = true;
				Utils.mApps.selectedFile = task.task_file;
				Intent intent = new Intent(getActivity(), FileViewerActivity.class);
				FileViewerActivity.setArguments(intent, 
						Utils.mApps.selectTaskIdx, 
						Utils.mApps.isViwerMode,
						Utils.mApps.fileList);
	    		startActivity(intent);
    		} else {
    			ShowMessage(
    					R.string.alert_not_exists_data_file);
    		}
		}
	}

	@Override
	public int getTopMenu() {
		return topMenu;
	}

	@Override
	public int getSubMenu() {
		return subMenu;
	}

}
