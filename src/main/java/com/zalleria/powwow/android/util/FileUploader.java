/*
 * Schedules upload and download operations on Utils.fileUploadQueue and Utils.fileDownloadQueue,
 * capping how many run through counters and holding the rest in queues. Maps keyed by file path
 * let callers cancel by path. Results go out on the default EventBus: a ProgressChangedEvent with
 * 0 at request time, throttled progress updates, and each operation's finishEvent on completion.
 * Each delegate retries a failed operation after one second unless destroy was called. On finish
 * it clears the path entry, frees a slot and starts the next queued operation. The counters change
 * only inside runnables posted to the matching queue.
 */
package com.zalleria.powwow.android.util;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileUploader extends Observable {
    
    /**
     * Carries a percentage tied to the caller's fileIdx rather than to a path.
     */
    public class ProgressChangedEvent {
        public ProgressChangedEvent(int fileIdx, long progress) {
            this.progress = progress;
            this.fileIdx = fileIdx;
        }

        public long progress;
        public int fileIdx;
    }
    /**
     * Set by destroy; once true, failure callbacks stop scheduling restarts.
     */
    boolean mIsDestroied = false;
    /**
     * setChanged is needed before notifyObservers because java.util.Observable notifies only when
     * marked changed; observers receive the float progress.
     */
    public class FileUploadProgressChanged extends Observable {
        public void changedUploadProgress(float progress) {
            setChanged();
            notifyObservers(progress);            
        }
    }
    
    public interface FileUploadOperationDelegate {
        void didFailedUploadingFile(FileUploadOperation op);
        void didChangedUploadProgress(FileUploadOperation op, int perc);
        void didFinishUploadingFile(FileUploadOperation op, String uploadedPath, int fileNo);
    }
    

    /**
     * Observers for this and the finish observable register through the add methods below,
     * separately from the EventBus events.
     */
    private FileUploadProgressChanged obsUploadProgressChanged = new FileUploadProgressChanged();
    
    public void addObserverForFileUploadProgress(Observer observer) {
        obsUploadProgressChanged.addObserver(observer);
    }
    
    public class FileUploadFinished extends Observable {
        public void finishUploadingFile() {
            setChanged();
            notifyObservers();
        }
    }
    
    private FileUploadFinished obsUploadFinish = new FileUploadFinished();
    
    public void addObserverForFileUploadFinish(Observer observer) {
        obsUploadFinish.addObserver(observer);
    }
    
    /**
     * Shared by every upload and download, so one file's update within 500 ms of another file's
     * update is dropped.
     */
    private long lastProgressUpdateTime = 0;
    
    // Upload Operation
    private int currentUploadOperationsCount = 0;
    /**
     * Uploads waiting for a free slot, handed out in FIFO order by startUploadWork.
     */
    private Queue<FileUploadOperation> uploadOperationQueue = new ConcurrentLinkedQueue<FileUploadOperation>();
    /**
     * Keys are the paths passed to uploadFile, not the converted or copied paths the operation
     * later uses.
     */
    private ConcurrentHashMap<String, FileUploadOperation> uploadOperationPaths = new ConcurrentHashMap<String, FileUploadOperation>();
    
    // Download Operation
    private int currentDownloadOperationsCount = 0;
    /**
     * Waiting downloads; besides add, remove and poll, it supports moveFirst by file number.
     */
    private DownloadQueue downloadOperationQueue = new DownloadQueue();
    private ConcurrentHashMap<String, FileDownloadOperation> downloadOperationPaths = new ConcurrentHashMap<String, FileDownloadOperation>();
    
    
    /**
     * Dropping the operation from the waiting queue keeps it from starting later; cancel itself
     * affects only an operation that is already running.
     */
    public void cancelUploadFile(String path) {
        FileUploadOperation uploadOp = uploadOperationPaths.get(path);
        if (uploadOp != null) {
            uploadOperationQueue.remove(uploadOp);
            uploadOp.cancel();
        }
    }
    
    /**
     * The 0% event is posted on the caller's thread right away; the operation itself is built and
     * started on the upload queue.
     */
    public void uploadFile(final int fileIdx, final String uploadingFilePath, final String roomId, final boolean reqUploadToServer, final int storeType) {
        
        EventBus.getDefault().post(new ProgressChangedEvent(fileIdx, 0));
        
        Utils.fileUploadQueue.postRunnable(new Runnable() {
            
            @Override
            public void run() {
                final FileUploadOperation uploadOperation = new FileUploadOperation(uploadingFilePath, roomId, 
    				   fileIdx, reqUploadToServer, storeType);
                
                // A second request for the same path replaces the map entry, so cancelling by path
                // reaches only the newest operation.
                uploadOperationPaths.put(uploadingFilePath, uploadOperation);
                uploadOperation.delegate = new FileUploadOperationDelegate() {
                    @Override
                    public void didFailedUploadingFile(FileUploadOperation op) {
                        // Retries via reStart one second later without touching the running
                        // counter, so the retried operation keeps its slot.
                        if (!mIsDestroied) {
                            Utils.fileUploadQueue.postRunnable(new Runnable() {
                                public void run() {
                                    uploadOperation.reStart();
                                }
                            }, 1000);
                        }
                    }
                    
                    @Override
                    public void didChangedUploadProgress(FileUploadOperation op, int perc) {
                        long now = System.currentTimeMillis();
                        // With updates at t=1000, 1300 and 1600 ms, the first and third are posted
                        // and the 1300 one is dropped.
                        if (lastProgressUpdateTime == 0 || lastProgressUpdateTime < now - 500) {
                            lastProgressUpdateTime = now;
                            EventBus.getDefault().post(new ProgressChangedEvent(fileIdx, perc));
                        }
                    }
                    
                    @Override
                    public void didFinishUploadingFile(FileUploadOperation op, String uploadedPath, int fileNo) {
                        // The finish event is posted before the cleanup runnable runs, so
                        // subscribers can see it while the operation is still mapped.
                        EventBus.getDefault().post(op.finishEvent);
                        
                        Utils.fileUploadQueue.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Two-argument remove deletes the entry only if it still maps to
                                // this operation, so a newer operation for the same path survives.
                                uploadOperationPaths.remove(uploadingFilePath, uploadOperation);
                                currentUploadOperationsCount--;
                                startUploadWork();
                            }
                        });
                    }

                };
                // At most two uploads run at once here; a third waits in the queue until a finish
                // frees a slot.
                if (currentUploadOperationsCount < 2) {
                    currentUploadOperationsCount++;
                    uploadOperation.start();
                }
                else {
                    uploadOperationQueue.add(uploadOperation);
                }
                
            }
        });
    }
    
    public void cancelDownloadFile(String path) {
        FileDownloadOperation downOp = downloadOperationPaths.get(path);
        if (downOp != null){
            downloadOperationQueue.remove(downOp);
            downOp.cancel();
        }        
    }
    
    public void downloadFileFirst(int fileNo) {
        // Lets a caller move a waiting download, matched by file number, ahead of the others.
        downloadOperationQueue.moveFirst(fileNo);
    }
    
    public void downloadFile(final int fileIdx, final String url, final String filePath, final String fileHash, final int fileNo) {
        
        EventBus.getDefault().post(new ProgressChangedEvent(fileIdx, 0));
        
        Utils.fileDownloadQueue.postRunnable(new Runnable() {
            
            @Override
            public void run() {
                final FileDownloadOperation downloadOperation = new FileDownloadOperation(fileIdx, url, filePath, fileHash, fileNo);
                
                downloadOperationPaths.put(filePath, downloadOperation);
                downloadOperation.delegate = new FileDownloadOperation.DownloadOperationDelegate() {

                    @Override
                    public void didFailed(FileDownloadOperation op) {
                        if (!mIsDestroied) {
                            Utils.fileDownloadQueue.postRunnable(new Runnable() {
                                public void run() {
                                    downloadOperation.reStart();
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void didChangedProgress(FileDownloadOperation op, long perc) {
                        long now = System.currentTimeMillis();
                        if (lastProgressUpdateTime == 0 || lastProgressUpdateTime < now - 500) {
                            lastProgressUpdateTime = now;
                            EventBus.getDefault().post(new ProgressChangedEvent(fileIdx, perc));
                        }
                    }

                    @Override
                    public void didFinish(FileDownloadOperation op, String downloadedPath, final int fileIdx) {
                        EventBus.getDefault().post(op.finishEvent);
                        Utils.fileDownloadQueue.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                downloadOperationPaths.remove(filePath, downloadOperation);
                                currentDownloadOperationsCount--;
                                startDownloadWork();
                            }
                        });
                    }
                    
                };
                // A new request starts immediately only when no download is running; otherwise it
                // joins the queue.
                if (currentDownloadOperationsCount < 1) {
                    currentDownloadOperationsCount++;
                    downloadOperation.start();
                }
                else {
                    downloadOperationQueue.add(downloadOperation);
                }
                
            }
            
        });
    }
    
    /**
     * Starts one queued download when fewer than two are running; called after each finish.
     */
    private void startDownloadWork() {
        if (currentDownloadOperationsCount < 2) {
            FileDownloadOperation downOp = downloadOperationQueue.poll();
            if (downOp != null) {
                currentDownloadOperationsCount++;
                downOp.start();
            }
        }
    }
    
    /**
     * Starts one queued upload when fewer than two are running; called after each finish.
     */
    private void startUploadWork() {
        if (currentUploadOperationsCount < 2) {
            FileUploadOperation upOp = uploadOperationQueue.poll();
            if (upOp != null) {
                currentUploadOperationsCount++;
                upOp.start();
            }
        }
    }
    
    /**
     * The flag is set before cancelling so the failure callbacks that cancel triggers do not
     * schedule restarts. Iterating the concurrent maps stays valid even if entries change
     * meanwhile.
     */
    public void destroy() {
        mIsDestroied = true;
        for (Map.Entry<String, FileUploadOperation> entry : uploadOperationPaths.entrySet()) {
            cancelUploadFile(entry.getKey());
        }
        
        for (Map.Entry<String, FileDownloadOperation> entry : downloadOperationPaths.entrySet()) {
            cancelDownloadFile(entry.getKey());
        }
    }
}
