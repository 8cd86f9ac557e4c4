/*
 * Sends a local file to a URL as a multipart POST, using a counting entity that reports upload
 * progress to the listener given at construction. Each call creates its own DefaultHttpClient and
 * shuts its connection manager down in finally. UploadFile2 sends the file as part "upfile" and
 * wraps the reply or a failure in a Result. UploadFile also adds a "roomid" text part, sends the
 * file as "file", and returns the raw reply text.
 */
package com.zalleria.android.wenote.client;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalleria.powwow.android.models.Result;
import com.zalleria.powwow.android.util.CountingMultiPartEntity;
import com.zalleria.powwow.android.util.UploadProgressListener;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpFileUpload {
	private UploadProgressListener progressListener;
	public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

	/**
	 * Set true when UploadFile2 starts and back to false only when it completes without an
	 * exception.
	 */
	public boolean isUploading = false;
	
	private long fileSize;
	
	public long getFileSize(){
		return fileSize;
	}
	
	public HttpFileUpload(UploadProgressListener progressListener) {

		this.progressListener = progressListener;

	}

	public Result UploadFile2(String upurl, String filePath, String roomId) {
		Result result = new Result(0, "");
		isUploading = true;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			/* 보내기 */
			HttpPost post = new HttpPost(upurl);
			MultipartEntity entity = new CountingMultiPartEntity(progressListener);

			/* 파일 추가 */
			File file = new File(filePath);
			// Recorded for getFileSize before sending; File.length() gives 0 for a missing file.
			fileSize = file.length();
			FileBody filebody = new FileBody(file, "application/octet-stream", "UTF-8");
			entity.addPart("upfile", filebody);
			post.setEntity(entity);

			/* 받기 */
			HttpResponse response = httpclient.execute(post);
			HttpEntity resEntity = response.getEntity();
			// Stores the whole response body, decoded as UTF-8, in the Result that started as code
			// 0 with empty text.
			result.setResult(EntityUtils.toString(resEntity, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("HttpFileUpload", e.toString());
			// Any failure, network errors included, returns code -1 with the exception text
			// instead.
			return new Result(-1, e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		isUploading = false;
		return result;
	}
		public String UploadFile(String upurl, String filePath, String roomId) {
		String result = "";
		HttpClient httpclient = new DefaultHttpClient();
		try {
			/* 보내기 */
			HttpPost post = new HttpPost(upurl);
			MultipartEntity entity = new CountingMultiPartEntity(progressListener);

			/* 파일 추가 */
			File file = new File(filePath);
			fileSize = file.length();
			entity.addPart("roomid", new StringBody(roomId));
			FileBody filebody = new FileBody(file);
			entity.addPart("file", filebody);
			post.setEntity(entity);

			/* 받기 */
			HttpResponse response = httpclient.execute(post);
			HttpEntity resEntity = response.getEntity();
			result = EntityUtils.toString(resEntity, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("HttpFileUpload", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		// Returns an empty string when any exception occurred, since result keeps its initial
		// value.
		return result;
	}
	
}
