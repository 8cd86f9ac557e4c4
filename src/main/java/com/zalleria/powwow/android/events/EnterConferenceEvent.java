/*
 * Value object carrying one connect code for entering a conference.
 */
package com.zalleria.powwow.android.events;

public class EnterConferenceEvent {
	public String connectCode;
	public EnterConferenceEvent(String connectCode) {
		this.connectCode = connectCode;
	}
}
