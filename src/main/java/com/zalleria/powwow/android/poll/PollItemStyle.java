package com.zalleria.powwow.android.poll;

/**
 * itemSize = columnWidth + spacing, e.g. 40 + 4 = 44 dp.
 */
class PollItemStyle {
	float columnWidth;
	float spacing;
	float margin;
	float itemSize;
	
	PollItemStyle(float columnWidth, float spacing, float margin) {
		this.columnWidth = columnWidth;
		this.spacing = spacing;
		this.margin = margin;
		this.itemSize = columnWidth + spacing;
	}
}
