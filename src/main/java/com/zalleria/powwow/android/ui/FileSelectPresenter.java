/*
 * Manages a popover that lists the room's files, lets the user switch the displayed file or add
 * local files for upload, and tracks transfer progress. init stores the activity and registers
 * this object on the EventBus so the onEventMainThread handlers receive progress and finish
 * events. show builds the popover, and showPopup then binds a PopupFileAdapter to
 * pdfManager.fileList and wires the buttons. Files chosen through the dialog result, or through
 * ActivityFileSelect followed by UploadTask, are appended to fileList and handed to mFileUploader,
 * and finish events update those entries in place. Confirming a file posts a FileChangedEvent with
 * its file number, and destroy unregisters from the bus.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.models.RoomFileList;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.widget.ListViewEx;
import com.zalleria.powwow.android.ui.widget.PopoverView;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.FileDownloadOperation;
import com.zalleria.powwow.android.util.FileUploadOperation;
import com.zalleria.powwow.android.util.FileUploader;
import com.zalleria.powwow.android.util.ImageProviderForMuPdf;
import com.zalleria.powwow.android.util.Lists;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class FileSelectPresenter implements DialogResultListener, ListViewEx.OnItemDoubleTapLister {
    public GlobalApps mApps;

    private Button addFileButton, closeButton, selectButton;

    public final int LoadingUser = 100;    
    /**
     * Stays null until showPopup runs, which is why the event handlers check it first.
     */
    public ListViewEx popuplist;

    String selectedName = "";
    private FrameLayout anchorFrame;
    private PDFManager pdfManager;

    private PopoverView popover;
    private FragmentActivity activity;
    LayoutInflater inflater;

    private PopupFileAdapter popupAdapter;

    /**
     * Files to upload; replaced by onDialogResult or refilled by fillSelectedFiles before
     * UploadTask uploads them.
     */
    private ArrayList<FileInfoN> selectedFiles = Lists.newArrayList();

    /**
     * init must be called before show, because show and showPopup use the activity and inflater
     * set there.
     */
    public FileSelectPresenter(final FrameLayout anchorFrame, PDFManager pdfManager) {
        this.anchorFrame = anchorFrame;
        this.pdfManager = pdfManager;
	}

    /**
     * Passes a list index straight to the uploader.
     */
    public void downloadFile(int index) {
        mFileUploader.downloadFileFirst(index);
    }

    /**
     * Builds an entry for a remote file, with a local path derived from its name. The download
     * starts and the list refreshes only when fileList.add returns true. f.index is read only
     * after add has run.
     */
    public void downloadFile(String url, String name, String time, long fileSize, String fileHash, int fileNo) {
        int iFileType = Utils.getFileType(name);
        FileInfoN f = new FileInfoN(
                iFileType,
                name,
                time,
                fileSize,
                Utils.getRoomFilePath(name),
                fileNo,url);
        if (pdfManager.fileList.add(f)) {
            mFileUploader.downloadFile(
                    f.index,
                    url,
                    f.absoluteFile,
                    fileHash,
                    fileNo
            );

            if (popupAdapter != null) {
                popupAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates a new popover on every call. The list is bound 50 ms later through mShowPopup, which
     * runs after showPopoverFromRectInViewGroup below has already been called on the same thread.
     */
    public void show(View view)
    {

        popover = new PopoverView(activity, R.layout.viewer_select_file);

        // The content is 400 by 400 dp; for example, at a density factor of 2 this gives 800 by
        // 800 pixels.
        popover.setContentSizeForViewInPopover(new Point((int)Utils.convertDpToPixel(400.0f, activity), (int)Utils.convertDpToPixel(400.0f, activity)));
        popover.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {

            }
            @Override
            public void popoverViewDidShow(PopoverView view) {
            }
            @Override
            public void popoverViewWillDismiss(PopoverView view) {
            }
            @Override
            public void popoverViewDidDismiss(PopoverView view) {
            }
        });
        popover.postDelayed(mShowPopup, 50);
        popover.showPopoverFromRectInViewGroup(anchorFrame, PopoverView.getFrameForView(view), PopoverView.PopoverViewArrowDirectionUp, true);
    }

    /**
     * Carries a file number, not a list index; posted when the user confirms a file.
     */
    public class FileChangedEvent {
        public int fileNo;
        public FileChangedEvent(int fileNo) {
            this.fileNo = fileNo;
        }
    }

    public void init(FragmentActivity activity) {

        this.activity = activity;
        inflater = this.activity.getLayoutInflater();
        // After registering, the onEventMainThread methods receive bus events on the main thread
        // until destroy unregisters them.
        EventBus.getDefault().register(this);
    }

    public boolean isShown()
    {
        return popover != null && popover.isShown();
    }

	  /**
	   * A progress value of -1 marks a file that has not started transferring, so only the first
	   * progress event for a file scrolls the list to it. Example: progress -1 followed by an
	   * event with 10 jumps to the row; a later event with 40 does not.
	   */
	  public void onEventMainThread(FileUploader.ProgressChangedEvent event) {
		    final int fIndex = event.fileIdx;

            FileInfoN fInfo = pdfManager.fileList.getByIndex(fIndex);

        if (popuplist != null && fInfo.progress == -1) {
            popuplist.setSelection(fIndex);
        }

            fInfo.progress = event.progress;

        if (popupAdapter != null) {
            popupAdapter.notifyDataSetChanged();
        }
	    }
	    /**
	     * The entry takes the local file's path, name, hash and type only if the reported path is
	     * non-empty and the file exists. Progress becomes 100 in every case, which hides the row's
	     * progress bar in getView.
	     */
	    public void onEventMainThread(FileDownloadOperation.FinishEvent event) {

            FileInfoN info = pdfManager.fileList.getByIndex(event.fileIdx);

            if (!event.filePath.equals("")) {
                File f = new File(event.filePath);
                if (f.exists()) {
                    info.absoluteFile = f.getAbsolutePath();
                    info.name = f.getName();
                    info.fileHash = event.fileHash;
                    info.fileType = Utils.getFileType(f.getName());
                }
            }
            info.progress = 100;

        if (popupAdapter != null) {
            popupAdapter.notifyDataSetChanged();
        }

        if (popuplist != null) {
            popuplist.setSelection(event.fileIdx);
        }
	    }
	    public void onEventMainThread(FileDownloadOperation.FailEvent event) {
	    }

	  /**
	   * When the uploaded file exists, the entry also gets the server file number, date and
	   * length. It is then replaced in fileList and announced through pdfManager.sendAddFile.
	   * Progress is set to 100 either way.
	   */
	  public void onEventMainThread(FileUploadOperation.FinishEvent event) {
            FileInfoN info = pdfManager.fileList.getByIndex(event.fileIdx);

            if (!event.filePath.equals("")) {
                File f = new File(event.filePath);
                if (f.exists()) {
                    info.absoluteFile = f.getAbsolutePath();
                    info.name = f.getName();
                    info.fileHash = event.fileHash;
                    info.fileNo = event.fileNo;
                    info.setFormatedDateTime(new Date(f.lastModified()));
                    info.setLength(f.length());
                    info.fileType = Utils.getFileType(f.getName());

                    pdfManager.fileList.replace(info);
                    pdfManager.sendAddFile(event.url, info.name, info.getCompactDateTime(),
                            f.length(), info.fileHash, info.fileNo);
                }
            }
            info.progress = 100;

        if (popupAdapter != null) {
            popupAdapter.notifyDataSetChanged();
        }

        if (popuplist != null) {
            popuplist.setSelection(event.fileIdx);
        }
	  }
	  public void onEventMainThread(FileUploadOperation.FailEvent event) {
	  }

    /**
     * FILES_SELECT is also the request code used by openFileSelectActivity.
     */
    @Override
    public void onDialogResult(final int requestCode, final int resultCode, Bundle bundle) { 

        // Only FILES_SELECT with RESULT_OK is handled. Files are uploaded only in note rooms, or
        // when the user has authority or created the room. Editing is not allowed in note rooms.
        switch (requestCode) { 
           case RequestCodes.FILES_SELECT: 
            if (Activity.RESULT_OK == resultCode) { 
               selectedFiles = ArgUtils.getSelectedFiles(bundle); 
               boolean allowEdit = true;
               if (pdfManager.mDataTask.isNote()) {
                allowEdit = false;
			   }
	  	    	if(pdfManager.mDataTask.isNote()
	    	        || pdfManager.isAuthority() || pdfManager.isMYCreate){
	    	    	for (Iterator<FileInfoN> it = selectedFiles.iterator(); it.hasNext();) {
	    	            FileInfoN f = it.next();
	                    // Each file is added to fileList before its upload, and the uploader is
	                    // given the file's index.
	                    pdfManager.fileList.add(f);
	    		        mFileUploader.uploadFile(f.index, f.absoluteFile, pdfManager.roomId, allowEdit,f.getStoreType());
	    	        }
	    	    }
                popupAdapter.notifyDataSetChanged();

            } 
            break; 
        } 
    }

    /**
     * Must pair with init; it unregisters from the bus, then shuts down the uploader.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        mFileUploader.destroy();
    }
    /**
     * Removes a pending mShowPopup so that a popover hidden within 50 ms of show is not filled
     * afterwards.
     */
    public void hide()
    {
        if (popover != null && popover.isShown()) {
            popover.removeCallbacks(mShowPopup);
            popover.dissmissPopover(false);
        }
    }

    /**
     * Kept as a single instance so hide can cancel it with removeCallbacks.
     */
    private Runnable mShowPopup = new Runnable() {
        @Override
        public void run() {
            showPopup();
        }
    };

    @Override
    public void OnSingleTap(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * A double tap selects and confirms in one step, but only when selectItem accepts the row.
     */
    @Override
    public void OnDoubleTap(AdapterView<?> parent,View view,int position, long id) {
    	if (popupAdapter.selectItem(parent,position)) {
            hide();
            EventBus.getDefault().post(new FileSelectPresenter.FileChangedEvent(popupAdapter.getSelectedFileNo()));
    	}
    }


    /**
     * doInBackground fills selectedFiles from SelectedItemsManager off the main thread.
     * onPostExecute then adds and uploads those files on the main thread. The Integer passed
     * between them is always 0.
     */
    private class UploadTask extends AsyncTask {
      @Override
      protected Object doInBackground(Object...params) {
          return prepareFileList((String[])params);
      }
      @Override
      protected void onPostExecute(Object result) {
  		  uploadSelectedFiles((Integer)result);
      }
  	protected Integer prepareFileList(String...serverapikey) {
        fillSelectedFiles();
		return 0;
  	}
  	protected void uploadSelectedFiles(Integer result) {
  	  boolean allowEdit = true;
  	  if (pdfManager.mDataTask.isNote()) {
  	      allowEdit = false;
  	  }
  	  // Uses the same room and permission rule as onDialogResult.
  	  if (pdfManager.mDataTask.isNote()
  	          || pdfManager.isAuthority() || pdfManager.isMYCreate) {
  	      for (Iterator<FileInfoN> it = selectedFiles.iterator(); it.hasNext();) {
  	          FileInfoN f = it.next();
  	          pdfManager.fileList.add(f);
  	          mFileUploader.uploadFile(f.index, f.absoluteFile, pdfManager .roomId, allowEdit,f.getStoreType());
  	      }
  	  }
  	  popupAdapter.notifyDataSetChanged();
            // Hides the wait indicator shown by startUpload, whether or not any file was uploaded.
            Utils.HideWait();
  	}
    }

    /**
     * Row adapter over the room file list that tracks one selected row. selectedPosition is the
     * current choice, previousPosition is the row to unhighlight, and checkedRows holds at most
     * one true entry.
     */
    private static class PopupFileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private int selectedPosition = -1;
        private int previousPosition = -1;

        private final LayoutInflater inflater;
	      public RoomFileList files;
	      private boolean[] checkedRows;
        private PDFManager pdfManager;

	      public PopupFileAdapter(final LayoutInflater inflater, RoomFileList files, PDFManager pdfManager)
        {
            // The starting selection is the row whose file number equals the application's current
            // file number.
            previousPosition = files.getIndexByFileNo(Utils.mApps.getFileNo());

            this.inflater = inflater;
			      this.files = files;
			      checkedRows = new boolean[files.size()];
            checkedRows[previousPosition] = true;
            this.selectedPosition = previousPosition;
            this.pdfManager = pdfManager;
		    }

        /**
         * Repaints a row directly only while it is visible. The position is converted to a child
         * index by subtracting the first visible position; for example, first 10 and position 12
         * give child 2. Rows off screen are skipped, and getView paints them from checkedRows when
         * they are bound.
         */
        private void setRowHighlight(
                final AdapterView<?> parent,
                int position,
                boolean highlighted)
        {
            final int first = parent.getFirstVisiblePosition();
            final int target = position - first;
            if (target < 0 || target >= parent.getChildCount()) {
                return;
            }
            View view = parent.getChildAt(target);
            if (view != null) {
                if (highlighted == true) {
                    view.setBackgroundResource(R.color.background_selected3);
                } else {
                    view.setBackgroundResource(R.color.background3);
                }
            }
        }

        /**
         * True when the room is not a live conference type or the application is in offline mode.
         */
        public boolean isOfflineMode()
        {
            return  !pdfManager.mDataTask.isTypeConferNow() ||
                    Utils.mApps.isOfflineMode();
        }

        /**
         * Selection is allowed only in offline mode, with authority or in single mode, and only
         * for files not mid-transfer (progress -1 or 100). All checks are cleared, so the toggle
         * below always sets the chosen row to true. The new row is highlighted and the old one
         * unhighlighted. The method returns true when the selection was applied.
         */
        public boolean selectItem(AdapterView<?> parent,int position)
        {
            boolean result = false;
            FileInfoN fInfo = (FileInfoN)getItem(position);
            if (isOfflineMode() || pdfManager.isAuthority() || Utils.mApps.useSingleMode()) {

                if (fInfo.progress == -1 || fInfo.progress == 100) {

                    for (int i = 0; i < getCount(); i++) {
                        checkedRows[i] = false;
                    }
                    checkedRows[position] = !checkedRows[position];
                    selectedPosition = position;

                    setRowHighlight(parent,position,true);

                    if (position != previousPosition) {
                        setRowHighlight(parent,previousPosition,false);
                    }
                    previousPosition = position;
                    result = true;
                }
            }
            return result;
        }

        /**
         * Rebuilds checkedRows at the current list size, because uploads and downloads can grow
         * the list; only selectedPosition stays checked.
         */
        @Override
        public void notifyDataSetChanged() {
              checkedRows = new boolean[files.size()];
              checkedRows[selectedPosition] = true;
              super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.getByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            return files.getByIndex(position).hashCode();
        }
        /**
         * Cached child views, stored in the row's tag so recycled rows skip the findViewById
         * lookups.
         */
        class RowHolder {
            public FrameLayout frameImage;
            public ProgressBar mBusyIndicator;
            public ImageView imageView;
            public LinearLayout rootView;
            public TextView txtFileName;
            public TextView txtSize;
            public TextView textDate;
            public ProgressBar progressBar;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            FileInfoN fInfo = (FileInfoN) getItem(position);
            RowHolder holder;
            if (convertView == null) {
                  holder = new RowHolder();
                view = inflater.inflate(R.layout.cell_file_change_list_ng, null);

                holder.rootView = (LinearLayout)view.findViewById(R.id.root);
                holder.frameImage = (FrameLayout)view.findViewById(R.id.frameImage);
                holder.txtFileName =  (TextView)view.findViewById(R.id.txt_filename);
                holder.txtSize = (TextView)view.findViewById(R.id.txt_size);
                holder.textDate = (TextView)view.findViewById(R.id.txt_date);
                holder.imageView = (ImageView)view.findViewById(R.id.img_filetype);
                holder.progressBar = (ProgressBar)view.findViewById(R.id.progress);

                view.setTag(holder);

            } else {
                 view = convertView;
                 holder = (RowHolder)view.getTag();
            }
            // The background is set on every bind because a recycled view keeps the last row's
            // background.
            if (checkedRows[position]) {
                  holder.rootView.setBackgroundResource(R.color.background_selected3);
            } else {
                  holder.rootView.setBackgroundResource(R.color.background3);
            }
            holder.txtFileName.setText(fInfo.name);
            holder.txtSize.setText(fInfo.info);
            holder.textDate.setText(fInfo.getDisplayDateTime());
            // The bar is shown only for progress 0 to 99; -1 and 100 hide it.
            if  (fInfo.progress >= 0 && fInfo.progress < 100) {
                holder.progressBar.setProgress((int) fInfo.progress);
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
            final Resources res = parent.getResources();

            // Any value other than -1 gives a yellow name, including a finished transfer at 100.
            if (fInfo.progress != -1) {
                holder.txtFileName.setTextColor(res.getColor(R.color.dark_yellow));
            } else {
                holder.txtFileName.setTextColor(res.getColor(R.color.text));
            }

            // The busy indicator is created and added once per inflated row and then reused
            // through the holder.
            if (null == holder.mBusyIndicator) {

                // ProgressBarが無い場合、生成する。
                holder.mBusyIndicator = new ProgressBar(Utils.mApps);
                holder.mBusyIndicator.setIndeterminate(true);
                holder.mBusyIndicator
                        .setBackgroundResource(R.drawable.busy_white);

                holder.frameImage.addView(holder.mBusyIndicator);
            }
            // Files that need conversion or are mid-transfer get a static busy image, and any
            // pending thumbnail load for this recycled ImageView is cancelled. Other files show
            // the busy indicator while the thumbnail loads from the local file.
            if (fInfo.needConvert()
                    || isInProgress(fInfo)
                ) {
                ImageProviderForMuPdf.getInstance(Utils.mApps).cancel(
                        holder.imageView);
                holder.mBusyIndicator.setVisibility(View.GONE);
                holder.imageView.setImageResource(R.drawable.busy_white);
            } else {
                holder.mBusyIndicator.setVisibility(View.VISIBLE);
                ImageProviderForMuPdf.getInstance(Utils.mApps).loadImage(
                        holder.imageView,
                        fInfo.absoluteFile,
                        holder.mBusyIndicator
                        );
            }
            return view;
		    }
        private boolean isInProgress(FileInfoN item) {
            return (item.progress >= 0 && item.progress < 100);
        }
        public int getSelectedPostion() { return this.selectedPosition; }
        /**
         * Maps the selected row position to its file number.
         */
        public int getSelectedFileNo() {
              return files.getFileNoByIndex(this.selectedPosition);
        }

        /**
         * A single tap only selects; confirming happens through the Select button or a double tap.
         */
        @Override
        public void onItemClick(
            AdapterView<?> parent, 
            View view, 
            int position, 
            long id) {
            selectItem(parent,position);
        }
    }
    /**
     * Runs from mShowPopup after the popover is shown, so its views can be found inside the
     * popover layout.
     */
    private void showPopup() {
		    popuplist = (ListViewEx)popover.findViewById(android.R.id.list);
        popupAdapter = new PopupFileAdapter(
            inflater,
            pdfManager.fileList, pdfManager);
        popuplist.setAdapter(popupAdapter);
        popuplist.setOnItemClickListener(popupAdapter);
        popuplist.setOnItemDoubleClickListener(this);
        addFileButton = (Button)popover.findViewById(R.id.btnAddFile);
		    closeButton = (Button)popover.findViewById(R.id.btnClose);
		    selectButton = (Button)popover.findViewById(R.id.btnSelect);

        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileSelectActivity();
			      }
		    });

        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                hide();
      	    }
        });

        selectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                hide();
                EventBus.getDefault().post(new FileChangedEvent(popupAdapter.getSelectedFileNo()));
            }
        });

        // Note rooms keep both buttons. Conference rooms hide Add. Rooms the user created, while
        // online, hide Select unless the user has authority or single mode is on. All other rooms
        // hide Add, and hide Select unless the app is offline or in single mode.
        addFileButton.setVisibility(View.VISIBLE);
        selectButton.setVisibility(View.VISIBLE);

        // Button visibility depends on the room type, ownership, authority and offline/single mode
          if (!pdfManager.mDataTask.isNote()) {
          if(pdfManager.mDataTask.isTypeConfer()){
              addFileButton.setVisibility(View.GONE);
          }
          else if(pdfManager.isMYCreate && !Utils.mApps.isOfflineMode()){
              if(!pdfManager.isAuthority() && !Utils.mApps.useSingleMode()){
                  selectButton.setVisibility(View.GONE);
			  }
          }
          else {
            addFileButton.setVisibility(View.GONE);
            if (!Utils.mApps.isOfflineMode() && !Utils.mApps.useSingleMode()) {
                selectButton.setVisibility(View.GONE);
            }
		  }
        }

        // Scrolls to the selected row in a second delayed post, after the adapter has been set.
        popover.postDelayed(
                new Runnable() {
            @Override
            public void run() {
                scrollToSelected();
               }
        }, 50);
    }
    private void scrollToSelected() {
		popuplist.setSelection(popupAdapter.getSelectedPostion());
    }

    /**
     * The map is cleared before it is passed, so the activity opens with nothing preselected. The
     * result comes back through onActivityResult, which the owning activity must forward.
     */
    private void openFileSelectActivity() {
        Intent intent = new Intent(
                Utils.mApps,
                ActivityFileSelect.class);
        selectedFileMap.clear();
        ActivityFileSelect.putUseDropbox(intent, true);
        ActivityFileSelect.setSelectedFiles(intent,selectedFileMap);

        activity.startActivityForResult(intent, RequestCodes.FILES_SELECT);
    }

    /**
     * The picked map is stored in SelectedItemsManager before startUpload, because
     * fillSelectedFiles reads it from there.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case RequestCodes.FILES_SELECT:
                if (resultCode == Activity.RESULT_OK ) {
                    selectedFileMap = ActivityFileSelect.getSelectedFiles(data);
                    // The upload reads the choice from SelectedItemsManager.
                    SelectedItemsManager.getInstance().setSelectedItems(selectedFileMap);
                    startUpload();
                }
                break;
        }
    }

    /**
     * Holds the picker's selection between opening ActivityFileSelect and receiving its result.
     */
    private HashMap<Integer, HashMap<String,SelectedItem>> selectedFileMap =
    	   new HashMap<Integer, HashMap<String,SelectedItem>>();

    /**
     * Runs on the AsyncTask worker thread, clearing selectedFiles and letting the manager refill
     * it.
     */
    private void fillSelectedFiles() {
        selectedFiles.clear();
        SelectedItemsManager mgr = SelectedItemsManager.getInstance();
        mgr.makeFileList(selectedFiles);
    }

    /**
     * The wait indicator stays up until uploadSelectedFiles hides it.
     */
    private void startUpload() {
        Utils.ShowWait(activity, R.string.now_loading);
        UploadTask uploadTask = new UploadTask();
        uploadTask.execute(new String[]{""});
    }

    /**
     * Created with the presenter and shared by downloads and uploads; destroy shuts it down.
     */
    public FileUploader mFileUploader = new FileUploader();

}
