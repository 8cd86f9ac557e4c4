/*
 * Holds pending file downloads in a priority queue, plus a map by fileNo so that one entry can be
 * found and reprioritised. Plain adds get increasing values from 10000. Promoted entries get
 * values counting down from 999, so each promotion gets a smaller number than the last. Queue
 * order comes from FileDownloadOperation's own comparison. add, moveFirst and poll lock on this.
 */
package com.zalleria.powwow.android.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class DownloadQueue {

	private static int DEFAULT_PRIORITY = 10000;
	
	private int mLastPriority = 999;
	
	private int seq = 0;
	private PriorityBlockingQueue<FileDownloadOperation> downloadOperationQueue = new PriorityBlockingQueue<FileDownloadOperation>();
	private ConcurrentHashMap<Integer, FileDownloadOperation> downloadOperations = new ConcurrentHashMap<Integer, FileDownloadOperation>();

	private int mWaitFileNo = -1;
	/**
	 * operation을 추가
	 * 
	 * @param operation
	 */
	public void add(FileDownloadOperation operation) {
		synchronized (this) {
			// A fileNo promoted before it was added gets a promoted value on arrival; e.g.
			// moveFirst(7) with no entry sets mWaitFileNo=7 and mLastPriority 999→998, then
			// add(fileNo 7) gets 998 and mLastPriority becomes 997.
			if(mWaitFileNo == operation.fileNo){
				operation.priority = mLastPriority--;
			}else{
				// E.g. the first two plain adds get 10000 and 10001.
				operation.priority = DEFAULT_PRIORITY + (seq++);
			}
			// A repeated fileNo replaces the map entry, but both operations stay in the queue.
			downloadOperations.put(operation.fileNo, operation);
			downloadOperationQueue.add(operation);
		}

	}

	/**
	 * 가장 우선순위로 이동
	 * @param fileNo
	 */
	public void moveFirst(int fileNo){
		synchronized (this) {
			FileDownloadOperation operation = downloadOperations.get(fileNo);
			if(operation == null){
				mWaitFileNo = fileNo;
			}else{
				operation.priority = mLastPriority;
				
				// The heap does not reorder on an in-place priority change, so the operation is
				// removed and re-added to take its new position.
				if(downloadOperationQueue.remove(operation)){
					downloadOperationQueue.add(operation);
				}
			}
			// Decremented even when no entry was found, so the waiting file later receives this
			// reserved value.
			mLastPriority--;
			
		}
	}
	
	public FileDownloadOperation poll() {
		synchronized (this) {
			FileDownloadOperation operation = downloadOperationQueue.poll();
			if (operation != null) {
				downloadOperations.remove(operation.fileNo);
			}
			return operation;
		}
	}

	/**
	 * Removes the map entry by fileNo and returns whether the queue held this operation.
	 */
	public boolean remove(FileDownloadOperation operation){
		downloadOperations.remove(operation.fileNo);
		return downloadOperationQueue.remove(operation);
	}
	
}
