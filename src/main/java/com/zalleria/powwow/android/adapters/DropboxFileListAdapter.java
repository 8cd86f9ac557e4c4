/*
 * Lists Dropbox file entries with type icons and a selection highlight. The caller fills the list
 * through add, insert, remove, clear or setListItems, and each of these refreshes the view
 * immediately. getView binds a recycled row and then calls select(ViewHolder, FileInfoN) to copy
 * the selection state held by SelectedItemsManager into the entry. select(int) toggles a file's
 * selection and writes it back to the manager. It does not refresh the view, so onItemClick's
 * notifyDataSetChanged is what redraws the highlight.
 */
package com.zalleria.powwow.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.ui.FileInfoN;
import com.zalleria.powwow.android.ui.SelectedItemsManager;
import com.zalleria.powwow.android.util.ImageProviderForMuPdf;
import com.zalleria.powwow.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection is stored in SelectedItemsManager, keyed by category, DROPBOX and absolute path. It is
 * copied into each FileInfoN when that row is bound.
 */
public class DropboxFileListAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemClickListener {

    /**
     * Backing rows. setListItems replaces this list as a whole rather than filling it.
     */
    private List<FileInfoN> fileInfos = new ArrayList<FileInfoN>();
    private final LayoutInflater mInflater;
    
    /**
     * Together with the DROPBOX type and each absolute path, this forms the key under which
     * SelectedItemsManager stores selection.
     */
    int category;
    boolean selectionEnabled;
    
    /**
     * Indexed by the value from Utils.getFileType. Index 0 is the folder icon, which only the
     * directory branch of getView uses.
     */
    int[] iconResIds = new int[] {
            R.drawable.icon_folder,
            R.drawable.icon_file_txt,
            R.drawable.icon_file_pdf,
            R.drawable.icon_file_hwp,
            R.drawable.icon_file_ppt,
            R.drawable.icon_file_pptx,
            R.drawable.icon_file_doc,
            R.drawable.icon_file_docx,
            R.drawable.icon_file_xls,
            R.drawable.icon_file_xlsx
    };    
    
    public DropboxFileListAdapter(Context context, int category, boolean selectionEnabled)
    {
      mInflater = LayoutInflater.from(context);
      this.category = category;
      this.selectionEnabled = selectionEnabled;
    }
    /**
     * Each mutator calls notifyDataSetChanged right away, so a batch of calls triggers one refresh
     * per item.
     */
    public void add(FileInfoN fileInfos)
    {
      this.fileInfos.add(fileInfos);
      this.notifyDataSetChanged();
    }
    public void remove(FileInfoN fileInfos)
    {
        this.fileInfos.remove(fileInfos);
        this.notifyDataSetChanged();
    }
    public void insert(FileInfoN fileInfos, int pos)
    {
      this.fileInfos.add(pos, fileInfos);
      this.notifyDataSetChanged();
    }
    public void clear()
    {
      this.fileInfos.clear();
      this.notifyDataSetChanged();
    }

    public FileInfoN getItem(int positon)
    {
      return this.fileInfos.get(positon);
    }
    
    public long getItemId(int position)
    {
      return position;
    }

    public int getCount()
    {
      return this.fileInfos.size();
    }

    /**
     * Returns the live backing list. Changes made through it are not shown until
     * notifyDataSetChanged is called.
     */
    public List<FileInfoN> getListItems()
    {
      return this.fileInfos;
    }

    /**
     * A null argument becomes an empty list, so getCount and getItem never see null. A non-null
     * list is kept by reference and not copied.
     */
    public void setListItems(List<FileInfoN> fileInfos)
    {
      if (fileInfos == null)
        this.fileInfos = new ArrayList<FileInfoN>();
      else
        this.fileInfos = fileInfos;
      this.notifyDataSetChanged();
    }
    
    public class ViewHolder {
        public LinearLayout rootView;
        public FrameLayout frameImage;
        public TextView txtFileName;
        public TextView txtSize;
        public TextView textDate;
        public ImageView imageView;
        public ProgressBar progressBar;
        public ProgressBar mBusyIndicator;
        public CheckBox checkbox;
    }
    
    /**
     * Reads the manager's state into fileInfo on every bind, so a freshly built FileInfoN still
     * shows as selected. When selection is disabled, the background and checkbox keep whatever
     * state the recycled row had.
     */
    public void select(ViewHolder vh, FileInfoN fileInfo) {
        if (!selectionEnabled)
            return;

        // only if selection is enabled
        fileInfo.select(SelectedItemsManager.getInstance().isSelected(category, SelectedItemsManager.Type.DROPBOX, fileInfo.getAbsolutePath()));
        if (fileInfo.isSelected()) {
            vh.rootView.setBackgroundResource(R.color.background_selected3);
            vh.checkbox.setVisibility(View.VISIBLE);
        }
        else {
            vh.rootView.setBackgroundResource(R.color.background3);
            vh.checkbox.setVisibility(View.GONE);
        }
    }    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder vh;

        FileInfoN info = getItem(position);
        if (convertView == null) {
            vh = new ViewHolder();
            // Inflated with a null parent, so the row's root layout params come from the list when
            // the row is added, not from the layout file.
            view = mInflater.inflate(R.layout.anew_file_1, null);
            vh.rootView = (LinearLayout)view.findViewById(R.id.root);
            vh.frameImage = (FrameLayout)view.findViewById(R.id.frameImage);
            vh.txtFileName = (TextView)view.findViewById(R.id.txt_filename);
            vh.txtSize = (TextView)view.findViewById(R.id.txt_size);
            vh.textDate = (TextView)view.findViewById(R.id.txt_date);
            vh.imageView = (ImageView)view.findViewById(R.id.img_filetype);
            vh.progressBar = (ProgressBar)view.findViewById(R.id.progress);
            vh.checkbox = (CheckBox)view.findViewById(R.id.chk_selected);
            view.setTag(vh);
        } else {
            view = convertView;
            vh = (ViewHolder)view.getTag();
        }
        
        
        vh.txtFileName.setText(info.getName());
        vh.txtSize.setText(Utils.humanReadableByteCount(info.length(), true));
        vh.textDate.setText(info.date);
        vh.progressBar.setVisibility(View.GONE);

        Resources res = parent.getResources();
        vh.txtFileName.setTextColor(res.getColor(R.color.text));
        
        // The busy indicator is created once per row holder and added to the image frame. It is
        // then reused and hidden on each bind.
        if (vh.mBusyIndicator == null) {
            vh.mBusyIndicator = new ProgressBar(Utils.mApps);
            vh.mBusyIndicator.setIndeterminate(true);
            vh.mBusyIndicator.setBackgroundResource(R.drawable.busy_white);
            vh.frameImage.addView(vh.mBusyIndicator);
        }
        
        vh.mBusyIndicator.setVisibility(View.GONE);
        // The recycled ImageView may still have a thumbnail request from the file it showed
        // before, so that request is cancelled before a static icon is set.
        ImageProviderForMuPdf.getInstance(Utils.mApps).cancel(vh.imageView);

        int fileType = Utils.getFileType(info.getName());
        // Directories are checked before parent entries. Both hide the size, since it does not
        // apply to them.
        if (info.isDirectory()) {
            vh.imageView.setImageResource(iconResIds[0]);
            vh.txtSize.setVisibility(View.GONE);
        } else if (info.isParent()) {
            vh.imageView.setImageResource(R.drawable.icon_folder_up);
            vh.txtSize.setVisibility(View.GONE);
        } else {
            vh.txtSize.setVisibility(View.VISIBLE);
            // Example: a fileType of 2 shows iconResIds[2]. A fileType of 0, or 10 and above,
            // falls back to the default file icon.
            if (fileType < iconResIds.length && fileType > 0) {
                vh.imageView.setImageResource(iconResIds[fileType]);
            } else {
                vh.imageView.setImageResource(R.drawable.icon_file_default);
            }
        }
        
        select(vh, info);
        
        return view;
        
    }

    /**
     * Only redraws the rows. The selection change itself is made by select(int).
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      notifyDataSetChanged();
    }
    
    // called when we want to select or de-select a specific item in the list
    public void select(int position)
    {
      FileInfoN item = getItem(position);

      // only files can be selected, folders can't
      if (item.isDirectory() || item.isParent())
    	  return;
      
      // The new flag is recorded in the manager along with the path, file size and date-time.
      // Nothing is redrawn here.
      item.select(!item.isSelected());
      
      SelectedItemsManager.getInstance().select(category, SelectedItemsManager.Type.DROPBOX, item.getAbsolutePath(), item.isSelected(), item.fileSize, item.getDateTime());
    }
    
}
