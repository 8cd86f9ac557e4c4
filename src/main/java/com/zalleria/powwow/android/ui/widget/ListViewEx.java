/*
 * Tells single taps from double taps on list rows, on top of ListView item clicks.
 * setOnItemDoubleClickListener chains any existing item-click listener and installs a wrapper. The
 * wrapper records each tap and posts a delayed message 1, or posts message 2 at once when the same
 * row is tapped again within the double-tap timeout. tapHandler receives these messages and calls
 * the OnItemDoubleTapLister. Set a plain item-click listener before calling
 * setOnItemDoubleClickListener, because it is captured then; a later setOnItemClickListener
 * replaces the wrapper.
 */
package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

public class ListViewEx extends ListView{
	/**
	 * Time window in milliseconds in which a second tap on the same row counts as a double tap.
	 */
	private final static int		doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	private static String			logTag = "DoubleTapListView";
	private OnItemClickListener		userItemClickListener;
	
	/**
	 * True while a single-tap message is waiting in tapHandler for its timeout.
	 */
	private boolean			pendingTap = false;
	private int				firstTapPosition = -1;
	private int				tapPosition = -1;
	private OnItemDoubleTapLister	listener = null;
	private AdapterView<?> 	tapParent = null;
	private View			tapView = null;
	private long 			tapId = 12315;
	private Message			pendingMessage = null;
	
	/**
	 * Message 1 reports a single tap and message 2 a double tap. Both read the tap fields at
	 * delivery time, so they report the most recent tap.
	 */
	private Handler tapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case 1: {
				Log.i(logTag, "Single tap entry");
				// The single tap has been delivered, so the next tap starts a new sequence
				pendingTap = false;
				// Messages are only posted from the wrapper installed after listener was set, so
				// listener is non-null here.
				listener.OnSingleTap(tapParent, tapView, tapPosition, tapId);
				break;
			}
			case 2: {
				Log.i(logTag, "Double tap entry");
				listener.OnDoubleTap(tapParent, tapView, tapPosition, tapId);
				break;
			}
			default:
				break;
			};
		}
	};
	
	public ListViewEx(Context context) {
		super(context);
		removeSelector();
	}

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeSelector();
    }

    public ListViewEx(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
        removeSelector();
    }

	public void setOnItemDoubleClickListener(OnItemDoubleTapLister listener) {
		
		this.listener = listener;
		
		if(this.listener == null) {
			throw new IllegalArgumentException("OnItemDoubleTapListener cannot be null");
		}
		
		// Whatever item-click listener is set now is kept and still called first on every tap,
		// including both taps of a double tap.
		userItemClickListener = this.getOnItemClickListener();
		
		this.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(userItemClickListener != null) {
					userItemClickListener.onItemClick(parent, view, position, id);
				}
				
				tapParent = parent;
				tapView = view;
				tapPosition = position;
				tapId = id;
				
				if(pendingTap == false) {
					// For the first tap, pending message is created and sent delayed
					firstTapPosition = position;
					pendingTap = true;
					pendingMessage = (pendingMessage == null) ? (new Message()):(tapHandler.obtainMessage());
					
					// Drops any earlier single tap so only one is ever waiting.
					tapHandler.removeMessages(1);
					pendingMessage.what = 1;
					tapHandler.sendMessageDelayed(pendingMessage, doubleTapTimeout);
				}else {
					// For the second tap
					if(firstTapPosition == position) {
						// Clear the single tap event handler
						tapHandler.removeMessages(1);
						tapPosition = position;
						
						// Send double tap event immediate
						pendingMessage = tapHandler.obtainMessage();
						pendingMessage.what = 2;
						// Posted at the front so the double tap is delivered before other queued
						// messages.
						tapHandler.sendMessageAtFrontOfQueue(pendingMessage);
						
						// Cleanup
						pendingTap = false;
					}else {
						// A tap on a different row restarts the window for that row. The first
						// row's single tap is discarded: tapping row 3, then row 5 within the
						// timeout, yields only OnSingleTap for row 5, one timeout after the second
						// tap.
						pendingMessage = tapHandler.obtainMessage();
						tapHandler.removeMessages(1);
						pendingTap = true;
						
						// Send another tap
						pendingMessage.what = 1;
						firstTapPosition = position;
						tapHandler.sendMessageDelayed(pendingMessage, doubleTapTimeout);
					}
				}
			}
		});
	}
	
	/**
	 * A transparent selector means pressed rows show no highlight.
	 */
	public void removeSelector() {
		this.setSelector(android.R.color.transparent);
	}
	
	public interface OnItemDoubleTapLister {
		void OnSingleTap(AdapterView<?> parent, View view, int position, long id);
		void OnDoubleTap(AdapterView<?> parent, View view, int position, long id);
	}
}
