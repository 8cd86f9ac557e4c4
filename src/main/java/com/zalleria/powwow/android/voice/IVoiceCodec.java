/*
 * Codec contract; StreamPlayer calls decode on it for each received packet.
 */
package com.zalleria.powwow.android.voice;

import android.media.MediaCodec;

public interface IVoiceCodec {

	public MediaCodec getCodec();

	public byte[] encode(byte[] pcm);

	public byte[] decode(byte[] baseData);

}
