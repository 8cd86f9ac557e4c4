package com.zalleria.powwow.android.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * List adapter for rows of one layout. A row's child views named by getChildViewIds are looked up
 * once and kept on the row; while update(position, item) runs, textView(i) and setChecked(i, ..)
 * reach the i-th of them.
 */
public abstract class SingleTypeAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int layout;
	private final int[] childIds;
	private Object[] items = new Object[0];
	private View[] currentChildren;

	public SingleTypeAdapter(final LayoutInflater inflater, final int layoutResourceId) {
		this.inflater = inflater;
		this.layout = layoutResourceId;
		this.childIds = getChildViewIds();
	}

	/**
	 * Ids of the row's child views, in the order textView/setChecked index them.
	 */
	protected abstract int[] getChildViewIds();

	/**
	 * Fills the current row's child views from the item.
	 */
	protected abstract void update(int position, Object item);

	public void setItems(final Object[] items) {
		this.items = (items != null) ? items : new Object[0];
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(final int position) {
		return items[position];
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	protected TextView textView(final int childViewIndex) {
		return (TextView) currentChildren[childViewIndex];
	}

	protected void setChecked(final int childViewIndex, final boolean checked) {
		((Checkable) currentChildren[childViewIndex]).setChecked(checked);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
			View[] children = new View[childIds.length];
			for (int i = 0; i < childIds.length; i++) {
				children[i] = convertView.findViewById(childIds[i]);
			}
			convertView.setTag(children);
		}
		currentChildren = (View[]) convertView.getTag();
		update(position, getItem(position));
		return convertView;
	}
}
