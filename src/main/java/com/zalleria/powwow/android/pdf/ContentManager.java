/*
 * Keeps the annotations drawn on PDF pages in memory, with per-page undo and redo, and queues
 * their storage and deletion on a background task queue. onBegan, onMoved and onEnded gather
 * stroke points per file, page and side in pointLists. onEnded then uses saveDrawLineNew to turn
 * them into a DataContent, put it in contentMap and on the page's PageHistory, and, unless the
 * task is recording, queue a job that serializes the line to a file and inserts a database row.
 * Undone entries stay in contentMap until later content is added and SavePage purges them. Most
 * changes to contentMap and pageHistories run inside synchronized (contentMap).
 */
package com.zalleria.powwow.android.pdf;

import android.util.Log;

import com.zalleria.powwow.android.DEFINE;
import com.zalleria.powwow.android.models.AnotationLine;
import com.zalleria.powwow.android.models.DataContent;
import com.zalleria.powwow.android.models.DataLine;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.models.PointF;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.ui.Painter;
import com.zalleria.powwow.android.util.Utils;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONException;

public class ContentManager {
	/**
	 * Only reached through getFileNo and setFileNo; every other method here takes its own fileNo
	 * argument.
	 */
	private int fileNo = 0;
	public final PDFManager mDocManager;
	/**
	 * Returning false from act stops the loop that called it early.
	 */
	public static interface Callbacks {
		public boolean act(long key, DataContent content);
	}
	
	/**
	 * Every live content, keyed by id (the creation timestamp for drawn lines); insertion order
	 * means loopAct(Callbacks) visits the oldest first, and undone entries are still here.
	 */
	private LinkedHashMap<Long, DataContent> contentMap = new LinkedHashMap<Long, DataContent>();

	/**
	 * fileNo to pageNo to PageHistory, filled lazily by getFileMap and getPageHistory.
	 */
	private HashMap<Integer,HashMap<Integer, PageHistory>> pageHistories = new HashMap<Integer, HashMap<Integer,PageHistory>>();

	public ContentManager(PDFManager mDocManager) {
		super();
		this.mDocManager = mDocManager;
	}

	public int getFileNo() {
		return fileNo;
	}
	public void setFileNo(int fileNo) {
		this.fileNo = fileNo;
	}
	/**
	 * Visits only the page's undo stack, so undone contents are skipped, oldest first; it locks
	 * that stack rather than contentMap.
	 */
	public void loopAct(int fileNo, int pageNo, Callbacks act) {
		Stack<DataContent> contents = getContentStack(fileNo, pageNo);
		synchronized (contents) {
			for (DataContent content : contents) {
				if (!act.act(content.content_idx, content)) {
					break;
				}
			}			
		}

	}

	public void loopAct(Callbacks act) {
		synchronized (contentMap) {
			for (Long key : contentMap.keySet()) {
				if (!act.act(key, contentMap.get(key))) {
					break;
				}
			}			
		}
	}

	/**
	 * The clear after the loop does nothing while the task records, so the visited contents then
	 * stay in memory.
	 */
	public void loopActWithClear(Callbacks act, long taskId) {
		loopAct(act);
		clear(taskId);
	}	

	public void initPage(int fileNo, int pageNo) {
				
		synchronized (contentMap) {
				for (Long key : contentMap.keySet()) {								
					if( contentMap.get(key).content_type == 0 ){
						if( contentMap.get(key).inPage(fileNo, pageNo))
						{
							break;
						}
					}
			}					
		}
	}		
		
	/**
	 * In recording mode both maps are kept.
	 */
	public void clear(long taskId) {
		if (!isRecordingMode(taskId)) {
			synchronized (contentMap) {
				contentMap.clear();
				pageHistories.clear();
			}
		}
	}
	
	public void clearAll() {
		synchronized (contentMap) {
			contentMap.clear();
			pageHistories.clear();
		}		
	}
	
	/**
	 * A missing key does nothing; otherwise the stored deletion is queued before the entry leaves
	 * the map, and page histories still hold it.
	 */
	public void remove(long key, long taskId) {
		synchronized (contentMap) {
			DataContent content = contentMap.get(key);
			if (content != null) {
				removeAnnotation(content, taskId);
				contentMap.remove(key);
			}
		}
	}

	/**
	 * The callback gets null for a key that is not in the map, and its return value is ignored, so
	 * every key is removed; no stored deletion is queued.
	 */
	public void removeWithAct(Vector<Long> keys, Callbacks act) {
		synchronized (contentMap) {
			for (int i = 0; i < keys.size(); i++) {
				long key = keys.get(i);
				act.act(keys.get(i), contentMap.get(key));
				contentMap.remove(key);					
			}
		}
	}
	
	/**
	 * Removes from memory only: no stored deletion is queued and page histories keep their
	 * references.
	 */
	public void remove(Vector<Long> keys) {
		synchronized (contentMap) {	
			for (int i = 0; i < keys.size(); i++) {
				contentMap.remove(keys.get(i));
			}
		}
	}
	
	/**
	 * Keys are collected first and removed after the loop, because removing during the keySet
	 * iteration would throw ConcurrentModificationException; the file's page histories are then
	 * emptied.
	 */
	public void removeAllPage(int fileNo, long taskId) {
		synchronized (contentMap) {	
			Vector<Long> keys = new Vector<Long>();
			for (Long key : contentMap.keySet()) {
				DataContent content = contentMap.get(key);
				if (content.inFile(fileNo)) {
					removeAnnotation(content, taskId);
					keys.add(key);					
				}
			}

			for (int i = 0; i < keys.size(); i++) {
				contentMap.remove(keys.get(i));
			}
			clearFile(fileNo);
		}
	}	
	
	/**
	 * Queues a stored deletion for each content, then drops every content and every page history.
	 */
	public void removeAll(long taskId) {		
		synchronized (contentMap) {	
			for (Long key : contentMap.keySet()) {
				DataContent content = contentMap.get(key);
				removeAnnotation(content, taskId);
			}

			contentMap.clear();
			clearAllPages();		
		}
	}	
	
	/**
	 * A task id not in tasklist gives false.
	 */
	public boolean isRecordingMode(long taskId) {
		// A recording task type makes clear, removeAnnotation and saveDrawLineNew skip all their
		// clearing, storage and deletion work.
		DataTask task = Utils.mApps.tasklist.get(taskId);
		return ( task != null && (task.task_type == DEFINE.TASKTYPE_RECORDNOW || task.task_type == DEFINE.TASKTYPE_RECORD || task.task_type == DEFINE.TASKTYPE_RECORDNOW || task.task_type == DEFINE.TASKTYPE_RECORDNOW_TOGETHER));
	}
	
	public void removeAnnotation(final DataContent content, final long taskId) {
		if (!isRecordingMode(taskId)) {
			// The job runs later on the queue thread, so the database row and raw file go after
			// the map entry is already gone; content and taskId are final so the job can capture
			// them.
			Utils.mApps.saveDrawLineTaskQueue.addTask(new Runnable() {
				@Override
				public void run() {
					Log.e("removeAnnotation", "==> " + content.content_idx);								
					DataManager.deleteContent(content.content_idx);
					content.DeleteRawFile();
				}
			});
		}
	}

	/**
	 * Pops the page's live undo stack until it is empty, removing each popped entry from the map
	 * only if the map still places it on this page; the redo and deleted stacks are left as they
	 * are.
	 */
	public void removePage(int fileNo, int pageNo, long taskId) {
		PageHistory pageHistory = getPageHistory(fileNo, pageNo);
		synchronized (contentMap) {
			Stack<DataContent> contents =pageHistory.getContents();
			while (!contents.isEmpty()) {
				DataContent content = contents.pop();
				if (contentMap.get(content.content_idx) != null && contentMap.get(content.content_idx).inPage(fileNo, pageNo)) {					
					removeAnnotation(contentMap.get(content.content_idx), taskId);
					contentMap.remove(content.content_idx);
				}
			}
		}
	}

	/**
	 * Also pushes the content on the page's undo stack, which moves any redo entries of that page
	 * to its deleted stack.
	 */
	public void addContent(int fileNo, int pageNo, long taskId, DataContent content, long key) {
		synchronized (contentMap) {			
			contentMap.put(key, content);
			insertDataContent(fileNo, pageNo, content);
		}
	}

	private Stack<DataContent> getDeletedStack(int fileNo, int pageNo) {
		return getPageHistory(fileNo, pageNo).getDeletedContents();
	}
	
	private Stack<DataContent> getContentStack(int fileNo, int pageNo) {
		return getPageHistory(fileNo, pageNo).getContents();
	}
	
	private void clearAllPages() {
		pageHistories.clear();
	}
	
	private void clearFile(int fileNo) {
		getFileMap(fileNo).clear();
	}
	
	/**
	 * Not synchronized itself; a file seen for the first time gets an empty page map.
	 */
	private HashMap<Integer, PageHistory> getFileMap(int fileNo) {
	    HashMap<Integer, PageHistory> map = pageHistories.get(fileNo);
	    if (map == null) {
	    	map = new HashMap<Integer, PageHistory>();
	    	pageHistories.put(fileNo, map);
	    }
	    return map;
		
	}
	private PageHistory getPageHistory(int fileNo, int pageNo) {
	    HashMap<Integer, PageHistory> map = getFileMap(fileNo);
	    PageHistory h = map.get(pageNo);
	    if (h == null) {
	    	h = new PageHistory();
	    	map.put(pageNo, h);
	    }
	    return h;
	}

	public void insertDataContent(int fileNo, int pageNo, DataContent content) {
		getPageHistory(fileNo, pageNo).insertDataContent(content);
	}
	
	/**
	 * Both checks create an empty history for a page that has none, which then reports false.
	 */
	public boolean isUndoAvailable(int fileNo, int pageNo) {
		return getPageHistory(fileNo, pageNo).isUndoAvailable();
	}
	
	public boolean isRedoAvailable(int fileNo, int pageNo) {
		return getPageHistory(fileNo, pageNo).isRedoAvailable();
	}	
	
	/**
	 * Returns false when there is nothing to undo; undo and redo move entries only between the
	 * page's stacks and never touch contentMap.
	 */
	public boolean undo(int fileNo, int pageNo) {
	    boolean r = false;
	    PageHistory h = getPageHistory(fileNo, pageNo);
	    if (h.isUndoAvailable()) {
	    	h.undo();
	    	r = true;
	    }
	    return r;
	}
	
	public boolean redo(int fileNo, int pageNo) {
	    boolean r = false;
	    PageHistory h = getPageHistory(fileNo, pageNo);
	    if (h.isRedoAvailable()) {
	    	h.redo();
	    	r = true;
	    }
	    return r;
	}
	
	/**
	 * Saving a page only purges contents that left the redo history.
	 */
	public void SavePage(int fileNo, int pageNo, long taskId) {
		Log.e("ContentManager", String.format( "SavePage(%d)", pageNo ));
		EraseHideLine(fileNo, pageNo, taskId);
	}
	
	/**
	 * Example: draw A, undo A, draw B; A moves to the deleted stack, and here remove(A) queues its
	 * stored deletion. Entries already gone from the map, or placed on another page, are just
	 * popped.
	 */
	public void EraseHideLine(int fileNo, int pageNo, long taskId) {
		Stack<DataContent> deletedStack =getDeletedStack(fileNo, pageNo);
		while (!deletedStack.isEmpty()) {			
			DataContent content = deletedStack.pop();			
			if (contentMap.get(content.content_idx) != null && contentMap.get(content.content_idx).inPage(fileNo, pageNo)) {
				remove(content.content_idx, taskId);
			}
		}
	}
	
	public void saveDrawLineNew(final int fileNo, final int pageNo, final long taskId, final boolean isSecondary) {
		
		// No stroke was begun for this file, page and side, so nothing is saved.
		ArrayList<PointF> points = getCurrentPoints(fileNo, pageNo, isSecondary);
		if (points == null) return;
		
		DataLine data = mDocManager.getTemp(isSecondary);
		
		final AnotationLine annotationLine = new AnotationLine(getCurrentPoints(fileNo, pageNo, isSecondary), data);
		
		// The timestamp is the map key, the content id and the file name at once; two strokes in
		// the same millisecond would share it and the later put would replace the earlier.
		final long timestamp = System.currentTimeMillis();

		final int flags = 0x00080000;
		
		// the sign bit marks secondary content
		final int content_type = flags | (isSecondary ? Integer.MIN_VALUE : 0);

		DataContent newContent = new DataContent(timestamp, content_type
				, mDocManager.getCurrentPDFName(fileNo), pageNo, 0, 0, 0, 0, taskId, annotationLine, fileNo);
		
		addContent(fileNo, pageNo, timestamp, newContent, timestamp);
		
		if (!isRecordingMode(taskId)) {
			Utils.mApps.saveDrawLineTaskQueue.addTask(new Runnable() {
				@Override
				public void run() {
												
					// If the file cannot be opened or written, the exception is printed and the
					// database row below is still inserted.
					String dest_path = Utils.mApps.HOME_PATH + "/" + taskId + "/";						
					String filename = dest_path + timestamp;

					FileOutputStream fout = null;
					try {
						fout = new FileOutputStream(filename);
						ObjectOutputStream obs = new ObjectOutputStream(fout);
						obs.writeObject(annotationLine);
						obs.close();
					} catch (Exception ce) {
						ce.printStackTrace();
					} finally {
						if (fout != null) {
							try {
								fout.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					// The row is inserted on the queue thread only after the file write attempt
					// has finished.
					InsertContentDB(fileNo, pageNo, timestamp, content_type, 0, 0, 0, 0, taskId, isSecondary);					
				}
			});
		}

	}

	/**
	 * Drawn lines pass zero for x, y, w and h.
	 */
	public void InsertContentDB( int fileNo, int pageNo, long timestamp, int contentType, int x, int y, int w, int h, long task_id, boolean isSecondary) {
		String pdfname = mDocManager.getCurrentPDFName(fileNo);
		DataManager.insertContentDB(task_id, timestamp, contentType, x, y, w, h, pdfname, pageNo, isSecondary);
	}

	/**
	 * Moves on the secondary side or outside drawing modes are ignored, and addPoint drops points
	 * for a stroke that never began.
	 */
	public boolean onMoved(int fileNo, int pageNo, int mode, float x, float y, boolean isSecondary) throws JSONException {
		if( !isSecondary && Painter.isDrawingMode(mode) ) {
			addPoint(fileNo, pageNo, x, y, false);
		} 
		return true;
	}

	public boolean onEnded(int fileNo, int pageNo, int mode, long taskId, boolean isSecondary) throws JSONException {
		
		if( !isSecondary && Painter.isDrawingMode(mode) ) {
			// Saving comes before deleting because saveDrawLineNew reads the current point list.
			saveDrawLineNew(fileNo, pageNo, taskId, false);			
			deleteCurrentPoints(fileNo, pageNo, false);
		}
		return true;

	}

	public boolean onBegan(int fileNo, int pageNo, int mode, float x, float y, boolean isSecondary) throws JSONException {
		
		if( !isSecondary && Painter.isDrawingMode(mode) ) {
			// Starts the point list if none exists; if an earlier stroke on this page never ended,
			// the point is appended to that list.
			addNewPoint(fileNo, pageNo, x, y, false);
			mDocManager.lineSetting(mode);
		}
		return true;
	}

	/**
	 * contentMap is left as it is, so contents survive while their page histories are lost.
	 */
	public void init() {
		deleteAllPoints();
		pageHistories.clear();
	}
	
	/**
	 * Points of strokes in progress, keyed by pointKey.
	 */
	private HashMap<Long, ArrayList<PointF>> pointLists = new HashMap<Long, ArrayList<PointF>>();

	public void deleteAllPoints() {
		pointLists.clear();
	}
	
	/**
	 * fileNo goes above the low 16 bits and pageNo in them; the secondary side also sets bit 48,
	 * so it never meets another file's key. For example, file 2 page 3 gives 131075 for primary
	 * and 131075 + 2^48 for secondary.
	 */
	private long pointKey(int fileNo, int pageNo, boolean isSecondary) {
		// Keys stay distinct only while pageNo is below 65536; file 0 page 65536 gives the same
		// key as file 1 page 0.
		long key = ((long) fileNo << 16) + pageNo;
		return (isSecondary) ? key + (1L << 48) : key;
	}
	
	public ArrayList<PointF> getCurrentPoints( int fileNo, int pageNo, boolean isSecondary) {
		return pointLists.get(pointKey(fileNo, pageNo, isSecondary));
	}
	
	public void deleteCurrentPoints(int fileNo, int pageNo, boolean isSecondary) {
		pointLists.remove(pointKey(fileNo, pageNo, isSecondary));
	}
	
	public void addNewPoint(int fileNo, int pageNo, float x, float y, boolean isSecondary) {
		ArrayList<PointF> points = pointLists.get(pointKey(fileNo, pageNo, isSecondary));
		if (points == null) {
			points = new ArrayList<PointF>();
			pointLists.put(pointKey(fileNo, pageNo, isSecondary), points);
		}
		points.add(new PointF(x, y));
	}
	
	/**
	 * Points before addNewPoint has started a list are dropped.
	 */
	public void addPoint(int fileNo, int pageNo, float x, float y, boolean isSecondary) {
		ArrayList<PointF> points = pointLists.get(pointKey(fileNo, pageNo, isSecondary));
		if (points != null) {
			points.add(new PointF(x, y));
		}
	}
	
	/**
	 * The empty list stays in the map, so addPoint keeps appending to it.
	 */
	public void clearPoint(int fileNo, int pageNo, boolean isSecondary) {
		ArrayList<PointF> points = pointLists.get(pointKey(fileNo, pageNo, isSecondary));
		if (points != null) {
			points.clear();
		}
	}
	
}
