/*
 * Turns a document into a PDF through a conversion server and downloads the result into the app's
 * home folder, reporting progress from 1 to 100 to a ProgressListener. convertFileToPdf first asks
 * the server whether a PDF for the file's MD5 already exists. If it does not, the file is uploaded
 * and the PDF link and hash are read from the JSON reply; either way the PDF is then downloaded.
 * The first half of the progress range comes from a countdown timer or from upload bytes, and the
 * second half from download bytes. mHashOfPdf and resultFile hold the outcome of the last
 * conversion for callers.
 */
package com.zalleria.powwow.android;

import android.content.Context;
import android.os.CountDownTimer;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.zalleria.android.wenote.client.HttpFileUpload;
import com.zalleria.powwow.android.models.Result;
import com.zalleria.powwow.android.ui.FileInfoN;
import com.zalleria.powwow.android.util.MD5;
import com.zalleria.powwow.android.util.ProgressListener;
import com.zalleria.powwow.android.util.UploadProgressListener;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.WenoteFileSystem;
import com.zalleria.powwow.android.util.WenoteUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WenoteConverter {
	/**
	 * Lowercased hash of the PDF from the last check or conversion; downloadPdf also uses it as
	 * the key for the local cache copy.
	 */
	public String mHashOfPdf = "";
	private String cachedPdfLink = "";
	private String pdfLink;
	private ProgressListener progressListener;
	private final String downloadServer = Utils.mApps.getConvDownloadServer() + "";
	private final String convertUrl = Utils.mApps.getConvServer() + "/xlation/convert_pdf";
	private HttpFileUpload uploader;
	private CountDownTimer timer;
	private File resultFile;
	
	private int tickCount = 0;
	private long workId;
	
	public WenoteConverter(long workId, ProgressListener listener){
		this.workId = workId;
		progressListener = listener;
		
		uploader = new HttpFileUpload(new UploadProgressListener() {
			@Override
			public void transferred(long num) {
				// Bytes sent become a percent of the file, mapped onto 1 to 50 like the timer.
				if (uploader.getFileSize() > 0) {
					// e.g. with half of a 1000-byte file sent, 500 * 49 / 1000 + 1 gives 25.
					notifyProgress((int) (num * 49 / uploader.getFileSize()) + 1);
				}
			}			
		});	
	}

    public Result convertToPdf(String targetUrl, String filePath, String roomId) {
        return uploader.UploadFile2(targetUrl, filePath, roomId);
    }
    
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // A synchronous client, so the handler has already run by the time post returns;
        // checkHashExistance depends on this to return the link it sets.
        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(15000);
        client.post(url, params, responseHandler);
    }
	
	public String checkHashExistance(File f){
		cachedPdfLink = "";
		
		String hash = "";
	    try {
	        // If hashing fails, the hash stays empty and is still sent.
	        hash = MD5.getHashString(f);
	        
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		final String url = Utils.mApps.getConvServer() + "/xlation/check_hash_existance";
		
		RequestParams params = new RequestParams();
		params.put("filename", f.getName());
		params.put("hash", hash);
		params.put("version", Utils.getAppVersion());
		
		post(url, params, new AsyncHttpResponseHandler() {    
            @Override
            public void onSuccess(String response) {
            	if(response.length() > 0){
            		try {
						JSONObject jobj = new JSONObject(response);
						// Only a Result of 0 sets the link. Any other result, a bad reply or a
						// failure leaves it empty, which callers read as no cached PDF.
						if(jobj.getInt("Result") == 0){
						    cachedPdfLink = jobj.getString("PdfLink");
						    mHashOfPdf = jobj.getString("HashOfPdf");
						    mHashOfPdf = mHashOfPdf.toLowerCase();
					    }
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}          
            }

            @Override 
            public void onFailure(Throwable e, String response) {
            	try{
            		throw e;
            	}
            	catch(Throwable ex)
            	{
            		ex.printStackTrace();
            	}
            }

            @Override
            public void onFailure(Throwable e) {
            	try{
            		throw e;
            	}
            	catch(Throwable ex)
            	{
            		ex.printStackTrace();
            	}
            }
        });
		
		return cachedPdfLink;
	}
	
	public File getResultFile(){
		return resultFile;
	}
	
    private Result downloadPdf(String downloadUrl, String newFile) {
    	int progress = 0;
    	
    	Result download = new Result(0, "");
        // e.g. "notes.docx" becomes "notes.pdf"; String.replace swaps every occurrence of the
        // dotted extension.
        newFile = newFile.replace("." + Utils.getExtension(newFile), ".pdf");
        
        try {
            resultFile = new File(Utils.mApps.HOME_PATH + "/" + newFile);
            // A PDF already cached under mHashOfPdf is copied instead of downloaded.
            boolean result = WenoteFileSystem.CopyFileFromCache(mHashOfPdf, resultFile, null);
            if(!result){
	            URL url = new URL(downloadUrl);
	            URLConnection urlConnection = url.openConnection();
	            int contentLength = urlConnection.getContentLength();
	            long localLength = WenoteFileSystem.IsFileExist(resultFile);
	            // A local file already as long as the reported content length is kept as it is.
	            if (localLength != contentLength) {
	                // Binary file download
	                byte[] buffer = new byte[8192];
	                int bufferLength = 0;
	                InputStream is = urlConnection.getInputStream();
	                BufferedInputStream bis = new BufferedInputStream(is);
	                try {
	                FileOutputStream fos = new FileOutputStream(resultFile);
	                try {
	                while ((bufferLength = bis.read(buffer)) != -1) {
	                    fos.write(buffer, 0, bufferLength);
	                    progress += bufferLength;
	                    // Download bytes become a percent, which notifyConvertProgress maps onto
	                    // 50 to 100.
	                    notifyConvertProgress((int)(((double)progress / (double)contentLength) * 100));
	                }
	                } finally {
	                fos.close();
	                }
	                } finally {
	                    bis.close();
	                }
	            }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	// Any exception, including one from the cache copy or the connection, is reported as
        	// result code -1 with the exception text.
        	download = new Result(-1, e.toString());
        }
        
        return download;
    }

	private Result downloadConvertedPdf(File src, String downloadServer, String pdfLink, String hash){
		return downloadPdf(downloadServer + pdfLink, src.getName());
	}
	
	public boolean convertFileToPdf(Context context, final String filePath, String roomId){
		Result ret = new Result(0, "");

		File src = new File(filePath);
		File dir = new File(Utils.mApps.HOME_PATH + "/" + workId);
		dir.mkdir();
		
		mHashOfPdf = "";

		// Progress comes from the timer while the hash check and the upload are under way.
		startProgressTimer();
		
		pdfLink = checkHashExistance(src);
		// An empty link means no converted PDF was found, so the file is uploaded for conversion.
		if(pdfLink.equals("")){
			ret = convertToPdf(convertUrl, src.getAbsolutePath(), roomId);
	
			stopProgressTimer();
			
			if(ret.isSuccess()){
				String resp = ret.getResult();
				if(resp.length() > 0){
					try {
						JSONObject jobj = new JSONObject(resp);
						int result = jobj.getInt("Result");
						// On Result 0 the reply carries the PdfLink, which is appended to
						// downloadServer, and the HashOfPdf used for the cache lookup.
						if(result == 0){
							pdfLink = jobj.getString("PdfLink");
							mHashOfPdf = jobj.getString("HashOfPdf");
							mHashOfPdf = mHashOfPdf.toLowerCase();
							ret = downloadConvertedPdf(src, downloadServer, pdfLink, mHashOfPdf);
						}
						else{
							ret = new Result(result, R.string.error_occurred_while_converting_the_document);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ret = new Result(-1, e.toString());
					}
				}
				else{
					ret = new Result(-1, R.string.error_occurred_while_converting_the_document);
				}
			}
		}
		else{
			stopProgressTimer();
			ret = downloadConvertedPdf(src, downloadServer, pdfLink, mHashOfPdf);
		}

		// Forces the bar to 100, since notifyConvertProgress(100) gives 50 + 100 / 2, whether or
		// not the steps succeeded.
		notifyConvertProgress(100);
		
		return ret.isSuccess();
	}
	
	public boolean convertFileToPdf(final String filePath, String roomId){
		return convertFileToPdf(Utils.mApps, filePath, roomId);
	}
	
	public String replaceExtension(String name){
		return name.replace("." + Utils.getExtension(name), ".pdf");
	}
	
	/**
	 * Points the list item at the converted PDF; resultFile is only set by downloadPdf, so a
	 * conversion must run first.
	 */
	public void replaceExtension(FileInfoN item, String hashOfPdf){
		item.absoluteFile = resultFile.getAbsolutePath();
		item.name = resultFile.getName();
		item.fileHash = hashOfPdf;
		item.fileType = Utils.getFileType(item.name);
	}
	
	private void startProgressTimer(){
		WenoteUtils.post(new Runnable() {
			@Override
			public void run() {
				tickCount = 0;
				timer = new CountDownTimer(200000L, 1000L) {
					@Override
					public void onTick(long l) {
						tickCount++;
						// Progress climbs one step per four one-second ticks, e.g. tick 40 gives
						// 11, and it nears 50 by the end of the 200-second countdown.
						notifyProgress((tickCount / 4) + 1);
					}
					@Override
					public void onFinish() {
						notifyProgress(50);
					}
				};
				timer.start();
			}
		});
	}
	
	private void stopProgressTimer(){
		WenoteUtils.post(new Runnable() {
			@Override
			public void run() {
				// Needs the runnable from startProgressTimer to have run first, since timer is
				// only created there.
				timer.cancel();
				timer = null;
			}
		});
	}
	
	private void notifyProgress(int progress){
		if(progressListener != null){
			progressListener.onUpdate(progress);
		}
	}
	
	private void notifyConvertProgress(int progress){
		if(progressListener != null){
			// Maps 0 to 100 onto 50 to 100, e.g. 60 becomes 80.
			progressListener.onUpdate(50 + (progress / 2));
		}
	}
}
