/*
 * Plays a stream of Base64-encoded AAC packets by feeding them to a MediaCodec decoder whose
 * output an AudioPlayer reads through a MediaCodecInputStream. writeData queues packets only while
 * running, and a decode thread polls the queue, decodes each string and queues the bytes into the
 * decoder. startCallback configures the decoder from configuration bytes, taken from a pool or
 * created fresh, then starts the thread and player. stopCallback sets the stop flags, clears the
 * queue, stops the player and joins the thread before close releases or returns the decoder.
 */
package com.zalleria.powwow.android.voice;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Base64;

import com.zalleria.powwow.android.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VoiceStreamPlayer {
	private AudioPlayer audioPlayer;
	private PooledMediaCodec pooledCodec;

	/**
	 * Volatile because the decode thread and callers on other threads read these flags.
	 */
	volatile boolean decoderReady = false;
	volatile boolean running = false;
	volatile boolean stopRequested = false;
	private Thread decodeThread = null;

	//use concurrent lists safe-threading
	public ConcurrentLinkedQueue<String> streamPackets = new ConcurrentLinkedQueue<String>();
	public static final int bytesPerSample = 2;
	public static final int nChannels = 1; 
	private VoiceStream.MicrophoneInputListener listener;
	private MediaCodec decoder;


	VoiceStreamPlayer(final int streamType, VoiceStream.MicrophoneInputListener listener, int sampleRate){
		this.listener = listener;
		this.audioPlayer = new AudioPlayer(streamType, this.listener,sampleRate);

	}


	/**
	 * Returns whether a decoder is ready; on the non-pooled path a failure releases any partly
	 * created decoder and leaves decoder null.
	 */
	private boolean configureDecoder(byte[] config) {
		if(Utils.mApps.usePooledMediaCodec()){
			pooledCodec = PooledMediaCodec.getInstance(config);
			decoder = pooledCodec.mMediaCodec;
			decoderReady = decoder != null;
		}else{
			try {
				// Rate and channel count are given as 0; the stream's parameters come from the
				// configuration bytes set as csd-0.
				MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 0, 0);

				format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
				decoder = MediaCodec.createByCodecName("OMX.google.aac.decoder");
				decoder.configure(format, null, null, 0);
				decoder.start();
				decoderReady = true;

			} catch (Exception e) {
				System.out.println("ERROR configuring the decoder: " + e.getMessage());
				if (decoder != null) {
					decoder.release();
					decoder = null;
				}
				decoderReady = false;
			}
		}

		return decoderReady;
	}


	protected void decodeWithMediaCodec() throws IOException {
		final MediaCodecInputStream stream = new MediaCodecInputStream(decoder);
		final ByteBuffer[] inputBuffers = decoder.getInputBuffers();

				decodeThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// poll returns null on an empty queue and the loop simply checks
							// again.
							while(!Thread.interrupted() && !stopRequested) {
								String packet = streamPackets.poll();
								if(packet!=null){
									byte[] filteredAudio = null;
									try{
										// A string that fails to decode leaves filteredAudio null
										// and the packet is skipped.
										filteredAudio = Base64.decode(packet, Base64.DEFAULT);
									}catch(Exception e){e.printStackTrace();}

									if(filteredAudio!=null && filteredAudio.length>0 ) {
										int index = decoder.dequeueInputBuffer(1000 * 10);

										if (index >= 0) {
											inputBuffers[index].clear();
											// A packet larger than the buffer is dropped and the
											// buffer is handed back to the decoder empty.
											if (filteredAudio.length <= inputBuffers[index].remaining()) {
												inputBuffers[index].put(filteredAudio);
												decoder.queueInputBuffer(index, 0, filteredAudio.length, System.nanoTime() / 1000, 0);
											} else {
												decoder.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, 0);
											}
										}
									}
								}
							}
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				});
				decodeThread.start();

				audioPlayer.setInputStream(stream);
				audioPlayer.start(1024);

				running = true;

	}


	public void writeData(String data) {
		// Packets arriving before startCallback succeeds or after stopCallback are dropped.
		if (running) {
			try {
				streamPackets.add(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void startCallback(byte[] config) {
		//initialize the decoder
		try {
			stopRequested = false;
			if (configureDecoder(config)) {
				decodeWithMediaCodec();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public synchronized void stopCallback() {
		// Flags are set before the queue is cleared so writeData stops adding and the thread
		// leaves its loop.
		stopRequested = true;
		running = false;
		streamPackets.clear();
		audioPlayer.stop();

		try{
			// If no decode thread was started, the resulting exception is caught here and the join
			// below, so close still runs.
			decodeThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			decodeThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}


		close();
	}
	
	public void close(){
		
		//close codec, release events
		if(decoder!=null){
			decoderReady = false;
			// A pooled decoder is flushed and handed back through the pool rather than stopped and
			// released.
			if(Utils.mApps.usePooledMediaCodec()){
				decoder.flush();
				pooledCodec.close();
				decoder = null;
				pooledCodec = null;
			} else {
				//release the decoder completely
				decoder.flush();
				decoder.stop();
				decoder.release();
				decoder = null;
			}
		}
	
	}
	
	public void destroy() {

			if (audioPlayer != null) {
				audioPlayer.destroy();
			}

			listener = null;
			
	}

}
