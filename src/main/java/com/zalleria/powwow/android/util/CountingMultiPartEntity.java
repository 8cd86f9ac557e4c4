/*
 * Wraps the stream a MultipartEntity writes its body to, counting bytes as they pass and reporting
 * the running total to the listener after every write; a null listener just disables reporting.
 * Each writeTo builds a fresh counting stream, so every write of the entity counts from zero.
 */
package com.zalleria.powwow.android.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells the listener how many bytes have been written so far.
 */
public class CountingMultiPartEntity extends MultipartEntity {
	private final UploadProgressListener listener;

	public CountingMultiPartEntity(UploadProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final UploadProgressListener listener;
		private long transferred = 0;

		CountingOutputStream(OutputStream out, UploadProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		/**
		 * Forwarded as one block instead of FilterOutputStream's default, which would write and
		 * count byte by byte; the total is reported only after the bytes have been handed on.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			if (listener != null)
				listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			if (listener != null)
				listener.transferred(transferred);
		}
	}
}
