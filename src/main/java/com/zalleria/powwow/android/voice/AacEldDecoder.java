package com.zalleria.powwow.android.voice;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Wraps the platform AAC decoder for AAC-ELD frames, the counterpart of AacEldEncoder.
 * configure must succeed before decode returns any data.
 */
public class AacEldDecoder {

	private MediaCodec codec;
	private Boolean configured = false;
	private MediaCodec.BufferInfo bufferInfo;

	/**
	 * csd0 is the codec-config buffer the encoder produced (or the 4-byte ELD config). Returns
	 * false if the decoder could not be started.
	 */
	public boolean configure(byte[] csd0)
	{
		try
		{
			MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
			format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
			close();
			codec = MediaCodec.createByCodecName("OMX.google.aac.decoder");
			codec.configure(format, null, null, 0);
			codec.start();
			bufferInfo = new MediaCodec.BufferInfo();
			configured = true;
			return true;
		} catch (Exception e) {
			System.out.println("ERROR configuring the decoder: " + e.getMessage());
			close();
			return false;
		}
	}

	/**
	 * Queues one AAC frame if an input slot is free and returns the first PCM buffer that comes
	 * out, or null when not configured, on exception, or when nothing arrives.
	 */
	public byte[] decode(byte[] aac)
	{
		try
		{
			if (!configured) return null;
			if (aac != null)
			{
				int inputBufferIndex = codec.dequeueInputBuffer(0);
				if (inputBufferIndex >= 0)
				{
					ByteBuffer in = codec.getInputBuffers()[inputBufferIndex];
					in.clear();
					in.put(aac, 0, aac.length);
					codec.queueInputBuffer(inputBufferIndex, 0, aac.length, 0, 0);
				}
			}

			byte[] outData = null;
			int retryCount = 0;
			while (outData == null && retryCount < 200)
			{
				int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
				if (outputBufferIndex >= 0)
				{
					outData = new byte[bufferInfo.size];
					ByteBuffer out = codec.getOutputBuffers()[outputBufferIndex];
					out.position(bufferInfo.offset);
					out.get(outData, 0, bufferInfo.size);
					out.clear();
					codec.releaseOutputBuffer(outputBufferIndex, false);
				}
				retryCount++;
			}
			return outData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Does nothing once codec is null, so a second call is harmless.
	 */
	public void close()
	{
		if (codec != null)
		{
			boolean wasStarted = configured;
			configured = false;
			if (wasStarted)
			{
				codec.flush();
				codec.stop();
			}
			codec.release();
			codec = null;
		}
	}
}
