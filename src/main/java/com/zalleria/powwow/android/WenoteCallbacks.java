/*
 * Callback base whose coded onSuccess and onError drop the code and forward to message-only
 * versions, which do nothing unless overridden. It also keeps a list of attached tags addressed by
 * index.
 */
package com.zalleria.powwow.android;

import java.util.ArrayList;

public abstract class WenoteCallbacks {
	private ArrayList<Object> tags = new ArrayList<Object>();

	public void onSuccess(int code, String msg) {
		onSuccess(msg);
	}
	public void onError(int code, String msg) {
		onError(msg);
	}

	public void onSuccess(String msg) {}
	public void onError(String error) {}
	
	public void setTag(Object object){
		if(tags.size() > 0)
			tags.set(0, object);
		else
			tags.add(object);
	}
	
	public void addTag(Object object){
		tags.add(object);
	}
	
	/**
	 * Replaces only an existing slot and returns false instead of growing the list.
	 */
	public boolean setTag(int i, Object object){
		if(i < tags.size()){
			tags.set(i, object);
			return true;
		}
		return false;
	}
	
	public Object getTag(){
		if(tags.size() > 0)
			return tags.get(0);
		
		return null;
	}
	
	public Object getTag(int i){
		if(tags.size() > 0 && i < tags.size())
			return tags.get(i);
		
		return null;
	}
}
