/*
 * Holds a stroke-end packet; the constructor only keeps the JSON, and getPage returns page minus
 * one.
 */
package com.zalleria.powwow.android.util.player;

import com.eclipsesource.json.JsonObject;

class EndedCommand extends PacketCommand {
	private static final long serialVersionUID = 1L;
	public int page;
	public int menuselect;
	public float locationx;
	public float locationy;
	public int getPage() {
		return page-1;
	}
	public EndedCommand(JsonObject json) {
		super(json);
	}


}
