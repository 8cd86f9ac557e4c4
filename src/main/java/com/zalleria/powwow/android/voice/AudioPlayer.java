/*
 * Plays 16-bit mono PCM read from an input stream on its own urgent-audio thread, passing each
 * played chunk to a listener as 16-bit samples. setInputStream must be given a
 * MediaCodecInputStream before start, since run reads from it and casts it to that type for
 * timestamps. stop sets the stop flag, interrupts the thread, closes the stream so a blocked read
 * returns, and joins. When run exits it stops and releases the AudioTrack and the loudness
 * enhancer.
 */
package com.zalleria.powwow.android.voice;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioPlayer extends BaseAudioPlayer implements Runnable {

    public static final int bytesPerSample = 2;
    public static final int nChannels = 1;
    protected InputStream is = null;
    protected long ts = 0L;
    protected long intervalBetweenReports = 5000L;
    protected long delta = 0L;
    protected byte[] buffer;

    private final AudioTrack audioTrack;
    private VoiceStream.MicrophoneInputListener listener;
    private int bufferSize = 0;
    private Thread playbackThread;
    private boolean stopRequested = false;
    private int packetSize;
    private LoudnessEnhancer loudnessEnhancer;
    private int targetGain = 20;

    public int mSampleRate;

    AudioPlayer(int streamType, VoiceStream.MicrophoneInputListener listener, int sampleRate){

        mSampleRate = sampleRate;
        bufferSize = computeBufferSize();
        audioTrack = new AudioTrack(streamType, mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        setupLoudnessEnhancer();
        this.listener = listener;

    }

    public void start(int packetSize){
        stopRequested = false;
        this.packetSize = packetSize;
        // The buffer holds bufferSize bytes while each read asks for packetSize bytes, so
        // packetSize must not exceed bufferSize.
        this.buffer = new byte[bufferSize];
        // A second start while a thread exists only updates packetSize and the buffer.
        if (playbackThread == null) {
            playbackThread = new Thread(this);
            playbackThread.start();
        }
    }

    public void stop(){
        if (playbackThread != null) {
            stopRequested = true;
            playbackThread.interrupt();
            try {
                // Closing the stream lets a read blocked inside run return so join can finish.
                is.close();
            } catch (IOException e) {
            }

            try {
                playbackThread.join();
            } catch (InterruptedException e) {
            }

            playbackThread = null;
        }
    }

    @Override
    public void run(){

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        audioTrack.play();
        try
        {
            while(!Thread.interrupted() && !stopRequested) {
                // Read len bytes
                int len = is.read(buffer, 0, packetSize);
                Log.e("AudioPlayer", "Read Voice Packet Length " + len);
                if (len > 0) {
                    // TS in nanoseconds
                    ts = ((MediaCodecInputStream) is).getLastBufferInfo().presentationTimeUs * 1000L;
                    play(len);
                }
            }
        }
        catch (IOException e) { e.printStackTrace(); }

        catch (ArrayIndexOutOfBoundsException e) {
            Log.e( "AudioPlayer", "ArrayIndexOutOfBoundsException: " + (e.getMessage() != null ? e.getMessage() : "unknown error"));
            e.printStackTrace();
        }
        audioTrack.stop();
        audioTrack.release();
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
    }

    public void setInputStream(InputStream is){
        this.is = is;
    }

    protected void play(int len) throws IOException {
        audioTrack.write(buffer, 0, len);
        // One short per two bytes, decoded little-endian to match the PCM written; an odd len
        // leaves its last byte out of the listener's frame.
        short[] shorts = new short[len/2];
        // little-endian bytes to shorts
        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        if(listener != null) {
            listener.processAudioFrame(shorts);
        }
    }

    private int computeBufferSize() {
        int desiredBuffer = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Rounds the platform minimum up to the next multiple of 1024, e.g. 3528 becomes 4096
        // while 4096 stays.
        if(desiredBuffer % 1024 != 0) {
            desiredBuffer = ((desiredBuffer / 1024)+1) * 1024;
        }
        return desiredBuffer;
    }

    public void destroy() {
        this.listener = null;
    }

    private boolean supportsLoudnessEnhancer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    private void setupLoudnessEnhancer() {
        // The effect needs API 19; on older devices, or if creation throws, loudnessEnhancer stays
        // null and run skips releasing it.
        if(supportsLoudnessEnhancer()) {
            try  {
                loudnessEnhancer = new LoudnessEnhancer(audioTrack.getAudioSessionId());
                // The gain is in millibels, so 20 becomes 2000 mB, a 20 dB boost.
                loudnessEnhancer.setTargetGain(targetGain*100);
                loudnessEnhancer.setEnabled(true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
