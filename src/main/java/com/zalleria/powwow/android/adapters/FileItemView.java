/*
 * A self-contained file row view that inflates its own layout and is filled by init with a file
 * entry and a selection state. init remembers the last bound entry and skips all work when it is
 * given an equal entry again. After that, setChecked is the only way to change the checkbox. For
 * files that need conversion it shows a static type icon; for other files it asks
 * ImageProviderForMuPdf for a thumbnail while a busy indicator is shown over the icon frame.
 */
package com.zalleria.powwow.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.ui.FileInfoN;
import com.zalleria.powwow.android.util.ImageProviderForMuPdf;
import com.zalleria.powwow.android.util.Utils;

public class FileItemView extends LinearLayout {

	/**
	 * The entry last bound by init, compared with equals to decide whether a rebind is needed.
	 */
	private FileInfoN fileInfo;
	
	private TextView nameText;
	private TextView dateText;
	private TextView sizeText;
	private ImageView typeIcon;
	
	private CheckBox checkBox;
	
	private FrameLayout iconFrame;
	
	private ProgressBar busyIndicator;
	
    /**
     * Indexed by FileInfoN.fileType, with index 0 as the folder icon.
     */
    private int[] iconResIds = new int[] {
            R.drawable.icon_file_folder,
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
	
	public FileItemView(Context context, LayoutInflater inflater, FileInfoN fileInfoN) {
		super(context);
		
		inflater.inflate(R.layout.cell_filelist, this, true);
		// The entry is bound by init(), so nothing is stored here yet.
		this.fileInfo = null;
		
		this.checkBox = (CheckBox)findViewById(R.id.chk_selected);
		this.nameText = (TextView)findViewById(R.id.txt_filename);
		this.dateText = (TextView)findViewById(R.id.txt_date);
		this.sizeText = (TextView)findViewById(R.id.txt_size);
		this.typeIcon = (ImageView)findViewById(R.id.img_filetype);
		this.iconFrame = (FrameLayout)findViewById(R.id.frameImage);
	}
	
	/**
	 * Does nothing when fileInfoN equals the entry already bound, so a changed isSelected for the
	 * same entry is ignored here and must be applied with setChecked.
	 */
	public void init(FileInfoN fileInfoN, boolean isSelected) {
		
		if (this.fileInfo == null || !(this.fileInfo.equals(fileInfoN))) {
			// The checkbox is visible only while it is checked, so an unselected row shows no box.
			this.checkBox.setChecked(isSelected);
			if (this.checkBox.isChecked()) {
				this.checkBox.setVisibility(VISIBLE);
			}
			else 
				this.checkBox.setVisibility(GONE);
			
            // A fileType of 10 or higher uses the default icon.
            if (fileInfoN.fileType < iconResIds.length) {
                this.typeIcon.setImageResource(iconResIds[fileInfoN.fileType]);
            } else {
                this.typeIcon.setImageResource(R.drawable.icon_file_default);
            }
			
            // Created lazily the first time init binds an entry, and added to the icon frame only
            // once.
            if (busyIndicator == null) {
                busyIndicator = new ProgressBar(Utils.mApps);
                busyIndicator.setIndeterminate(true);
                busyIndicator.setBackgroundResource(R.drawable.busy_white);
                iconFrame.addView(busyIndicator);            
            }
            
            // If the file needs conversion, any pending thumbnail load is cancelled and the type
            // icon stays. Otherwise a thumbnail is requested with the busy indicator visible.
            if (Utils.needConvert(fileInfoN.name)) {
                busyIndicator.setVisibility(View.GONE);
                ImageProviderForMuPdf.getInstance(Utils.mApps).cancel(typeIcon);
	            if (fileInfoN.fileType < iconResIds.length) {
	                this.typeIcon.setImageResource(iconResIds[fileInfoN.fileType]);
	            } else {
	                this.typeIcon.setImageResource(R.drawable.icon_file_default);
	            }                
            } else {
                 busyIndicator.setVisibility(View.VISIBLE);          
                ImageProviderForMuPdf.getInstance(Utils.mApps).loadImage(this.typeIcon, fileInfoN.absoluteFile, busyIndicator);
            }
            
            this.nameText.setText(fileInfoN.name);
            this.dateText.setText(fileInfoN.date);
            this.sizeText.setText(fileInfoN.info);
			
			this.fileInfo = fileInfoN;
		}
	}
	
	/**
	 * Follows the same rule as init: the checkbox is shown only while checked.
	 */
	public void setChecked(boolean isChecked) {
		this.checkBox.setChecked(isChecked);
		if (this.checkBox.isChecked()) {
			this.checkBox.setVisibility(VISIBLE);
		}
		else 
			this.checkBox.setVisibility(GONE);
	}
	
}
