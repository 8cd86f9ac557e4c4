/*
 * Coordinates a voice session: a NetworkStream for transport, a VoiceStream for microphone
 * capture, and one or two VoiceStreamPlayer instances for playback. start creates the
 * NetworkStream with this object as its stream listener. The startListener methods create the
 * players, and startSpeakerNew starts capture into the current NetworkStream, so start should come
 * first. Incoming data reaches onStream, which sends it to the players while speakerOn is set and
 * to the microphone listener otherwise. lastStreamTime records when non-master audio last arrived,
 * and avMic reports whether a full second has passed since then. Most entry points do nothing
 * below JELLY_BEAN.
 */
package com.zalleria.powwow.android.voice;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zalleria.android.wenote.client.model.ServerInfo;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.Utils;

import java.io.IOException;
import java.util.Date;

/**
 * The IVoiceCodec methods hand work to the AAC-ELD encoder and decoder, which only
 * startListenerType1 creates.
 */
public class VoiceCommunicationManager implements IVoiceCodec, VoiceClient.StreamListener {

	public static final int nChannels = 1;
	private AacEldDecoder decoder;
	private AacEldEncoder encoder;
	private PDFManager docManager;
	private int samplingRate = 44100;
	private int bitrate = 64001;
	private int audioSource = 1;
	private int streamType = 0;
	private NetworkStream networkStream;
	private VoiceStreamPlayer primaryPlayer;   // 화자일 때 스트리밍 플레이어
	private VoiceStreamPlayer secondaryPlayer;  // 청취자일 때 스트리밍 플레이어
	private VoiceStream.MicrophoneInputListener micListener;
	private VoiceStream voiceStream;
	/**
	 * Given to NetworkStream.connect; each message's obj is written to the primary player as a
	 * String, and is dropped when no player exists. The no-argument Handler binds to the looper of
	 * the thread that builds this object.
	 */
	Handler playbackHandler = new Handler() {
		public void handleMessage(Message msg) {
            if (primaryPlayer != null) {
                primaryPlayer.writeData((String) msg.obj);
            }
        }
	};

	private long lastStreamTime = 536870911;

	private boolean enabled = true;
	private boolean micOn = false;
	private boolean speakerOn = false;

	public VoiceCommunicationManager(VoiceStream.MicrophoneInputListener inputListener) {

		// A bitrate of 64000 is replaced by 64001, and other values pass through unchanged.
		// VoiceOptionsPresenter makes the same substitution. The VoiceStream is built once here
		// with the starting sampling rate.
		samplingRate = Utils.mApps.getDefaultSamplingRate();
		bitrate = Utils.mApps.getDefaultsBitrate();
		if(bitrate == 64000)
			bitrate = 64001;

		micListener = inputListener;
		voiceStream = new VoiceStream(inputListener, samplingRate);
	}

	public void setDocManager(PDFManager docManager) {
		this.docManager = docManager;
	}

	/*
	 * change stream type
	 */
	public void changeConfig(int streamType) {
		this.streamType = streamType;
	}

	public void changeConfigAudioSource(int inputSource) {
		this.audioSource = inputSource;
	}

	/**
	 * Only stores the values; they take effect at the next startListener, startListenerType1/2 or
	 * startSpeakerNew call.
	 */
	public void changeConfig(int bitrate, int streamType, int audioSource, int samplingRate) {
		this.bitrate = bitrate;
		this.audioSource = audioSource;
		this.streamType = streamType;
		this.samplingRate = samplingRate;
	}


	public boolean isAvailableVersion() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			return true;
		}
		return false;
	}

	/**
	 * Any existing NetworkStream is destroyed before a new one connects with the given key and
	 * room.
	 */
	public void start(ServerInfo serverInfo, String userKey, String roomName) {
		if (isAvailableVersion()) {
			if (networkStream != null) {
				this.stop();
			}
			networkStream = new NetworkStream();
			networkStream.connect(playbackHandler, userKey, roomName, this, serverInfo);

		}
	}

	public void stop() {
		if (isAvailableVersion()) {
			if (networkStream != null) {
				networkStream.destory();
				networkStream = null;
			}
		}
	}

	/**
	 * Uses type 2 with the stored streamType whatever isServer is. It also stamps lastStreamTime
	 * as now, so avMic returns false for the next second.
	 */
	public void startListener(boolean isServer) {
		if (isAvailableVersion()) {
            startListenerType2(streamType);
			updateLastStreamTime();
		}
	}

	/**
	 * The encoder's configure output is passed both to the decoder and to each player, so all of
	 * them share one codec configuration.
	 */
	public void startListenerType1(int streamType) {

		if (isAvailableVersion()) {
			stopListener();
			decoder = new AacEldDecoder();
			encoder = new AacEldEncoder();
			byte[] info = encoder.configure(samplingRate, nChannels, bitrate);
			decoder.configure(info);
			primaryPlayer = new VoiceStreamPlayer(streamType, micListener, samplingRate);
			primaryPlayer.startCallback(info);
			if (Utils.mApps.useVoiceMultiUser()) {
				secondaryPlayer = new VoiceStreamPlayer(streamType, micListener, samplingRate);
				secondaryPlayer.startCallback(info);
			}
			speakerOn = true;
		}
	}

	/**
	 * Builds a 4-byte configuration locally instead of configuring a codec, so decode and encode
	 * keep returning null unless type 1 ran before. The second byte is picked for 8000, 16000,
	 * 22050 or 44100 Hz; any other rate keeps the first value assigned.
	 */
	public void startListenerType2(int streamType) {
		if (isAvailableVersion()) {
			stopListener();

			byte[] info = new byte[4];
			info[0] = (byte) 0xF8;
			info[1] = (byte) 0xE8;
			info[2] = (byte) 0x20;
			switch (samplingRate) {
				case 8000:
					info[1] = (byte) 0xF6;
					break;
				case 16000:
					info[1] = (byte) 0xF0;
					break;
				case 22050:
					info[1] = (byte) 0xEE;
					break;
				case 44100:
					info[1] = (byte) 0xE8;
					break;
			}
            primaryPlayer = new VoiceStreamPlayer(streamType, micListener, samplingRate);
            primaryPlayer.startCallback(info);
			if (Utils.mApps.useVoiceMultiUser()) {
				secondaryPlayer = new VoiceStreamPlayer(streamType, micListener, samplingRate);
				secondaryPlayer.startCallback(info);
			}
			speakerOn = true;
		}
	}

	/**
	 * The secondary player is stopped only when multi-user voice is enabled.
	 */
	public void stopListener() {
		if (isAvailableVersion()) {
			speakerOn = false;

			if (primaryPlayer != null) {
                primaryPlayer.stopCallback();
                primaryPlayer = null;
            }

			if (Utils.mApps.useVoiceMultiUser()) {
				if (secondaryPlayer != null) {
					secondaryPlayer.stopCallback();
					secondaryPlayer = null;
				}
			}
			if (decoder != null) {
				decoder.close();
				decoder = null;
			}
		}
	}

	/**
	 * Stops playback, then capture, then the network stream, and then releases the VoiceStream.
	 */
	public void destroy() {
		this.stopListener();
		stopSpeakerNew();
        stop();

		if (voiceStream != null) {
			voiceStream.destroy();
		}

        if (primaryPlayer != null) {
            primaryPlayer.destroy();
        }

		if (Utils.mApps.useVoiceMultiUser()) {
			if (secondaryPlayer != null) {
				secondaryPlayer.destroy();
			}
		}
		micListener = null;
	}

	@Override
	public byte[] decode(byte[] input) {
		if (decoder != null) {
			return decoder.decode(input);
		}
		return null;
	}

	@Override
	public byte[] encode(byte[] input) {
		if (encoder != null) {
			return encoder.encode(input);
		}
		return null;
	}

	@Override
	public MediaCodec getCodec() {
		return null;
	}

	/**
	 * Capture is restarted rather than stacked, and micOn is set only when start does not throw.
	 */
	public void startSpeakerNew(boolean isServer) {
		if (isAvailableVersion()) {
			stopSpeakerNew();
			try {
				voiceStream.start(networkStream, isServer, audioSource, bitrate, samplingRate);
				micOn = true;
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void enter() {
		if (networkStream != null) {
			networkStream.enter();
		}
	}

	public void leave() {
		if (networkStream != null) {
			networkStream.leave();
		}
	}

	public void stopSpeakerNew() {
		if (isAvailableVersion()) {
			voiceStream.stop();
			micOn = false;
		}
	}

	public void updateLastStreamTime() {
		Date date = new Date();
		lastStreamTime = date.getTime();
	}

	/**
	 * Example: if the last stream came at t, a call at t+999 ms returns false and a call at t+1000
	 * ms returns true.
	 */
	public boolean avMic() {
		Date date = new Date();
		if ((date.getTime() - lastStreamTime) >= 1000) {
			return true;
		}
		return false;
	}

    /**
     * In multi-user mode, data carrying the local user's own id is ignored. Data from a master
     * goes to the primary player without touching lastStreamTime, and data from anyone else goes
     * to the secondary player and updates it. In single-user mode, everything goes to the primary
     * player and updates the time.
     */
    private void routeStream(String id, String data) {
        if (Utils.mApps.useVoiceMultiUser()) {
            if (!id.equals(Utils.mApps.getEffectiveUserId())) {
                // 화자일 때와 청취자일 때를 구분하여 각각의 플레이어로 플레이시켜준다.

                if (docManager.currentRoomUsers.isMaster(id)) { // 화자
                    primaryPlayer.writeData(data);
                } else { // 청취자
                    secondaryPlayer.writeData(data);

                    updateLastStreamTime(); // 화자가 아닌 경우에만 마지막 스트리밍 시간을 업데이트시켜 준다.
                }
            }
        } else {
            primaryPlayer.writeData(data);

            updateLastStreamTime();
        }
    }

	@Override
	public void onStream(String id, String data) {
		if (speakerOn && primaryPlayer != null) {
			//받은 playback을 재생한다.
			routeStream(id, data);
		} else {

			if (micListener != null) {
				micListener.onStream(data);
			}

			if (!docManager.currentRoomUsers.isMaster(id)) {
				updateLastStreamTime(); // 화자가 아닌 경우에만 마지막 스트리밍 시간을 업데이터시켜 준다.
			}
		}
	}


	public void toggle(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isOn() {
		return this.enabled;
	}

	public boolean isMicOn() {
		return micOn;
	}

	public boolean isSpakerOn() {
		return speakerOn;
	}

	public boolean isJoind() {
		if (networkStream != null) {
			return networkStream.isJoind();
		}
		return false;
	}

	@Override
	public void onJoin() {

	}

}
