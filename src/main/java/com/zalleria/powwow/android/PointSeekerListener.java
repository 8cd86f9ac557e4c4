/*
 * Manages a row of image views as a stepwise selector, where each added view has an off and an on
 * image resource. ShowCount hides the views past a limit, and setSelectImg returns the previous
 * selection to its off image and sets the new one to on. A touch release moves the selection and
 * calls ClickView with the owner object passed to the constructor.
 */
package com.zalleria.powwow.android;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalleria.powwow.android.ui.widget.BaseListenerEx;
import com.zalleria.powwow.android.ui.widget.ViewData;

import java.util.Vector;

public class PointSeekerListener extends BaseListenerEx implements View.OnTouchListener
{
	public 	    Vector<ViewData>    viewlist	= null;
	
	public	    int 		        selector 	= -1;
    public		Object		        mAct		= null;
    public      int         showmax             = 0;
    
    public PointSeekerListener(Object c){
        mAct = c;
        viewlist = new Vector<ViewData>();
    }
    
    public void addView(ImageView v, int off, int on){
        viewlist.add( new ViewData(v, off, on));
        v.setImageResource(off);
        v.setOnTouchListener(this);
    }
    
    public void ShowCount(int maxcount){
        // A count equal to or above the list size, or a negative one, is ignored, so after a
        // successful call at least one view stays hidden.
        if( maxcount >= viewlist.size() || maxcount < 0 ) return;
        
        for( int i = 0; i < maxcount; i++ ){
            viewlist.get(i).imageView.setVisibility(View.VISIBLE);
        }
        
        for( int i = maxcount; i < viewlist.size(); i++ ){
            viewlist.get(i).imageView.setVisibility(View.GONE);
        }
        
        showmax = maxcount;
    }
    
    public int getShowCount(){
        return showmax;
    }
    
    public void setOffImg(){      
        if( selector >= 0 && selector < viewlist.size() )
            viewlist.elementAt(selector).imageView.setImageResource(viewlist.elementAt(selector).off);
        
        selector = -1;
    }
    
	public void setSelectImg(int id){
	    if( selector >= 0 && selector < viewlist.size() )
	        viewlist.elementAt(selector).imageView.setImageResource(viewlist.elementAt(selector).off);
	    
	    // id is not range-checked, so an index outside the list throws; the previous selection is
	    // reset only when it is in range.
	    viewlist.elementAt(id).imageView.setImageResource(viewlist.elementAt(id).on);        
        selector = id;
	}
	
	public int  getSelectImg(){
	    return selector;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	    if( event.getAction() == MotionEvent.ACTION_DOWN )
		{
	    
		}
	    else if( event.getAction() == MotionEvent.ACTION_UP )
        {
            int id;
            // The loop stops at the first matching view that is not already selected; if none
            // matches, id ends at viewlist.size().
            for( id = 0; id < viewlist.size(); id++ ){
                if( viewlist.elementAt(id).imageView.getId() == v.getId()){
                    if( selector != id )
                        break;
                }               
            }
            
            // Move the selection only one step toward the touched view
            if( id > selector )         id = selector + 1;
            else if( id < selector )    id = selector - 1;
            // With selector at -1 and view 2 touched, id becomes 0; with selector 2 and view 0
            // touched, it becomes 1. Touching the selected view leaves id at the list size, which
            // counts as forward, so the selection advances one step, and this clamp keeps it
            // inside the list.
            if( id >= viewlist.size() ) id = viewlist.size() - 1;
            
            setSelectImg(id);
            ClickView( mAct, viewlist.elementAt(id).imageView);
        }
        
        // Returning true consumes every touch event on these views, including the down event,
        // which does nothing.
        return true;
	}


}
