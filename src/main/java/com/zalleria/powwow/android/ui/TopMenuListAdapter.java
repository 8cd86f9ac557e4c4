/*
 * Backs a list of top menu rows with an in-memory list of TopMenuItem that is filled through clear
 * and addItem. Each row shows the item's title and icon.
 */
package com.zalleria.powwow.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.powwow.android.R;

import java.util.ArrayList;
import java.util.List;

public class TopMenuListAdapter extends BaseAdapter {
	private List<TopMenuItem> items = new ArrayList<TopMenuItem>();
	private Context context;
	
	public TopMenuListAdapter(Context context) {
		this.context = context;
	}
	
	public void clear() {
		items.clear();
	}
	
	public void addItem(TopMenuItem item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TopMenuItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A position past the end gives -1 instead of throwing; e.g. with three items, position 3
		// yields -1.
		return position >= getCount() ? -1 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// A recycled row is reused and only a missing row is inflated; either way the title and
    	// icon are set again, so a reused row never keeps old content.
    	if (convertView == null)
    		convertView = inflater.inflate(R.layout.anew_cell_top_menu, null);
		
		TopMenuItem item = this.getItem(position);
		TextView folerName = (TextView)convertView.findViewById(R.id.folername);
		ImageView folerIcon = (ImageView)convertView.findViewById(R.id.folderico);
				
		folerName.setText(item.mTitle);
		folerIcon.setImageResource(item.mImgResId);
		
		return convertView;
	}

}
