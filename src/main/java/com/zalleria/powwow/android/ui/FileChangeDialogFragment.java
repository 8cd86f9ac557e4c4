/*
 * Lets the user pick one file from the PDF manager's room file list in a dialog with Cancel and
 * Select buttons. show adds the fragment only when none with the same tag exists. onCreateDialog
 * inflates the list layout, and 50 ms later it attaches a FileListAdapter that starts on the file
 * number held by Utils.mApps and tracks the tapped row. Select writes the adapter's position into
 * the fragment arguments through ArgUtils, then passes the result to the helper's onResult.
 * Pausing always dismisses the dialog.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.models.RoomFileList;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.ImageProviderForMuPdf;
import com.zalleria.powwow.android.util.Utils;

public class FileChangeDialogFragment extends  DialogFragmentHelper implements View.OnClickListener {

    public final int LoadingUser = 100;

	String path = "";
	public static final String TAG = "FileChangeDialogFragment";

	public static final String ARG_SELECTED = "selected";
    private FileListAdapter adapter ;
    public ListView popuplist;
	View contentView;
	public GlobalApps mApps;
	
    /**
     * Looks up views in the inflated dialog content, so it works only after onCreateDialog has set
     * contentView.
     */
    public View findViewById(int id)
    {
    	return contentView.findViewById(id);
    }
    
    private PDFManager docManager;
    
    public FileChangeDialogFragment() {
        super();
    }
    
    public FileChangeDialogFragment(DialogResultListener listener, PDFManager docManager) {
        super(listener);
        this.docManager = docManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// A fragment built with the no-argument constructor has no PDF manager and so no file
    	// list; it dismisses itself and returns no dialog.
    	if (docManager == null)
    	{
    		dismiss();
    		return null;
    	}
    	
        final FragmentActivity activity = getActivity();
        final RoomFileList files = docManager.fileList;

        mApps = (GlobalApps)getActivity().getApplicationContext();

        AlertDialog dialog = createDialog();
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), this);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.select), this);

        final LayoutInflater inflater = activity.getLayoutInflater();
		contentView = inflater.inflate(R.layout.dlg_file_select, null);
		contentView.findViewById(R.id.layDesc).setVisibility(View.GONE);
		// The list view and adapter are attached 50 ms after the dialog is created, not
		// immediately.
		contentView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				popuplist = (ListView) findViewById(android.R.id.list);
				adapter = new FileListAdapter(inflater, files);
				popuplist.setAdapter(adapter);
				popuplist.setOnItemClickListener(adapter);
			}
		}, 50);
		
		dialog.setView(contentView);
        
        return dialog;
    }

    /**
     * Does nothing if a fragment tagged TAG is already attached, so repeated calls never stack two
     * dialogs.
     */
    public static void show(final  FragmentActivity activity, int requestCode,  DialogResultListener listener, PDFManager docManager) {
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragmentHelper helper = (DialogFragmentHelper) fm.findFragmentByTag(TAG);
        if (helper == null) {
            // requestCode goes only into the arguments. The adapter takes its initial selection
            // from Utils.mApps.getFileNo().
            Bundle args = DialogFragmentHelper.createArguments(activity.getString(R.string.file_select), null, requestCode);
            show(activity, new FileChangeDialogFragment(listener, docManager), args, TAG);
        }
    }
    
    @Override
    protected void onResult(int which) {
    	// The stored value is the adapter's selected row, which is the starting file number unless
    	// the user tapped another row.
    	ArgUtils.putSelectedFileNo(getArguments(), adapter.getSelectedPostion());
        super.onResult(which);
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
     * Dismissing on every pause closes the dialog whenever the host activity pauses, for example
     * when another activity comes to the front.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @Override
	public void onStop() {
		super.onStop();
	   
	}
 
    /**
     * The helper's onClick runs first for both buttons; only Select then calls onResult, which
     * records the chosen position.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
        	break;
        case DialogInterface.BUTTON_POSITIVE:
        	onResult(DialogInterface.BUTTON_POSITIVE);
        	break;
        }
    }

	@Override
	public void onClick(View v) {
	}
    
    /**
     * Keeps one selected flag per file, which getView uses for row backgrounds, plus the selected
     * position and the last tapped position.
     */
    private static class FileListAdapter extends BaseAdapter
    	implements AdapterView.OnItemClickListener
	{
        private final boolean[] selected;
        private final LayoutInflater inflater;
		public RoomFileList files;
		private int selectedPosition = -1;
		private int lastPosition = -1;
		
		public FileListAdapter(LayoutInflater inflater, RoomFileList files) {
	        this.inflater = inflater;
	        this.files = files;
	    	// The starting file number must be a valid index into the list, or the array write
	    	// below throws ArrayIndexOutOfBoundsException. All three fields start on that same
	    	// row.
	    	this.selected = new boolean[files.size()];
	    	selected[Utils.mApps.getFileNo()] = true;
	    	lastPosition = Utils.mApps.getFileNo();
			selectedPosition = Utils.mApps.getFileNo();			
		}
		
		/**
		 * Recolors a row directly only while it is on screen: with first visible position 3,
		 * position 5 maps to child 2. Rows off screen take their color from selected[] when
		 * getView binds them.
		 */
		private void highlightItem(AdapterView<?> parent, int position, boolean bSelected)
		{
            int firstPosition = parent.getFirstVisiblePosition();
            final int wantedChild = position - firstPosition;
            if (wantedChild < 0 || wantedChild >= parent.getChildCount()) {
                // the item is not displayed on screen
                return;
            }
            View wantedView = parent.getChildAt(wantedChild);
            if (wantedView == null)
            {
            	return;
            }
            if (bSelected)
            	wantedView.setBackgroundResource(R.color.background_selected3);	
            else
            	wantedView.setBackgroundResource(R.color.background3);
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Clearing every flag first means flipping the tapped one always sets it true, leaving
			// exactly one row selected.
			for(int i = 0; i < getCount(); i++)
				selected[i] = false;
			selected[position] = !selected[position];
			selectedPosition = position;
			
			// The new row is highlighted before the previous one is reset, and lastPosition then
			// moves on so the next tap knows which row to clear.
			highlightItem(parent, position, true);
			highlightItem(parent, lastPosition, false);

			lastPosition = position;
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return files.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Entries are cast to FileInfoN, so the list must hold only that type.
			final FileInfoN item = (FileInfoN) getItem(position);

			ViewHolder holder;
			// Recycled rows reuse the ViewHolder kept in their tag, which avoids repeating the
			// findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.cell_file_change_list, null);
				holder.rootView = (LinearLayout) convertView.findViewById(R.id.root);
				holder.txtFileName = (TextView) convertView.findViewById(R.id.txt_filename);
				holder.txtSize = (TextView) convertView.findViewById(R.id.txt_size);
				holder.imageView = (ImageView) convertView.findViewById(R.id.img_filetype);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The background is set on every bind because a recycled row may still carry the color
			// of the row it showed before.
			if (selected[position])
				holder.rootView.setBackgroundResource(R.color.background_selected3);	
			else
				holder.rootView.setBackgroundResource(R.color.background3);	
			
			holder.txtFileName.setText(item.name);
			holder.txtSize.setText(item.info);
			
			// Loads the thumbnail for the file's absolute path into the row's image view through
			// the MuPDF image provider.
			ImageProviderForMuPdf.getInstance(Utils.mApps).loadImage(holder.imageView, item.absoluteFile, null);
			
			return convertView;
		}
		
		public int getSelectedPostion() {
			return selectedPosition;
		}

		class ViewHolder {
			public LinearLayout rootView;
			public ImageView imageView;
			public TextView txtFileName;
			public TextView txtSize;
		}
    }
	
}
