/*
 * Carries currentpage, which PlayList treats as 1-based and converts to a 0-based page index.
 */
package com.zalleria.powwow.android.util.player;

import com.eclipsesource.json.JsonObject;

class PageChangeCommand extends PacketCommand {
	private static final long serialVersionUID = 1L;
	public int currentpage;
	
	public PageChangeCommand(final JsonObject json) {
		super(json);
	}

}
