/*
 * Wraps the platform software AAC encoder, set to the ELD profile, to turn raw PCM byte arrays
 * into encoded frames. configure must succeed first: it starts the codec, captures the
 * codec-config (csd-0) bytes an AAC decoder needs, and sets the flag that encode and encodeOld
 * check before touching the codec. encode queues at most one PCM chunk and returns at most one
 * encoded frame per call. offerEncoder instead blocks for an input slot and drains every ready
 * output. close stops and releases the codec and clears the flag, and finalize also calls it.
 */
package com.zalleria.powwow.android.voice;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class AacEldEncoder {

	private MediaCodec codec;
	/**
	 * Guards encode and encodeOld: they return null until configure has captured csd-0, and close
	 * sets it back to false.
	 */
	private Boolean configured = false;
	private byte[] ppsData, spsData;
	private MediaCodec.BufferInfo bufferInfo;

	/**
	 * Starts the encoder, then polls up to 100 times for the codec-config buffer (csd-0), waiting
	 * up to 10 ms per poll. It returns that buffer, or null if none came or an exception occurred. Only a
	 * non-null result marks the encoder configured.
	 */
	public byte[] configure(int sampleRate, int channelCount, int bitRate)
	{
		try
		{
			MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			codec = MediaCodec.createByCodecName("OMX.google.aac.encoder");
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			bufferInfo = new MediaCodec.BufferInfo();
			byte[] csd0 = null;
			int bufferIndex = 0;
			int retryCount = 0;

			// try and retrieve csd0
			while(csd0 == null && retryCount < 100)
			{
				// Negative results, such as format or buffer-change notices, just count as a
				// failed try.
				bufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
				if(bufferIndex >= 0)
				{
					// Exact comparison: a buffer whose flags carry any bit besides CODEC_CONFIG is
					// not taken as csd-0.
					if(bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) // got codec_config
					{
						csd0 = new byte[bufferInfo.size];
						codec.getOutputBuffers()[bufferIndex].get(csd0, 0, bufferInfo.size);
						codec.getOutputBuffers()[bufferIndex].position(0); 
						codec.releaseOutputBuffer(bufferIndex, false);
					}
				}
				retryCount++;
			}
			if(csd0 != null)
			{
				configured = true;
			}
			return csd0;
		}catch(Exception e)
		{
			System.out.println("ERROR configuring the encoder: " +e.getMessage());
			return null;
		}
	}
	

	public byte[] encodeOld(byte[] pcm)
	{
		try
		{
			if(!configured) return null;
			if(pcm != null)
			{
				// Non-blocking: if no input slot is free at this instant the PCM chunk is dropped,
				// yet the method still looks for output.
				int inputBufferIndex = codec.dequeueInputBuffer(0);
				if(inputBufferIndex >= 0)
				{
					codec.getInputBuffers()[inputBufferIndex].position(0);
					codec.getInputBuffers()[inputBufferIndex].put(pcm, 0, pcm.length);
					codec.queueInputBuffer(inputBufferIndex, 0, pcm.length, 0, 0);
				}
			}

			int outputBufferIndex = 0;
			byte[] outData = null;
			int retryCount = 0;
			// Busy-polls with a zero timeout and gives up after 200 tries, far sooner than encode.
			while(outData == null && retryCount < 200)
			{
				// 	wait for data
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
				if(outputBufferIndex >= 0)
				{
					outData = new byte[bufferInfo.size];
					codec.getOutputBuffers()[outputBufferIndex].get(outData, 0, bufferInfo.size);
					codec.getOutputBuffers()[outputBufferIndex].position(0); 
					codec.releaseOutputBuffer(outputBufferIndex, false);
				}else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					// The returned array is discarded; the copy step re-reads getOutputBuffers on
					// every hit, so it picks up the new array anyway.
					codec.getOutputBuffers();
				}
				retryCount++;
			}
			return outData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void close()
	{
		if(codec != null)
		{
			// Cleared first so later encode calls return null instead of using the codec that is
			// about to be nulled.
			configured = false;
			// flush and stop throw IllegalStateException when the codec is not executing; catching
			// it lets release still run.
			try {
				codec.flush();
				codec.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			codec.release();
			codec = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * Queues pcm only if an input slot is free right now, then busy-polls up to 100000 times
	 * without blocking for one encoded frame. Returns that frame, or null when unconfigured, when
	 * nothing arrives in time, or on any exception; further ready frames stay in the codec for
	 * later calls.
	 */
	public byte[] encode(byte[] pcm)
	{
		try
		{
			if(!configured) return null;
			if(pcm != null)
			{
				int inputBufferIndex = codec.dequeueInputBuffer(0);
				if(inputBufferIndex >= 0)
				{
					codec.getInputBuffers()[inputBufferIndex].position(0);
					codec.getInputBuffers()[inputBufferIndex].put(pcm, 0, pcm.length);
					codec.queueInputBuffer(inputBufferIndex, 0, pcm.length, 0, 0);
				}
			}

			int outputBufferIndex = 0;
			byte[] outData = null;
			int retryCount = 0;
			while(outData == null && retryCount < 100000)
			{
				// 	wait for data
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
				if(outputBufferIndex >= 0)
				{
					outData = new byte[bufferInfo.size];
					codec.getOutputBuffers()[outputBufferIndex].get(outData, 0, bufferInfo.size);
					codec.getOutputBuffers()[outputBufferIndex].position(0); 
					codec.releaseOutputBuffer(outputBufferIndex, false);
				}else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					codec.getOutputBuffers();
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
	 * Waits without limit for an input slot, queues the whole pcm array, then drains every output
	 * buffer ready at that moment. The buffer arrays are fetched once at entry, so all indices are
	 * looked up in that snapshot. It does not check configured.
	 */
	public void offerEncoder(byte[] pcm) {
	    try {
	        ByteBuffer[] inputBuffers = codec.getInputBuffers();
	        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

	        int inputBufferIndex = codec.dequeueInputBuffer(-1);
	        if(inputBufferIndex >= 0)
	        {
	            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
	            inputBuffer.clear();
	            inputBuffer.put(pcm);
	            codec.queueInputBuffer(inputBufferIndex, 0, pcm.length, 0, 0);
	        }

	        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

	        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo,0);

	        while (outputBufferIndex >= 0) {
	            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

	            byte[] outData = new byte[bufferInfo.size];
	            outputBuffer.get(outData);
	            // until SPS and PPS are known, split them out of the output
	            if( spsData == null || ppsData == null) {
	                ByteBuffer inBuffer = ByteBuffer.wrap(outData);

	                // Reads the first 4 bytes as a big-endian int only when there are at least 4;
	                // a value of 1 means the chunk starts with 00 00 00 01.
	                int lengthHeader = outData.length >= 4 ? inBuffer.getInt() : 0;

	                if(lengthHeader == 1) { // PPS/SPS
	                    System.out.println("parsing sps/pps");
	                } else { // first 4 bytes weren't 0001
	                    System.out.println("something is amiss?");
	                }

	                // seek past the next 00 00 00 01 start code
	                int ppsSeek = -1;
	                // Example: 00 00 00 01, eight bytes, 00 00 00 01, rest. The match is at i=12,
	                // so ppsSeek=16, spsData gets the 8 bytes at 4..11 (16-8) and ppsData
	                // everything from 16.
	                for (int i = 4; i + 4 <= outData.length; i++) {
	                    if (outData[i] == 0 && outData[i+1] == 0 && outData[i+2] == 0 && outData[i+3] == 1) {
	                        ppsSeek = i + 4;
	                        break;
	                    }
	                }
	                if (ppsSeek >= 0) {

	                spsData = new byte[ppsSeek-8];
	                System.arraycopy(outData, 4, spsData, 0, spsData.length);

					ppsData = new byte[outData.length-ppsSeek];
	                System.arraycopy(outData, ppsSeek, ppsData, 0, ppsData.length);
	                }

	            } else {
	                // replace the leading start code with the payload length
	                ByteBuffer.wrap(outData).putInt(bufferInfo.size - 4);
	            }

	            codec.releaseOutputBuffer(outputBufferIndex, false);
	            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo,0);
	        }
	    } catch (Throwable t) {
	        t.printStackTrace();
	    }
	}
}
