/*
 * Serializable option set kept as strings and converted by getters: counts and limits go through
 * Integer.parseInt, yes/no flags compare against "1". Voice fields default to off, with a 22050
 * sampling rate and 16000 bitrate, so their getters work before assignment. Every other string
 * field must hold a decimal integer before its getter is called.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class MyOptions implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;

	public String room_default_auth_type;
	public String wait_time_request_master;
	public String max_room_files;
	public String max_room_filesize_pdf;
	public String max_room_filesize_others;
	public String max_room_files_image_wpm;
	public String chat_option;
	public String direct_code_option;
	public String immediate_record;
	
	public String voice_use = "0";
	public String voice_defaults_use = "0";
	public String voice_defaults_attendee_mic = "0";
	public String voice_use_v1 = "0";
	public int voice_defaults_sampling_rate = 22050;
	public int voice_defaults_bitrate = 16000;
	
	public int getDefaultRoomAuthType() {
		return Integer.parseInt(room_default_auth_type);
	}
	
	public int getWaitTimeRequestMaster() {
		return Integer.parseInt(wait_time_request_master);
	}
	
	public int getMaxRoomFiles() {
		return Integer.parseInt(max_room_files);
	}
	
	public int getMaxRoomFileSizePDF() {
		// The limit is given in megabytes and returned in bytes: "10" gives 10*1024*1024 =
		// 10485760; results fit an int only up to 2047.
		return Integer.parseInt(max_room_filesize_pdf) * 1024 * 1024;
	}
	
	public int getMaxRoomFileSizeOthers() {
		return Integer.parseInt(max_room_filesize_others) * 1024 * 1024;
	}

	public int maxImageFileCount() {
		return Integer.parseInt(max_room_files_image_wpm);
	}
	
	public boolean useVoice() {
		// Voice counts as used when either voice_use or voice_use_v1 is "1".
		return (voice_use.equals("1") || voice_use_v1.equals("1"));
	}
	
	public boolean getDefaultVoiceUse() {
		return voice_defaults_use.equals("1");
	}
	
	public boolean getDefaultVoiceAttendeeMic() {
		return voice_defaults_attendee_mic.equals("1");
	}
	
	public int getDefaultSamplingRate() {
		return voice_defaults_sampling_rate;
	}
	
	public int getDefaultsBitrate() {
		return voice_defaults_bitrate;
	}
}
