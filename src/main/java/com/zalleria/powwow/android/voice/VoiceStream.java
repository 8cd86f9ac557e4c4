/*
 * Captures mono 16-bit PCM audio, passes each frame to a listener for an amplitude value and
 * AAC-ELD encodes it with a MediaCodec. A background thread moves recorded samples into the
 * encoder's input buffers, while a VoicePacketizer reads the encoder output through a
 * MediaCodecInputStream and sends it to the NetworkStream. start sets the sample rate, voice flag
 * and network stream before encodeWithMediaCodec builds the recorder, effects and encoder. stop
 * only acts once running is set, and it ends the record thread before the recorder, packetizer and
 * codec it uses are torn down.
 */
package com.zalleria.powwow.android.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VoiceStream {
	public final static String TAG = "VoiceStream";
	private AudioRecord audioRecord = null;
	private MediaCodec codec =null;
	private AcousticEchoCanceler echoCanceler;
	private NoiseSuppressor noiseSuppressor;
	private AutomaticGainControl gainControl;

	private NetworkStream networkStream = null;
	private Thread recordThread = null;
	private VoicePacketizer packetizer = new VoicePacketizer();
	
	private MicrophoneInputListener listener;

	/**
	 * With channelCount 1 and sampleBytes 2, the packetizer is started with 512 * 1 * 2 = 1024.
	 */
	private static int bufferSize = 512;
	private int sampleRate, channelCount, sampleBytes = 2;
	private boolean running = false;
	boolean voiceCommunication = false;

	
	/**
	 * Channel count and sample width are fixed at mono and 2 bytes; start overwrites the sample
	 * rate given here.
	 */
	public VoiceStream(MicrophoneInputListener listener, int sampleRate){
		this.sampleRate = sampleRate;
		this.channelCount = 1;
		this.sampleBytes =2;
		this.listener = listener;
	}


	/**
	 * Configures the encoder by MIME type. On failure it returns false, and any encoder held in
	 * codec is released and codec is left null.
	 */
	private boolean configureAacEncoder(int minBufferSize, int bitRate) {
		boolean success = true;
		try{
			 codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			 	
			MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
			format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, minBufferSize);
			codec.configure(format, null /* surface */, null /* crypto */, MediaCodec.CONFIGURE_FLAG_ENCODE);

		}catch(Exception e){
			e.printStackTrace();
			if(codec!=null){
				codec.release();
				codec = null;
			}
			success = false;
		}
		
		return success;

	}

	private boolean configureAacEncoderByName(int minBufferSize, int bitRate) {
		
		boolean success = true;
		
		try {

			MediaFormat inputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
					sampleRate, channelCount);
			inputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
			inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			inputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, minBufferSize);

			codec = MediaCodec.createByCodecName("OMX.google.aac.encoder");
			codec.configure(inputFormat, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);
			

		} catch (Exception e) {
			e.printStackTrace();
			if(codec!=null){
				codec.release();
				codec = null;
			}
			success = false;
		}
		
		
		return success;
	}

	
	/**
	 * On KitKat and later the MIME-type lookup is tried first and the named encoder is the
	 * fallback; on older versions the order is reversed. It returns false only when both fail, and
	 * codec is then null.
	 */
	public boolean createMediaCodec(int minBufferSize, int bitRate){
		boolean success = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			success = configureAacEncoder(minBufferSize, bitRate);
			if(success==false)
				success = configureAacEncoderByName(minBufferSize, bitRate);
		} else {
			success = configureAacEncoderByName(minBufferSize, bitRate);
			if(success==false)
				success = configureAacEncoder(minBufferSize, bitRate);
		}

		return success;
	}

	/**
	 * Returns false for every amplitude, so every frame read is queued with its data.
	 */
	private boolean shouldSkipFrame(double frame){
		return false;
	}

	/**
	 * The recorder is sized to the platform minimum buffer for mono 16-bit PCM, and the same size
	 * is the encoder's maximum input size and the byte count requested per read.
	 */
	protected void encodeWithMediaCodec(int audioSource, int bitRate) throws IOException {
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		if(voiceCommunication && audioSource==MediaRecorder.AudioSource.VOICE_COMMUNICATION)
			audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

		audioRecord = new AudioRecord(audioSource,
				sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				minBufferSize);


		//enable echo canceling if available
		if(AcousticEchoCanceler.isAvailable()) {
			echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
			try {
				if (echoCanceler.getEnabled()==false)
					echoCanceler.setEnabled(true);
			} catch (IllegalStateException e) {
		    }
		}

		if(NoiseSuppressor.isAvailable()) {
			noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
			try {
				// The MIC source gets noise suppression switched off; any other source gets it
				// switched on.
				if(audioSource==MediaRecorder.AudioSource.MIC) {
					if (noiseSuppressor.getEnabled() == true)
						noiseSuppressor.setEnabled(false);
				}
				else{
					if (noiseSuppressor.getEnabled()==false)
						noiseSuppressor.setEnabled(true);
				}
			} catch (IllegalStateException e) {
			}
		}


		if(AutomaticGainControl.isAvailable()) {
			gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
			  try {
					 // Gain control follows the same rule as noise suppression: off for MIC, on
					 // for every other source.
					 if(audioSource==MediaRecorder.AudioSource.MIC) {
						 if (gainControl.getEnabled() == true)
							 gainControl.setEnabled(false);
					 }else{
						 if (gainControl.getEnabled()==false)
							 gainControl.setEnabled(true);
					 }

			} catch (IllegalStateException e) {
			}
		}

		//cannot configure the encoder
		if(!createMediaCodec(minBufferSize, bitRate)){
			// Running stays false here, so a later stop() does nothing and the encoder is never
			// started.
			releaseRecorder();
		}else{
			//start the audioInput & aacEncoding
			audioRecord.startRecording();
			codec.start();

			// The stream wraps the encoder's output side; the packetizer reads encoded data from
			// it while this thread fills the input side.
			final MediaCodecInputStream stream = new MediaCodecInputStream(codec);
			final ByteBuffer[] inputBuffers = codec.getInputBuffers();


			recordThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs until interrupted by stop(); a RuntimeException from the codec or
						// recorder also ends the loop.
						while(!Thread.interrupted()) {
							
							// Waits at most 10,000 microseconds (10 ms) for a free input buffer; a
							// negative index just starts the next pass.
							int index = codec.dequeueInputBuffer(1000 * 10);
							
							if (index >= 0) {
								int bytesRead = minBufferSize;
								inputBuffers[index].clear();
								bytesRead = audioRecord.read(inputBuffers[index], bytesRead);
								
								// A failed read still queues the buffer, empty, so its index goes
								// back to the encoder instead of being held.
								if (bytesRead < 0) {
									Log.e(TAG, "An error occured with the AudioRecord API !");
									codec.queueInputBuffer(index, 0, 0, System.nanoTime()/1000, 0);
								} else {
									
									double amplitude = processBuffer(inputBuffers[index],bytesRead);
									
									// skipped frames are queued empty
									if(!shouldSkipFrame(amplitude)){
										// Presentation times are microseconds derived from
										// System.nanoTime.
										codec.queueInputBuffer(index, 0, bytesRead, System.nanoTime()/1000, 0);
									}else{
										
										codec.queueInputBuffer(index, 0, 0, System.nanoTime()/1000, 0);
									}
								}
							}

						}

					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			});
			recordThread.start();
			packetizer.setInputStream(stream);
			packetizer.start(networkStream, bufferSize * channelCount * sampleBytes);
			running = true;
		}		
	}

	
	/**
	 * The sample count is half the byte count, e.g. 1280 bytes read gives 640 shorts; the
	 * little-endian order set here stays on the input buffer.
	 */
	private double processBuffer(ByteBuffer byteBuffer, int bufferReadResult){
		// convert to 16-bit pcm sound array
		// assumes the bytebuffer contains
		// 'short' sized elements.

		short[] rawshortData = new short[bufferReadResult/2];
		
		// to turn bytes to shorts as little endian.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(rawshortData);

		return listener.processAudioFrame(rawshortData);
	
	}

	public void start(NetworkStream networkStream, boolean voiceCommunication, int audioSource, int bitRate, int sampleRate) throws IllegalStateException, IOException {
		this.sampleRate = sampleRate;
		this.voiceCommunication = voiceCommunication;
		this.networkStream = networkStream;
		encodeWithMediaCodec(audioSource, bitRate);
		
	}

	/**
	 * Synchronized so two stop calls cannot tear down the same objects at once.
	 */
	public synchronized void stop() {
		if (running) {
			Log.d(TAG, "Interrupting threads...");
			recordThread.interrupt();
			audioRecord.stop();
			boolean interrupted = false;
			// Joins until the thread is really dead, even if this thread is interrupted meanwhile;
			// the interrupt is recorded and restored afterwards.
			while (recordThread.isAlive()) {
				try {
					recordThread.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();

			// Safe only after the join, because the record thread reads from audioRecord and
			// queues into codec.
			releaseRecorder();
			packetizer.stop();

			codec.stop();
			codec.release();
			codec = null;

			running = false;
		}
	}

	/** Releases the effects, then the AudioRecord whose session they are attached to. */
	private void releaseRecorder() {
		if(echoCanceler!=null){
			echoCanceler.release();
			echoCanceler = null;
		}

		if(noiseSuppressor!=null){
			noiseSuppressor.release();
			noiseSuppressor = null;
		}

		if(gainControl!=null){
			gainControl.release();
			gainControl = null;
		}

		// Effects are released before this call because they are bound to this recorder's audio
		// session.
		audioRecord.release();
		audioRecord = null;
	}

	public void destroy() {

			listener = null;
			
	}
	
	public interface MicrophoneInputListener{
		public void onStream(String audioPacket);
		/**
		 * The returned value is what shouldSkipFrame receives for each frame.
		 */
		public double processAudioFrame(short[] audio_data);
		
	}
}
