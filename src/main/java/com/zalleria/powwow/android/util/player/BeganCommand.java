/*
 * Holds a stroke-start packet: page, menuselect and, only when menuselect is MENU_PEN or
 * MENU_HPEN, the touch location; getPage turns the 1-based page into a 0-based index, so 3 gives
 * 2.
 */
package com.zalleria.powwow.android.util.player;

import com.eclipsesource.json.JsonObject;
import com.zalleria.powwow.android.ui.Painter;

class BeganCommand extends PacketCommand {
	private static final long serialVersionUID = 1L;
	public int page;
	public int menuselect;
	public float locationx;
	public float locationy;
	public int getPage() {
		return page-1;
	}
	
	public BeganCommand(JsonObject json) {
		super(json);
		page = json.get("page").asInt(); 
		menuselect = json.get("menuselect").asInt();
		if(menuselect==Painter.MENU_PEN || menuselect==Painter.MENU_HPEN){
			locationx = json.get("locationx").asFloat();
			locationy = json.get("locationy").asFloat();
		}
	}
}
