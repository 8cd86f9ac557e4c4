/*
 * Holds one chat line with its sender, optional whisper recipient, send time and sending status.
 * Constructors stamp the current local time as yyyyMMddHHmmss and derive an HH:mm display form.
 * setData overwrites everything with supplied values and marks the message Sent. isFail reads the
 * stored time to time out messages still Sending.
 */
package com.zalleria.android.wenote.client.model;

import com.zalleria.powwow.android.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ChatMessage {
	private String message;
	private String time;
	private String formattedTime;
	private String from;
	private boolean mine; // Did I send the message.
	private Status status;
	private String to = "";
	private String messageId;

	public enum Status {
		Sending,
		Sent
	   }

	/**
	 * Fourteen digits, year to second, from the device clock in the default time zone.
	 */
	public String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}
	
	/**
	 * time must be set before formatTime, which parses it.
	 */
	private void updateTime() {
		time = getCurrentTime();
		formatTime();
	}
	

	/**
	 * to starts as "" (not a whisper); the three-argument constructor and setData() set it.
	 */
	public ChatMessage() {
		// status stays null here, so isSending and isFail report false.
		this.mine = false;
		this.from = Utils.mApps.getUserNo();
		updateTime();
	}
	
	/**
	 * If time does not parse, the raw string is shown instead of HH:mm.
	 */
	private void formatTime() {
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat tf = new SimpleDateFormat("HH:mm");
		Date t = null;
		
		try {
			t = df.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if ( t == null ) {
			formattedTime = time;
		} else {
			formattedTime = tf.format(t);
		}
	}

	public ChatMessage(String message, boolean mine, String to) {
		this.message = message;
		this.mine = mine;
		this.status = Status.Sending;
		
		// The first 8 characters of a random UUID string are its first hex group, with no hyphen.
		messageId = UUID.randomUUID().toString().substring(0, 8);

		this.from = Utils.mApps.getUserNo();
		updateTime();
		
		// Null to becomes empty so isWhisper never calls equals on null.
		if ( to == null ) {
			this.to = "";
		} else {
			this.to = to;
		}
	}
	

	public ChatMessage(String message, boolean mine) {
		this.message = message;
		this.mine = mine;
		this.status = Status.Sending;
		
		messageId = UUID.randomUUID().toString().substring(0, 8);
		
		this.from = Utils.mApps.getUserNo();
		updateTime();
	}
	
	/**
	 * status is chosen by the caller, mine is false and to stays empty.
	 */
	public ChatMessage(Status state, String message) {
		this.message = message;
		this.mine = false;
		this.status = state;
		
		messageId = UUID.randomUUID().toString().substring(0, 8);
		
		this.from = Utils.mApps.getUserNo();
		updateTime();
	}

	/**
	 * time should be in yyyyMMddHHmmss form for the HH:mm display and isFail to work.
	 */
	public void setData(String messageId, String message, String time, String from, String to) {
		this.messageId = messageId;
		this.message = message;
		this.time = time;
		this.from = from;

		if ( to == null ) {
			this.to = "";
		} else {
			this.to = to;
		}
		
		// mine is only switched on here, never off; from must be non-null.
		if ( from.equals(Utils.mApps.getUserNo()) ) {
			this.mine = true;
		}
		
		this.status = Status.Sent;
		
		formatTime();
	}
	
	public String getFrom() {
		return this.from;
	}

	public String getTo() {
		return this.to;
	}
	
	public boolean isWhisper() {
		return !this.to.equals("");
	}
	
	public String getTime() {
		return time;
	}

	public String getFormatedTime() {
		return formattedTime;
	}
	
	public String getMessageId() {
		return messageId;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isMine() {
		return mine;
	}

	public void setMine(boolean mine) {
		this.mine = mine;
	}
	
	public boolean isSending() {
		return (status == Status.Sending);
	}

	/**
	 * A message still sending more than 3 seconds after its time has failed.
	 */
	public boolean isFail() {
		if (!isSending())
			return false;
		try {
			Date sent = new SimpleDateFormat("yyyyMMddHHmmss").parse(time);
			return System.currentTimeMillis() - sent.getTime() > 3000;
		} catch (ParseException e) {
			return false;
		}
	}

	public void setStatusMessage(Status state) {
		this.status = state;
	}
}
