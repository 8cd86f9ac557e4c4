/*
 * Carries one file through the whole upload in a single blocking call. It optionally downloads the
 * file from Dropbox first, converts non-PDF files to PDF, and copies the result into the task
 * directory. It then computes an MD5 hash and either registers the file with the server, uploads
 * it with retries, or finishes locally. Each stage reports progress through
 * FileUploader.FileUploadOperationDelegate; a failing stage reports failure and returns.
 * uploadingFilePath is reassigned whenever a stage produces a new file, so each later stage works
 * on the newest file. The plain int state follows the same waiting/started/cancelled scheme as
 * downloads.
 */
package com.zalleria.powwow.android.util;

import android.util.Log;

import com.zalleria.android.wenote.client.DropboxDownloadFileSync;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.powwow.android.WenoteConverter;
import com.zalleria.powwow.android.ui.FileInfoN;

import java.io.File;
import java.io.IOException;

public class FileUploadOperation {
    /**
     * The converter's cancellation check reads this field, so setting 2 through cancel is what
     * lets a running conversion stop.
     */
    public int state = 0; // 0 - wait, 1 - starting, 2 - cancelled
    private WenoteService mPowwowSvc;
    private String uploadingFilePath;
    /**
     * Empty means not yet computed; once an MD5 is stored it is kept, so a restart does not
     * rehash.
     */
    private String fileHash = "";
    private String roomId;
    private boolean reqUploadToServer = true;
    /**
     * Number of upload attempts tried in the fallback path when server registration does not
     * succeed.
     */
    private int retryCount = 5;
    public int storeType;
    public int fileIdx;
    public FileUploader.FileUploadOperationDelegate delegate;
    
    
    /**
     * Each operation gets its own WenoteService, whose getFileSize feeds the progress percentage
     * in uploadFile.
     */
    public FileUploadOperation(String uploadingFilePath, String roomId, 
    		int fileIndex, boolean reqUploadToServer, int storeType) {
    	
        this.uploadingFilePath = uploadingFilePath;
        mPowwowSvc = new WenoteService();
        this.roomId = roomId;
        finishEvent = new FinishEvent(fileIndex);
        failEvent = new FailEvent(fileIndex);
        this.reqUploadToServer = reqUploadToServer;
        this.fileIdx = fileIndex;
        this.storeType = storeType;
    }
    
    /**
     * Stays at its defaults until a successful finish fills in path, hash, url and file number;
     * fileNo -1 marks "not assigned".
     */
    public class FinishEvent {
        public FinishEvent(int fileIdx) {
            this.fileIdx = fileIdx;
        }
        
        public int fileIdx;
        public int fileNo = -1;
        public String filePath = "'";
        public String url = "";
        public String fileHash = "";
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
    
    public void start() {
        if (state != 0)
            return;
        
        state = 1;
        startUploadRequest();
    }
    
    /**
     * Unlike start, this ignores the current state, so the delegate's retry can rerun a failed or
     * cancelled operation from the beginning.
     */
    public void reStart() {
        state = 1;
        startUploadRequest();
    }
    
    /**
     * Only a started operation can be cancelled; it is reported as failed straight away rather
     * than when the work stops.
     */
    public void cancel() {
        if (state != 1)
            return;
        state = 2;
        delegate.didFailedUploadingFile(this);
    }
   
    /**
     * Converts bytes sent into a percentage of the service's file size: 512 bytes of 2048 reports
     * 25.
     */
    private WenoteService.UploadFileWrapper uploadFile() {
    	
        WenoteService.UploadFileWrapper wrapper = 
        		mPowwowSvc.UploadFile(uploadingFilePath, fileHash, roomId, 
        		new UploadProgressListener() {
                    
                    @Override
                    public void transferred(long num) {
                        delegate.didChangedUploadProgress(FileUploadOperation.this, 
                        		(int)(num / (float)mPowwowSvc.getFileSize() * 100));
                    }
                }
        );
        
        return wrapper;
    }
    
    /**
     * Copies the current file into HOME_PATH/selectTaskIdx/ under its own name and records the
     * copy's SHA-1 hex in lastFileHash. It then passes the copy to WenoteFileSystem.putFile and
     * reports fixed progress steps along the way. Any exception is printed and turns into false,
     * which the caller treats as failure.
     */
    private boolean copyFile() {

    	boolean result = false;
        final String dirPath = Utils.mApps.HOME_PATH+'/'+Utils.mApps.selectTaskIdx+'/';
        File dir = new File(dirPath);
        File srcFile = new File(uploadingFilePath);
    	
        // mkdir creates only the last directory level, so HOME_PATH must already exist.
        if (!dir.exists()) dir.mkdir(); // 전송 파일 보관처리 - 디렉토리 생성
        
        try {
        	delegate.didChangedUploadProgress(this, 0);
                        
            final String destFileName = srcFile.getName();
            final String destFilePath = dirPath + destFileName;
            
            // 복사 시작(원본경로, 대상경로) 
            delegate.didChangedUploadProgress(this, 10);
            Utils.copyFileCh(uploadingFilePath, destFilePath);
            delegate.didChangedUploadProgress(this, 30);
            
            // Create a file object of the instance
            File destFile = new File(destFilePath);
            
            // A SHA-1 hex of the copy, separate from the MD5 value sent to the server later.
            Utils.mApps.lastFileHash = FileHash.getHashHexString(destFile);
            
            delegate.didChangedUploadProgress(this, 30);
            WenoteFileSystem.putFile(destFile);
            delegate.didChangedUploadProgress(this, 60);
            
            // 복사 완료(완료메세지, Progress 100%) 

            delegate.didChangedUploadProgress(this, 100);
            result = true;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    	
    }
    
    private void startUploadRequest() {
        if (state == 1) {
            
            // 1. File from Dropbox -> Downloading
            {
                // if file is from dropbox, download the Dropbox file first
                if (FileInfoN.isStoreTypeDropbox(this.storeType)) {
                
                	// The Dropbox download replaces a remote path with a local file before any
                	// other stage runs.
                	DropboxDownloadFileSync dropsync = new DropboxDownloadFileSync(Utils.mApps);
                    
                	if (!dropsync.download(uploadingFilePath, new com.dropbox.client2.ProgressListener() {
                        private long lastUpdateTime;
						@Override
                        public void onProgress(long transferred, long total) {
                            // Progress is throttled: 300 of 1200 bytes gives 25%, which is posted
                            // only if 500 ms have passed since the last post or the value has
                            // reached 99.
                            int percentage = (int)((float) transferred / total * 100f);
                            long now = System.currentTimeMillis();
                            if (lastUpdateTime == 0 || lastUpdateTime < now - 500 || percentage >= 99) {
                                lastUpdateTime = now;
                                delegate.didChangedUploadProgress(FileUploadOperation.this, percentage);
                            }
                        }
                    })) {
                        delegate.didFailedUploadingFile(this);
                        return;
                    }

                    delegate.didChangedUploadProgress(this, 100);
                    File srcFile = dropsync.getFile();
                    // From here on, every stage works on the downloaded local copy.
                    uploadingFilePath = srcFile.getAbsolutePath();
                }
            }
    
            {	// 2. Convert to pdf if needed, then copy into the task directory
            	
    			// Utils.getFileType(uploadingFilePath) != 2 ==>  not pdf
    			int fileType = Utils.getFileType(uploadingFilePath);
    			// Any file type other than 2 goes through conversion first. The converter's
    			// progress is forwarded as an int percentage.
    			if (fileType != 2) {
    				WenoteConverter conv = new WenoteConverter(Utils.mApps.selectTaskIdx, new ProgressListener() {
    					
    							@Override
    							public void onUpdate(long progress) {
    								delegate.didChangedUploadProgress(FileUploadOperation.this, (int)progress);
    							}
    		
    							@Override
    							public boolean isCancelled() {
    								return state == 2;
    							}
    				});
    				if (!conv.convertFileToPdf(uploadingFilePath, roomId)) {
    					delegate.didFailedUploadingFile(this);
    					return;
    				}
    				// The converted PDF replaces the source, so copyFile and hashing both operate
    				// on the PDF.
    				uploadingFilePath = conv.getResultFile().getAbsolutePath(); // pdf 
    			}
    	
    			// Copying happens for PDFs and converted files alike; its failure stops the
    			// pipeline before any server call.
    			if (!copyFile()) {
    				delegate.didFailedUploadingFile(this);
    				return;
    			}
            }
     
            File uploadingFile = new File(uploadingFilePath);
            // MD5 is computed once per operation; if reading fails the hash stays empty and the
            // steps below still run.
            if (fileHash.equals("")) {
                try {
                    fileHash = MD5.getHashString(uploadingFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (reqUploadToServer) {
                WenoteService.UploadFileWrapper wrapper = null;
                
                try {
                      // Registration is tried first; any Throwable here is reported as failure and
                      // ends the attempt.
                      wrapper = mPowwowSvc.createRoomFile(uploadingFilePath, fileHash, roomId);                     
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        delegate.didFailedUploadingFile(this);
                        return;
                    }           
                  
                 // Registration counts only with result "0", a map, and a nonzero fileno. Anything
                 // else falls back to sending the file contents.
                 if (wrapper == null || !Utils.equals(wrapper.result, "0") || wrapper.map == null || wrapper.map.fileno==0) {
                    
                    // The loop repeats only while uploadFile returns null; a non-null reply, even
                    // an error one, ends it and is judged below.
                    for (int i = 0; i < retryCount; i++) {
                        wrapper = uploadFile();
                        if (wrapper != null)
                            break;
                        Log.w("UploadFile", "Upload retry : " + i);
                    }
                    

                    if (wrapper == null || !Utils.equals(wrapper.result, "0") || wrapper.map == null) {
                        delegate.didFailedUploadingFile(this);
                    }
                    else {
                        // The url and fileno come from the server's upload reply.
                        finishEvent.filePath = uploadingFilePath;
                        finishEvent.fileHash = fileHash;
                        finishEvent.url = wrapper.map.dnloadurl;
                        finishEvent.fileNo = wrapper.map.fileno;
                        delegate.didFinishUploadingFile(this, uploadingFilePath, wrapper.map.fileno);    
                    }
                }
                else {
                    finishEvent.filePath = uploadingFilePath;
                    finishEvent.fileHash = fileHash;
                    finishEvent.url = wrapper.map.dnloadurl;
                    finishEvent.fileNo = wrapper.map.fileno;
                    delegate.didFinishUploadingFile(this, uploadingFilePath, wrapper.map.fileno);
                }
            }
            else{
                // Local-only mode has no server number, so the file index stands in as fileNo and
                // no url is set.
                finishEvent.filePath = uploadingFilePath;
                finishEvent.fileHash = fileHash;
                finishEvent.fileNo = finishEvent.fileIdx;                
                delegate.didFinishUploadingFile(this, uploadingFilePath, finishEvent.fileNo);
            }
        }
    }
}
