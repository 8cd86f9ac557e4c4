/*
 * Carries one file selection change: the item and its new selected state when one is known, its
 * category, and the values selectedCount and totalSelectedCount.
 */
package com.zalleria.powwow.android.events;

import com.zalleria.powwow.android.ui.SelectedItem;

public class FileSelectedItemChangedEvent {
	public SelectedItem selectedItem = null;
	public boolean isSelected;
	public int selectedCount;
	public int category;
	
	/**
	 * item must be non-null, because its category is read here.
	 */
	public FileSelectedItemChangedEvent(SelectedItem item, boolean isSelected, int selectedCount, int totalSelectedCount) {
		this.selectedItem = item;
		this.isSelected = isSelected;
		this.selectedCount = selectedCount;
		this.category = item.category;
		this.totalSelectedCount = totalSelectedCount;
	}

	/**
	 * Form without an item: selectedItem stays null and isSelected stays false, so readers must
	 * check selectedItem first.
	 */
	public FileSelectedItemChangedEvent(int selectedCount, int totalSelectedCount, int category) {
		this.selectedCount = selectedCount;
		this.category = category;
		this.totalSelectedCount = totalSelectedCount;
	}

	public int totalSelectedCount;
}
