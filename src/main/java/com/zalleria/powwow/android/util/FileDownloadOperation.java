/*
 * Wraps one file download as a task that runs on the calling thread through
 * WenoteFileSystem.downloadFile and reports back through its delegate. The atomic state moves from
 * waiting (0) to started (1), and then to cancelled (2). start only runs from waiting, while
 * reStart forces the started state. cancel reports a started task as failed, and the listener's
 * cancellation check reads the same state, so a cancel from another thread can stop a transfer in
 * progress. Operations compare by ascending priority, so an ordered queue hands out the lowest
 * value first.
 */
package com.zalleria.powwow.android.util;

import com.androidquery.AQuery;

import java.util.concurrent.atomic.AtomicInteger;

public class FileDownloadOperation implements Comparable<FileDownloadOperation> {
    
    public interface DownloadOperationDelegate {
        void didFailed(FileDownloadOperation op);
        void didChangedProgress(FileDownloadOperation op, long perc);
        void didFinish(FileDownloadOperation op, String downloadedPath, int fileIdx);
    }
    
    public DownloadOperationDelegate delegate;
    /**
     * Atomic because cancel can come from a thread other than the one running startRequest, and
     * the download listener polls this value while the transfer runs.
     */
    public AtomicInteger state = new AtomicInteger(0); // 0 - wait, 1 - starting, 2 - cancelled
    
    private String mDownUrl;
    private String fileHash = "";
    /**
     * Lower values sort first in compareTo; every operation starts at 10000 until a caller changes
     * it.
     */
    public int priority = 10000;
    private String filePath;
    public int fileNo;
    
    /**
     * fileIdx is kept only inside the two events; finishEvent is filled up front, so subscribers
     * get the url, path, hash and fileNo without asking the operation.
     */
    public FileDownloadOperation(int fileIdx, String url, String filePath, String fileHash, int fileNo) {
        this.filePath = filePath;
        finishEvent = new FinishEvent(fileIdx);
        failEvent = new FailEvent(fileIdx);
        finishEvent.url = url;
        finishEvent.filePath = filePath;
        finishEvent.fileHash = fileHash;
        finishEvent.fileNo = fileNo;
        mDownUrl = url;
        this.fileHash = fileHash;
        this.fileNo = fileNo;
    }
    
    public class FinishEvent {
        public FinishEvent(int fileIdx) {
            this.fileIdx = fileIdx;
        }
        
        public int fileIdx;
        
        public String filePath = "'";
        public String url = "";
        public String fileHash = "";
        public int fileNo = -1;
    }
    
    public class FailEvent {
        public FailEvent(int fileIdx) {
            this.fileIdx = fileIdx;
        }

        public int fileIdx;
        
        public String filePath = "'";
        public String url = "";
        public String fileHash = "";
    }
    
    public FinishEvent finishEvent;
    public FailEvent failEvent;
    
    protected AQuery aq;

    public void start() {
        if (state.get() != 0)
            return;
        
        state.set(1);
        startRequest();
    }

    /**
     * Skips the waiting-state guard so a cancelled or failed operation can run again; the retry
     * path in the delegate relies on this.
     */
    public void reStart() {
        state.set(1);
        startRequest();
    }
    
    /**
     * Acts only on a started task, so a waiting one is left untouched; a delegate must already be
     * set because it is called at once.
     */
    public void cancel() {
        if (state.get() != 1)
            return;
        state.set(2);
        delegate.didFailed(this);
    }
    
    private boolean isCancelled() {
        return (state.get() == 2);
    }
    
    /**
     * Blocks until downloadFile returns; true reports completion with the stored path, and false
     * reports failure unless the task was cancelled.
     */
    private void startRequest() {
        if (state.get() == 1) {
            boolean nRet = WenoteFileSystem.downloadFile(mDownUrl, filePath, fileHash, true, new ProgressListener() {
                
                @Override
                public void onUpdate(long progress) {
                    delegate.didChangedProgress(FileDownloadOperation.this, progress);
                }

                @Override
                public boolean isCancelled() {
                    return FileDownloadOperation.this.isCancelled();
                }
            });
            
            if (nRet) {
                delegate.didFinish(this, filePath, finishEvent.fileIdx);
            }
            else if (!isCancelled()) {
                delegate.didFailed(this);
            }
        }
    }

    @Override
    public int compareTo(FileDownloadOperation another) {
        // Subtraction orders by priority: for 5 against 10 it returns -5, so the priority-5 task
        // comes first.
        return (priority - another.priority);
    }
}
