/*
 * Shows a dialog that lists candidate files with check marks and returns the checked ones through
 * the dialog result. The user can toggle a file only if it passes a size limit, a duplicate-name
 * check and a count limit. The second static show method packs the file list, a per-row choice
 * array, the count of files already present and the list of existing files into the fragment
 * arguments. onCreateDialog reads these back and binds an ExistingFileList adapter to the list
 * view. When the positive button is pressed, onResult reads the choice array from the arguments
 * again and collects the files at the checked indexes before the helper delivers the result.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.adapters.FileItemView;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;

import java.util.ArrayList;

public class FileSelectDialogFragment extends DialogFragmentHelper 
implements  View.OnClickListener {
	/**
	 * Used as the fragment manager tag, so both show methods do nothing while a dialog with this
	 * tag is already attached.
	 */
	public final static String TAG = "FileSelectDialogFragment";
	/**
	 * Key under which onResult stores the selected file list in the arguments; getSelected reads
	 * it back under the same key.
	 */
	public final static String ARG_SELECTED = "selected";
	private ListView listView;
	private View dialogView;
	private ExistingFileList fileAdapter;
    /**
     * Files already in the room, loaded from the arguments in onCreateDialog; while it is null,
     * hasFileNamed reports no duplicates.
     */
    ArrayList<FileInfoN> existingFiles;
	
    public FileSelectDialogFragment() {
    	super();
    }
    public FileSelectDialogFragment(DialogResultListener listener) {
    	super(listener);
    }
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Clears the application's shared selected-file name each time the fragment is created.
	    Utils.mApps.selectedFile = "";
	}

	/**
	 * Looks views up inside the inflated dialog layout, so it works only after onCreateDialog has
	 * set dialogView.
	 */
	public View findViewById(int id){
		return dialogView.findViewById(id);
	}
	
    /**
     * Returns true as soon as an existing file has an equal name; the fileHash argument is not
     * consulted. Example: with existing files named a.pdf and b.doc, asking for b.doc returns true
     * and asking for c.txt returns false.
     */
    private boolean hasFileNamed(String name,String fileHash)
    {
    	boolean result = false;
    	if (existingFiles != null) {
    		// ファイル名で比較
    		for (int idx=0; idx<existingFiles.size(); idx++)
    		{
    			if (existingFiles.get(idx).name.equals(name)) {
    			   	result = true;
            		break;
    			}
    		}
    	}
    	return result;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		Bundle args = getArguments();
		
		ArrayList<FileInfoN> files = ArgUtils.getFiles(args);
		boolean selectedChoices[] = ArgUtils.getSelectedChoices(args);
        // This is the number of files already present; the adapter stores it as existingCount.
        int selectedCount = ArgUtils.getExistsFileCount(args);
        
        existingFiles = ArgUtils.getExistsFiles(args);
        

		// Both buttons route to this fragment's onClick, which produces a result only for the
		// positive button.
		AlertDialog dialog = createDialog();
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
				activity.getString(R.string.cancel), this);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, 
				activity.getString(R.string.select), this);

        LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated without a parent; dialog.setView attaches it to the dialog.
		dialogView = inflater.inflate(R.layout.dlg_file_select, null);
		
		listView = (ListView)findViewById(android.R.id.list);
		// The array keeps the list order, so position i in the adapter matches index i of
		// selectedChoices.
		fileAdapter = new ExistingFileList(inflater,
		     files.toArray(new FileInfoN[files.size()]), 
		     selectedChoices,
		     selectedCount);
		listView.setAdapter(fileAdapter );
		listView.setOnItemClickListener(fileAdapter);

		dialog.setView(dialogView);
		
		return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
    @Override
    public void onStart() {
        super.onStart();
    }
	/**
	 * Returns the list that onResult stored under ARG_SELECTED; the cast is unchecked.
	 */
	public static ArrayList<FileInfoN> getSelected(Bundle savedInstanceState) {
		return (ArrayList<FileInfoN>)
				savedInstanceState.getSerializable(ARG_SELECTED);
	}
	
	/**
	 * This overload puts only the title and request code into the arguments, with no file list,
	 * choice array or existing files.
	 */
	public static void show(
			DialogFragmentActivity activity,
			int requestCode,
            DialogResultListener listener
	) {
		DialogFragmentHelper prevFragment =
			(DialogFragmentHelper)activity.getSupportFragmentManager()
		      .findFragmentByTag(TAG);
		if (prevFragment == null) {
			
			Bundle args = createArguments(
					activity.getString(R.string.file_select),
					null,
					requestCode);
			
            FileSelectDialogFragment dialog = 
            		new FileSelectDialogFragment(listener);
			show(activity, dialog, args, TAG);
		}
	}
	
	public static void show(
			FragmentActivity activity,
			int requestCode,
			ArrayList<FileInfoN> files,
			boolean selectedChoices[],
			int selectedCount,
			ArrayList<FileInfoN> exitsFiles,
            DialogResultListener listener
	) {
		DialogFragmentHelper prevFragment =
			(DialogFragmentHelper)activity.getSupportFragmentManager()
		      .findFragmentByTag(TAG);
		if (prevFragment == null) {
			
			Bundle args = createArguments(
					activity.getString(R.string.file_select),
					null,
					requestCode);
			
	        // These four values are the ones that onCreateDialog and onResult read back through
	        // ArgUtils.
	        ArgUtils.putFiles(args,files);
	        ArgUtils.putSelectedChoices(args,selectedChoices);
            ArgUtils.putExistsFileCount(args,selectedCount);
            ArgUtils.putExistsFiles(args,exitsFiles);
            
            FileSelectDialogFragment dialog = 
            		new FileSelectDialogFragment(listener);
			show(activity, dialog, args, TAG);
		}
	}
	@Override
	protected void onResult(int buttonPressed) {
	    // Collects the files whose index is true in the choice array. Example: with choices
	    // [false, true, true], files 1 and 2 are returned. The list is written twice, under
	    // ARG_SELECTED and through ArgUtils.putSelectedFiles, before super delivers the result.
	    Bundle bundle =  getArguments();
	    
	    ArrayList<FileInfoN> files = ArgUtils.getFiles(bundle); 
	    ArrayList<FileInfoN> selectedFiles = new ArrayList<FileInfoN>(); 
	    boolean selected[] =  ArgUtils.getSelectedChoices(bundle);
	    
	    for (int i=0; i<selected.length; i++) {
	    	if (selected[i]) {
	    		selectedFiles.add(files.get(i));
	    	}
	    }
	    bundle.putSerializable(ARG_SELECTED, selectedFiles); 
	    
	    ArgUtils.putSelectedFiles( bundle, selectedFiles);
		super.onResult(buttonPressed);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The base class handles the click first; a negative click gets no further handling here.
		super.onClick(dialog, which);
		
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			onResult(AlertDialog.BUTTON_POSITIVE);
			break;
		}
	}

	/**
	 * Adapter over the candidate array that also handles row taps, checking the limits and keeping
	 * a count of rows toggled during this dialog.
	 */
	private class ExistingFileList extends BaseAdapter implements AdapterView.OnItemClickListener {
		/**
		 * Shared empty array, so fileItems is never null and getCount returns 0 when no items are
		 * given.
		 */
		private final FileInfoN[] emptyItems = new FileInfoN[0];
		private FileInfoN[] fileItems;
		private final LayoutInflater inflater;
        private Context context;
		private final boolean[] selectedChoices;
		/**
		 * selectedCount starts at 0 even if the choice array already holds true entries; only
		 * toggles made in onItemClick change it.
		 */
		private int existingCount = 0;
		int selectedCount = 0;

		public ExistingFileList(
				LayoutInflater inflater,
				FileInfoN[] items,
				boolean[] selectedChoices,
				int count) {
			this.inflater = inflater;
            this.context = Utils.mApps;
			this.selectedChoices = selectedChoices;
			setItems(items);
			existingCount = count;
		}
		public void setItems(FileInfoN[] items) {
			if (items != null) {
				fileItems = items;
			} else {
				fileItems = emptyItems;
			}
			
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fileItems.length;
		}

		@Override
		public Object getItem(int position) {
			return fileItems[position];
		}

		@Override
		public long getItemId(int position) {
			// ToDO: 変更が必要
			return fileItems[position].hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileItemView row;
			// Recycled rows are reused, and every call re-initialises the row with its item and
			// checked state.
			if (convertView == null) {
                row = new FileItemView(context,inflater,null);
			} else {
				row = (FileItemView)convertView;
			}
			row.init(
					(FileInfoN)
					getItem(position),
					selectedChoices[position]
					);
			
			return row;
			
		}
		@Override
		public void onItemClick(
			AdapterView<?> parent, 
			View view,
			int position, 
			long id) {
			
			// The checks run in a fixed order: size limit, then duplicate name, then count limit.
			// Only when all three pass is the row toggled. Example: with maxFileCount 5,
			// existingCount 3 and selectedCount 2, checking another row is refused. Unchecking a
			// checked row is still allowed, because the count test applies only to unchecked rows.
			FileInfoN item = (FileInfoN)getItem(position);
			String extension = Utils.getExtension(item.absoluteFile).toUpperCase();
			String msg = Utils.getString(R.string.alert_can_use_files_max);
			final int maxFileSize = Utils.mApps.getMaxFileSize(item.fileType);
			final int maxFileCount = Utils.mApps.getMaxRoomFiles();
			
            // The formatted text, holding the extension and the readable size limit, is shown only
            // when the size check fails.
            msg = String.format(msg, extension, Utils.humanReadableByteCount(maxFileSize, false));

			if (item.fileSize > maxFileSize) {
				Utils.ShowMessage(msg);
			} else if (hasFileNamed(item.name,item.fileHash)) {
				// 既にファイルのリストに存在する
				Utils.ShowMessage(Utils.getString(R.string.already_exists_in_room_file_list));
			} else if (selectedChoices[position] == false 
			        && (selectedCount + existingCount >= maxFileCount)) 
			{
				Utils.ShowMessage(String.format(
				        Utils.getString(R.string.alert_can_select_files_max), 
				        maxFileCount));
			} else {
				// The array, the counter and the tapped row's check mark are updated together, so
				// the counter stays equal to the number of toggles kept.
				selectedChoices[position] = !selectedChoices[position];
				if (selectedChoices[position]) {
					selectedCount++;
				} else {
					selectedCount--;
				}
				FileItemView row = (FileItemView)view;
				row.setChecked(selectedChoices[position]);
			}
			
		}
		
	}
	@Override
	public void onClick(View view) {
	}
}
