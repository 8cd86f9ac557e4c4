/*
 * Runs a background thread that reads chunks of up to packetSize bytes from an InputStream, which
 * the cast in run requires to be a MediaCodecInputStream. Each chunk is Base64-encoded and sent
 * through NetworkStream.sendStream. setInputStream must be called before start, because run reads
 * from the stream straight away. stop closes the stream, interrupts the thread and waits for it,
 * so that a later start can create a new thread.
 */
package com.zalleria.powwow.android.voice;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class VoicePacketizer implements Runnable {
    private NetworkStream networkStream;

    protected InputStream is = null;
    protected long ts = 0;
    protected long delta = 0, intervalBetweenReports = 5000;

    protected byte[] buffer;

    private Thread thread;

    public static final int[] AUDIO_SAMPLING_RATES = {
            96000, // 0
            88200, // 1
            64000, // 2
            48000, // 3
            44100, // 4
            32000, // 5
            24000, // 6
            22050, // 7
            16000, // 8
            12000, // 9
            11025, // 10
            8000,  // 11
            7350,  // 12
            -1,   // 13
            -1,   // 14
            -1,   // 15
    };

    private int packetSize = 0;

    public VoicePacketizer() {
    }

    /**
     * The stream, size and buffer are replaced on every call, but a new thread is created only
     * when none is running.
     */
    public void start(NetworkStream stream, int packetSize) {

        this.networkStream = stream;
        this.packetSize = packetSize;
        buffer = new byte[packetSize];
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The stream is closed before the interrupt so that the reading loop can end. join waits for
     * run to return, and clearing the field allows a later start.
     */
    public void stop() {
        if (thread != null) {
            try {
                is.close();
            } catch (IOException ignore) {
            }
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            thread = null;
        }
    }

    public void run() {
        Log.d("VoicePacketizer", "AAC packetizer started !");

        try {
            while (!Thread.interrupted()) {

                int len = is.read(buffer, 0, packetSize);
                if (len > 0) {
                    // A short read is logged but still sent with its actual length.
                    if (len != packetSize)
                        Log.e("VoicePacketizeer", "Length => " + len + ", packetSize = " + packetSize);

                    // presentationTimeUs is in microseconds; multiplying by 1000 gives
                    // nanoseconds, so 20000 µs becomes 20,000,000.
                    ts = ((MediaCodecInputStream) is).getLastBufferInfo().presentationTimeUs * 1000L;
                    send(len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("VoicePacketizer", "ArrayIndexOutOfBoundsException: " + (e.getMessage() != null ? e.getMessage() : "unknown error"));
            e.printStackTrace();
        }

        Log.d("VoicePacketizer", "AAC packetizer stopped !");
    }

    public void setInputStream(InputStream is) {
        this.is = is;
    }

    // buffer 의 앞쪽 num 바이트를 base64 로 인코딩하여 전송한다.
    protected void send(int num) throws IOException {
        if (networkStream != null) {
            byte[] _b = new byte[num];
            System.arraycopy(buffer, 0, _b, 0, _b.length);

            String data = Base64.encodeToString(_b, Base64.NO_WRAP);
            if (data.trim().length() > 0) {
                networkStream.sendStream(data);
            }
        }
    }
}
