/*
 * Shows the device's external images as a checkable thumbnail grid in a dialog and, on the
 * positive button, writes the checked images into one PDF. onCreateDialog builds the dialog,
 * shares the thumbs list with the adapter, sizes a bitmap cache and starts ImageListLoader, which
 * queries MediaStore off the UI thread and appends its rows to thumbs when done. Each grid cell
 * asks loadImage for its thumbnail, which comes from the cache or from an ImageLoaderTask tied to
 * the ImageView through its tag. onItemClick toggles checks up to the app's maximum, and savePdf
 * turns the checked entries into a PDF under the app home path and records it in app.fileList.
 */
package com.zalleria.powwow.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.support.v4.util.LruCache;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageSelectDialogFragment extends DialogFragmentHelper implements View.OnClickListener,  android.widget.AdapterView.OnItemClickListener {
	public final static String TAG = "ImageSelectDialogFragment";
	public final static String ARG_SELECTED = "selected";

	/**
	 * Created in the loader's onPreExecute, then removed and set back to null in finishLoading.
	 */
	private ProgressBar progressBar;
	private GridView gridView;
	private ViewGroup container;
	/**
	 * The same list instance is held by the adapter as its items and read by savePdf for checked
	 * entries; it is only appended to on the UI thread in finishLoading.
	 */
	private ArrayList<ThumbImageInfo> thumbs;
	private ThumbAdapter adapter;
	private GlobalApps app;

	/**
	 * An LRU cache of thumbnails keyed by the image id as a decimal string, measured in bytes
	 * rather than entry count.
	 */
	public static class ImageCache extends LruCache<String, Bitmap> {

		public ImageCache(int maxSize) {
			super(maxSize);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		@Override
		protected int sizeOf(String key, Bitmap value) {
			int size;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1) {
				size = value.getByteCount();
			}
			else {
				size = value.getRowBytes() * value.getHeight();
			}
			return size;
		}
	}	

	/**
	 * Reads the MediaStore image list in the background; rows are collected in loaded and copied
	 * into thumbs only on the UI thread, so the adapter's list never changes while the query runs.
	 */
	private class ImageListLoader extends AsyncTask<Object , Integer, Long> {
		private final ArrayList<ThumbImageInfo> loaded = new ArrayList<ThumbImageInfo>();
		@Override
		protected Long doInBackground(Object... params) {
			return loadImages( (String[] ) params );
		}
		@Override
		protected void onPostExecute(Long result) {
			finishLoading( result );
		}
		@Override
		protected void onProgressUpdate( Integer... progress) {
			updateProgress(progress);
		}
		@Override
		protected void onPreExecute() {
			// Builds a spinner once per load and lays it out by hand, centred in the container;
			// e.g. a 400 by 600 container and a 48 by 48 bar give bounds 176, 276, 224, 324.
			if(progressBar == null) {
				int containerWidth = container.getWidth();
				int containerHeight = container.getHeight();
				progressBar = new ProgressBar(Utils.mApps);
				progressBar.setIndeterminate(true);
				progressBar.setBackgroundResource(R.drawable.busy);
				container.addView(progressBar);
				if(progressBar != null) {
					int width = progressBar.getMeasuredWidth();
					int height = progressBar.getMeasuredHeight();

					// center the progress bar inside the container
					progressBar.layout((containerWidth - width) / 2,
							(containerHeight - height) / 2,
							(containerWidth + width) / 2,
							(containerHeight + height) / 2);
				}
			}
			super.onPreExecute();
		}
		protected Long loadImages( String... last ) {
			return queryImageList( );
		}
		/**
		 * Runs on the UI thread after the query, so adding to thumbs and notifying the adapter
		 * here is what makes the grid show the images.
		 */
		protected void finishLoading( Long result ) {
			thumbs.addAll(loaded);
			refreshAdapter( );
			if(progressBar != null) {
				container.removeView(progressBar);
				progressBar = null;
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		protected void updateProgress(Integer... progress) {
			progressBar.setProgress(progress[0]);
		}

		/**
		 * Queries _ID and DATA of every external image, newest first by DATE_ADDED, and publishes
		 * a running count after each row; a null or empty cursor yields 0 and no items. Every item
		 * starts unchecked.
		 */
		private long queryImageList() {
			long  counter = 0;
			ContentResolver propertyResolver = Utils.mApps.getContentResolver();
			String[] columns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
			String rule = null;
			Cursor cursor = propertyResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,columns,rule,null,MediaStore.Images.Media.DATE_ADDED + " desc ");

			if(cursor != null && cursor.getCount() > 0) {
				int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

				while (cursor.moveToNext()) {
					ThumbImageInfo item = new ThumbImageInfo();
					item.setId(cursor.getLong(idColumn));
					item.setData(cursor.getString(dataColumn));
					item.setCheckedState(false);
					loaded.add(item);
					publishProgress((int)++counter);
					Log.d("DoFindImageList()", item.getData());
				}
			}
			// The cursor is closed whether or not it had rows.
			if(cursor != null)
				cursor.close();
			return counter;
		}
	}

	public ImageSelectDialogFragment() {
		super();
	}

	public ImageSelectDialogFragment(DialogResultListener resultListener) {
		super(resultListener);
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Looks up views in the inflated dialog layout, so it only works after onCreateDialog has set
	 * container.
	 */
	public View findViewById(int id) {
		return container.findViewById(id);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity host = getActivity();

		// app is kept for savePdf, which reads its home path and writes its fileList.
		app = (GlobalApps)getActivity().getApplicationContext();
    	AlertDialog dialog = createDialog();
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, host.getString(R.string.cancel), this);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, host.getString(R.string.select), this);
	
		// thumbs must exist before the adapter is built, since the adapter holds this same list
		// rather than a copy.
		container = (ViewGroup)host.getLayoutInflater().inflate(R.layout.image_list_view, null);
		thumbs = new ArrayList<ThumbImageInfo>();
		gridView = (GridView)findViewById(R.id.gvImageList);
		gridView.setOnItemClickListener(this);
		dialog.setView(container);
		adapter = new ThumbAdapter(this.getActivity(), R.layout.cell_image, thumbs);
		gridView.setAdapter(adapter);

		// The cache gets a fifteenth of the per-app memory class in bytes; e.g. a memory class of
		// 64 gives 67108864 / 15 = 4473924 bytes.
		ActivityManager am = (ActivityManager)Utils.mApps.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		final int maxSize =  memoryClass * 1024 * 1024;
		final int cacheSize = maxSize / 15;

		// The cache must exist before the loader starts, since getView calls loadImage, which
		// reads imageCache without a null check.
		imageCache = new ImageCache(cacheSize);
		// The images are read off the UI thread, and the list and grid are updated once loading ends.
		new ImageListLoader().execute( new String[0] );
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
	 * Reads the list stored under ARG_SELECTED; the cast is unchecked, so a list of another
	 * element type fails only when its elements are used.
	 */
	public static ArrayList<FileInfoN> getSelected(Bundle args) {
		return (ArrayList<FileInfoN>)args.getSerializable(ARG_SELECTED);
	}

	public static void show(DialogFragmentActivity activity, int requestCode, DialogResultListener listener) {
		// Does nothing when a fragment with this tag is already in the manager, so repeated calls
		// don't stack dialogs.
		DialogFragmentHelper dialogFragment = (DialogFragmentHelper)activity.getSupportFragmentManager().findFragmentByTag(ImageSelectDialogFragment.TAG);
		if(dialogFragment == null) {
				Bundle args = createArguments( activity.getString(R.string.file_select), null, requestCode );

			show(
							activity, 
							new ImageSelectDialogFragment(listener), 
							args, 
							ImageSelectDialogFragment.TAG
					);
		}
	}

	/**
	 * Like the other show, but also stores the given files and selection flags in the arguments.
	 */
	public static void show(SherlockFragmentActivity activity, int requestCode, ArrayList<FileInfoN> files, boolean[] selected, DialogResultListener listener) {
		DialogFragmentHelper dialogFragment = (DialogFragmentHelper)activity.getSupportFragmentManager().findFragmentByTag(ImageSelectDialogFragment.TAG);
		if(dialogFragment == null) {
				Bundle args = createArguments( activity.getString(R.string.file_select), null, requestCode );
				ArgUtils.putFiles(args, files);
				ArgUtils.putSelectedChoices(args, selected);
			
				show(
						activity, 
						new ImageSelectDialogFragment(listener), 
						args, 
						ImageSelectDialogFragment.TAG
				);
		}
	}

	@Override
	protected void onResult(int which) {

		// The PDF is written first so app.fileList already holds the result when the base class
		// handles it.
		savePdf();

		super.onResult(which);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Only the positive button leads to onResult and the PDF; the negative button gets just
		// the base handling.
		switch(which) {
		case DialogInterface.BUTTON_POSITIVE:
				onResult(DialogInterface.BUTTON_POSITIVE);
			break;
		}
	}

	@Override
	public void onClick(View view) {
	}

	private void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View root, int position, long id) {
		ThumbAdapter adapter = (ThumbAdapter)parent.getAdapter();
		ThumbImageInfo thumbImage = (ThumbImageInfo)adapter.getItem(position);
		boolean	chk = thumbImage.getCheckedState();
		int selectedCount = 0;

		// only count the current selection when another image is about to be checked
		if (!chk) {
			for(int i = 0 ; i < adapter.getCount(); i++) {
				if(((ThumbImageInfo)adapter.getItem(i)).getCheckedState()) {
					selectedCount++;
				}
			}
		}

		// When unchecking, selectedCount stays 0, so that toggle is always allowed; e.g. with a
		// maximum of 5 and 5 checked, checking a sixth counts 5, fails 5 < 5 and shows the alert
		// instead.
		if( selectedCount < Utils.mApps.maxImageFileCount()) {
			thumbImage.setCheckedState(!chk);
			thumbs.set(position, thumbImage);
			// The checkbox of the clicked cell is set directly through its ViewHolder tag instead
			// of refreshing the whole adapter.
			ViewHolder viewHolder = (ViewHolder)root.getTag();

			if (thumbs.get(position).getCheckedState()) {
				viewHolder.checkBox.setChecked(true);
			} else {
				viewHolder.checkBox.setChecked(false);
			}
		} else {
			Utils.ShowMessage( 
				String.format(
					Utils.getString(R.string.alert_can_select_files_max),
					Utils.mApps.maxImageFileCount()
				)
			);
		}
	}

	/**
	 * Holds a cell's views in the cell's tag so getView need not look them up again; position is
	 * written only when the cell is first inflated.
	 */
	static class ViewHolder {
        ImageView		thumb;
        CheckBox 		checkBox;
		int 			position;
    }

	private class ThumbAdapter extends BaseAdapter {
        private LayoutInflater 			inflater;
        private Context 				context;
        private int 					layoutRes;
        private ArrayList<ThumbImageInfo>	items;
         
	    public ThumbAdapter(Context context, int layoutRes, ArrayList<ThumbImageInfo> items) {
	            this.context = context;
	            this.layoutRes = layoutRes;
	            this.items = items;
	            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    
	    @Override    
	    public int getCount() {
	            return items.size();
        }
        
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Ids are the list positions, not the MediaStore ids.
            return position;
        }
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;    
            ViewHolder viewHolder = null;
            
            // A recycled cell keeps its ViewHolder, so only new cells are inflated and tagged.
            if (v == null) {
                v = inflater.inflate(layoutRes, parent, false);
                
                ViewHolder holder = new ViewHolder();
				holder.thumb = (ImageView)v.findViewById(R.id.ivImage);
				holder.checkBox = (CheckBox)v.findViewById(R.id.chkImage);
				holder.position = position;
                v.setTag(holder);
            }
            
			AQuery aq = new AQuery(v);
			aq.hardwareAccelerated11();

            viewHolder = (ViewHolder)v.getTag();
            // The checkbox is reset from the item on every bind, since a recycled cell still shows
            // the previous item's state.
            if (items.get(position).getCheckedState()) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
            
			// A failure while starting one thumbnail is printed and the cell is still returned, so
			// the grid keeps drawing.
			try {
				BitmapAjaxCallback baj = new BitmapAjaxCallback();
				baj.anchor(1.0f);
				long id = items.get(position).getId();
				loadImage(viewHolder.thumb, id, null);
			} catch(Exception e) {
				e.printStackTrace();
			}

            return v;
        }
    
	}   

	/**
	 * Fetches a micro thumbnail by MediaStore id in the background and caches it; the ImageView's
	 * tag points to the task that currently owns the view.
	 */
	public class ImageLoaderTask extends AsyncTask<Long, Void, Bitmap> {
		private ImageView imageView;
		private ProgressBar progress;
		public ImageLoaderTask(ImageView imageView, ProgressBar progress) {
			this.imageView = imageView;
			this.progress = progress;
		}
		@Override
		protected void onPreExecute() {
			if(imageView != null) {
				imageView.setTag(this);
				imageView.setImageBitmap(null);
			}
		}
		@Override
		protected Bitmap doInBackground(Long... params) {
			long id = (long)params[0];
			// May return null, in which case nothing is cached and the view is left blank.
			Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(Utils.mApps.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND , null);
			if(thumb != null) {
				imageCache.put(new StringBuilder().append(id).toString(), thumb);
			}
			return thumb;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if(progress != null) {
				progress.setVisibility(View.GONE);
			}
			// only update the view if it has not been reused for another image
			if(imageView != null && imageView.getTag() == this) {
				if(result != null) {
					imageView.setImageBitmap(null);
					imageView.setImageBitmap(result);
				}
				// Clearing the tag after delivery means a later loadImage on this view finds no
				// task to cancel.
				imageView.setTag(null);
			}
		}
	}

	/**
	 * Created in onCreateDialog; loadImage and ImageLoaderTask both use it.
	 */
	private ImageCache imageCache;
	
	/**
	 * Serves the thumbnail from the cache at once if present, otherwise starts an ImageLoaderTask;
	 * a task still tagged on the view is cancelled first so a recycled cell does not get the old
	 * image.
	 */
	public void loadImage(ImageView view, long id, ProgressBar progress) {
		if(view != null) {
			Object oldTask = view.getTag();
			// cancel(false) lets a running query finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, and the tag check there is a second guard.
			if(oldTask != null && oldTask instanceof ImageLoaderTask) {
				((ImageLoaderTask)oldTask).cancel(false);
			}
		}
		
		Bitmap bitmap = null;
		bitmap = imageCache.get(new StringBuilder().append(id).toString());
		
		if(bitmap != null) {
			if(view != null) {
				view.setImageBitmap(null);
				view.setImageBitmap(bitmap);
				if(progress != null) {
					progress.setVisibility(View.GONE);	
				}
			}
		} else {
			ImageLoaderTask task = new ImageLoaderTask(view, progress);
			if(view != null) {
				// The view is blanked and tagged before the task starts so onPostExecute can tell
				// whether it still owns the view.
				view.setImageBitmap(null);
				view.setTag(task);
			}
			task.execute(id);
		}
	}

	/**
	 * Sets an action mode's subtitle from the grid's checked item count.
	 */
	public class MultiChoiceModeListener implements
			AbsListView.MultiChoiceModeListener {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle("Select Items");
			mode.setSubtitle("One item selected");
			return true;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			int selectCount = gridView.getCheckedItemCount();
			// E.g. three checked items give "3 items selected"; exactly one uses the singular
			// text.
			switch (selectCount) {
			case 1:
				mode.setSubtitle("One item selected");
				break;
			default:
				mode.setSubtitle("" + selectCount + " items selected");
				break;
			}
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
	}

	/**
	 * Writes every checked image, in list order, as one page of a new PDF named by the current
	 * time in milliseconds under app.HOME_PATH, then resets app.fileList.
	 */
	private void savePdf() {
		Document document = null;
		PdfWriter writer = null;
		FileOutputStream out = null;
		boolean saved = false;

		document = new Document();
		long time = System.currentTimeMillis();
		String pdfPath = app.HOME_PATH + "/" + time + ".pdf";
		try {
			Image	image;
			int imgCount = 0;
			// one page per checked image, sized to the image
			for(int i=0; i<thumbs.size(); i++) {
				ThumbImageInfo thumb = thumbs.get(i);
				if(thumb.getCheckedState()==true){
					image = Image.getInstance(thumb.getData());
					Log.d("1234", "name:" + thumb.getData());

					float width = image.getWidth();
					float height = image.getHeight();
					// The output file, writer and open document are created only at the first
					// checked image, so with nothing checked no file is made and writer stays
					// null.
					if(imgCount==0){
						out = new FileOutputStream(pdfPath);
						writer = PdfWriter.getInstance(document, out);
						// The page size is set before open or newPage because it applies to the
						// page that starts next, making each page the size of its image.
						document.setPageSize(new Rectangle(width, height));
						document.open();
					} else{
						document.setPageSize(new Rectangle(width, height));
						document.newPage();
					}

					// Placing the image at 0, 0 on a page of its own size makes it cover the page.
					image.setAbsolutePosition(0, 0);
					document.add(image);
					document.newPage();
					imgCount++;
				}
			}
			document.close();
			if(writer != null)
				writer.close();
			// saved is true only when the writer was created, meaning a checked image was read,
			// and the close calls above did not throw.
			saved = writer != null;

		} catch (Exception e) {
			Log.d("1234", "error!!" + e.toString());
		} finally {
			// This cleanup runs on success and failure alike, closing the document if still open
			// and the output stream if it was made.
			try {
				if(document.isOpen())
					document.close();
			} catch (Exception e) {
				Log.d("1234", "error!!" + e.toString());
			}
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.d("1234", "error!!" + e.toString());
				}
			}
		}

		// This runs after the try block whatever happened inside it. fileList is reset, and holds
		// just the new PDF path only when the PDF was written.
		if(app.fileList == null){
			app.fileList = new ArrayList<FileInfoN> ();
		}
		app.fileList.clear();
		if(saved) {
			FileInfoN f = new FileInfoN(2, time+".pdf", "", "", pdfPath);
			app.fileList.add(f);
		}
	}

}
