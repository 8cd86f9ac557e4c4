/*
 * Carries eraserMode; PlayList erases only the current page when it is 2, otherwise every page.
 */
package com.zalleria.powwow.android.util.player;

import com.eclipsesource.json.JsonObject;

class EraserModeCommand extends PacketCommand {
	private static final long serialVersionUID = 1L;
	public int eraserMode;
	
	public EraserModeCommand(JsonObject json) {
		super(json);
	}


}
