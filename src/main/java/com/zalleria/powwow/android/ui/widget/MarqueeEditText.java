/*
 * EditText that selects itself in every constructor; a TextView runs marquee scrolling only while
 * it is selected or focused, so marquee text scrolls without focus.
 */
package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MarqueeEditText extends EditText { 
	
	public MarqueeEditText(Context context) { 
		super(context); 
		checkEditMode(); 
		enableMarquee();
	} 
	
	public MarqueeEditText(Context context, AttributeSet attrs)  { 
		super(context,attrs);  
		checkEditMode(); 
		enableMarquee();
	} 
	
	public MarqueeEditText(Context context, AttributeSet attrs, int defStyle)  { 
		super(context,attrs,defStyle);
		checkEditMode(); 
		enableMarquee();
	}     
	
	/**
	 * Selection is all the marquee needs; focus is left untouched.
	 */
	private void enableMarquee() {
		this.setSelected(true);
	}

    private void checkEditMode() {
        isInEditMode();
    }
}
