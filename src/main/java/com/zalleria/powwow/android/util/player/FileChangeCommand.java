/*
 * Carries count, the file index PlayList maps to a file number and loads on change.
 */
package com.zalleria.powwow.android.util.player;

import com.eclipsesource.json.JsonObject;

class FileChangeCommand extends PacketCommand {
	private static final long serialVersionUID = 1L;
	public int count;
	
	public FileChangeCommand(JsonObject json) {
		super(json);
	}

}
