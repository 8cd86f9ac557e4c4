/*
 * Shows the device's external images in a grid, newest first, and lets the user check them,
 * recording each choice in the shared SelectedItemsManager under the page index passed in as
 * "position". onActivityCreated builds the grid and its adapter over the thumbs list, then starts
 * an ImageListLoader that queries MediaStore off the main thread and swaps its results into thumbs
 * when done. A RefreshEventImages on the EventBus reruns that load. Taps go through onItemClick,
 * which checks the room-wide and per-image limits before toggling. The adapter then redraws each
 * cell from the manager's state rather than from the list's flag.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.androidquery.callback.BitmapAjaxCallback;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.events.RefreshEventImages;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.ImageProviderForGallery;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ImageSelectFragment extends ProgressFragment implements
		AdapterView.OnItemClickListener {
	public static final String TAG = "ImageSelectFragment";

	public static final String ARG_SELECTED = "selected";

	/**
	 * Cached child views of one grid cell, kept as the cell view's tag so recycled cells skip
	 * findViewById; position is the index at first inflation and is not updated when the cell is
	 * reused.
	 */
	static class ThumbViewHolder {
		CheckBox checkBox;
		ImageView image;
		ImageView cover;
		int position;
	}

	/**
	 * Backing list shared by reference with the adapter; the loader replaces its contents in
	 * place, so the adapter never needs a new list.
	 */
	private ArrayList<ThumbImageInfo> thumbs;
	private GridView gridView;
	private ThumbAdapter adapter;
	private ViewGroup contentView;
	/**
	 * Page index from the arguments, used as the key into SelectedItemsManager; not the same as
	 * the position parameters of onItemClick and getView.
	 */
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy; onEventMainThread is only delivered while
		// registered.
		EventBus.getDefault().register(this);
	}

	private View findChildView(int id) {
		return contentView.findViewById(id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setContentView(R.layout.image_list_view);
		setContentShown(true);
		contentView = (ViewGroup) getContentView();
		// Must exist before the adapter is built, since the adapter keeps this same list.
		thumbs = new ArrayList<ThumbImageInfo>();
		
		gridView = (GridView) findChildView(R.id.gvImageList);
		gridView.setOnItemClickListener(this);
		adapter = new ThumbAdapter(getActivity(), R.layout.cell_image, thumbs);
		gridView.setAdapter(adapter);

		Bundle args = getArguments();
		// Bundle.getInt yields 0 when the key is absent; the arguments themselves come from
		// newInstance.
		position = args.getInt("position");
		new ImageListLoader().execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<FileInfoN> getSelected(Bundle args) {
		return (ArrayList<FileInfoN>) args.getSerializable(ARG_SELECTED);	
	}
	
	/**
	 * The "position" key written here must match the one read in onActivityCreated.
	 */
	public static ImageSelectFragment newInstance(int position, ArrayList<FileInfoN> selectedItems, boolean[] selectedViewChoices, boolean isSelectionMode) {
		Bundle b = new Bundle();

		ImageSelectFragment f = new ImageSelectFragment();
		ArgUtils.putFiles(b, selectedItems);
		ArgUtils.putSelectedChoices(b, selectedViewChoices);
		b.putInt("position", position);
		ArgUtils.putIsSelectionMode(b, isSelectionMode);

		f.setArguments(b);

		return f;
	}

	private void refreshGrid() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final ThumbAdapter adapter = (ThumbAdapter) parent.getAdapter();
		ThumbImageInfo ele = (ThumbImageInfo) adapter.getItem(position);
		boolean select = ele.getCheckedState();
		int maxRoomFiles = Utils.mApps.getMaxRoomFiles();

		// Once selected plus added files reach the room limit, checking one more only shows the
		// message; unchecking still goes through.
		if (!select && SelectedItemsManager.getInstance().getCount()
				+ SelectedItemsManager.getInstance().getAddedFileCount() >= maxRoomFiles) {
			Utils.ShowMessage(String.format(
					Utils.getString(R.string.alert_can_select_files_max),
					maxRoomFiles));
		} else {
			// Only count the already checked images when a new one is being checked
			int count = 0;
			if (!select) {
				for (int i = 0; i < adapter.getCount(); i++) {
					ThumbImageInfo otherThumb = (ThumbImageInfo) adapter.getItem(i);
					if (otherThumb.getCheckedState()) {
						count++;
					}
				}
			}

			// Unchecking leaves count at 0, so it passes whenever the limit is above zero;
			// checking passes only while fewer cells are checked than the limit, e.g. with a limit
			// of 10 and 10 already checked, the tap shows the message instead.
			if (count < Utils.mApps.maxImageFileCount()) {
				// thumb and ele are the same object, since the adapter's list is thumbs. The
				// toggle on the next line must come first, because thumb.getCheckedState() is
				// what gets sent to the manager.
				ThumbImageInfo thumb = thumbs.get(position);
				ele.setCheckedState(!select);
				thumbs.set(position, ele);

				ThumbViewHolder holder = (ThumbViewHolder) view.getTag();
				SelectedItemsManager.getInstance().select(this.position,
						SelectedItemsManager.Type.IMAGE, thumb.getData(),
						thumb.getId(), thumb.getCheckedState());
				// select re-reads the state from the manager and overwrites thumb's flag, so the
				// cell shows what the manager actually recorded.
				adapter.select(holder, thumb);
			} else {
				Utils.ShowMessage(String.format(
						Utils.getString(R.string.alert_can_select_files_max),
						Utils.mApps.maxImageFileCount()));
			}
		}
	}

	private class ThumbAdapter extends BaseAdapter {
		private Context context;
		private int layoutRes;
		private ArrayList<ThumbImageInfo> items;
		private LayoutInflater inflater;

		public ThumbAdapter(Context context, int layoutRes,
				ArrayList<ThumbImageInfo> items) {
			this.context = context;
			this.layoutRes = layoutRes;
			this.items = items;

			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Ids are list indexes, so they change whenever a reload reorders thumbs.
			return index;
		}

		/**
		 * Takes the checked flag from the manager, keyed by this fragment's position and the image
		 * path, and shows the checkbox and cover overlay only when it is set. The loader's false
		 * default is therefore replaced on each draw.
		 */
		public void select(ThumbViewHolder holder, ThumbImageInfo ele) {
			boolean isSelected = SelectedItemsManager.getInstance().isSelected(
					ImageSelectFragment.this.position,
					SelectedItemsManager.Type.IMAGE, ele.getData());
			ele.setCheckedState(isSelected);
			if (ele.getCheckedState()) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.cover.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setVisibility(View.GONE);
				holder.cover.setVisibility(View.GONE);
				holder.checkBox.setChecked(false);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(layoutRes, parent, false);

				ThumbViewHolder holder = new ThumbViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.ivImage);
				holder.cover = (ImageView) convertView.findViewById(R.id.ivCover);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.chkImage);

				// Set only on inflation, so a recycled cell keeps the index it was first built
				// for.
				holder.position = position;
				convertView.setTag(holder);
			}

			ThumbViewHolder holder = (ThumbViewHolder) convertView.getTag();
			ThumbImageInfo ele = this.items.get(position);
			select(holder, ele);

			// A failure while loading the thumbnail is printed, and the cell is still returned
			// with its check state drawn.
			try {
				BitmapAjaxCallback bmcb = new BitmapAjaxCallback();
				bmcb.anchor(1.0f);

				long id = this.items.get(position).getId();
				ImageProviderForGallery.getInstance(Utils.mApps).loadImage(
						holder.image, id, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	@Override
	public int getTopMenu() {
		return 0;
	}

	@Override
	public int getSubMenu() {
		return 0;
	}

	public class MultiChoiceModeListener implements
			AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle("Select Items");
			mode.setSubtitle("One item selected");
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// The subtitle follows the grid's own checked count, e.g. 3 gives "3 items selected"
			// and 0 gives "0 items selected".
			int selectCount = gridView.getCheckedItemCount();
			switch (selectCount) {
			case 1:
				mode.setSubtitle("One item selected");
				break;
			default:
				mode.setSubtitle("" + selectCount + " items selected");
				break;
			}
		}
	}

    @Override
    public void onDestroy() {
    	System.gc();
		super.onDestroy();
    	
		EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread and starts a fresh load, whose results replace the current thumbs.
     */
    public void onEventMainThread(RefreshEventImages event) {
		new ImageListLoader().execute();
    }

    private class ImageListLoader extends AsyncTask<String, Integer, Long> {
		/**
		 * Stays null when the activity was gone during the query, in which case onLoadFinished
		 * keeps the old thumbs.
		 */
		private ArrayList<ThumbImageInfo> loaded;
		@Override
		protected void onPreExecute() {
			// Hides the content until onLoadFinished shows it again.
			setContentShown(false);
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... params) {
			return loadInBackground(params);
		}

		protected void onLoadProgress(Integer... progress) {
			
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onLoadProgress(values);
		}

		/**
		 * Runs on the main thread via onPostExecute, so thumbs is only changed there and not from
		 * the background thread.
		 */
		protected void onLoadFinished(Long result) {
			if (loaded != null) {
				thumbs.clear();
				thumbs.addAll(loaded);
			}
			refreshGrid();
			setContentShown(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Long result) {
			onLoadFinished(result);
		}

		protected Long loadInBackground(String... params) {
			return queryImages();
		}

		/**
		 * Reads _ID and DATA for every external image, newest DATE_ADDED first, into unchecked
		 * ThumbImageInfo entries and returns the row count. It returns 0 with loaded left null
		 * when detached, and 0 with an empty list when the cursor is null or empty.
		 */
		private long queryImages() {
			long count = 0;

			Activity activity = getActivity();
			if (activity != null) {
				loaded = new ArrayList<ThumbImageInfo>();
				ContentResolver cr = activity.getContentResolver();

				String[] projection = { MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA };
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String order = MediaStore.Images.Media.DATE_ADDED + " desc ";
				Cursor c = cr.query(uri, projection, null, null, order);
				if (c != null && c.getCount() > 0) {
					final int idColumn = c.getColumnIndex(projection[0]);
					final int dataColumn = c.getColumnIndex(projection[1]);

					while (c.moveToNext()) {
						ThumbImageInfo thumb = new ThumbImageInfo();
						thumb.setId(c.getLong(idColumn));
						thumb.setData(c.getString(dataColumn));
						thumb.setCheckedState(false);
						loaded.add(thumb);
						count++;
						// Reported per row, but onLoadProgress ignores it.
						publishProgress((int)count);
						Log.d("DoFindImageList()", thumb.getData());
					}
				}
				// Closes the cursor even when it returned no rows.
				if (c != null) {
					c.close();
				}
			}
			return count;
		}
    }
}
