/*
 * Shows one folder's contents in a list, loaded by a FileLoader through the LoaderManager, and
 * lets the user walk into subfolders and back out. mPath is the folder shown and mParentPath the
 * one to return to; both are kept in the saved instance state. Every navigation changes mPath and
 * restarts the loader, whose onCreateLoader reads the new path. A document tap toggles its
 * selection when in selection mode and is always reported to the host activity through Callbacks.
 * Outside selection mode, a context menu offers open and delete. The host activity must implement
 * Callbacks.
 */
package com.zalleria.powwow.android.util.file;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.ui.IMenuInfo;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.util.List;

public class FileListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<FileItem>>, IMenuInfo
{
    /**
     * Argument key holding the folder to show first.
     */
    public static final String PATH = "path";

    private static final String STATE_PARENT_PATH = "parentPath";
    private static final String STATE_CURRENT_PATH = "currentPath";
    private static final int LOADER_ID = 0;

    public static final String EXTERNAL_BASE_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath();

    public interface Callbacks {
        public void onFileSelected(FileItem file);
    }

    private FileListAdapter mAdapter;
    private String mParentPath;
    private String mPath;
    /**
     * Starting folder; once mPath equals it, onBackPressed returns false and leaves the back key
     * to the caller.
     */
    private String mInitPath;
    private Callbacks mListener;
    private boolean mIsSelectMode = true ;
	/**
	 * These defaults are overwritten in onCreate. Bundle.getInt returns 0 for an absent key, so a
	 * fragment built with newInstance(String) ends up with 0 and false in these fields.
	 */
	private int mSelectTopMenu = 1;
	private int mSelectFolderIdx = 302;
	private boolean mUseFolder;
	private int mFileFilterType;
	/**
	 * Also passed to the adapter as its selection category.
	 */
	private int mPosition;

	private static final String ARG_USE_FOLDER = "useFolder";
	private static final String ARG_FILE_FILTER_TYPE = "fileFilterType";
	private static final String ARG_POSITION = "position";
	private static final String ARG_TOP_MENU = "top_menu";
	private static final String ARG_ID = "itemid";
	private static final String ARG_TASK_TYPE = "task_type";
		
	/**
	 * Packs every setting into the arguments Bundle, which onCreate reads back and which the
	 * fragment keeps when it is recreated.
	 */
	public static FileListFragment newInstance(String sRoot, int position, int itemId, int task_type, int topMenu, boolean bUseFolder, int fileFilterType, boolean isSelectionMode)	{
		FileListFragment xfragment = new FileListFragment();

		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putInt(ARG_ID, itemId);
		args.putInt(ARG_TASK_TYPE, task_type);
		args.putInt(ARG_TOP_MENU, topMenu);
		args.putString(PATH, sRoot);
		args.putBoolean(ARG_USE_FOLDER, bUseFolder);
		args.putInt(ARG_FILE_FILTER_TYPE, fileFilterType);
		ArgUtils.putIsSelectionMode(args, isSelectionMode);
		xfragment.setArguments(args);
		return xfragment;
	}

	/**
	 * Sets only the path; every other setting is read back as 0 or false.
	 */
	public static FileListFragment newInstance(String sRoot) {
        FileListFragment xfragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putString(PATH, sRoot);
        xfragment.setArguments(args);
        return xfragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
		mSelectFolderIdx = args.getInt(ARG_ID);
		mSelectTopMenu = args.getInt(ARG_TOP_MENU);
		mUseFolder = args.getBoolean(ARG_USE_FOLDER);
		mFileFilterType = args.getInt(ARG_FILE_FILTER_TYPE);
		mPosition = args.getInt(ARG_POSITION);
		mIsSelectMode = ArgUtils.getIsSelectionMode(args);
        mPath = getArguments() != null
                ? getArguments().getString(PATH)
                : Environment.getExternalStorageDirectory().getAbsolutePath();
        // The parent starts out equal to the start path. Until the user enters a folder,
        // onBackPressed sees mPath equal to mInitPath and returns false.
        mInitPath = mParentPath = mPath ;
        mAdapter = new FileListAdapter(getActivity(), mPosition, mIsSelectMode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setEmptyText(getString(R.string.empty_directory));
        setListAdapter(mAdapter);
        // The list stays hidden, with progress shown, until onLoadFinished.
        setListShown(false);

        // Restored before initLoader, because onCreateLoader reads mPath whenever a new loader has
        // to be created.
        if (savedInstanceState != null) {
            mPath = savedInstanceState.getString(STATE_CURRENT_PATH);
            mParentPath = savedInstanceState.getString(STATE_PARENT_PATH);
        }

        getLoaderManager().initLoader(LOADER_ID, null, this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_PATH, mPath);
        outState.putString(STATE_PARENT_PATH, mParentPath);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	FileListAdapter adapter = (FileListAdapter) l.getAdapter();
    	if (adapter != null) {
    		FileItem file = adapter.getItem(position);
    		if (file.isDirectory() || file.isParent()) {
    			// The folder being left becomes the parent. For example, from /x/a, tapping b
    			// gives mParentPath /x/a and mPath /x/a/b. A ".." entry works the same way, so
    			// back returns to the folder just left.
    			mParentPath = mPath;
    			mPath = file.getAbsolutePath();
    			getLoaderManager().restartLoader(LOADER_ID, null, this);
    		}
    		else{
	             // adapter.select(position) toggles the item and the manager first.
	             // select(mPosition, holder, file) then reads the manager again and repaints the
	             // tapped row at once, without a full redraw.
	             if (mIsSelectMode) {
		    		 FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder) v.getTag();
		    		 adapter.select(position);		    		 
		    		 adapter.select(mPosition, holder, file);
                 }
                 // The host is told about every document tap, even when the selection was refused
                 // by a limit.
                 onSelectFile(position, file);
              }
    	}
    }

    @Override
    public Loader<List<FileItem>> onCreateLoader(int id, Bundle args) {
        // Built from mPath as it is at creation. restartLoader drops the old loader and calls this
        // again, which is how navigation takes effect.
        return new FileLoader(getActivity(), mPath, mUseFolder, mFileFilterType);
    }

    @Override
    public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
        // The adapter adopts the loader's list object rather than copying it.
        mAdapter.setListItems(data);
        // The list is animated into view only when the fragment is resumed.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FileItem>> loader) {
        // Drops the rows that still refer to the loader's old data.
        mAdapter.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Drawable divide = getResources().getDrawable(R.drawable.list_divider);
        getListView().setDivider(divide);
        // The divider is 2dp converted to pixels for this screen.
        getListView().setDividerHeight((int) Utils.convertDpToPixel(2, getActivity()));

        // The context menu (open, delete) exists only outside selection mode.
        if (!mIsSelectMode) {
            registerForContextMenu(getListView());
        }
    }

    @Override
    public int getTopMenu(){ return mSelectTopMenu; } 
    @Override
    public int getSubMenu(){ return mSelectFolderIdx; }

    /**
     * Returns true when it handled back by moving up one level. For example, starting at /x and
     * having entered /x/a and then /x/a/b, back shows /x/a with parent /x. Back again shows /x
     * with parent /, and the next back returns false because mPath equals mInitPath. The new
     * parent is worked out after the restart from File.getParent, which is null at the root.
     */
    public boolean onBackPressed() {
        if (!mPath.equals(mInitPath) && mParentPath != null && mPath != mParentPath) {
            mPath = mParentPath;
            getLoaderManager().restartLoader(LOADER_ID, null, this);

            mParentPath = new File(mPath).getParent();

            return true;
        } else {
            return false;
        }
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// While the task list is being edited, no menu is built and the list is only redrawn.
		// Otherwise rename is hidden, as it does nothing here.
		if (!Utils.mApps.isEditTaskList) {
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.context_task_gridview, menu);
			MenuItem menu_rename = menu.findItem(R.id.menu_rename);
			menu_rename.setVisible(false);
		}
		else {
	        mAdapter.notifyDataSetChanged();
		}
	}

	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Context item events reach every fragment in the activity, so a fragment not visible to
        // the user returns false and lets the event pass on.
        if(getUserVisibleHint()==false) { return false; }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        switch (item.getItemId()) {
            case R.id.menu_delete: {
                // info.id is the adapter's item id, which equals the row position.
                deleteTask((int) info.id);

                return true;
            }
            // Rename and cancel consume the event without doing anything.
            case R.id.menu_rename: {
                return true;
            }
            case R.id.menu_open: {
                openFile((int) info.id);
                return true;
            }
            case R.id.menu_calcel:
                return true;
        }

        return super.onContextItemSelected(item);
    }

	/**
	 * Navigates the same way as a list click, but a document goes straight to the listener without
	 * any selection step.
	 */
	private void openFile(int position) {
		if (mAdapter != null) {
			FileItem file = mAdapter.getItem(position);
			if (file.isDirectory() || file.isParent()) {
				mParentPath = mPath;
				mPath = file.getAbsolutePath();
				getLoaderManager().restartLoader(LOADER_ID, null, this);
			} else {
				mListener.onFileSelected(file);
			}
		}
	}

    /**
     * The entry leaves the adapter first, then Utils.deleteFile is called with its path. A change
     * in the watched folder can also make the loader reload.
     */
    public void deleteTask(int position) {
        FileItem file = mAdapter.getItem(position);

        mAdapter.remove(file.mFile);
        Utils.deleteFile(file.getAbsolutePath());
    }
    
    private void onSelectFile(int position, FileItem file) {
        mListener.onFileSelected(file);
    }    
}
