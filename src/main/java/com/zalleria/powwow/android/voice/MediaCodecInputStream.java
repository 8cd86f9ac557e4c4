package com.zalleria.powwow.android.voice;

import android.media.MediaCodec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * InputStream over the output of a started MediaCodec. Each read returns the bytes of one output
 * buffer (an AAC frame on the encoder side, PCM on the decoder side), at most len bytes; the rest
 * of a larger buffer is returned by the next reads. Format and codec-config buffers are skipped.
 * After close() (also in a read blocked when it is called) read throws IOException, which ends the
 * packetizer's loop.
 */
public class MediaCodecInputStream extends InputStream {

	private final MediaCodec codec;
	private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private ByteBuffer[] outputBuffers;
	private ByteBuffer current = null;
	private int currentIndex = -1;
	private volatile boolean closed = false;

	public MediaCodecInputStream(MediaCodec codec) {
		this.codec = codec;
		this.outputBuffers = codec.getOutputBuffers();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n <= 0 ? -1 : (one[0] & 0xff);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (closed)
			throw new IOException("closed");
		try {
			while (current == null) {
				if (closed)
					throw new IOException("closed");
				// Waits at most 0.5 s at a time so that close() is seen soon after it is called.
				int index = codec.dequeueOutputBuffer(bufferInfo, 500000);
				if (index >= 0) {
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || bufferInfo.size <= 0) {
						codec.releaseOutputBuffer(index, false);
						continue;
					}
					currentIndex = index;
					current = outputBuffers[index];
					current.position(bufferInfo.offset);
					current.limit(bufferInfo.offset + bufferInfo.size);
				} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					outputBuffers = codec.getOutputBuffers();
				}
			}
			int n = Math.min(length, current.remaining());
			current.get(buffer, offset, n);
			if (!current.hasRemaining()) {
				current.clear();
				codec.releaseOutputBuffer(currentIndex, false);
				current = null;
				currentIndex = -1;
			}
			return n;
		} catch (IllegalStateException e) {
			// The codec was stopped or released under the reader.
			throw new IOException(e.toString());
		}
	}

	@Override
	public int available() {
		return current != null ? current.remaining() : 0;
	}

	public MediaCodec.BufferInfo getLastBufferInfo() {
		return bufferInfo;
	}

	@Override
	public void close() {
		closed = true;
	}
}
