/*
 * Backs a list view of FileItems, recycling rows through a ViewHolder kept as each row's tag. Each
 * row is filled with the name, size and modified time, then given either a preview loaded by
 * ImageProviderForMuPdf or a type icon. Selection state lives in the SelectedItemsManager
 * singleton, keyed by category and absolute path. select(int) toggles that state after checking
 * size and count limits, and select(category, holder, item) copies it back into the item and the
 * row's background and checkbox. Each method that changes the list calls notifyDataSetChanged so
 * the list redraws.
 */
package com.zalleria.powwow.android.util.file;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.ui.SelectedItemsManager;
import com.zalleria.powwow.android.util.ImageProviderForMuPdf;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FileListAdapter extends BaseAdapter 
{
	/**
	 * Caches the child views found once per inflated row, so recycled rows skip findViewById.
	 * mBusyIndicator is not looked up from the layout; getView creates it the first time the
	 * holder is bound.
	 */
	static class ViewHolder 
	{
		public LinearLayout rootView;
		public FrameLayout frameImage;
		public TextView txtFileName;
		public TextView txtSize;
		public TextView textDate;
		public ImageView imageView;
		public ProgressBar progressBar;
		public CheckBox checkbox;
		public ProgressBar mBusyIndicator;
	}

	/**
	 * Indexed by the number Utils.getFileType returns. Index 0, the folder icon, is used only for
	 * directories, because getView accepts file types from 1 to length-1 and falls back to the
	 * default icon otherwise.
	 */
	private int[] fileicon = { 
			R.drawable.icon_folder, 
			R.drawable.icon_file_txt,
			R.drawable.icon_file_pdf, 
			R.drawable.icon_file_hwp, 
			R.drawable.icon_file_ppt,
			R.drawable.icon_file_pptx, 
			R.drawable.icon_file_doc, 
			R.drawable.icon_file_docx, 
			R.drawable.icon_file_xls,
			R.drawable.icon_file_xlsx };

	/**
	 * Category passed to SelectedItemsManager with every lookup and update of a row's selection.
	 */
	private int mCategory;

	private List<FileItem> mData = new ArrayList<FileItem>();
	private final LayoutInflater mInflater;
	/**
	 * When false, select(category, holder, item) leaves the item's flag and the row's look
	 * untouched.
	 */
	private boolean mIsSelectionMode;

	public FileListAdapter(Context context, int category, boolean isSelectionMode) {
		this.mInflater = LayoutInflater.from(context);	
		this.mCategory = category;		
		mIsSelectionMode = isSelectionMode;		
	}

	public void add(FileItem file) {
		mData.add(file);
		this.notifyDataSetChanged();
	}

	/**
	 * Removes every entry whose file equals the given one, then notifies only once. The iterator's
	 * own remove is used so that the loop does not throw ConcurrentModificationException.
	 */
	public void remove(File file) {
		// the list holds FileItems, so match them by their file
		Iterator<FileItem> it = mData.iterator();
		while (it.hasNext()) {
			if (it.next().mFile.equals(file)) {
				it.remove();
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * position must be from 0 to getCount(), or ArrayList throws IndexOutOfBoundsException.
	 */
	public void insert(FileItem item, int position) {
		mData.add(position, item);
		this.notifyDataSetChanged();
	}

	public void clear() {
		mData.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public FileItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	/**
	 * Returns the live list, not a copy; changes made through it skip notifyDataSetChanged.
	 */
	public List<FileItem> getListItems() {
		return mData;
	}

	/**
	 * Adopts the caller's list object itself. Because FileListFragment passes the loader's result
	 * here, later add, remove or clear calls also change the list the loader has cached.
	 */
	public void setListItems(List<FileItem> list) {
		mData = list;
		this.notifyDataSetChanged();
	}

	/**
	 * The manager's state overwrites the item's flag each time a row is bound, so the manager is
	 * the source of truth. Outside selection mode neither the background nor the checkbox is set,
	 * and a recycled row keeps what it had.
	 */
	public void select(int category, ViewHolder viewHolder, FileItem item) {
		if(mIsSelectionMode){			
			item.select(SelectedItemsManager.getInstance().isSelected(category, SelectedItemsManager.Type.LOCAl_FILE, item.getAbsolutePath()));
			
			if(item.isSelected()){
				viewHolder.rootView.setBackgroundResource(R.color.background_selected3);
				viewHolder.checkbox.setVisibility(View.VISIBLE);
			}else{
				viewHolder.rootView.setBackgroundResource(R.color.background3);
				viewHolder.checkbox.setVisibility(View.GONE);
			}						
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;	
		FileItem item = getItem(position);	
		
		// New rows are inflated and their views cached in a fresh holder. Recycled rows get their
		// holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.anew_file_1, null);
			holder.rootView = (LinearLayout)convertView.findViewById(R.id.root);
			holder.frameImage = (FrameLayout)convertView.findViewById(R.id.frameImage);
			holder.txtFileName = (TextView) convertView.findViewById(R.id.txt_filename);
			holder.txtSize = (TextView) convertView.findViewById(R.id.txt_size);
			holder.textDate = (TextView) convertView.findViewById(R.id.txt_date);
			holder.imageView = (ImageView) convertView.findViewById(R.id.img_filetype);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.checkbox = (CheckBox)convertView.findViewById(R.id.chk_selected);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is set on each call, because the row may be a recycled view that last showed
		// another file.
		holder.txtFileName.setText(item.getName());
		holder.txtSize.setText(Utils.humanReadableByteCount(item.length(), true));
		holder.textDate.setText(getDateString(item.mFile));
		holder.progressBar.setVisibility(View.GONE);

		Resources res = parent.getResources();
		holder.txtFileName.setTextColor(res.getColor(R.color.text));

	    // Created once per holder and added to frameImage. The holder stays with its recycled
	    // view, so the indicator is never added twice.
	    if (holder.mBusyIndicator == null) {
	        holder.mBusyIndicator = new ProgressBar(Utils.mApps);
	        holder.mBusyIndicator.setIndeterminate(true);
	        holder.mBusyIndicator.setBackgroundResource(R.drawable.busy_white);
	        holder.frameImage.addView(holder.mBusyIndicator);
	    }

	    // Files that need no conversion (per Utils.needConvert) get an asynchronous preview while
	    // the busy indicator shows. In the other branch, any load pending on this ImageView is
	    // cancelled before an icon is set.
	    if (!Utils.needConvert(item.getName())) {
	    	holder.mBusyIndicator.setVisibility(View.VISIBLE);
	    	holder.txtSize.setVisibility(View.VISIBLE);
		    ImageProviderForMuPdf.getInstance (Utils.mApps).loadImage(
		    		holder.imageView, item.getAbsolutePath(), holder.mBusyIndicator);
	    }
	    else {
		    holder.mBusyIndicator.setVisibility(View.GONE);
	    	ImageProviderForMuPdf.getInstance ( Utils.mApps ).cancel( holder.imageView );
			int filetype = Utils.getFileType(item.getName());
			// A PARENT item is not a DIR by type, so it falls through to the folder-up icon below.
			if (item.isDirectory()) {
				holder.imageView.setImageResource(fileicon[0]);
				holder.txtSize.setVisibility(View.GONE);
			} else {
				if (item.isParent()) {
					holder.txtSize.setVisibility(View.GONE);
					holder.imageView.setImageResource(R.drawable.icon_folder_up);
				} else {
					holder.txtSize.setVisibility(View.VISIBLE);
					// For example, a type of 2 shows fileicon[2], icon_file_pdf. A type of 0, a
					// negative type or anything 10 or above gets the default icon.
					if (filetype < fileicon.length && filetype > 0)
						holder.imageView.setImageResource(fileicon[filetype]);
					else
						holder.imageView.setImageResource(R.drawable.icon_file_default);
				}
			}
	    }

	    // Selection styling is applied last, after the row content is set.
	    select(mCategory, holder, item);				
	    
		return convertView;
	}

	private String getDateString(File file) {
		Date date = new Date(file.lastModified());
		// A new formatter is built per call, using the default locale and time zone. A missing
		// file has lastModified 0, so it shows the epoch instant in local time.
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}	
	
	
	/**
	 * Toggles the selection of a document row; directory and parent rows are ignored. The size
	 * check runs before the current state is read, so an oversize file can be neither selected nor
	 * deselected here. The count limit applies only when selecting. For example, with maxRoomFiles
	 * 5 and a combined count of 5, a new file is refused, but an already selected one can still be
	 * cleared.
	 */
	public void select(int position){
		FileItem item = getItem(position);
		if(item.isDirectory() || item.isParent()){
			return ;
		}else{
			boolean isSelected = item.isSelected();
			int maxFileSize = Utils.mApps.getMaxFileSize(Utils.getFileType(item.getName()));
			int maxAnyFileSize = Utils.mApps.getMaxFileSize(0);
			int maxRoomFiles = Utils.mApps.getMaxRoomFiles();
			String extension = Utils.getExtension(item.getAbsolutePath()).toUpperCase();
			String alert = String.format(Utils.getString(R.string.alert_can_use_files_max), extension, Utils.humanReadableByteCount(maxFileSize, false));
			// The oversize message quotes this type's limit and the value of getMaxFileSize(0) in
			// short byte form.
			if(item.length() > maxFileSize){				
				String strMaxAnyFileSize = Utils.humanReadableByteCountShort(maxAnyFileSize, false);
				String strMaxFileSize = Utils.humanReadableByteCountShort(maxFileSize, false);				
				alert = String.format(Utils.getString(R.string.alert_cannot_use_file_size_max), strMaxFileSize, strMaxAnyFileSize);
				Utils.ShowMessage(alert);
				return ;
			}else{
				// The limit counts both the items selected in the manager and the files it reports
				// as already added.
				int count = SelectedItemsManager.getInstance().getCount()+SelectedItemsManager.getInstance().getAddedFileCount();				
				if(!isSelected && count >= maxRoomFiles){
					alert = String.format(Utils.getString(R.string.alert_can_select_files_max),maxRoomFiles);					
					Utils.ShowMessage(alert);
					return ;
				}
			}						
			// Flip the item first, then store its new state in the manager, so the next bind reads
			// it back the same way.
			item.select(!isSelected);
			SelectedItemsManager.getInstance().select(mCategory, SelectedItemsManager.Type.LOCAl_FILE, item.getAbsolutePath(), item.isSelected());
		}
	}
}
