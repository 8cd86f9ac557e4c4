/*
 * Serializable permission flags held as strings; each av method tolerates null and grants only
 * when its field is exactly "1".
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class Permissions implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;
	
	public String public_note_delete;
	public String conference_delete;
	
	public boolean avConferenceDelete() {
		return (conference_delete != null && conference_delete.equals("1"));
	}

	public boolean avPublicNoteDelete() {
		return (public_note_delete != null && public_note_delete.equals("1"));
	}
}
