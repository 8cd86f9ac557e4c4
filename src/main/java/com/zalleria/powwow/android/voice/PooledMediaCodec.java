/*
 * Keeps a small static pool of started AAC software decoders, each configured from a csd-0 byte
 * array. getInstance reuses a pooled instance or builds a new one. open rebuilds the codec if it
 * was released and cancels any pending release. close marks the instance closed, schedules a
 * delayed stop and release of its codec, and pushes it back if the pool holds fewer than three. A
 * pooled instance keeps the config it was built with; the argument only matters when a new
 * instance is made.
 */
package com.zalleria.powwow.android.voice;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.Stack;

public class PooledMediaCodec {

    private static Stack<PooledMediaCodec> pool = new Stack<PooledMediaCodec>();
    private static int instanceCount = 0;

    public MediaCodec mMediaCodec;
    /**
     * Created with the constructing thread's Looper, so instances must be built on a thread that
     * has one; delayed releases run there.
     */
    Handler handler = new Handler();

    private int instanceId = 0;
    private byte[] codecConfig;

    private PooledMediaCodec(byte[] codecConfig, int instanceId) {
        this.instanceId = instanceId;
        this.codecConfig = codecConfig;
        this.opened = false;
        configureDecoder(codecConfig);
    }

    public static synchronized PooledMediaCodec getInstance(byte[] codecConfig) {
        PooledMediaCodec instance;
        if (pool.empty()) {
            instance = new PooledMediaCodec(codecConfig, instanceCount++);
        } else {
            instance = pool.pop();
        }
        instance.open();
        return instance;
    }

    public static synchronized PooledMediaCodec setInstance(PooledMediaCodec mediaCodec) {
        mediaCodec.open();
        return mediaCodec;
    }

    private static synchronized void releaseToPool(PooledMediaCodec mediaCodec) {
        // At most three instances are kept; past that the instance is not pooled, though its
        // scheduled release still runs.
        if (pool.size() < 3) {
            pool.push(mediaCodec);
        }
    }

    private boolean opened;

    private void open() {
        if (mMediaCodec == null) {
            configureDecoder(codecConfig);
        }
        // Cancels a release queued by an earlier close, so a codec reused within the delay keeps
        // running.
        handler.removeCallbacksAndMessages(null);
        opened = true;
    }

    private void checkOpened() {
        if (!opened) {
            throw new IllegalStateException("PooledObject not opend.");
        }
    }

    /**
     * 何らかの処理を行う
     */
    public void execute(Object obj) {
        checkOpened();
        System.out.println("execute:" + obj);
    }

    /**
     * instanceをプールに戻す
     */
    public void close() {
        opened = false;
        // プールに戻す前に遅延解放を行う
        scheduleRelease();
        releaseToPool(this);
    }

    /**
     * pool内のオブジェクト数
     */
    public static int getPoolSize() {
        return pool.size();
    }


    private void configureDecoder(byte[] csd0) {
        try {
            MediaFormat codecConfig = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 0, 0);
            codecConfig.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
            mMediaCodec = MediaCodec.createByCodecName("OMX.google.aac.decoder");
            mMediaCodec.configure(codecConfig, null, null, 0);
            mMediaCodec.start();
        } catch (Exception e) {
            // On failure mMediaCodec is left null, so the next open tries again.
            System.out.println("ERROR configuring the decoder: " + e.getMessage());
            if (mMediaCodec != null) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
        }
    }

    /**
     * MediaCodecの遅延解放が可能か判定します。
     */
    public boolean isAvailableRelease() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    private void scheduleRelease() {
        if (mMediaCodec != null) {
            if (isAvailableRelease()) {
                handler.removeCallbacksAndMessages(null);
                // The delay grows with the id: instance 0 is released after 1 s, instance 2 after
                // 3 s. Below API 18 no release is scheduled and the codec stays started.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mMediaCodec != null) {
                            mMediaCodec.stop();
                            mMediaCodec.release();
                            mMediaCodec = null;
                        }

                    }
                }, (instanceId + 1) * 1000);
            }
        }
    }
}
