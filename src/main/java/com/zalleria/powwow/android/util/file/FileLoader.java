/*
 * Lists one folder on a background thread: an optional ".." entry, then subfolders, then the files
 * passing the filter chosen by type, each group sorted by FileUtils.sComparator. While started, a
 * FileObserver on the folder turns create, delete, move and modify events into onContentChanged,
 * which leads to a reload. The last result is cached in mData and delivered again when loading
 * restarts. onReleaseResources stops and drops the observer, and the next onStartLoading makes a
 * new one.
 */
package com.zalleria.powwow.android.util.file;

import android.content.Context;
import android.os.FileObserver;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileLoader extends AsyncTaskLoader<List<FileItem>> {

    private FileObserver mFileObserver;
    private boolean mUseFolder;
    private List<FileItem> mData;
    private String mPath;
    private FileFilter mFileFilter;

    public FileLoader(Context context, String path, boolean useFolder, int fileFilterType) {
        super(context);
        this.mPath = path;
        this.mUseFolder = useFolder;
        this.mFileFilter = FileUtils.getFileFilter(fileFilterType);
    }

    @Override
    public List<FileItem> loadInBackground() {
        List<FileItem> items = new ArrayList<FileItem>();
        File path = new File(mPath);

        // The ".." entry appears only when folders are shown and the path has a parent; for "/"
        // getParentFile is null.
        if (path.getParentFile() != null && mUseFolder) {
            items.add(new FileItem(FileItem.ItemType.PARENT, path.getParentFile()));
        }

        if (useFolder()) {
            // listFiles returns null when the path is not a readable directory, and then no
            // folders are added.
            File[] files = path.listFiles(FileUtils.sDirFilter);
            if (files != null) {
                Arrays.sort(files, FileUtils.sComparator);
                for (File f : files) {
                    items.add(new FileItem(FileItem.ItemType.DIR, f));
                }
            }
        }

        File[] files = path.listFiles(mFileFilter);
        // With no file listing, the entries gathered so far are returned, possibly just the parent
        // entry or nothing at all.
        if (files == null) { return items; }
        Arrays.sort(files, FileUtils.sComparator);
        for (File f : files) {
            items.add(new FileItem(FileItem.ItemType.DOC, f));
        }

        return items;
    }

    private boolean useFolder() {
        return mUseFolder;
    }

    /**
     * These events cover changes to the listing and writes to files in it. MODIFY fires on each
     * write, so a file being written triggers repeated content changes.
     */
    private static final int FILE_OBSERVER_MASK = FileObserver.CREATE | FileObserver.DELETE
            | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF | FileObserver.MOVED_FROM
            | FileObserver.MOVED_TO | FileObserver.MODIFY;

    @Override
    public void deliverResult(List<FileItem> data) {
        // A result that arrives after reset is not cached; releasing it only stops the observer.
        if (isReset()) {
            onReleaseResources(data);
        } else {
            List<FileItem> oldData = mData;
            this.mData = data;

            // The result is handed on only while started; otherwise it waits in mData for
            // onStartLoading.
            if (isStarted()) {
                super.deliverResult(data);
            }

            // The previous list is released only when it is a different object from the new one.
            if (oldData != null && oldData != data) {
                onReleaseResources(oldData);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        if (mFileObserver == null) {
            mFileObserver = new FileObserver(mPath, FILE_OBSERVER_MASK) {
                @Override
                public void onEvent(int event, String path) {
                    // Any watched event, for any file in the folder, marks the content as changed.
                    onContentChanged();
                }
            };
        }
        mFileObserver.startWatching();

        // Reloads when a change was recorded while stopped or when nothing is cached yet.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Only the running load is cancelled. The observer keeps watching, so changes made while
        // stopped are recorded and picked up by takeContentChanged on the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();

        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(List<FileItem> items) {
        super.onCanceled(items);
        onReleaseResources(items);
    }

    /**
     * Whatever list is passed, this stops and clears the folder observer, so watching resumes only
     * when onStartLoading creates a new one.
     */
    protected void onReleaseResources(List<FileItem> items) {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
            mFileObserver = null;
        }
    }
}
