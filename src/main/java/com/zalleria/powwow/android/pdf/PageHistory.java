/*
 * Keeps the undo, redo and discarded contents of one page on three stacks. undo and redo move the
 * top entry between the first two, while an insert moves every redo entry to the deleted stack,
 * where ContentManager later purges it. Both getters return the live stacks, so callers change
 * them directly.
 */
package com.zalleria.powwow.android.pdf;

import com.zalleria.powwow.android.models.DataContent;

import java.util.Stack;

class PageHistory {
	
	private Stack<DataContent> undoStack = new Stack<DataContent>();
	private Stack<DataContent> redoStack = new Stack<DataContent>();
	private Stack<DataContent> deletedStack = new Stack<DataContent>();

	public void insertDataContent(DataContent content) {
		undoStack.push(content);
		// A new insert ends the redo branch: for example, after undo of A, inserting B moves A
		// here and leaves redo empty.
		deletedStack.addAll(redoStack);
		redoStack.clear();		
	}
	
	public boolean isUndoAvailable() {
		return !undoStack.empty();
	}
	
	public void undo() {
		assert(!undoStack.empty());
	    DataContent content = undoStack.pop();
		redoStack.push(content);
	}
	
	public boolean isRedoAvailable() {
		return !redoStack.empty();
	}
	
	public void redo() {
		assert(!redoStack.empty());
	    DataContent content = redoStack.pop();
		undoStack.push(content);		
	}
	
	public Stack<DataContent> getContents() {
		return undoStack;
	}
	
	public Stack<DataContent> getDeletedContents() {
		return deletedStack;
	}
}
