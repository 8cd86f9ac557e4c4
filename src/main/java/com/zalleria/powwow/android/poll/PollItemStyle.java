package com.zalleria.powwow.android.poll;

/**
 * itemSize = columnWidth + spacing, e.g. 40 + 4 = 44 dp. A grid cell (cellWidth) is one item plus
 * its spacing; the item's circle is columnWidth wide and its text is textSizeSp sp.
 */
class PollItemStyle {
	float columnWidth;
	float spacing;
	float textSizeSp;
	float itemSize;
	float cellWidth;
	float circleSizeDp;
	float textSize;
	
	PollItemStyle(float columnWidth, float spacing, float textSizeSp) {
		this.columnWidth = columnWidth;
		this.spacing = spacing;
		this.textSizeSp = textSizeSp;
		this.itemSize = columnWidth + spacing;
		this.cellWidth = itemSize + spacing;
		this.circleSizeDp = columnWidth;
		this.textSize = textSizeSp;
	}
}
