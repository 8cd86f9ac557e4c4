/*
 * Shows ItemTask rows as recycled ItemTaskView instances and keeps per-row checked and
 * sequence-number state directly on each task. clear and addItem do not refresh the list, so
 * callers call notifyDataSetChanged after changing it. getView reuses a view and calls init with
 * false only when the view's tag already holds this task's mIdx and the parent width is unchanged;
 * otherwise it calls init with true and records the new width.
 */
package com.zalleria.powwow.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalleria.powwow.android.models.ItemTask;

import java.util.ArrayList;
import java.util.List;

public class ItemTaskListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Changed without a refresh; callers must call notifyDataSetChanged.
	 */
	private List<ItemTask> items = new ArrayList<ItemTask>();

	public ItemTaskListAdapter(Context context) {
		this.context = context;
	}

	public void clear() {
		items.clear();
	}

	public void addItem(ItemTask item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ItemTask getItem(int position) {
		ItemTask obj = items.get(position);

		if (obj == null) {
			Log.d("ERROR", position + "obj NULLLLLLLLLLLLLLLLLLLLLLLLLLLLLL");
		}

		return obj;
	}

	public int getSelNo(int position) {
		return items.get(position).selno;
	}

	/**
	 * Pre-decrements and returns the new value, e.g. a selno of 3 becomes and returns 2.
	 */
	public int decreaseSelNo(int position) {
		return --items.get(position).selno;
	}

	public long getSelectTaskIdx(int position) {
		return items.get(position).mIdx;
	}

	public void toggleChecked(int position) {
		items.get(position).isChecked = !items.get(position).isChecked;
	}

	public void setCheck(int position, boolean check) {
		items.get(position).isChecked = check;
	}

	public boolean isChecked(int position) {
		return items.get(position).isChecked;
	}

	@Override
	public long getItemId(int position) {
		// A position at or past the end returns -1 instead of throwing.
		return getCount() <= position ? -1 : items.get(position).mIdx;
	}

	public void unSelectAll() {
		for (ItemTask task : items) {
			task.isChecked = false;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.e("ItemTaskListAdapter", "notifyDataSetChanged");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.e("ItemTaskListAdapter", "getView : " + position);

		ItemTask item = getItem(position);

		ItemTaskView itemView;

		if (convertView == null) {
			itemView = new ItemTaskView(context, null);
			// A new view records the parent width so that later rebinds can detect a width change.
			itemView.parentWidth = parent.getWidth();
		} else {
			itemView = (ItemTaskView) convertView;
		}

		// a full re-init is needed unless the view already shows this task at the same width
		if (itemView.getTag() != null
				&& ((Long) itemView.getTag() == item.mIdx)
				&& itemView.parentWidth == parent.getWidth()) {
			// The tag holds mIdx as a Long and is unboxed for the comparison above.
			itemView.init(context, item, false);
			itemView.setTag(item.mIdx);
		} else {
			itemView.init(context, item, true);
			itemView.setTag(item.mIdx);
			itemView.parentWidth = parent.getWidth();
		}

		return itemView;
	}
	
}
