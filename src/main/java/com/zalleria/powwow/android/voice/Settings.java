package com.zalleria.powwow.android.voice;

/**
 * Class contains global settings used by the multiple instances.
 *
 */
public class Settings {

    /**
     * Mutable and shared; 16-bit mono is 2 bytes per frame.
     */
    public static int sampleRate = 44100;
    public static final int bytesPerSample = 2;
    public static final int nChannels = 1;
}
